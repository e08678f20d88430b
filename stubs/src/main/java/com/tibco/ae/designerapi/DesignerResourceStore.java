// Stand-in for the designer's com.tibco.ae.designerapi.DesignerResourceStore: where a project's resources live as files.
package com.tibco.ae.designerapi;

import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;

public class DesignerResourceStore {
    private final VFileFactory mFiles;
    private final DesignerFolder mRoot;

    public DesignerResourceStore(VFileFactory files, DesignerFolder root) {
        mFiles = files;
        mRoot = root;
    }

    public DesignerFolder getRootResource() {
        return mRoot;
    }

    public VFileFactory getVFileFactory() {
        return mFiles;
    }

    /** The project directory of the folder (of the resource's folder, for a resource). */
    public VFileDirectory getVFileDirectoryFor(AEResource r) {
        DesignerFolder f = r instanceof DesignerFolder ? (DesignerFolder) r : r.getParent();
        VFile v = mFiles.get(f.getURI());
        return v instanceof VFileDirectory ? (VFileDirectory) v : null;
    }

    /** Adds the file to the folder as a resource named after the file (without extension). */
    public AEResource loadResourceFrom(DesignerFolder folder, VFileStream file) {
        String uri = file.getURI();
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        AEResource r = new AEResource();
        r.setName(dot > 0 ? name.substring(0, dot) : name);
        AEResource old = folder.getChild(r.getName());
        if (old != null) {
            folder.removeResource(old);
        }
        folder.addResource(r);
        return r;
    }

    /** The resource's file changed; there is nothing cached to re-read. */
    public void refreshResource(AEResource r, boolean recursive) {
    }
}
