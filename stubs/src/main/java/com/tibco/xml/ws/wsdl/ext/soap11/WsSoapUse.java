// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapUse.
package com.tibco.xml.ws.wsdl.ext.soap11;

public class WsSoapUse {
}
