// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry.
package com.tibco.xml.ws.wsdl.helpers;

public class WsExtensionsRegistry {
}
