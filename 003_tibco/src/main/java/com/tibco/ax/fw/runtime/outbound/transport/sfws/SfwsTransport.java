/*
 * Sends an outbound message by storing it for the partner to pick up, instead of delivering it
 * directly. init turns the payload (in memory, a file reference or a ready store record) into a
 * store record and opens the mail session. send writes the record and an attachment holding the
 * payload, marks it pending, and then either hibernates the transaction (Notify or Request) or
 * updates a hibernated one (Response) with a timeout. If the wrapper allows email, send also mails
 * a plain-text notice. Every outcome that reaches the reply code is passed to the execution
 * controller through proceedExecution, and the finally block always calls close to release the
 * SMTP transport.
 */
package com.tibco.ax.fw.runtime.outbound.transport.sfws;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.sfdb.impl.SFCipherEncryptInputStream;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessage;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileGenHolder;
import com.tibco.ax.fw.util.MaskFilenameGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

// Store and forward service transport
public class SfwsTransport extends TransportBase {
	/**
	 * Store record built by init and written by send; close sets it to null, so send can run only
	 * once per instance.
	 */
	private ISFMessage mSFMsg;

	private Session mSession;

	/**
	 * Controller and execution ID that send reports outcomes to; only the five-argument
	 * constructor sets them.
	 */
	private OpExecutionController mService;

	private String mExecID;
	/**
	 * Message-ID of the last notification email, set only after Transport.send succeeds.
	 */
	private String lastMsgID;
	private boolean mDeleteMimeMessage;

	private transient SfwsConfigWrapper mWrapper;
	/**
	 * Raw payload kept so send can turn it into an attachment stream; it may be byte[],
	 * InputStream, String or ISFMessage.
	 */
	private transient Object mMsg;
	/**
	 * Read from the data's compress string, which counts as true only when it equals "true"
	 * exactly.
	 */
	private boolean mbCompress = false;

	public SfwsTransport(SfwsConfigWrapper channel, MessageData data,
			BCTrace trace) {
		init(channel, data, trace);
	}

	public SfwsTransport(SfwsConfigWrapper channel, MessageData data,
			OpExecutionController service, String execStateID, BCTrace trace) {
		init(channel, data, trace);		
		mService = service;
		mExecID = execStateID;
	}

	@Override
    protected String getTransportName() {
	    return "Inbox";
    }
	
	/**
	 * Validates the payload and prepares the session and store record. It throws
	 * BCRuntimeException when the payload is null, cannot be opened from its file, or has an
	 * unsupported type.
	 */
	protected void init(SfwsConfigWrapper channel, MessageData data,
			BCTrace trace) {
		mWrapper = channel;
		String filename;
		ISFMessage sfmsg = null;
		
		Object msg = data.getMessage();
		mbCompress = (data.isCompress() == null ? false : data.isCompress().equals("true"));
		
		// Check if the data has a reference to a file that was parsed and stored
		// away for us. If so, we'll use that if the data is null.
		if (msg == null) {
			// A null payload falls back to the stored file reference; with no reference, msg stays
			// null and the null check below throws.
			filename = data.getMsgReference();
			if (filename != null) {
				boolean deleteFile = data.deleteMsgFile();

				// Create a buffer input stream from the file itself.
				try {
					msg = new BufferedFileInputStream(filename, deleteFile);

					// If we created a buffered input stream empty the current
					// data
					// of any leftovers and create a MIME message that was
					// backed
					// by the file so it can now read from the message streams
					// buffer.
					if (deleteFile) {
						// The createMimeMessage flag is read before setMessage(null, false) and
						// written back afterwards, so its value outlives the clearing of the
						// in-memory data.
						boolean createMimeMessage = data.createMimeMessage();
						data.setMessage(null, false);
						data.createMimeMessage(createMimeMessage);
					}

				} catch (Exception ex) {
					trace.error(ex);
					throw new BCRuntimeException("SMTP Transport: Error opening message file. " + ex.getMessage());
				}
			}
		}

		if (msg == null) {
			String errMsg = "SMTP Transport: Error creating MIME message. Message content is null.";

			trace.error(errMsg);
			throw new BCRuntimeException(errMsg);
		}

		// A null session is logged but not fatal, because createSession returns null whenever
		// email sending is disabled.
		mSession = channel.createSession();
		if(mSession == null)
		    trace.error("Session instance wasn't created for outbound email.");
		mMsg = msg;
		// The three raw types all go through createSFMessage; an ISFMessage payload is used as the
		// store record as is.
		if(msg instanceof InputStream){
			sfmsg = createSFMessage(msg,data.isCompress());
		}
		else if(msg instanceof byte[]){
		sfmsg = createSFMessage(msg,data.isCompress());
		}
		else if(msg instanceof String){
			sfmsg = createSFMessage(msg,data.isCompress());
		}
		else if (msg instanceof ISFMessage){
			sfmsg = (ISFMessage)msg;
		} else {
			String errMsg = "SMTP Transport: Error creating MIME message. Unsupported message data type. Supported data types are: InputStream,  file reference, byte[] and String.";
			trace.error(errMsg);
			throw new BCRuntimeException(errMsg);
		}
		mSFMsg = sfmsg;
		
	}

	/**
	 * Clears the record and session in finally, so they are dropped even when closing the SMTP
	 * transport throws.
	 */
	public void close(BCTrace trace) {
		try  {
			if (mSession != null) {
            	Transport trans = mSession.getTransport("smtp");
            	if (trans != null) 
            		trans.close();
            }
		} catch (Exception ex) {
			trace.error(ex);
		} finally {
	    	mSFMsg = null;
	        mSession = null;
		}
	}

	/**
	 * Fallback GS user name when the store record's TP info has no host name.
	 */
	private String getDefaultHostName () {
		 IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
        return repo.getSystemStore().getServerInfo().getDefaultHost().getName();
	}
	
	// Store the message and deliver it purely based on a operation type.
	// If sending email is enabled then we'll try to send
	// an outbound email notification as well.
	@Override
	public void send(BCTrace trace) {
		MimeMessage msg = null;
		
		// Timeout for hibernation.
		long timeout = 0;
		
		try {
			try {

				ISFMessageAccess accessor = SFMessageAccess.newInstance();
				// The master record is added first without binary content; the payload goes in
				// afterwards as an attachment through addMessageToStore.
				accessor.addMasterRecordWithNoBin(mSFMsg);
				IMessageAttachment attachment = mSFMsg.createNewAttachment();
				attachment.setCompressed(mbCompress);
				attachment.shouldCompress(true);
				SFCipherEncryptInputStream sfeis = null;
				InputStream is = null;
				OBMessageContext msgContext = (OBMessageContext)mWrapper.getMessageContext();
				String fileName = msgContext.getFileName();
				attachment.setFileName(fileName);
				if(mMsg instanceof byte[]){
					is = new ByteArrayInputStream((byte[])mMsg);
					attachment.setPayloadSize(((byte[])mMsg).length);
				}
				else if(mMsg instanceof InputStream){
					int size = ((InputStream)mMsg).available();
					// available() of 0 is recorded as a payload size of -1 instead of 0.
					if(size == 0) attachment.setPayloadSize(-1);
					else attachment.setPayloadSize(size);
					is = (InputStream)mMsg;
				}
				else if(mMsg instanceof String){
					String m = (String)mMsg;
					byte [] bytes = null;
					// The message's declared encoding sets the bytes stored; with none, UTF-8 is
					// used, so one String can be stored with different sizes.
					String encoding = msgContext.getBusinessMsg().getMessage().getEncoding();
					if(encoding != null){
						bytes = m.getBytes(encoding);
					}
					else{ //default UTF-8
						bytes= m.getBytes("UTF-8");
					}
					attachment.setPayloadSize(bytes.length);
					is = new ByteArrayInputStream(bytes);
				}

				// The returned stream is cast to SFCipherEncryptInputStream, whose getStreamSize
				// supplies the size saved in the transaction context.
				sfeis = (SFCipherEncryptInputStream) accessor.addMessageToStore(attachment, is);

				accessor.updateMsgStatus(mSFMsg, ISFMsgStatusConstants.ISFMsgStatus.PENDING);	
				long streamSize = sfeis.getStreamSize();
				BCHibernator hibernate = new BCHibernator(false,trace);

				TransactionContext ctxt = mWrapper.getMessageContext().getCurrentTransactionContext();
				String type = mSFMsg.getActionType();
				HiberRequest req = null;
				// createSFMessage creates exactly one TP info, so for records it built, entry 0
				// holds the host and partner names.
				ISFMsgTPInfo tpinfo = mSFMsg.getTPDetails().get(0);
			
				// Hibernate it. The end-to-end transaction gets hibernated
				// until we receive a return call from the other side.
				if (type.equals("Notify") || type.equals("Request")) {
					// With no current context, a new one is created and synced into the message
					// context so the hibernated state belongs to this message.
					if(ctxt == null){
						ctxt = new TransactionContext();
						mWrapper.getMessageContext().syncupWithTransactionContext(ctxt);
					}
					mWrapper.getMessageContext().prepareToHybernate();
					ctxt.setGSSFID(mSFMsg.getUserTransactionID());
					
					if (type.equals("Notify")) {// oneway transaction
						ctxt.setGSState("Server Request Awaiting");					
						// A hibernation timeout on the message context wins; otherwise the
						// wrapper's notify timeout is used. Request takes the same fallback, e.g.
						// no context value and a 30-minute property give 1,800,000 ms.
						timeout = msgContext.getHibernationTimeout()!=null? 
								  msgContext.getHibernationTimeout() :
								  mWrapper.getNotifyTimeout();						
					} else
					if (type.equals("Request")) {// Two-way transaction
						ctxt.setGSState("Server Request Awaiting");					
						timeout = msgContext.getHibernationTimeout()!= null? 
								 msgContext.getHibernationTimeout() :
                                 mWrapper.getNotifyTimeout();						
					} 
					ctxt.setOperationName(mSFMsg.getOperationID());
					ctxt.setGSType(mWrapper.getGSType());
					ctxt.getAuditContext().setGSType(mWrapper.getGSType());
					ctxt.setToPartnerName(tpinfo.getPartnerName());
					ctxt.setFromPartnerName(tpinfo.getHostName());
					ctxt.setProtocolName(mSFMsg.getProtocolName());
					ctxt.setStreamSize(streamSize);
		            ctxt.setGSUser(StringUtils.defaultIfEmpty(tpinfo.getHostName(), getDefaultHostName()));
					req = new HiberRequest(mSFMsg.getID(), Long.valueOf(timeout),ctxt);
					// The document ID is the audit ID; if it is null or empty, the transaction ID
					// is used.
					String transID = mWrapper.getMessageContext().getDocumentID();
					if(transID==null || transID.isEmpty())
						transID = mWrapper.getMessageContext().getTransactionID();
					req.setAuditID(transID);
					
					hibernate.hibernate(req, trace);					
				} else
				if (type.equals("Response")) {// Two-way transaction
					
					ctxt.setGSState("Server Response Awaiting");
					ctxt.setStreamSize(streamSize);
					ctxt.setGSType("Any");
					ctxt.setResponse(new Boolean(true));
					// Host and partner names are swapped because the response goes the other way
					// from the request that created this context.
					String TP = ctxt.getFromPartnerName();
					String host = ctxt.getToPartnerName();
					ctxt.setFromPartnerName(host);
					ctxt.setToPartnerName(TP);
					// The response falls back to the wrapper's response timeout instead of the
					// notify timeout.
					timeout = msgContext.getHibernationTimeout()!= null? 
                            msgContext.getHibernationTimeout() :
                            mWrapper.getResponseTimeout();
					req = new HiberRequest(ctxt.getTransactionID(), Long.valueOf(timeout),ctxt);
					hibernate.update(req,trace);
				}
			} catch (Exception e) {
				
				// Any failure while storing or hibernating sends an error reply and returns, so no
				// notification email is attempted.
				trace.error(e);
				StringBuffer sb = new StringBuffer();
				
			    String errdesc = "Error in storing the message for 'Store and Forward Service' .";
				errdesc += e.getMessage();
				
				SyncReply reply = mService.createDefaultErrorSyncReply(errdesc, trace);				
				mService.proceedExecution(mExecID, 8, reply);
				return;
				
			} catch (Throwable t) {
				trace.error(t);
				SyncReply reply = mService.createDefaultErrorSyncReply("Error in storing the message for 'Store and Forward Service': " + t.getMessage(), trace);
				mService.proceedExecution(mExecID, 8, reply);
				return;
			}
	
			// Create an email message if necessary and send it on its way!
			try {
				// Email is built only when the wrapper allows it; otherwise the store alone counts
				// as success and a 200 reply is sent.
				if(mWrapper.bSendEmail()){
				// Create a new message using the open session.
				msg = new MimeMessage(mSession);
		        msg.addHeader("From",mWrapper.getFromAddress());
			
					// Place subject for email message.
						String subject = mWrapper.getSubject();
						// A non-empty subject is treated as a mask and expanded with the partner
						// name and operation ID through MaskFilenameGenerator, using the "out"
						// direction.
						if(subject != null && !subject.isEmpty()){
							FileGenHolder fholder = new FileGenHolder();
							fholder.setTpName(mWrapper.getMessageContext().getToParticipantName());
							fholder.setOperationID(mWrapper.getMessageContext().getOperationID());
							fholder.setMask(subject);
							subject = MaskFilenameGenerator.generate(fholder, "out");
						}
						msg.setSubject(subject);
				
				// Place to-address for email message.
					String url = mWrapper.getUrl();
					// Everything after the seven-character "mailto:" prefix becomes the To header;
					// a URL without the prefix is used whole.
					int ind = url.indexOf("mailto:");
					if (ind != -1)
						url = url.substring(ind + 7);
	
					msg.addHeader("To", url);
				
				// Setup the substitute text message.
				StringBuffer sb = new StringBuffer(128);
				
				DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.DEFAULT,
				DateFormat.DEFAULT);
				
					sb.append("A message has been stored in TIBCO BusinessConnect Server and is waiting to be picked up. ");
					sb.append("Please use your userid/password to retrieve your messages.");
					// The expiry shown is now plus the hibernation timeout chosen above, e.g.
					// 86,400,000 ms puts it one day ahead.
					sb.append("This message will expire at approximately ").append(df.format(new Date(timeout + System.currentTimeMillis()))).append(".\r\n");
					sb.append("Details of the message are:").append("\r\n");
					sb.append("\t").append("Protocol: ").append(mWrapper.getMessageContext().getProtocolName()).append("\r\n");
					sb.append("\t").append("TransactionID: ").append(mWrapper.getMessageContext().getDocumentID()).append("\r\n");
					sb.append("\t").append("Operation Type: ").append(mWrapper.getMessageContext().getOperationType()).append("\r\n");
					sb.append("\t").append("OperationID: ").append(mWrapper.getMessageContext().getOperationID()).append("\r\n");
					
					msg.setContent(sb.toString(), "text/plain");
	
				// Now actually send the message and grab its assigned unique id.
            	if (msg != null) {
            		if (trace.isDebug() && mSession != null)
            			trace.debug("SMTP Transport: sending email notification through smtp server: " + mSession.getProperty("mail.smtp.host"));
            		
                    // The Message-ID is read only after sending, so lastMsgID changes only when
                    // delivery succeeded.
                    Transport.send(msg);
                    lastMsgID = msg.getMessageID();           
					SyncReply reply = mService.createDefaultSyncReply("200", "A Message has been stored to be picked up by the partner and an email notification has been sent.", trace);
				    mService.proceedExecution(mExecID, 8, reply);
                }
				}
				else { //Record success, sending the email notice is disabled
					SyncReply reply = mService.createDefaultSyncReply("200", "A Message has been stored to be picked up by the partner, but the email notification has been disabled.", trace);
				    mService.proceedExecution(mExecID, 8, reply);
				}
            } catch (SendFailedException sfe) {	// probably bad addressed email address
				trace.error(sfe);
				Address[] ads = sfe.getInvalidAddresses();
				StringBuffer sb = new StringBuffer();
				if (ads != null) {
					for (int i=0; i < ads.length; i++) 
						sb.append(ads[i].toString() + ((i < (ads.length - 1)) ? ", " : ""));
						
				}
				String errdesc = null;
				if (sb.length() > 0){
					errdesc = "Message has been stored to be picked up by the partner, but there was an error in delivering outbound email notification."+
								" The following address(es) have failed: " + sb.toString() + "  " + 
								"Please check the transport email address(es) configured for this Trading Partner.";
				}
				else{
					Exception nested_ex = sfe.getNextException();
					if(nested_ex != null){
			 			String nested_ex_msg = nested_ex.getMessage();
			 			if(nested_ex_msg != null){
			 				int idx = nested_ex_msg.indexOf("nested exception");
			 				if(idx >= 0) {
			 					// Text from "nested exception" onward is cut off, leaving only the
			 					// leading part of the nested message.
			 					nested_ex_msg = nested_ex_msg.substring(0, idx);
			 				}
			 				errdesc = "Message has been stored to be picked up by the partner, but there was an error in delivering outbound email notification: " + nested_ex_msg;
			 			}
			 			else {
			 				errdesc = "Message has been stored to be picked up by the partner, but there was an error in delivering outbound email notification: " +
			 						sfe.getMessage();
			 			}
					}
					else {
						errdesc = "Message has been stored to be picked up by the partner, but there was an error in delivering outbound email notification: " +
											sfe.getMessage();
					}
				}
				SyncReply reply = mService.createDefaultErrorSyncReply(errdesc, trace);
				mService.proceedExecution(mExecID, 8, reply);
				return;
            } catch (Throwable e) {	
			 // might be a bad SMTP server or some other setup error
			trace.error(e);
			SyncReply reply = mService.createDefaultErrorSyncReply("Message has been stored to be picked up by the partner, but there was an error in sending outbound email notification: " + e.getMessage(), trace);
			mService.proceedExecution(mExecID, 8, reply);
			return;
            } finally {
            	// Runs after each return above as well, so the session is always closed and the
            	// fields cleared when send finishes.
            	close(trace);
            	msg = null;
            }
		} catch (Throwable e) {
	        throw e;
	    }
    }

	/**
	 * Force-updates the hibernation entry for the store record ID and then removes it; any error
	 * is only logged.
	 */
	private void removeHibernate(BCTrace trace) {
		try {
			BCHibernator hibernate = new BCHibernator(false,trace);

			hibernate.forceUpdate(mSFMsg.getID(), 2, null, trace);
			hibernate.remove(mSFMsg.getID(),trace);		
		} catch (Throwable e) {
	        trace.error(e);
	    }
	}
	
	public String getLastMessageID() {
		return lastMsgID;
	}
	
	/**
	 * Builds the store record from the message context. Blank participant, domain and ID values
	 * are left unset. Any exception is rethrown as a BCRuntimeException.
	 */
	private ISFMessage createSFMessage(Object rawmsg, String sCompress)  {

		ISFMessage sfmsg = null;
		// The compress string counts as true only when it equals "true" exactly, the same rule
		// init uses.
		boolean bCompress = (sCompress == null ? false : sCompress.equals("true"));
		try {
			OBMessageContext msgContext = (OBMessageContext)mWrapper.getMessageContext();
			IConfigReader rdr = msgContext.getConfigReader();
			sfmsg = new SFMessage();
			ISFMsgTPInfo tpInfo = sfmsg.createNewTPInfo();
			sfmsg.setProtocolName(msgContext.getProtocolName());
			sfmsg.setDirection(true);
			
			if (!StringUtils.isBlank(msgContext.getFromParticipantName()))
				tpInfo.setHostName(msgContext.getFromParticipantName());
			if (!StringUtils.isBlank(msgContext.getToParticipantName()))
				tpInfo.setPartnerName(msgContext.getToParticipantName());
			if ((msgContext.getHostDomain() != null) && !StringUtils.isBlank(msgContext.getHostDomain()))
				tpInfo.setHostDomain(msgContext.getHostDomain());
			if ((msgContext.getHostID() != null) &&  !StringUtils.isBlank(msgContext.getHostID())) 
				tpInfo.setHostID(msgContext.getHostID());
			if ((msgContext.getPartnerDomain() != null) &&  !StringUtils.isBlank(msgContext.getPartnerDomain())) 
				tpInfo.setPartnerDomain(msgContext.getPartnerDomain());
			if ((msgContext.getPartnerID() != null) &&  !StringUtils.isBlank(msgContext.getPartnerID())) 
				tpInfo.setPartnerID(msgContext.getPartnerID());
			sfmsg.setUserTransactionID(msgContext.getDocumentID());
			sfmsg.setOperationID(msgContext.getOperationID());
			//setting operation type as to store and forward service expects 0/1 depending on oneway or twoway
			IOperationInfo opInfo = rdr.getOperationById(msgContext.getOperationID());
			// Operations marked synchronous are rejected, because the partner picks up this
			// transport's messages later.
			if ((opInfo != null) &&  opInfo.isSync()) {
				throw new BCRuntimeException("Synchronous Transactions cannot be sent via " + getTransportName());
			}			
			// Matching "notify" ignores case, so any operation type containing it becomes a
			// one-way Notify. Every other type becomes Request, or Response with the hibernation
			// ID as correlation ID when the context's transport is not a request.
			if ((msgContext.getOperationType() != null) && msgContext.getOperationType().toLowerCase().contains("notify")) {
				sfmsg.setOperationType(0);
				sfmsg.setActionType("Notify");
			} else {	
				sfmsg.setOperationType(1);
				sfmsg.setActionType("Request");	
				if(msgContext.getTransport() != null && !msgContext.getTransport().isRequest()){
					sfmsg.setActionType("Response");
					sfmsg.setCorrelationID(msgContext.getHibernationId());
				}
			}
			sfmsg.setID(msgContext.getTransactionID());//setting the admin gateway id of the message
		} catch (Exception e) {
			// Any failure in building the record, including the synchronous-operation rejection,
			// is rethrown with the cause's message appended.
			throw new BCRuntimeException("Error creating store and forward message. " + e.getMessage());
		}
		
		
		
		return sfmsg;
		
	}
}
