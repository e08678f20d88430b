package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IPropertyDefinition;

import java.util.Map;

/**
 * Describes one private process message exchanged with BC, covering field names, transport and
 * delivery settings.
 */
public interface IPrivProcMessageInfo {
    /**
     * The four constants cover each pairing of INIT or RESP with REQ or RSP.
     */
    String BL_INIT_REQ = "INIT_REQ";
    /**
     * Interface fields are implicitly public static final, so these are plain shared String
     * constants.
     */
    String BL_INIT_RSP = "INIT_RSP";
    String BL_RESP_REQ = "RESP_REQ";
    String BL_RESP_RSP = "RESP_RSP";

    /**
    * Returns message ID.
    * @return String containing message ID
    */
    public String getID();

    /**
    * Returns message name.
    * @return String containing message name
    */
    public String getName();

    /**
    * Returns message display name.
    * @return String containing message display name
    */
    public String getDisplayName();

    /**
    * True is sent from BC, false is sent to BC.
    * @return boolean <code>true</code> if message is from BC,
    * <code>false</code> otherwise
    */
    public boolean isFromBC();

    /**
    * Returns RV subject part suffix only
    * @return String containing RV subject part suffix only
    */
    public String getRVSubjectPartSuffixOnly();

    /**
    * Returns ActiveEnterprise class name.
    * Example: "aetypes.EV.1_0.EVT_REQReleaseIn".
    * @return String containing AE class name
    */
    public String getAEClassName();

    /**
    * Returns name of field holding the message ID of
    * object flowing to BC. May be null (means not used).
    * @return String name of field
    */
    public String getMessageIDFieldName();

    /**
    * Returns name of field holding the operation ID to
    * which this message belong to. May be null (means not used).
    * @return String operation ID
    */
    public String getOperationIDFieldName();

    /**
    * Returns name of field holding the payload of
    * object flowing to BC. May be null (means not used).
    * @return String name of field
    */
    public String getPayloadFieldName();

    /**
    * Returns ContentType field name. May be null.
    * @return String Content type field name
    */
    public String getContentTypeFieldName();

    /**
    * Returns TextPayload field name. May be null.
    * @return String Text payload field name
    */
    public String getTextPayloadFieldName();

    /**
    * Returns Binary payload field name. May be null.
    * @return String Binary payload field name
    */
    public String getBinaryPayloadFieldName();

    /**
    * Returns FileReference field name. May be null.
    * @return String FileReference field name
    */
    public String getFileReferenceFieldName();

    /**
    * Returns name of field holding the protocol name of
    * object flowing to BC. May be null (means not used).
    * @return String name of field
    */
    public String getProtocolNameFieldName();

    /**
    * Returns name of field holding the closure (AE gateway)
    * which must be asosciated with the object flowing to BC
    * if the Exit-Point has a synchronous transport or never
    * (i.e. return null) if the Exit-Point has an asynchronous transport.
    * May be null.
    * @return String name of field
    */
    public String getClosureFieldName();

    /**
    * Transport type of this message.
    * @return String transport type
    */
    public String getTransportType();

    /**
    * Returns true if the messages are to be persisted by PE. Applicable for JMS transport
    * @return boolean <code>true</code> if message is persistent,
    * <code>false</code> otherwise
    */
    public boolean isPersistent();

    /**
    * Time in seconds during which the message is valid to be consumed.
    * After this period of time, the message is to be considered expired.
    * Applicable for JMS transport.
    * @return int time in seconds during which the message is valid
    */
    public int getTimeToLive();

    /**
    * Priority of the messages for delivery. Applicable for JMS transport
    * @return int priority of message
    */
    public int getPriority();

    /**
    * Return the protocol name.
    * @return String protocol name
    */
    public String getProtocol();

    /**
     * Unlike most maps in this package, this one is typed, with String keys and property
     * definition values.
     */
    public Map<String, IPropertyDefinition> getEditableProperties();
    
    /**
     * Single-name lookup into the editable definitions. The method below sets a value by the same
     * kind of name.
     */
    public IPropertyDefinition getEditablePropertyByName(String name);

    public void setEditablePropertyValueByName(String name, Object value);
}
