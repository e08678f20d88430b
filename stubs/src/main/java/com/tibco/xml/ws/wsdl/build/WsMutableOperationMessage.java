// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableOperationMessage.
package com.tibco.xml.ws.wsdl.build;

public interface WsMutableOperationMessage {
}
