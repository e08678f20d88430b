// Stand-in for the design-time repository's com.tibco.objectrepo.vfile.VFileDirectory: a folder of a project.
package com.tibco.objectrepo.vfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class VFileDirectory extends VFile {
    VFileDirectory(VFileFactory factory, File file, String uri) {
        super(factory, file, uri);
    }

    /** Creates the (empty) file name.ext in this folder. */
    public VFileStream createChild(String name, String ext) throws IOException {
        String file = ext == null || ext.length() == 0 ? name : name + "." + ext;
        mFile.mkdirs();
        new File(mFile, file).createNewFile();
        return (VFileStream) mFactory.get(mURI.endsWith("/") ? mURI + file : mURI + "/" + file);
    }

    public Iterator getChildren() {
        List l = new ArrayList();
        String[] names = mFile.list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                l.add(mFactory.get(mURI.endsWith("/") ? mURI + names[i] : mURI + "/" + names[i]));
            }
        }
        return l.iterator();
    }
}
