// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapStyle.
package com.tibco.xml.ws.wsdl.ext.soap11;

public class WsSoapStyle {
}
