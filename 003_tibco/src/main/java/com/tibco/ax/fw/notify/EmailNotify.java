/*
 * Sends email notifications about an ISFMessage: one mail for each TP detail entry that qualifies,
 * on operation types 0 and 1. For each entry, a TPDetails object loads the host and partner
 * profiles, the SMTP proxy and the operation properties from the runtime repository.
 * shoulSendEmail and getCurrentAction turn the database action, the direction and the notify flags
 * into TPUPLOAD, PPUPLOAD or PPDELETE. The subject and body come from profile properties or from
 * built-in defaults, then get their %...% placeholders filled before send hands a MimeMessage to
 * JavaMail. Any failure is logged through the optional trace and rethrown as a NotifyException
 * with code "500".
 */
package com.tibco.ax.fw.notify;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCSFNotifyConstant;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.db.ESFDBAction;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class EmailNotify implements INotify , BCConstants {

	/**
	 * May be null; every use below checks for null first, so notification works without tracing.
	 */
	private BCTrace mTrace=null;
	
	/**
	 * Placeholder tokens for configured subjects and bodies; the percent signs, letters and
	 * underscores have no regex meaning, so the patterns below match them literally.
	 */
	private static final String INBOX_ID = "%INBOX_ID%";
	private static final String TRANSACTION_ID = "%TRANSACTION_ID%";
	private static final String FILE_NAME = "%FILE_NAME%";
	private static final String FILE_DESCRIPTION = "%FILE_DESCRIPTION%";
	private static final String PAYLOAD_SIZE = "%PAYLOAD_SIZE%";
	private static final String EXPIRY_TIME = "%EXPIRY_TIME%";
	private static final String OPERATION_ID = "%OPERATION_ID%";
	private static final String HOST_NAME = "%HOST_NAME%";
	private static final String PARTNER_NAME = "%PARTNER_NAME%";
	private static final String RECEIVE_TIME = "%RECEIVE_TIME%";
	private static final String STORE_ACTION = "%STORE_ACTION%";
	
	/**
	 * NONE means no notification is due for the entry, so no mail is built.
	 */
	private enum ActionType {TPUPLOAD , PPUPLOAD , PPDELETE , NONE};
	
	private static Pattern partnerPattern =Pattern.compile(PARTNER_NAME);
    private static Pattern hostPattern =Pattern.compile(HOST_NAME);
    private static Pattern txnidPattern = Pattern.compile(TRANSACTION_ID);
    private static Pattern fnamePattern = Pattern.compile(FILE_NAME);
    private static Pattern fdescPattern = Pattern.compile(FILE_DESCRIPTION);
    private static Pattern payloadSizePattern = Pattern.compile(PAYLOAD_SIZE);
    private static Pattern expiryPattern = Pattern.compile(EXPIRY_TIME);
    private static Pattern receivePattern = Pattern.compile(RECEIVE_TIME);
    private static Pattern saPattern = Pattern.compile(STORE_ACTION);
    private static Pattern opidPattern = Pattern.compile(OPERATION_ID);
    private static Pattern storePattern = Pattern.compile(INBOX_ID);
	
	
	public static final String SMTP_HOST_PROP = "mail.smtp.host";
	/**
	 * Standard JavaMail session keys; send puts the SMTP port on the session under the port key.
	 */
	public static final String  SMTP_PORT_PROP = "mail.smtp.port";
	public static final String SMTP_USER_PROP = "mail.smtp.user";
	
	/**
	 * Names of the recipient-list properties; PPUPLOAD reads the first, and PPDELETE reads the
	 * second.
	 */
	public static final String PP_UPLOAD_EMAILS="Alerts.SFUploadFromPPEmailRecipients";
	public static final String PP_RECEIVE_EMAILS="Alerts.SFDeleteFromPPEmailRecipients";
	
	public EmailNotify(BCTrace trace){
		mTrace = trace;
	}
	
	/**
	 * Function to get the IRepository handle from runtime
	 */
	protected IRepository getRuntimeConfigHandle() {
		// Fetched on every sendEmailNotify call rather than cached in a field.
		return RuntimeBootstrap.sGetInstance().getConfigHandle();
	}
	
	/**
	 * Used when the host's configured subject is empty; NONE yields "", e.g. PPUPLOAD with host H
	 * and transaction T1 gives "Message received from 'H'. TransactionID T1".
	 */
	private String getDefaultEmailSubject(ISFMessage sfMsg , ISFMsgTPInfo message, ActionType action){
		String subject = "";
		if(action==ActionType.TPUPLOAD){
			subject = "Message received from "+message.getPartnerName()+". TransactionID "+sfMsg.getUserTransactionID();
		}else if(action == ActionType.PPUPLOAD){
			subject = "Message received from '"+message.getHostName()+"'. TransactionID "+sfMsg.getUserTransactionID();
		}else if(action==ActionType.PPDELETE){
			subject = "Message is received by '"+message.getHostName()+"'. TransactionID "+sfMsg.getUserTransactionID();
		}
		
		return subject;
	}
	
	/**
	 * Builds a fixed banner, then action-specific lines: TPUPLOAD names the partner, PPUPLOAD adds
	 * operation ID, inbox ID and expiry, PPDELETE names the host.
	 */
	private String getDefaultEmailBody(ISFMessage sfMsg , ISFMsgTPInfo message, ActionType action){
		
		StringBuffer body = new StringBuffer ("+++++++++++++++++++++++++++++++++++++++++++++++++\n");
		body.append("+   Inbox Notification                         +\n");
		body.append("+++++++++++++++++++++++++++++++++++++++++++++++++\n\n");
		if(action==ActionType.TPUPLOAD){
			body.append("Message received from ").append(message.getPartnerName()).append(". TransactionID ").append(sfMsg.getUserTransactionID());
		}else if(action == ActionType.PPUPLOAD){
			body.append("Message received from ").append(message.getHostName()).append(".\n\n TransactionID : ").append(sfMsg.getUserTransactionID()).append("\n");
			body.append(" OperationID   : ").append(sfMsg.getOperationID()).append("\n");
			body.append(" InboxID       : ").append(sfMsg.getID()).append("\n\n");
			body.append("This message will expire at "+message.getExpirationTime());
		}else if(action==ActionType.PPDELETE){
			body.append("Message received by ").append(message.getHostName()).append(".\n TransactionID : ").append(sfMsg.getUserTransactionID()).append("\n");
		}
		
		return body.toString();
	}
	
	/**
	 * Returns true whenever no exception escapes, including when no entry qualifies and no mail is
	 * sent.
	 */
	public  boolean sendEmailNotify(ISFMessage message) throws NotifyException{
		
		try{
			IRepository iRepo = getRuntimeConfigHandle();
			ESFDBAction action = message.getDBAction();
			Iterator<ISFMsgTPInfo> details = message.getTPDetails().iterator();
			while(details.hasNext()){
				ISFMsgTPInfo tpInfo = details.next();
				// only operation types 1 and 0 are notified
				if(message.getOperationType()==1 || message.getOperationType()==0){
					TPDetails tpDetails = new TPDetails(tpInfo, iRepo , message.getOperationID(),message.getProtocolName(),message.getDirection());
					// validate runs only after both checks pass, so a missing SMTP host or sender
					// fails only entries that would actually be notified.
					if(shoulSendEmail(action, tpDetails) && getCurrentAction(action, tpDetails, message) != ActionType.NONE){
						tpDetails.validate();
						ActionType currentAction = getCurrentAction(action, tpDetails,message);
						// A null or empty configured subject falls back to the default text; the
						// body follows the same rule on the next line.
						String subject = StringUtils.isEmpty(tpDetails.getEmailSubject(currentAction))? getDefaultEmailSubject(message, tpInfo, currentAction) : tpDetails.getEmailSubject(currentAction);
						String body = StringUtils.isEmpty(tpDetails.getEmailBody(currentAction))? getDefaultEmailBody(message, tpInfo, currentAction) : tpDetails.getEmailBody(currentAction);
						String fromEmail = null;
						String toEmail = null;
						// With direction true, the host's address sends to the configured
						// recipients; with false, the two addresses swap roles, and the else-if
						// covers every remaining case.
						if(message.getDirection()){
							fromEmail = tpDetails.getFromEmailAddress();
							toEmail = tpDetails.getToEmailAddress(currentAction);
						}else if(!message.getDirection()){
							fromEmail = tpDetails.getToEmailAddress(currentAction);
							toEmail = tpDetails.getFromEmailAddress();
						}
						
						// Substitution runs after the fallback, so default and configured texts
						// both pass through it.
						subject = substituteData(subject, tpInfo , message , currentAction);
						body = substituteData(body, tpInfo , message , currentAction);
						
						if(mTrace!=null){
							mTrace.debug("Sending mail to user "+toEmail+" from user "+fromEmail+" Subject "+subject+" body "+body);
						}
						// One mail per qualifying entry; an exception here leaves the loop, so
						// later entries get no mail.
						send(tpDetails.getSMTPHost(), tpDetails.getSMTPPort(), tpDetails.getSMTPUser(), tpDetails.getSMTPPassword(), fromEmail, toEmail, subject, body);
						if(mTrace!=null){
							mTrace.debug("Email Notification has been sent to "+toEmail+" from "+fromEmail);
						}
					}
				}
			}
			return true;
		}catch(Exception ex){
			if(mTrace!=null){
				mTrace.error("Failed to send email notification. Reason: "+ex.getMessage());
				if(mTrace.isDebug()){
					mTrace.trace(BCTraceLevel.DEBUG, ex);
				}
			}
			// Only the message text is carried into the NotifyException; the stack trace reaches
			// the log only at debug level.
			throw new NotifyException("500","Failed to send email notification. Reason: "+ex.getMessage());
		}
	}
	
	/**
	 * Fills tokens in either a subject or a body; e.g. "Txn %TRANSACTION_ID% from %PARTNER_NAME%"
	 * with T1 and P becomes "Txn T1 from P". A null or empty text is returned unchanged.
	 */
	private String substituteData(String subject , ISFMsgTPInfo tpInfo , ISFMessage message , ActionType type){
		if(StringUtils.isEmpty(subject))
		return subject;
		
		subject = replacePattern(hostPattern,subject,tpInfo.getHostName());
		subject = replacePattern(partnerPattern,subject,tpInfo.getPartnerName());
		subject = replacePattern(txnidPattern,subject,message.getUserTransactionID());
		// A null time leaves its token in place instead of removing it; the attachment tokens
		// below also stay when there is no attachment.
		if(tpInfo.getExpirationTime()!=null)
			subject = replacePattern(expiryPattern,subject,tpInfo.getExpirationTime().toString());
		if(tpInfo.getTime()!=null)		
			subject = replacePattern(receivePattern,subject,tpInfo.getTime().toString());
		// Inserts the enum name, such as "PPDELETE".
		subject = replacePattern(saPattern,subject,type.toString());
		subject = replacePattern(opidPattern,subject,message.getOperationID());
		subject = replacePattern(storePattern ,subject,message.getID());
		subject = replacePattern(fdescPattern,subject,tpInfo.getBriefDesc());
		if(message.getFirstAttachment()!=null){
			subject = replacePattern(fnamePattern,subject,message.getFirstAttachment().getFileName());
			subject = replacePattern(payloadSizePattern,subject,String.valueOf(message.getFirstAttachment().getPayloadSize()));
		}
		
		return subject;
	}
	
	/**
	 * quoteReplacement keeps any $ or \ in the value literal; a null value deletes every
	 * occurrence of the token.
	 */
	private String replacePattern(Pattern pattern , String subject ,  String replaceValue){
		if(replaceValue!=null){
			Matcher matcher =pattern.matcher(subject);
			subject = matcher.replaceAll(Matcher.quoteReplacement(replaceValue));
		}else{
			Matcher matcher =pattern.matcher(subject);
			subject = matcher.replaceAll("");
		}
		return subject;
	}
	
	/**
	 * INSERT qualifies when either upload flag is enabled, and DELETE when the delete flag is; any
	 * other action returns false.
	 */
	private boolean shoulSendEmail(ESFDBAction action , TPDetails tpDetails){
		if(action == ESFDBAction.INSERT && (tpDetails.isUploadPPNotifyRequired() || tpDetails.isUploadTPNotifyRequired())){
			return true;
		}else if(action == ESFDBAction.DELETE && tpDetails.isDeletePPNotifyRequired() ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * A pass through shoulSendEmail can still end in NONE, e.g. direction true with only the TP
	 * upload flag set. No notification is due then, and sendEmailNotify sends none.
	 */
	private ActionType getCurrentAction(ESFDBAction action ,TPDetails tpDetails , ISFMessage message){
		// Direction picks which upload flag counts: true checks the PP flag, false checks the TP
		// flag; DELETE ignores direction.
		if(message.getDirection() &&  action == ESFDBAction.INSERT && tpDetails.isUploadPPNotifyRequired()){
			return ActionType.PPUPLOAD;
		}else if(!message.getDirection() && action == ESFDBAction.INSERT && tpDetails.isUploadTPNotifyRequired()){
			return ActionType.TPUPLOAD;
		}else if(action == ESFDBAction.DELETE && tpDetails.isDeletePPNotifyRequired()){
			return ActionType.PPDELETE;
		}
		
		return ActionType.NONE;
	}
	
	/**
	 * Built per TP entry; the constructor does the repository lookups, and the getters later read
	 * profile properties on each call.
	 */
	private class TPDetails{
		
		IParticipant host;
		IParticipant partner;
		String smtpServer;
		String smtpPort;
		String smtpUser;
		String smtpPassword;
		String protocol;
		/**
		 * Maps property names to IPropertyValue; it is resolved per operation and consulted in
		 * preference to the partner's protocol properties.
		 */
		Map overridenMap;
		/**
		 * Stays false when no invoker binding exists; getToEmailAddress uses the map only when
		 * this is true.
		 */
		boolean isOperationOverriden;
		
		TPDetails(ISFMsgTPInfo tpInfo , IRepository iRepo , String opID,String protocolName ,  boolean direction){
			host = iRepo.getPProfileStore().getProfileByName(tpInfo.getHostName());
			partner = iRepo.getPProfileStore().getProfileByName(tpInfo.getPartnerName());
			
			// The partner's preferred proxy wins, and the server's DMZ proxy is the fallback; with
			// neither, the SMTP fields stay null and validate rejects the entry.
			IProxyInfo pInfo = partner.getPreferredSmtpProxy();
			if(pInfo==null){
				IDmzInfo dmz = iRepo.getSystemStore().getServerInfo().getDmzInfo();
				pInfo = dmz.getSmtpProxy();
			}
			
			if(pInfo!=null){
				smtpServer = pInfo.getHost();
				smtpPort = pInfo.getPort();
				smtpUser = pInfo.getUsername();
				smtpPassword = pInfo.getPasswordAsString();
			}
			
			protocol = protocolName;
			
			IConfigReader reader = iRepo.getReader(protocol);
			
			// The binding is always looked up as invoker, while the properties below resolve as
			// invoker or as receiver by direction.
			IOperationBinding opBinding = reader.getBindingAsInvoker(host, partner, opID);
			if (opBinding!= null)
				isOperationOverriden = opBinding.isOperationInfoOverridden();
			
			if(direction){
				overridenMap = reader.resolveOperationPropertiesAsInvoker(host, partner, opID);
			}else{
				overridenMap = reader.resolveOperationPropertiesAsReceiver(host, partner, opID);
			}
		}
		
		/**
		 * Checks the SMTP host first and then the sender address; each failure throws, and
		 * sendEmailNotify wraps it.
		 */
		void validate() throws Exception{
			if(StringUtils.isEmpty(smtpServer))
				throw new Exception("SMTP proxy not specified. Email Notification can't be sent");
			
			if(StringUtils.isEmpty(getFromEmailAddress()))
				throw new Exception("Email Address for host is not specified. Email Notification can't be sent");
		}
		
		IParticipant getHost(){
			return host;
		}
		
		IParticipant getPartner(){
			return partner;
		}
		
		String getSMTPHost(){
			return smtpServer;
		}
		
		/**
		 * An empty or null port means 25; a non-numeric value makes parseInt throw
		 * NumberFormatException.
		 */
		int getSMTPPort(){
			if(StringUtils.isEmpty(smtpPort))
				return 25;
			return Integer.parseInt(smtpPort);
		}
		
		String getSMTPUser(){
			return smtpUser;
		}
		
		String getSMTPPassword(){
			return smtpPassword;
		}
		
		/**
		 * Reads the sender from a property of the host's "MFT" protocol; if that is empty, it
		 * takes the first inbound email moniker of the message protocol, or returns the empty
		 * value when there is none.
		 */
		String getFromEmailAddress(){
			IEnabledProtocol ep =host.getEnabledProtocolByName("MFT");
			String emailFrom = (String)ep.getPropertyByName("agentServerHeartBeatAlertFromEmailID").getValue();
			
			if(StringUtils.isEmpty(emailFrom)){
				ep =host.getEnabledProtocolByName(protocol);
				String emailFromL[] = ep.getInboundEmailMonikers();
				if(emailFromL.length > 0)
					emailFrom = emailFromL[0];
			}
			
			return emailFrom;
		}
		
		String getToEmailAddress(ActionType currentAction){
			
			String addressProp = null;
			
			if(currentAction==ActionType.PPUPLOAD ){
				addressProp = PP_UPLOAD_EMAILS;
			}else if(currentAction==ActionType.PPDELETE ){
				addressProp = PP_RECEIVE_EMAILS;
			}
			
			// An overridden value is used as is unless it is empty and its definition is hidden,
			// in which case the partner's protocol property supplies it.
			if(overridenMap != null && isOperationOverriden){
				String toEmail = (String)((IPropertyValue)overridenMap.get(addressProp)).getValue();
				if(StringUtils.isEmpty(toEmail) && ((IPropertyValue) overridenMap
						.get(addressProp)).getDefinition().isHidden()){
					IEnabledProtocol ep =partner.getEnabledProtocolByName(protocol);
					toEmail= (String)ep.getPropertyByName(addressProp).getValue();
				}
				return toEmail;
			}else{
				IEnabledProtocol ep =partner.getEnabledProtocolByName(protocol);
				String emailTo= (String)ep.getPropertyByName(addressProp).getValue();
				return emailTo;
			}
		}
		
		/**
		 * TPUPLOAD and PPUPLOAD have their own property, and every other action reads the delete
		 * subject; like the body, it comes from the host's profile, not the partner's.
		 */
		String getEmailSubject(ActionType userAction){
			String prop = null;
			if(userAction == ActionType.TPUPLOAD){
				prop = "Alerts.SFUploadfromTPEmailSubject";
			}else if(userAction == ActionType.PPUPLOAD){
				prop = "Alerts.SFUploadfromPPEmailSubject";
			}else{
				prop = "Alerts.SFDeletefromPPEmailSubject";
			}
			
			IEnabledProtocol ep =host.getEnabledProtocolByName(protocol);
			return (String)ep.getPropertyByName(prop).getValue();
		}
		
		String getEmailBody(ActionType userAction){
			String prop = null;
			if(userAction == ActionType.TPUPLOAD){
				prop = "Alerts.SFUploadfromTPEmailBody";
			}else if(userAction == ActionType.PPUPLOAD){
				prop = "Alerts.SFUploadfromPPEmailBody";
			}else{
				prop = "Alerts.SFDeletefromPPEmailBody";
			}
			
			IEnabledProtocol ep =host.getEnabledProtocolByName(protocol);
			return (String)ep.getPropertyByName(prop).getValue();
		}
		
		/**
		 * True only on an exact match with ENABLE's string form; null and other values give false.
		 */
		public boolean isNotifyEnabled(String notifyVal){
			if(BCSFNotifyConstant.ENABLE.toString().equals(notifyVal)){
				return true;
			}else{
				return false;
			}
		}
		
		boolean isUploadTPNotifyRequired(){
			return getPropertyVal("Alerts.SFUploadFromTPNotify");
		}
		
		boolean isUploadPPNotifyRequired(){
			return getPropertyVal("Alerts.SFUploadFromPPNotify");
		}
		
		boolean isDeletePPNotifyRequired(){
			return getPropertyVal("Alerts.SFDeleteFromPPNotify");
		}
		
		/**
		 * A PREF_DEFAULT override defers to the partner's protocol property, and any other
		 * overridden value decides directly; with no map, the partner property decides.
		 */
		boolean getPropertyVal(String propName){
			if(overridenMap!=null ){
				String notifyVal = (String)((IPropertyValue)overridenMap.get(propName)).getValue();
				if(BCSFNotifyConstant.PREF_DEFAULT.toString().equals(notifyVal)){
					IEnabledProtocol ep = partner.getEnabledProtocolByName(protocol);
					return isNotifyEnabled((String)ep.getPropertyByName(propName).getValue());
				}else{
					return isNotifyEnabled(notifyVal);
				}
			}else{
				IEnabledProtocol ep = partner.getEnabledProtocolByName(protocol);
				return isNotifyEnabled((String)ep.getPropertyByName(propName).getValue());
			}
		} 
	}
	
	/**
	 * Creates the session through SmtpTransport with the host and credentials, then sets the port
	 * on its properties before the message is built and sent synchronously to a single TO address.
	 */
	private static void send(String smtpHost , int smtpPort ,String smtpUser , String smtpPwd , String from , String to , String subject , String content) throws AddressException, MessagingException{
		Session session=SmtpTransport.createSession(smtpHost, smtpUser, smtpPwd);
		session.getProperties().setProperty(SMTP_PORT_PROP, String.valueOf(smtpPort));
		Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        msg.setSubject(subject);
        msg.setText(content);
        Transport.send(msg);
	}

	/**
	 * Delegates to sendEmailNotify, so it carries the same return and exception behaviour.
	 */
	@Override
	public boolean sendNotify(ISFMessage sfMessage) throws NotifyException {
		return sendEmailNotify(sfMessage);
	}
}
