package com.tibco.plugin.ax.client;

/**
 * Base for transport descriptions such as BCRVInfo; the name can be changed after creation.
 */
public interface BCPPTransportInfo
{
   /**
    * Name of the transport to be used for communication.
    * @return transportName String representing transport name
    */
    String getTransportName();
	
	/** Sets the transport name.
	 * @param name transport name
	 */
	void setTransportName(String name);
}
