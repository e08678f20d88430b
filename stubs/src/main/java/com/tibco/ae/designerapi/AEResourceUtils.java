// Stand-in for the designer's com.tibco.ae.designerapi.AEResourceUtils: creating and finding resources.
package com.tibco.ae.designerapi;

public final class AEResourceUtils {
    private AEResourceUtils() {
    }

    /** A new resource of the type: a folder for "ae.designerfolder", else a plain resource. */
    public static AEResource createResourceOfType(String type) {
        return "ae.designerfolder".equals(type) ? new DesignerFolder() : new AEResource();
    }

    public static AEResource findRelativeResource(AEResource from, String path) {
        DesignerFolder f = from instanceof DesignerFolder ? (DesignerFolder) from : from.getParent();
        return f == null ? null : f.findResource(path);
    }
}
