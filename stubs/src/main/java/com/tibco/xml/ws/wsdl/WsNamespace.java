// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsNamespace: the WSDL fragment of a document.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.tns.TargetNamespace;
import com.tibco.xml.tns.parse.TnsFragment;

public interface WsNamespace extends TnsFragment, TargetNamespace {
}
