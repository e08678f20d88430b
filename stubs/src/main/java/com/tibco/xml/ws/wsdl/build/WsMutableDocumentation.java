// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableDocumentation: the wsdl:documentation of a component.
package com.tibco.xml.ws.wsdl.build;

public class WsMutableDocumentation {
    private String mValue;

    public void setStringValue(String value) {
        mValue = value;
    }

    public String getStringValue() {
        return mValue;
    }
}
