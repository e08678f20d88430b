// Stand-in for the designer's com.tibco.ae.designerapi.AEResource: a resource of a designer project: a name, string properties, a parent folder and children.
package com.tibco.ae.designerapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AEResource {
    private String mName;
    private DesignerFolder mParent;
    private DesignerDocument mDocument;
    private final Map mValues = new LinkedHashMap();
    protected final List mChildren = new ArrayList();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public DesignerFolder getParent() {
        return mParent;
    }

    void setParent(DesignerFolder parent) {
        mParent = parent;
    }

    /** The project's root folder. */
    public DesignerFolder getRoot() {
        AEResource r = this;
        while (r.getParent() != null) {
            r = r.getParent();
        }
        return r instanceof DesignerFolder ? (DesignerFolder) r : null;
    }

    /** The path from the project root, "/folder/name". */
    public String getPath() {
        if (mParent == null) {
            return "";
        }
        return mParent.getPath() + "/" + mName;
    }

    /** The project URI of the resource: its path, "/" for the root. */
    public String getURI() {
        String p = getPath();
        return p.length() == 0 ? "/" : p;
    }

    /** The extension of the file that holds the resource. */
    public String getVFileExtension() {
        return null;
    }

    public DesignerDocument getDesignerDocument() {
        if (mDocument == null && mParent != null) {
            return mParent.getDesignerDocument();
        }
        return mDocument;
    }

    public void setDesignerDocument(DesignerDocument doc) {
        mDocument = doc;
    }

    public synchronized String getValue(String name) {
        return (String) mValues.get(name);
    }

    public void setValue(String name, String value) throws ContentException {
        synchronized (this) {
            mValues.put(name, value);
        }
    }

    public synchronized AEResource[] getChildren() {
        return (AEResource[]) mChildren.toArray(new AEResource[mChildren.size()]);
    }

    public synchronized boolean hasChildren() {
        return !mChildren.isEmpty();
    }

    public String toString() {
        return getPath();
    }
}
