/*
 * Holds a transport's name and URL as given to the constructor, exposed through two getters.
 */
package com.tibco.ax.fw.xml5.wsdl;

public class BCWSDLTransport {
	String transportName;
	String transportURL;
	
	public BCWSDLTransport(String name,String url){
		transportName=name;
		transportURL=url;
	}
	
	public String getTransportName(){
		return transportName;
	}
	
	public String getTransportURL(){
		return transportURL;
	}
}
