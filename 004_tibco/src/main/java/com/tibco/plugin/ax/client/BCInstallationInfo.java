package com.tibco.plugin.ax.client;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;

import java.util.ArrayList;
import java.util.List;

/** 
 * I represent a BC installation information. For an example of how to use me
 * in your Java program, see function BCClient.main().
 */
public interface BCInstallationInfo
{   
    /** Gets the repository of this installation.
     * @return the repository
     */
    IRepository getRepository();

    /** Gets the name of the installation.
     * @return String name of the installation wrapped by this BCInstallationInfo instance.
     */
    String getInstallationName();

    /** Closes the connection to the repository.  This method should be
     * called when the BCInstallationInfo instance is no longer needed.
     */
    void close();
    
    /** Gets the list of supported protocols by this BC installation.
     * @return List of names of the protocols as String
     * @exception exceptions encountered while parsing the XML of installation node. 
     */
	List getProtocolNames() throws Exception;

	/** Gets the operations of this installation, grouped by grammar.
     * @return List of grammars
     */
	ArrayList getOperationsByGrammars();

	/** Gets the list of protocols that has extension support. These protocols can be queried 
	 * for BCProtocolInfo by calling getProtocol().
     * @return List of names of the protocols as String
     * @exception exceptions encountered while parsing the XML of installation node. 
     */
    List getExtensionSupportedProtocolNames() throws Exception;

	/** Gets a BCProtocolInfo instance for a supported protocol of this BC installation.
     * @param protocolName: the name of the protocol to get the BC protocol info for.
     * @return BCProtocolInfo instance
	 * @exception exceptions encountered while parsing the XML of installation node. 
     */
    BCProtocolInfo getProtocol(String protocolName) throws Exception;
    
    /** Lists the names of all trading partners of the current BC installation. 
     * @return List of names of the trading partners as String.
     * @exception exceptions encountered while parsing the XML of installation node. 
     */
    List getTPNames() throws Exception;
    
    /** Lists the protocols used with a trading partner.
     * @param tpName the trading partner name
     * @return List of protocol names as String
     */
    List getTPProtocols(String tpName) throws Exception;
    
    /**
     * Lists the operation IDs used with one trading partner under one protocol. The protocol name
     * is expected to be one returned by getTPProtocols for that partner; main prints each ID as a
     * String.
     */
    List getTPOperationIDs(String tpName, String protocolName) throws Exception;
    
    /** Lists the transport information for the private processes of the current 
     * BC installation.
     * @return array of IChannelInfo
     */
    IChannelInfo[] getPPTransportInfo();
    
	/**
	 * Interface fields are implicitly public, static and final. These two values, 0 and 1, name
	 * the two message directions between the BC and the private process, and suit use as array
	 * indexes.
	 */
	final static int BMH2PP_POS = 0; // from BC to private process
	final static int PP2BMH_POS = 1; // from private process to BC
}
