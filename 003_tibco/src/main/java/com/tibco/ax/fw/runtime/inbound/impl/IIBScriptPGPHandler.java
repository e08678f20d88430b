package com.tibco.ax.fw.runtime.inbound.impl;

/** 
 *  Handler for PGP related tasks of inbound messages.
 */
public interface IIBScriptPGPHandler {

    /**
     *  Set the PGP policy to use.
     *  @param policy Name of the policy to set
     *  @return Return true on success.
     */
    public boolean setPGPPolicy(String policy);
	
	/**
	 * Sets the operation ID for the handler.
	 * @param opID
	 */
	public void setOperationID(String opID);

	/**
	 *  Unpackage an inbound PGP message.
	 *  @param inboundPGPMsg The inbound PGP message.
	 *  @return Return true on success.
	 */
    public boolean unpackageMessage(String inboundPGPMsg);

}
