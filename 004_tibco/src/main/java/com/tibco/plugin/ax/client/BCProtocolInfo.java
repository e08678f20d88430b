package com.tibco.plugin.ax.client;

import java.util.List;

/**
 * Describes one protocol of an installation, obtained through BCInstallationInfo.getProtocol. The
 * four standard message infos and getAdditionalMessageInfos may return null, so callers check
 * before indexing; string concatenation prints null as "null". getOperationIDs lists every
 * operation of the protocol, and HostServe and HostCanInvoke split them by whether the host BC
 * serves or initiates them. Each ID can be passed to getOperationInfo. getAeSchemaXSDAsBytes may
 * also be null, as BCClient.main checks.
 */
public interface BCProtocolInfo
{
	/** Gets the name of the protocol represented by me.
	 * @return String name of the protocol represented by me.
	 */
	String getProtocolName();
    
    /** Indicates whether this protocol has extension support.
	 * @return boolean
	 */
	boolean isExtensionSupported();

	/** This is the complete list of operations which are associated with the
	 * protocol you request.
	 * @return List of operation IDs, as String.
	 * @exception exceptions encountered while parsing the XML of installation node. 
	 */
	List getOperationIDs() throws Exception;
	
	/** Returns a list of operations which are served by the host BC.
	 * @return List of operation IDs, as String.
	 * @exception exceptions encountered while parsing the XML of installation node. 
	 */
	List getOperationIDsHostServe() throws Exception;

	/** Returns a list of operations which are initiated by the host BC.
	 * @return List of operation IDs, as String.
	 * @exception exceptions encountered while parsing the XML of installation node. 
	 */
	List getOperationIDsHostCanInvoke() throws Exception;

	/** Gets BCOperationInfo instance for a certain operation under this protocol wrapped by the 
	 * BCProtocolInfo instance.
	 * @param operationID: ID of the operation
	 * @exception exceptions encountered while parsing the XML of installation node
	 * @return BCOperationInfo instance
	 */
	BCOperationInfo getOperationInfo(String operationID) throws Exception;

	/** Retrieves information for the message of the Initiator's Request.
	 * @return BCMessageInfo instance, or null.
	 */
    BCMessageInfo getInitiatorRequestMessageInfo();

	/** Retrieves information for the message of the Initiator's Response.
	 * @return BCMessageInfo instance, or null.
	 */
    BCMessageInfo getInitiatorResponseMessageInfo();

	/** Retrieves information for the message of the Responder's Request.
	 * @return BCMessageInfo instance, or null.
	 */
    BCMessageInfo getResponderRequestMessageInfo();

	/** Retrieves information for the message of the Responder's Response.
	 * @return BCMessageInfo instance, or null.
	 */
    BCMessageInfo getResponderResponseMessageInfo();
    
	/** Gets information for base message types that defined natively by the protocol.
	 * @return array of BCMessageInfos containing information of the base message types.
	 *         Each element of this array contains information of only one message type.
	 */
    BCMessageInfo[] getBaseMessageInfos();
    
	/** Retrieves information for the additional messages of this protocol besides the standard four type of messages.
	 * Each element of this array contains information for only one message.
	 * @return BCMessageInfo[] array of BCMessageInfo containing information of the additional messages, or null.
	 */
    BCMessageInfo[] getAdditionalMessageInfos();

    /** Retrieves the .aeschema file as a binary string from the private process design time.
     * @return array of bytes
     */
    byte[] getAeSchemaXSDAsBytes();
}
