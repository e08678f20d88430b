// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableOperationMessageReference.
package com.tibco.xml.ws.wsdl.build;

public interface WsMutableOperationMessageReference {
}
