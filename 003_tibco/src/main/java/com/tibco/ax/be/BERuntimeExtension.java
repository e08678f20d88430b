package com.tibco.ax.be;

import com.tibco.ax.be.bean.BEMsgSubject;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runtime extension of the "BE" protocol: holds the BE settings of the installation
 * (global switch, error reporting, one subject per message type) and the per-partner
 * visibility cache that the message handlers and the back-office communicators read.
 */
public class BERuntimeExtension extends RuntimeExtension {

	public static final String PROTOCOL_NAME = "BE";

	/** Message types published to BE */
	public static final String[] MSG_TYPES = { "INBOUND.MESSAGE",
			"INITIATOR.REQUEST", "RESPONDER.RESPONSE", "ERROR" };

	protected static boolean sGlobalEnabled = false;
	protected static boolean sErrorReported = false;

	// <msg type> -> BEMsgSubject
	protected static Map sSubjectsByType = new HashMap();
	// <subject name> -> BEMsgSubject
	protected static Map sSubjectsByName = new HashMap();
	// <partner name> -> Boolean
	protected static Map sTpVisibility = new HashMap();

	/**
	 * Reads the BE protocol properties of the installation.
	 */
	public void init(final IProtocolGrammar protocolGrammar,
			final EngineDataInterface engineInterface, final IRepository configHandle) {
		super.init(protocolGrammar, engineInterface, configHandle);
		sLoad(configHandle.getReader(PROTOCOL_NAME).getProtocolProperties(PROTOCOL_NAME));
	}

	/**
	 * Sets the BE settings from the protocol properties: enablePublishingToBE,
	 * enableErrorReportingToBE and, per message type T, T.subject, T.type ("Queue" or
	 * "Topic") and T.enabled.
	 */
	protected static synchronized void sLoad(Map props) {
		HashMap byType = new HashMap();
		HashMap byName = new HashMap();
		sGlobalEnabled = sGetBoolean(props, "enablePublishingToBE");
		sErrorReported = sGetBoolean(props, "enableErrorReportingToBE");
		for (int i = 0; i < MSG_TYPES.length; i++) {
			String name = sGetString(props, MSG_TYPES[i] + ".subject");
			if (name == null || name.length() == 0)
				continue;
			String type = sGetString(props, MSG_TYPES[i] + ".type");
			BEMsgSubject subject = new BEMsgSubject(name, (type == null) ? "Topic" : type,
					MSG_TYPES[i], sGetBoolean(props, MSG_TYPES[i] + ".enabled"));
			byType.put(MSG_TYPES[i], subject);
			byName.put(name, subject);
		}
		sSubjectsByType = byType;
		sSubjectsByName = byName;
		synchronized (sTpVisibility) {
			sTpVisibility.clear();
		}
	}

	private static Object sGetValue(Map props, String name) {
		Object o = (props == null) ? null : props.get(name);
		if (o instanceof IPropertyValue)
			o = ((IPropertyValue) o).getValue();
		return o;
	}

	private static String sGetString(Map props, String name) {
		Object o = sGetValue(props, name);
		return (o == null) ? null : o.toString().trim();
	}

	private static boolean sGetBoolean(Map props, String name) {
		Object o = sGetValue(props, name);
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		return (o != null) && "true".equalsIgnoreCase(o.toString().trim());
	}

	public static boolean isGlobalEnabledBE() {
		return sGlobalEnabled;
	}

	public static boolean isErrorReportedBE() {
		return sErrorReported;
	}

	/**
	 * @return the subject for the message type, or null when none is configured
	 */
	public static BEMsgSubject getSubjectByMsgType(String msgType) {
		return (BEMsgSubject) sSubjectsByType.get(msgType);
	}

	/**
	 * @return the cached visibility of the partner, or null when not cached
	 */
	public static Boolean isTpCachedAndVisible4BE(String tpName) {
		synchronized (sTpVisibility) {
			return (Boolean) sTpVisibility.get(tpName);
		}
	}

	public static void cachedTpVisibility4BE(String tpName, Boolean visible) {
		synchronized (sTpVisibility) {
			sTpVisibility.put(tpName, visible);
		}
	}

	/**
	 * @return true when the destination is one of the BE subjects
	 */
	public static boolean isMsgABEMsg(String destination) {
		return destination != null && sSubjectsByName.containsKey(destination);
	}

	/**
	 * Maps a back-office destination to its BE subject: a BE subject maps to itself,
	 * any other destination to the subject of the message type it ends with.
	 * 
	 * @return the BE subject name, or null when there is none
	 */
	public static String getBESubjectNameFromSrcSubject(String srcSubject) {
		if (srcSubject == null)
			return null;
		if (sSubjectsByName.containsKey(srcSubject))
			return srcSubject;
		for (Iterator it = sSubjectsByType.values().iterator(); it.hasNext();) {
			BEMsgSubject subject = (BEMsgSubject) it.next();
			if (srcSubject.endsWith("." + subject.getMsgType()))
				return subject.getName();
		}
		return null;
	}

	public static boolean isSubjectEnabled(String subjectName) {
		BEMsgSubject subject = (BEMsgSubject) sSubjectsByName.get(subjectName);
		return subject != null && subject.isEnabled();
	}

	/**
	 * @return whether the BE subject is a queue; isQueue when it is no BE subject
	 */
	public static boolean isSubjectAQueue(String subjectName, boolean isQueue) {
		BEMsgSubject subject = (BEMsgSubject) sSubjectsByName.get(subjectName);
		if (subject == null)
			return isQueue;
		return "Queue".equals(subject.getType());
	}

	/**
	 * @return the message type of the BE subject, or null
	 */
	public static String getMsgType(String subjectName) {
		BEMsgSubject subject = (BEMsgSubject) sSubjectsByName.get(subjectName);
		return (subject == null) ? null : subject.getMsgType();
	}
}
