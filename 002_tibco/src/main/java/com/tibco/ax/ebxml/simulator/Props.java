/*
 * Loads simulator settings from a java.util.Properties object into static fields and exposes them
 * through static getters, so any class can read the configuration without holding an instance. A
 * caller first passes the Properties to getInstance, which stores them class-wide, and then calls
 * initProps. initProps starts log4j file logging and then fills each group of settings in turn:
 * host server, partner, initiator, transaction, request action, response action, and the two
 * payload maps. Each value is trimmed; some settings fall back to the field's current value when
 * the key is blank, while others become null. Failures to load the host key store or partner
 * certificates from the files named in the properties are logged rather than thrown.
 */
package com.tibco.ax.ebxml.simulator;

import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.TTCCLayout;

public class Props {
	/**
	 * Shared by every setter below and assigned in initLog4j, so initLog4j must run before any
	 * set...Props method, or their logger calls fail with a NullPointerException.
	 */
	static protected Logger logger;
	/**
	 * Writes the static props field, so the Properties passed to the first getInstance call
	 * becomes the source for every getProperty lookup in the class.
	 */
	private Props(Properties p) {
		Props.props = p;
	}
	/**
	 * Non-null after the first getInstance call and never reset afterwards, not even by gc.
	 */
	private static Props instance = null;
	private static Properties props;
	/**
	 * Built by setRequestPayloadProps and setPesponsePayloadProps and null until initProps runs,
	 * so the payload getters need initProps first.
	 */
	private static Hashtable<String,String> request_payload,response_payload;
	private static String host_partyid;
	private static String host_partyid_type;
	private static String host_role;
	/**
	 * Synchronized so concurrent first callers create only one instance. Only the first call's
	 * Properties are kept; a later call, even after gc has set props to null, returns the existing
	 * instance and ignores its argument, so props cannot be replaced this way.
	 */
	static public synchronized Props getInstance(Properties p) throws IOException
			 {
		if (instance == null) {
			instance = new Props(p);
		}
		return instance;
	}
	/**
	 * Requires getInstance to have run, since every read goes through props. initLog4j comes first
	 * because each setter logs, and setInitiatorProps precedes the two payload setters because
	 * they build paths from initiator_docpath. A non-numeric value for any integer key throws
	 * NumberFormatException out of this method, leaving the later groups unread.
	 */
	static public void initProps(){
		initLog4j();
		setServerProps();
		setPartnerProps();
		setInitiatorProps();
		setOperation_Transaction_Props();
		setOperation_RequestAction_Props();
		setOperation_ResponseAction_Props();
		setRequestPayloadProps();
		setPesponsePayloadProps();
	}
	static void initLog4j(){
		{
			try {
				// Keeps the initializer path when the logpath key is blank or absent.
				logpath = Props.getStringProperty("logpath", logpath);
				
				TTCCLayout layout = new TTCCLayout();
				// The constructor opens the file and throws IOException if it cannot, which leads
				// to the catch below.
				RollingFileAppender appender = new RollingFileAppender(layout,
						logpath);
				appender.setName("ebxml-Simulator");
				appender.setAppend(true);
				// BasicConfigurator.configure attaches the appender to the root logger, and each
				// call of initLog4j attaches one more.
				BasicConfigurator.configure(appender); 
				logger = Logger.getLogger(Props.class.getName());
				// DEBUG is set on this class's logger only; other loggers keep the root level.
				logger
						.setLevel(Level.DEBUG);
				logger.info("Log4j..........start !");

			} catch (IOException ex) {
				// The logger is still null if the failure came before it was assigned, as with a
				// file that cannot be opened. It is created here so the error can be logged and
				// the later setters can log too.
				if (logger == null) {
					logger = Logger.getLogger(Props.class.getName());
				}
				logger.error("Log4j Init Failed: " + ex.getMessage());
			}
		}
	}
	private static void setServerProps(){
		// getProperty has no fallback, so fields read this way become null when the key is absent,
		// replacing any initializer value such as the port defaults. getIntProperty and
		// getStringProperty instead keep the field's current value.
		host_partyid = getProperty("host_partyid");
		host_partyid_type = getProperty("host_partyid_type");
		host_role = getProperty("host_role");
		host_serverport = getProperty("host_serverport");
		host_sslport = getProperty("host_sslport");
		host_quitport = getProperty("host_quitport");
		// Boolean.parseBoolean gives true only for "true" in any letter case; an absent key or any
		// other text gives false.
		host_ssl_authentication = Boolean.parseBoolean(getProperty("host_ssl_authentication"));
		host_sslpwd = getProperty("host_sslpwd");
		// Example: "host_timeout= 30000 " is trimmed and parsed to 30000, while a blank value
		// keeps 60000 on a first run.
		host_timeout = getIntProperty("host_timeout", host_timeout);
		try {
			// A missing host_sslkey key makes new File(null) throw NullPointerException, and a
			// missing password fails at toCharArray. Either failure is caught here and logged, and
			// host_sslkey keeps its previous value.
			host_sslkey = getKeyProperty(getProperty("host_sslkey"),getProperty("host_sslpwd"));
		} catch (Exception ex) {
			logger.error("Get host_sslkey failed: " + ex.getMessage());
		}
		enable_transport = getStringProperty("enable_transport", enable_transport);
		logger.info("Server Properties Init Finished");
	}
	private static void setPartnerProps(){
		partner_partyid = getProperty("partner_partyid");
		partner_partyid_type = getProperty("partner_partyid_type");
		partner_role = getProperty("partner_role");
		// These two keys are mixed-case ("partnerHost", "partnerPort"), and Properties lookups are
		// case-sensitive.
		partnerhost = getProperty("partnerHost");
		partnerport = getProperty("partnerPort");
		try {
			// Handled like the host key: any failure to open or parse the PKCS7 file is logged,
			// and partner_sslcerts keeps its previous value.
			partner_sslcerts = getCertProperty(getProperty("partner_sslcert"));
		} catch (Exception ex) {
			logger.error("Get partner_sslcerts failed: " + ex.getMessage());
		}
		partner_sslport = getProperty("partner_sslport");
		partner_sslalg = getProperty("partner_sslalg");
		logger.info("Partner Properties Init Finished");
	}
	private static void setOperation_Transaction_Props(){
		trans_cpaid = getProperty("trans_cpaid");
		trans_opid = getProperty("trans_opid");
		trans_roles_initrole = getProperty("trans_roles_initrole");
		trans_roles_resprole = getProperty("trans_roles_resprole");
		trans_svrinfo_service = getProperty("trans_svrinfo_service");
		trans_svrinfo_servicetype = getProperty("trans_svrinfo_servicetype");
		// Both validation flags are false unless their value is "true".
		trans_docvalidation_validateOutgoingDocument = Boolean.parseBoolean(getProperty("trans_docvalidation_validateOutgoingDocument"));
		trans_docvalidation_validateIncomingDocument = Boolean.parseBoolean(getProperty("trans_docvalidation_validateIncomingDocument"));
		// encryptDocument and encryptMimeType keep their initializer values when the key is blank.
		trans_docvalidation_encryptDocument = getStringProperty("trans_docvalidation_encryptDocument", trans_docvalidation_encryptDocument);
		trans_docvalidation_encryptMimeType = getStringProperty("trans_docvalidation_encryptMimeType", trans_docvalidation_encryptMimeType);
		logger.info("Operation_Transaction Properties Init Finished");
	}
	private static void setOperation_RequestAction_Props(){
		reqaction_general_name = getProperty("reqaction_general_name");
		reqaction_general_desc = getProperty("reqaction_general_desc");
		// Each integer setting passes the field's current value as its default. On a first run a
		// blank key therefore yields the initializer, e.g. 30 for maxRespWaitTime, while a repeat
		// run keeps whatever the field then holds.
		reqaction_general_maxRespWaitTime = getIntProperty("reqaction_general_maxRespWaitTime",reqaction_general_maxRespWaitTime);
		reqaction_general_lifetime= getIntProperty("reqaction_general_lifetime",reqaction_general_lifetime);
		reqaction_general_requireNRreq = Boolean.parseBoolean(getProperty("reqaction_general_requireNRreq"));
		reqaction_general_syncmode = getStringProperty("reqaction_general_syncmode", reqaction_general_syncmode);
		reqaction_general_eliminateDuplicateMsg = getStringProperty("reqaction_general_eliminateDuplicateMsg", reqaction_general_eliminateDuplicateMsg);
		reqaction_general_persistDuration = getIntProperty("reqaction_general_persistDuration", reqaction_general_persistDuration);
		reqaction_signal_requireMSHAck = getStringProperty("reqaction_signal_requireMSHAck", reqaction_signal_requireMSHAck);
		reqaction_signal_time2wait4MSHAck = getIntProperty("reqaction_signal_time2wait4MSHAck", reqaction_signal_time2wait4MSHAck);
		reqaction_signal_maxnumofretries = getIntProperty("reqaction_signal_maxnumofretries", reqaction_signal_maxnumofretries);
		reqaction_signal_requireNRMSHAck = getStringProperty("reqaction_signal_requireNRMSHAck", reqaction_signal_requireNRMSHAck);
		reqaction_signal_requireReceiptAck = Boolean.parseBoolean(getProperty("reqaction_signal_requireReceiptAck"));
		reqaction_signal_time2wait4ReceiptAck = getIntProperty("reqaction_signal_time2wait4ReceiptAck",  reqaction_signal_time2wait4ReceiptAck);
		reqaction_signal_requireNRReceipt = Boolean.parseBoolean(getProperty("reqaction_signal_requireNRReceipt"));
		reqaction_doc_docname = getProperty("reqaction_doc_docname");
		reqaction_doc_schemaRef = getStringProperty("reqaction_doc_schemaRef", reqaction_doc_schemaRef);
		reqaction_doc_rootElementName = getProperty("reqaction_doc_rootElementName");
		logger.info("Operation_RequestAction Properties Init Finished");
	}
	private static void setOperation_ResponseAction_Props(){
		respaction_general_name = getProperty("respaction_general_name");
		respaction_general_desc = getProperty("respaction_general_desc");
		respaction_general_maxRespWaitTime = getIntProperty("respaction_general_maxRespWaitTime",respaction_general_maxRespWaitTime);
		respaction_general_lifetime= getIntProperty("respaction_general_lifetime",respaction_general_lifetime);
		// Keys are looked up with exactly the spelling in these string literals, which the
		// properties file must match; the field names play no part in the lookup.
		respaction_general_resquireNRresp = Boolean.parseBoolean(getProperty("respaction_general_respuireNRresp"));
		respaction_general_syncmode = getStringProperty("respaction_general_syncmode", respaction_general_syncmode);
		respaction_general_eliminateDuplicateMsg = getStringProperty("respaction_general_eliminateDuplicateMsg", respaction_general_eliminateDuplicateMsg);
		respaction_general_persistDuration = getIntProperty("respaction_general_persistDuration", respaction_general_persistDuration);
		respaction_signal_resquireMSHAck = getStringProperty("respaction_signal_respuireMSHAck", respaction_signal_resquireMSHAck);
		respaction_signal_time2wait4MSHAck = getIntProperty("respaction_signal_time2wait4MSHAck", respaction_signal_time2wait4MSHAck);
		respaction_signal_maxnumofretries = getIntProperty("respaction_signal_maxnumofretries", respaction_signal_maxnumofretries);
		respaction_signal_resquireNRMSHAck = getStringProperty("respaction_signal_respuireNRMSHAck", respaction_signal_resquireNRMSHAck);
		respaction_signal_resquireReceiptAck = Boolean.parseBoolean(getProperty("respaction_signal_respuireReceiptAck"));
		respaction_signal_time2wait4ReceiptAck = getIntProperty("respaction_signal_time2wait4ReceiptAck",  respaction_signal_time2wait4ReceiptAck);
		respaction_signal_resquireNRReceipt = Boolean.parseBoolean(getProperty("respaction_signal_respuireNRReceipt"));
		respaction_doc_docname = getProperty("respaction_doc_docname");
		respaction_doc_schemaRef = getStringProperty("respaction_doc_schemaRef", respaction_doc_schemaRef);
		respaction_doc_rootElementName = getProperty("respaction_doc_rootElementName");
		logger.info("Operation_ResponseAction Properties Init Finished");
	}
	private static void setInitiatorProps(){
		// False unless the value is "true".
		initiator_loopForever = Boolean.parseBoolean(getProperty("initiator_loopForever"));
		initiator_threads = getIntProperty("initiator_threads", initiator_threads);
		// Unlike getIntProperty, a blank value gives 0 rather than the initializer 5. The value
		// goes through getProperty and is trimmed each time, so " 7 " parses as 7.
		initiator_wait = StringUtils.isBlank(getProperty("initiator_wait")) ? 0 : Integer.parseInt(getProperty("initiator_wait"));
		initiator_msgsPerThread = getIntProperty("initiator_msgsPerThread", initiator_msgsPerThread);
		initiator_conversationid = getProperty("initiator_conversationid");
		initiator_msgid = getProperty("initiator_msgid");
		initiator_att1ctype = getProperty("initiator_att1ctype");
		initiator_att1cid = getProperty("initiator_att1cid");
		initiator_att1cdisp = getProperty("initiator_att1cdisp");
		initiator_att1cdisp = getProperty("initiator_att1cdisp");
		initiator_att1path = getProperty("initiator_att1path");
		initiator_payload_cid = getProperty("initiator_payload_cid");
		// This directory is also the base for every path in both payload maps. If the key is
		// absent the field is null, and string concatenation then starts each payload path with
		// the text "null".
		initiator_docpath = getProperty("initiator_docpath");
		responder_payload_cid = getProperty("responder_payload_cid");
		responder_att1cid = getProperty("responder_att1cid");
		// False unless the value is "true".
		isAbnormalMessage = Boolean.parseBoolean(getProperty("isAbnormalMessage"));
		logger.info("Initiator Properties Init Finished");
	}
	private static void setRequestPayloadProps(){
		// A new table replaces any earlier one, so rerunning initProps rebuilds the map rather
		// than adding to it.
		request_payload = new Hashtable<String,String>();
		// Each key names a document as organization/standard/version/action and maps to an XML
		// file under initiator_docpath. For example, with docpath "/docs" this key maps to
		// "/docs/PunchOutSetupRequest.xml".
		request_payload.put("cxml.org/PunchOut/1.2/PunchOutSetupRequest", getInitiator_docpath()+"/PunchOutSetupRequest.xml");
		request_payload.put("cxml.org/PunchOut/1.2/PunchOutOrderMessage", getInitiator_docpath()+"/PunchOutOrderMessage.xml");
		request_payload.put("rosettanet.org/3A4/1.4/Purchase Order Request", getInitiator_docpath()+"/PurchaseOrderRequest.xml");
		request_payload.put("rosettanet.org/3A7/1.3/Notify of Purchase Order Acceptance", getInitiator_docpath()+"/PurchaseOrderAcceptanceNotification.xml");
		request_payload.put("ifxforum.org/PayService/1.2/Payment Add Request", getInitiator_docpath()+"/PaymentAddRequest.xml");
		request_payload.put("ifxforum.org/PayService/1.2/Payment Inquiry Request", getInitiator_docpath()+"/PaymentInquiryRequest.xml");
		request_payload.put("xcbl.org/Shipment/3.0/AdvanceShipmentNotice", getInitiator_docpath()+"/AdvanceShipmentNotice.xml");
		logger.info("Request Payloads Init Finished");
	}
	private static void setPesponsePayloadProps(){
		// Keys are request identifiers, not response names. The four entries are a subset of
		// request_payload's keys, so looking up the request that was received gives the file to
		// answer with. Requests without an entry, such as PunchOutOrderMessage, get null from get.
		// Response files are also resolved under initiator_docpath.
		response_payload = new Hashtable<String,String>();
		response_payload.put("cxml.org/PunchOut/1.2/PunchOutSetupRequest", getInitiator_docpath()+"/PunchOutSetupResponse.xml");
		response_payload.put("rosettanet.org/3A4/1.4/Purchase Order Request", getInitiator_docpath()+"/PurchaseOrderAcceptance.xml");
		response_payload.put("ifxforum.org/PayService/1.2/Payment Add Request", getInitiator_docpath()+"/PaymentAddResponse.xml");
		response_payload.put("ifxforum.org/PayService/1.2/Payment Inquiry Request", getInitiator_docpath()+"/PaymentInquiryResponse.xml");
		logger.info("Response Payload Init Finished");
	}
	private static int getIntProperty(String propName,int defaultValue){
		// Trims via getProperty and treats null, empty or whitespace-only values as missing. For
		// example, "  45 " returns 45, "" returns defaultValue, and "abc" throws
		// NumberFormatException.
		return StringUtils.isNotBlank(getProperty(propName)) ? Integer.parseInt(getProperty(propName)):defaultValue;
	}
	private static String getStringProperty(String propName,String defaultValue){
		// Returns the trimmed value, or defaultValue for a null or blank one; the default itself
		// may be null.
		return StringUtils.isNotBlank(getProperty(propName)) ? getProperty(propName):defaultValue;
	}
	/**
	 * Reads a PKCS12 store using the password. The finally block closes the stream whether or not
	 * createIdentity throws, and a null result becomes an exception, so callers get either a
	 * usable Identity or a failure.
	 */
	private static Identity getKeyProperty(String keypath,String pwd) throws Exception {
		Identity id = null;
		FileInputStream in = new FileInputStream(new File(keypath));
		try {
			id = IdentityFactory.createIdentity(in, "PKCS12", pwd.toCharArray());
		} finally {
			in.close();
		}
		if (id == null) {
			throw new Exception("load key error");
		}
		return id;
	}

	/**
	 * Same pattern as getKeyProperty, for a PKCS7 file of trusted certificates: stream closed in
	 * finally, null result turned into an exception.
	 */
	private static TrustedCerts getCertProperty(String certpath) throws Exception {
		TrustedCerts certs = null;
		FileInputStream in = new FileInputStream(new File(certpath));
		try {
			certs = TrustedCertsFactory.createTrustedCerts(in, "PKCS7");
		} finally {
			in.close();
		}
		if (certs == null) {
			throw new Exception("load cert error");
		}
		return certs;
	}
	private static String getProperty(String propsName) {
		// StringUtils.trim returns null for a null input, so an absent key yields null. This
		// throws NullPointerException while props is null, which is the case before getInstance
		// and after gc.
		String value = StringUtils.trim(Props.props.getProperty(propsName));
		return value;
	}
	public static String getHost_serverport() {
		return host_serverport;
	}

	
	public static String getHost_sslport() {
		return host_sslport;
	}
	public static Identity getHost_sslkey() {
		return host_sslkey;
	}
	public static String getHost_sslpwd() {
		return host_sslpwd;
	}
	public static String getHost_partyid() {
		return host_partyid;
	}
	public static String getHost_partyid_type() {
		return host_partyid_type;
	}
	public static String getHost_role() {
		return host_role;
	}
	public static String getPartnerhost() {
		return partnerhost;
	}
	public static String getPartnerport() {
		return partnerport;
	}
	public static TrustedCerts getPartner_sslcerts() {
		return partner_sslcerts;
	}
	public static String getPartner_sslalg() {
		return partner_sslalg;
	}
	public static String getPartner_sslport() {
		return partner_sslport;
	}
	public static String getPartner_partyid() {
		return partner_partyid;
	}
	public static String getPartner_partyid_type() {
		return partner_partyid_type;
	}
	public static String getPartner_role() {
		return partner_role;
	}
	public static String getHost_quitport() {
		return host_quitport;
	}
	public static int getHost_timeout() {
		return host_timeout;
	}
	/**
	 * Overrides the timeout at runtime. A later initProps keeps this value when host_timeout is
	 * blank, since the current field serves as the default.
	 */
	public static void setHost_timeout(int host_timeout) {
		Props.host_timeout = host_timeout;
	}
	public static String getReqaction_doc_docname() {
		return reqaction_doc_docname;
	}
	public static String getReqaction_doc_rootElemtName() {
		return reqaction_doc_rootElementName;
	}
	public static String getReqaction_doc_schemaRef() {
		return reqaction_doc_schemaRef;
	}
	public static String getReqaction_general_desc() {
		return reqaction_general_desc;
	}
	public static String getReqaction_general_eliminateDuplicateMsg() {
		return reqaction_general_eliminateDuplicateMsg;
	}
	public static int getReqaction_general_lifetime() {
		return reqaction_general_lifetime;
	}
	public static int getReqaction_general_maxRespWaitTime() {
		return reqaction_general_maxRespWaitTime;
	}
	public static String getReqaction_general_name() {
		return reqaction_general_name;
	}
	public static int getReqaction_general_persistDuration() {
		return reqaction_general_persistDuration;
	}
	public static boolean isReqaction_general_requireNRreq() {
		return reqaction_general_requireNRreq;
	}
	public static String getReqaction_general_syncmode() {
		return reqaction_general_syncmode;
	}
	public static int getReqaction_signal_maxnumofretries() {
		return reqaction_signal_maxnumofretries;
	}
	public static String getReqaction_signal_requireMSHAck() {
		return reqaction_signal_requireMSHAck;
	}
	public static String getReqaction_signal_requireNRMSHAck() {
		return reqaction_signal_requireNRMSHAck;
	}
	public static boolean isReqaction_signal_requireNRReceipt() {
		return reqaction_signal_requireNRReceipt;
	}
	public static boolean isReqaction_signal_requireReceiptAck() {
		return reqaction_signal_requireReceiptAck;
	}
	public static int getReqaction_signal_time2wait4MSHAck() {
		return reqaction_signal_time2wait4MSHAck;
	}
	public static int getReqaction_signal_time2wait4ReceiptAck() {
		return reqaction_signal_time2wait4ReceiptAck;
	}
	public static boolean isHost_ssl_authentication() {
		return host_ssl_authentication;
	}
	public static String getTrans_opid() {
		return trans_opid;
	}
	public static String getTrans_docvalidation_encryptDocument() {
		return trans_docvalidation_encryptDocument;
	}
	public static String getTrans_docvalidation_encryptMimeType() {
		return trans_docvalidation_encryptMimeType;
	}
	public static String getTrans_cpaid() {
		return trans_cpaid;
	}
	public static boolean isTrans_docvalidation_validateIncomingDocument() {
		return trans_docvalidation_validateIncomingDocument;
	}
	public static boolean isTrans_docvalidation_validateOutgoingDocument() {
		return trans_docvalidation_validateOutgoingDocument;
	}
	public static String getTrans_roles_initrole() {
		return trans_roles_initrole;
	}
	public static String getTrans_roles_resprole() {
		return trans_roles_resprole;
	}
	public static String getTrans_svrinfo_service() {
		return trans_svrinfo_service;
	}
	public static String getTrans_svrinfo_servicetype() {
		return trans_svrinfo_servicetype;
	}
	public static String getInitiator_att1cdisp() {
		return initiator_att1cdisp;
	}
	public static String getInitiator_att1cid() {
		return initiator_att1cid;
	}
	public static String getInitiator_att1ctype() {
		return initiator_att1ctype;
	}
	public static String getInitiator_att1path() {
		return initiator_att1path;
	}
	public static String getInitiator_payload_cid() {
		return initiator_payload_cid;
	}
	public static String getResponder_payload_cid() {
		return responder_payload_cid;
	}
	public static String getResponder_att1cid() {
		return responder_att1cid;
	}
	public static String getInitiator_docpath() {
		return initiator_docpath;
	}
	public static int getInitiator_threads() {
		return initiator_threads;
	}
	public static boolean isInitiator_loopForever() {
		return initiator_loopForever;
	}
	public static String getInitiator_conversationid() {
		return initiator_conversationid;
	}
	public static String getInitiator_msgid() {
		return initiator_msgid;
	}
	public static int getInitiator_wait() {
		return initiator_wait;
	}
	public static int getInitiator_msgPerThread() {
		return initiator_msgsPerThread;
	}
	private static void setInitiator_msgPerThread(int val) {
		initiator_msgsPerThread = val;
	}
	@SuppressWarnings("unchecked")
	public static Hashtable<String,String> getRequestPayload() {
		return (Hashtable<String, String>) request_payload.clone();
	}
	@SuppressWarnings("unchecked")
	public static Hashtable<String,String> getResponse_payload() {
		return (Hashtable<String, String>) response_payload.clone();
	}
	public static String getRespaction_doc_docname() {
		return respaction_doc_docname;
	}
	public static String getRespaction_doc_rootElementName() {
		return respaction_doc_rootElementName;
	}
	public static String getRespaction_doc_schemaRef() {
		return respaction_doc_schemaRef;
	}
	public static String getRespaction_general_desc() {
		return respaction_general_desc;
	}
	public static String getRespaction_general_eliminateDuplicateMsg() {
		return respaction_general_eliminateDuplicateMsg;
	}
	public static int getRespaction_general_lifetime() {
		return respaction_general_lifetime;
	}
	public static int getRespaction_general_maxRespWaitTime() {
		return respaction_general_maxRespWaitTime;
	}
	public static String getRespaction_general_name() {
		return respaction_general_name;
	}
	public static int getRespaction_general_persistDuration() {
		return respaction_general_persistDuration;
	}
	public static boolean isRespaction_general_resquireNRresp() {
		return respaction_general_resquireNRresp;
	}
	public static String getRespaction_general_syncmode() {
		return respaction_general_syncmode;
	}
	public static int getRespaction_signal_maxnumofretries() {
		return respaction_signal_maxnumofretries;
	}
	public static String getRespaction_signal_resquireMSHAck() {
		return respaction_signal_resquireMSHAck;
	}
	public static String getRespaction_signal_resquireNRMSHAck() {
		return respaction_signal_resquireNRMSHAck;
	}
	public static boolean isRespaction_signal_resquireNRReceipt() {
		return respaction_signal_resquireNRReceipt;
	}
	public static boolean isRespaction_signal_resquireReceiptAck() {
		return respaction_signal_resquireReceiptAck;
	}
	public static int getRespaction_signal_time2wait4MSHAck() {
		return respaction_signal_time2wait4MSHAck;
	}
	public static int getRespaction_signal_time2wait4ReceiptAck() {
		return respaction_signal_time2wait4ReceiptAck;
	}
	public static Date getRecvDate() {
		// Returns a copy, so callers cannot change the stored Date. recvDate is set only through
		// setRecvDate, so calling this first throws NullPointerException.
		return (Date) recvDate.clone();
	}
	public static void setRecvDate(Date recvDate) {
		// Stores the caller's Date object itself, so later changes the caller makes to that object
		// show up here.
		Props.recvDate = recvDate;
	}
	public static String getEnable_transport() {
		return enable_transport;
	}
	public static boolean isAbnormalMessage() {
		return isAbnormalMessage;
	}
	public static boolean isInited() {
		// The flag changes only through isInited(boolean); initProps does not set it, so callers
		// mark initialization themselves.
		return inited;
	}
	public static void isInited(boolean val) {
		inited = val;
	}
	/**
	 * Clears the stored Properties and most string and object settings, then asks the JVM to
	 * collect. Fields not listed here keep their values, including the port strings, the numeric
	 * and boolean settings, enable_transport, the payload maps, instance and the logger. Because
	 * props becomes null and instance stays set, any later getProperty or initProps call fails
	 * with NullPointerException.
	 */
	public static void gc(){
		props = null;
		host_partyid  = null;
		host_partyid_type = null;
		host_role = null;
		host_sslkey = null;
		host_sslpwd = null;
		partner_partyid = null;
		partner_partyid_type = null;
		partner_role = null;
		partnerhost = null;
		partner_sslcerts = null;
		partner_sslalg = null;
		trans_cpaid = null;
		trans_opid = null;
		trans_roles_initrole = null;
		trans_roles_resprole = null;
		trans_svrinfo_service = null;
		trans_svrinfo_servicetype = null;
		reqaction_general_name = null;
		reqaction_general_desc = null;
		reqaction_doc_docname = null;
		reqaction_doc_rootElementName = null;
		respaction_general_name = null;
		respaction_general_desc = null;
		respaction_doc_docname = null;
		respaction_doc_rootElementName = null;
		initiator_conversationid = null;
		initiator_msgid = null;
		initiator_att1ctype = null;
		initiator_att1cid = null;
		initiator_att1cdisp = null;
		initiator_att1path = null;
		initiator_payload_cid = null;
		initiator_docpath = null;
		responder_payload_cid = null;
		responder_att1cid = null;
		recvDate = null;
		logpath = null;
		System.gc();
		
	}
	/**
	 * The ports are held as strings. These initializers last only until setServerProps, which
	 * replaces them with the raw property value, or null if the key is absent.
	 */
	private static String host_serverport = "6700";
	private static String host_sslport = "8004";
	private static String host_quitport = "8888";
	private static boolean host_ssl_authentication = false;
	private static Identity host_sslkey;
	private static String host_sslpwd;
	/**
	 * 60*1000 = 60000; replaced only by a non-blank host_timeout value.
	 */
	private static int  host_timeout = 60*1000;
	
	private static String partner_partyid;
	private static String partner_partyid_type;
	private static String partner_role;

	private static String partnerhost;
	/**
	 * Replaced in setPartnerProps by the raw partnerPort value, like the host ports.
	 */
	private static String partnerport = "6700";

	private static TrustedCerts partner_sslcerts;
	private static String partner_sslport = "7004";
	private static String partner_sslalg;
	private static String trans_cpaid;
	private static String trans_opid;
	private static String trans_roles_initrole;
	private static String trans_roles_resprole;
	private static String trans_svrinfo_service;
	private static String trans_svrinfo_servicetype;
	private static boolean trans_docvalidation_validateOutgoingDocument;
	private static boolean trans_docvalidation_validateIncomingDocument;
	/**
	 * Both encryption defaults survive a blank key, because they are read through
	 * getStringProperty.
	 */
	private static String trans_docvalidation_encryptDocument = "none";
	private static String trans_docvalidation_encryptMimeType = "application/xenc+xml";


	private static String reqaction_general_name;
	private static String reqaction_general_desc;
	/**
	 * For the request action, the integer and string defaults read through getIntProperty or
	 * getStringProperty survive a blank key. The boolean ones are always recomputed from the
	 * property and become false when it is absent.
	 */
	private static int reqaction_general_maxRespWaitTime = 30;
	private static int reqaction_general_lifetime = 60;
	private static boolean reqaction_general_requireNRreq = false;
	private static String reqaction_general_syncmode = "none";
	private static String reqaction_general_eliminateDuplicateMsg = "never";
	private static int reqaction_general_persistDuration = 120;
	private static String reqaction_signal_requireMSHAck = "never";
	private static int reqaction_signal_time2wait4MSHAck = 3;
	private static int reqaction_signal_maxnumofretries = 3;
	private static String reqaction_signal_requireNRMSHAck = "never";
	private static boolean reqaction_signal_requireReceiptAck = false;
	private static int reqaction_signal_time2wait4ReceiptAck = 10;
	private static boolean reqaction_signal_requireNRReceipt = false;
	private static String reqaction_doc_docname;
	private static String reqaction_doc_schemaRef = "no file";
	private static String reqaction_doc_rootElementName;
	private static String respaction_general_name;
	private static String respaction_general_desc;
	/**
	 * Same rules as the request action defaults: integers and getStringProperty strings survive a
	 * blank key, and the booleans are recomputed.
	 */
	private static int respaction_general_maxRespWaitTime = 30;
	private static int respaction_general_lifetime = 60;
	private static boolean respaction_general_resquireNRresp = false;
	private static String respaction_general_syncmode = "none";
	private static String respaction_general_eliminateDuplicateMsg = "never";
	private static int respaction_general_persistDuration = 120;
	private static String respaction_signal_resquireMSHAck = "never";
	private static int respaction_signal_time2wait4MSHAck = 3;
	private static int respaction_signal_maxnumofretries = 3;
	private static String respaction_signal_resquireNRMSHAck = "never";
	private static boolean respaction_signal_resquireReceiptAck = false;
	private static int respaction_signal_time2wait4ReceiptAck = 10;
	private static boolean respaction_signal_resquireNRReceipt = false;
	private static String respaction_doc_docname ;
	private static String respaction_doc_schemaRef = "no file";
	private static String respaction_doc_rootElementName;
	private static boolean initiator_loopForever = false;
	/**
	 * The defaults of 5 threads and 1 message per thread survive a blank key, but initiator_wait's
	 * 5 becomes 0 when its key is blank.
	 */
	private static int initiator_threads = 5;
	private static int initiator_msgsPerThread = 1;
	private static int initiator_wait = 5;
	private static String initiator_conversationid;
	private static String initiator_msgid;
	private static String initiator_att1ctype;
	private static String initiator_att1cid;
	private static String initiator_att1cdisp;
	private static String initiator_att1path;
	private static String initiator_payload_cid;
	private static String initiator_docpath;
	private static String responder_payload_cid;
	private static String responder_att1cid;
	private static String enable_transport = "http";
	private static boolean inited = false;
	private static boolean isAbnormalMessage = false;
	private static Date recvDate;
	/**
	 * Default log file, used when the logpath key is blank; gc sets this field to null.
	 */
	private static String logpath = "c:/error.log";
}
