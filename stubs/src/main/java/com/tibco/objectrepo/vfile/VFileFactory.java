// Stand-in for the design-time repository's com.tibco.objectrepo.vfile.VFileFactory: finds project files by URI under the project's directory.
package com.tibco.objectrepo.vfile;

import java.io.File;

public class VFileFactory {
    private final File mRoot;

    public VFileFactory(File root) {
        mRoot = root;
    }

    private File file(String uri) {
        return new File(mRoot, uri.startsWith("/") ? uri.substring(1) : uri);
    }

    public boolean exists(String uri) {
        return file(uri).exists();
    }

    /** The file or folder at the URI (a file when nothing is there yet). */
    public VFile get(String uri) {
        File f = file(uri);
        return f.isDirectory() ? (VFile) new VFileDirectory(this, f, uri) : new VFileStream(this, f, uri);
    }
}
