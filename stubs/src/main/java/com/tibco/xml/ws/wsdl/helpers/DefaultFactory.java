// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.helpers.DefaultFactory.
package com.tibco.xml.ws.wsdl.helpers;

public class DefaultFactory {
}
