/*
 * Constant strings shared by the simulator: message status names, ebXML actor URIs and setting
 * values that ServerWorkThread matches against properties, ignoring case.
 */
package com.tibco.ax.ebxml.simulator;

/**
 * Centralized declarations of all constants used
 *
 */
public class SimulatorConst {
	
	/**
	 * ServerWorkThread passes these to MessageSender, adding "_sync" or "_ack" for replies written
	 * on the inbound socket.
	 */
	public static final String Response_Message = "response";
	public static final String Request_message = "request";
	public static final String Ack_Message	= "ack";
	public static final String Receipt_Message	= "receipt";
	public static final String Ack_actor = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";
	public static final String Sync_actor = "http://schemas.xmlsoap.org/soap/actor/next";
	public final static String Type = "simple";
	public final static String Version = "2.0";
	public final static String SMIME = "smime";
	public final static String XMLENCRYPTION = "xmlencryption";
	public final static String NONE = "none";
	public final static String ALWAYS = "always";
	/**
	 * Request sync modes: mshSignalsOnly sends a requested sync ack inline, while responseOnly can
	 * send the response inline.
	 */
	public final static String MSHSIGNALONLY = "mshSignalsOnly";
	public final static String RESPONSEONLY = "responseOnly";
	public final static String BASE64 = "base64";
	public final static String SEVENBIT = "7bit";
	public final static String BINARY = "binary";
	public final static String CID = "cid:";
	public final static String HTTP = "http";
	public final static String HTTPS = "https";
}
