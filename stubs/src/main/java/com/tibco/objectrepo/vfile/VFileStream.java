// Stand-in for the design-time repository's com.tibco.objectrepo.vfile.VFileStream: a project file with content.
package com.tibco.objectrepo.vfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VFileStream extends VFile {
    VFileStream(VFileFactory factory, File file, String uri) {
        super(factory, file, uri);
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(mFile);
    }

    public OutputStream getOutputStream() throws IOException {
        mFile.getParentFile().mkdirs();
        return new FileOutputStream(mFile);
    }
}
