package com.tibco.ax.be.util;

import com.tibco.ax.be.BERuntimeExtension;
import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Helpers for exposing back-office messages to BE.
 */
public class BEExposeUtil {

	/** JMS property carrying the BE message type */
	public static final String PROP_MSG_TYPE = "msgType";
	/** JMS property carrying the protocol of the message */
	public static final String PROP_PROTOCOL = "standardID";
	/** JMS property carrying the operation of the message */
	public static final String PROP_OPERATION = "operationID";

	/**
	 * @return true when error reporting to BE is enabled and the message is an error
	 *         event (its back-office suffix starts with ERROR) with an ERROR subject
	 *         to go to
	 */
	public static boolean isErrorReported2Be(RequestMsgData dataSource) {
		if (!BERuntimeExtension.isErrorReportedBE()
				|| BERuntimeExtension.getSubjectByMsgType("ERROR") == null)
			return false;
		String suffix = dataSource.getReqISuffix();
		return suffix != null && suffix.startsWith("ERROR");
	}

	/**
	 * Sets the BE message type, protocol and operation as properties of the JMS
	 * message.
	 */
	public static void setMessage(RequestMsgData dataSource, TextMessage message,
			String msgType) throws BoTransportException {
		try {
			if (msgType != null)
				message.setStringProperty(PROP_MSG_TYPE, msgType);
			if (dataSource.getProtocolName() != null)
				message.setStringProperty(PROP_PROTOCOL, dataSource.getProtocolName());
			if (dataSource.getOperationID() != null)
				message.setStringProperty(PROP_OPERATION, dataSource.getOperationID());
		} catch (JMSException e) {
			throw new BoTransportException("Error setting BE message properties", e);
		}
	}
}
