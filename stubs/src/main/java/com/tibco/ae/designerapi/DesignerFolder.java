// Stand-in for the designer's com.tibco.ae.designerapi.DesignerFolder: a folder of a designer project.
package com.tibco.ae.designerapi;

public class DesignerFolder extends AEResource {
    private final java.util.Map mProjectProperties = new java.util.HashMap();

    public DesignerFolder() {
    }

    public DesignerFolder(String name) {
        setName(name);
    }

    public synchronized void addResource(AEResource r) {
        mChildren.add(r);
        r.setParent(this);
    }

    public synchronized void removeResource(AEResource r) {
        if (mChildren.remove(r)) {
            r.setParent(null);
        }
    }

    public synchronized AEResource getChild(String name) {
        for (int i = 0; i < mChildren.size(); i++) {
            AEResource r = (AEResource) mChildren.get(i);
            if (name.equals(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /** Finds a resource by a path relative to this folder ("a/b") or from the root ("/a/b"). */
    public AEResource findResource(String path) {
        if (path == null) {
            return null;
        }
        AEResource r = path.startsWith("/") ? getRoot() : this;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length && r != null; i++) {
            if (parts[i].length() == 0 || parts[i].equals(".")) {
                continue;
            }
            if (parts[i].equals("..")) {
                r = r.getParent();
            } else {
                r = r instanceof DesignerFolder ? ((DesignerFolder) r).getChild(parts[i]) : null;
            }
        }
        return r;
    }

    /** A property of the project, kept on its root folder. */
    public synchronized String getProjectProperty(String name) {
        return (String) mProjectProperties.get(name);
    }

    public synchronized void setProjectProperty(String name, String value) {
        mProjectProperties.put(name, value);
    }

    synchronized java.util.Map getProjectProperties() {
        return new java.util.TreeMap(mProjectProperties);
    }

    /** Moves (or, with copy, shares) the resources of the other folder into this one. */
    public void addContentsFrom(DesignerFolder other, boolean copy, boolean replace) {
        AEResource[] ch = other.getChildren();
        for (int i = 0; i < ch.length; i++) {
            AEResource old = getChild(ch[i].getName());
            if (old != null) {
                if (!replace) {
                    continue;
                }
                removeResource(old);
            }
            if (!copy) {
                other.removeResource(ch[i]);
            }
            addResource(ch[i]);
        }
    }
}
