// Stand-in for the designer's com.tibco.ae.designerapi.DesignerResourceReference: a reference from one resource to another by URI.
package com.tibco.ae.designerapi;

public class DesignerResourceReference {
    private final String mURI;

    public DesignerResourceReference(String uri) {
        mURI = uri;
    }

    public String getURI() {
        return mURI;
    }
}
