// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableDocumentation.
package com.tibco.xml.ws.wsdl.build;

public interface WsMutableDocumentation {
}
