// Stand-in for the designer's com.tibco.ae.designerapi.AEResourceOperations: resource lookups by name and reference.
package com.tibco.ae.designerapi;

public final class AEResourceOperations {
    private AEResourceOperations() {
    }

    public static AEResource getChild(AEResource parent, String name) {
        return parent instanceof DesignerFolder ? ((DesignerFolder) parent).getChild(name) : null;
    }

    /** The resource a reference (a path from the folder or the root) points to, or null. */
    public static AEResource resolveResourceReferenceFor(DesignerFolder folder, String reference, boolean create) {
        return folder.findResource(reference);
    }
}
