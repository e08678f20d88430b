/*
 * Holds an outbound SOAP/JMS request whose JMS header values and SOAPJMS_ binding properties are
 * kept as strings in one map keyed by property name. Each setter writes its key and each getter
 * reads the same key, so numbers, booleans and URIs are returned parsed back from text. Both
 * constructors run the superclass constructor first and then seed delivery mode, time to live and
 * priority from mMI.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.soap.ISOAPOutboundMessage;
import com.tibco.ax.fw.util.StringUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class SOAPJMSRequestMsgData extends RequestMsgData implements ISOAPOutboundMessage	{

	/**
	 * Per-instance property values. The numeric, boolean and URI getters pass StringUtil a
	 * fallback of 0, false or null for a missing value; the string getters return the stored value
	 * or null.
	 */
	private Map<String, String> props = new HashMap<String,String>();

	/**
	 * @param dataSource
	 * @param mi
	 * @param qos
	 * @param smartIdData
	 * @throws MsgDataValidationError
	 */
	public SOAPJMSRequestMsgData(HashMap dataSource,
			IPrivProcMessageInfo mi, int qos, IDecision smartIdData)
			throws MsgDataValidationError {
		super(dataSource, mi, qos, smartIdData);
		updateProperties();
	}

	/**
	 * @param dataSource
	 * @param context
	 * @param mi
	 * @param qos
	 * @param smartIdData
	 * @throws MsgDataValidationError
	 */
	public SOAPJMSRequestMsgData(HashMap dataSource,
			MessageContext context, IPrivProcMessageInfo mi,
			int qos, IDecision smartIdData)
			throws MsgDataValidationError {
		super(dataSource, context, mi, qos, smartIdData);
		updateProperties();
	}
	
	/**
	 * Must run after the superclass constructor because it reads mMI. Persistent messages map to 2
	 * and others to 1, the values of the JMS PERSISTENT and NON_PERSISTENT constants, stored as
	 * text.
	 */
	private void updateProperties() {
		//These are a bit messy as the intuitive things where the values are stored in getters don't make sense when they appear 
		//over the jms bridge. e.g. a jms message delivery mode should be PERSISTENT or NON_PERSISTENT, instead we use 1 or 2...
		setDeliveryMode(mMI.isPersistent() ? 2 : 1);
		// Stored as given; SOAPJMSBoCommunicator multiplies it by 1000 when it sends, so it is
		// treated as seconds.
		setTimeToLive(mMI.getTimeToLive());
		setPriority(mMI.getPriority());
	}

	@Override
	public void setDeliveryMode(int mode) {
		props.put("JMSDeliveryMode", String.valueOf(mode));
	}

	@Override
	public void setTimeToLive(long ttl) {
		props.put("JMSExpiration", String.valueOf(ttl));
	}

	@Override
	public void setPriority(int priority) {
		props.put("JMSPriority", String.valueOf(priority));
	}

	@Override
	public void setReplyToName(String name) {
		props.put("JMSReplyTo", name);
	}

	@Override
	public void setTargetService(String target) {
		props.put("SOAPJMS_targetService", target);
	}

	@Override
	public void setBindingVersion(String version) {
		props.put("SOAPJMS_bindingVersion", version);
	}

	@Override
	public void setSoapContentType(String contentType) {
		props.put("SOAPJMS_contentType", contentType);
	}

	@Override
	public void setSoapAction(URI uri) {
		// The URI must not be null, since toString is called on it; getSoapAction parses the text
		// back into a URI with null as the fallback.
		props.put("SOAPJMS_soapAction", uri.toString());
	}

	@Override
	public void setFault(boolean fault) {
		props.put("SOAPJMS_isFault", String.valueOf(fault));
	}

	@Override
	public void setRequestIRI(String requestIri) {
		props.put("SOAPJMS_requestIRI", requestIri);
	}

	@Override
	public void setDestinationType(String destType) {
		props.put("SOAPJMS_destinationType", destType);
	}

	@Override
	public void setSoapMEP(String mep) {
		props.put("SOAPJMS_soapMEP", mep);
	}

	@Override
	public String getDestinationName() {
		return props.get("JMSDestination");
	}

	@Override
	public int getDeliveryMode() {
		//See updateProperties for why we don't return NON_PERSISTENT/PERSISTENT
		return StringUtil.stringToInt(props.get("JMSDeliveryMode"), 0);
	}

	@Override
	public long getTimeToLive() {
		return StringUtil.stringToLong(props.get("JMSExpiration"), 0L);
	}

	@Override
	public int getPriority() {
		return StringUtil.stringToInt(props.get("JMSPriority"), 0);
	}

	@Override
	public String getReplyToName() {
		return props.get("JMSReplyTo");
	}

	@Override
	public String getTargetService() {
		return props.get("SOAPJMS_targetService");
	}

	@Override
	public String getBindingVersion() {
		return props.get("SOAPJMS_bindingVersion");
	}

	@Override
	public String getSoapContentType() {
		return props.get("SOAPJMS_contentType");
	}

	@Override
	public URI getSoapAction() {
		return StringUtil.stringToURI(props.get("SOAPJMS_soapAction"), null);
	}

	@Override
	public boolean isFault() {
		return StringUtil.stringToBool(props.get("SOAPJMS_isFault"), false);
	}

	@Override
	public String getRequestIRI() {
		return props.get("SOAPJMS_requestIRI");
	}

	@Override
	public String getDestinationType() {
		return props.get("SOAPJMS_destinationType");
	}

	@Override
	public String getSoapMEP() {
		return props.get("SOAPJMS_soapMEP");
	}
}
