// Stand-in for the design-time repository's com.tibco.objectrepo.vfile.VFile: a file of a project, here a file under the project's directory.
package com.tibco.objectrepo.vfile;

import java.io.File;

public abstract class VFile {
    protected final VFileFactory mFactory;
    protected final File mFile;
    protected final String mURI;

    VFile(VFileFactory factory, File file, String uri) {
        mFactory = factory;
        mFile = file;
        mURI = uri;
    }

    public String getURI() {
        return mURI;
    }

    public VFileDirectory getParent() {
        int i = mURI.lastIndexOf('/');
        return i < 0 ? null : (VFileDirectory) mFactory.get(i == 0 ? "/" : mURI.substring(0, i));
    }
}
