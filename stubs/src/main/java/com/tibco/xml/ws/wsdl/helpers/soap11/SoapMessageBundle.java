// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.helpers.soap11.SoapMessageBundle.
package com.tibco.xml.ws.wsdl.helpers.soap11;

public class SoapMessageBundle {
}
