/*
 * Wraps one caller-owned stream as a JavaBeans Activation data source so that it can become MIME
 * part content.
 */
package com.tibco.ax.fw.ediint.util;

import javax.activation.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only data source over a stream, used to put a streamed payload into a MIME part.
 */
public class InputStreamDataSource implements DataSource
{
    private InputStream mStream;
    private String mContentType;
    private String mName;

    public InputStreamDataSource(InputStream stream, String contentType, String name)
    {
        mStream = stream;
        mContentType = contentType;
        mName = name;
    }

    public InputStream getInputStream() throws IOException
    {
        // Every call returns the same stream. With mark support it is first rewound to its last
        // mark, so the stream should be marked before it is handed over if it is to be read more
        // than once.
        if (mStream.markSupported()) {
            mStream.reset();
        }
        return mStream;
    }

    /**
     * Writing is refused, so the part content can only be read.
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("InputStreamDataSource is read-only");
    }

    public String getContentType()
    {
        return mContentType;
    }

    public String getName()
    {
        return mName;
    }
}
