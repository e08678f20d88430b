/*
 * Adapts an already-open InputStream, plus a fixed content type and name, to the read-only
 * JavaBeans Activation DataSource interface.
 */
package com.tibco.ax.fw.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InpStreamDataSource implements DataSource {
        private InputStream inputStream = null;
        private String contentType = null;
        private String name = null;

        public InpStreamDataSource(InputStream inputStream, String contentTypeIn, String nameIn) {
                this.inputStream = inputStream;
                this.contentType = contentTypeIn;
                this.name = nameIn;
                }

        public InputStream getInputStream() throws IOException {
                // Returns the same stream object on every call, so a second reader continues from
                // wherever the first stopped.
                return inputStream;
                }

        public OutputStream getOutputStream() throws IOException {
                // Writing is refused on every call.
                throw new IOException("not supported");
                }

        public String getContentType() {
                return contentType;
                }

        public String getName() {
                return name;
                }
}
