// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableBinding.
package com.tibco.xml.ws.wsdl.build;

public interface WsMutableBinding {
}
