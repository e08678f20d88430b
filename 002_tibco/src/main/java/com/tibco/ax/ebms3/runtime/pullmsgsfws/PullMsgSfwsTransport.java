/*
 * Stores an outbound ebMS3 user message in the store-and-forward database so a partner can later
 * pull it, then resumes the suspended operation with a reply. A constructor calls init, which
 * turns the message data (in-memory object or file reference) into the payload kept in mMsg and a
 * store-and-forward record built from the outbound message context. send then writes that record
 * and its payload, marks it pending, fills the transaction context for the awaited exchange,
 * writes an audit entry and resumes execution. send reports through mService and mExecID, which
 * only the five-argument constructor sets, and its finally block calls close, which clears the
 * stored record.
 */
package com.tibco.ax.ebms3.runtime.pullmsgsfws;

import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.sfdb.impl.SFCipherEncryptInputStream;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessage;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class PullMsgSfwsTransport extends TransportBase {

	private Session mSession;
	private transient HttpConfigWrapper mWrapper;
	private transient Object mMsg;
	private ISFMessage mSFMsg;
	private OpExecutionController mService;
	private String mExecID;
	private String lastMsgID;
	private boolean mbCompress = false;

	public PullMsgSfwsTransport(HttpConfigWrapper channel, MessageData msgData, BCTrace trace) {
		super();
		init(channel, msgData, trace);
	}

	public PullMsgSfwsTransport(HttpConfigWrapper channel,
			MessageData data, OpExecutionController service,
			String execStateID, BCTrace trace) {
		init(channel, data, trace);
		mService = service;
		mExecID = execStateID;
	}

	protected String getTransportName() {
		return "PullMsgSfwsTransport";
	}

	protected void init(HttpConfigWrapper channel, MessageData data, BCTrace trace) {
		mWrapper = channel;
		ISFMessage sfmsg = null;
		Object msg = data.getMessage();

		// Only the exact string "true" enables compression; null, "TRUE" or "yes" all give false.
		mbCompress = (data.isCompress() == null) ? false : (data.isCompress().equals("true") ? true : false);

		if (msg == null) {
			String filename = data.getMsgReference();
			if (filename != null) {
				// When the file is to be deleted, the in-memory message is cleared, and the
				// create-MIME flag is saved first and restored because setMessage(null, false)
				// also changes that flag.
				boolean deleteFile = data.deleteMsgFile();
				try {
					msg = new BufferedFileInputStream(filename, deleteFile);
					if (deleteFile) {
						boolean createMimeMessage = data.createMimeMessage();
						data.setMessage(null, false); // set not to create mime message
						data.createMimeMessage(createMimeMessage); // restore create mime message flag.
					}
				}
				catch (Exception ex) {
					trace.error(ex);
					throw new BCRuntimeException("SMTP Transport: Error opening message file. " + ex.getMessage());
				}
			}
		}
		// Reached when there is no in-memory message and no file reference.
		if (msg == null) {
			final String errMsg = "SMTP Transport: Error creating MIME message. Message content is null.";
			trace.error(errMsg);
			throw new BCRuntimeException(errMsg);
		}
		mMsg = msg;

		// Each branch other than ISFMessage calls the same createSFMessage, which fills the record
		// from the message context rather than the payload; the payload itself stays in mMsg and
		// is written in send.
		if (msg instanceof InputStream) {
			sfmsg = createSFMessage(msg, data.isCompress());
		}
		else if (msg instanceof byte[]) {
			sfmsg = createSFMessage((byte[]) msg, data.isCompress());
		}
		else if (msg instanceof String) {
			sfmsg = createSFMessage((String) msg, data.isCompress());
		}
		else if (msg instanceof ISFMessage) {
			sfmsg = (ISFMessage) msg;
		} 
		else {
			final String errMsg = "SMTP Transport: Error creating MIME message. "
				+ "Unsupported message data type. Supported data types are: InputStream, "
				+ " file reference, byte[] and String.";
			trace.error(errMsg);
			throw new BCRuntimeException(errMsg);
		}

		mSFMsg = sfmsg;
	}

	// close the connection with the SMTP server.
	public void close(BCTrace trace) {
		// Failures while closing the SMTP transport are only logged, so the finally block always
		// clears the session and the record, and send cannot be repeated on this instance
		// afterwards.
		try {
			if (mSession != null) {
				Transport trans = mSession.getTransport("smtp");
				if (trans != null) {
					trans.close();
				}
			}
		} 
		catch (Exception ex) {
			trace.error(ex);
		}
		finally {
			mSFMsg = null;
			mSession = null;
		}
	}
	/**
	 * Used as the gateway user when the trading-partner info has no host name.
	 */
	private String getDefaultHostName() {

		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		return repo.getSystemStore().getServerInfo().getDefaultHost().getName();
	}

	public void send(BCTrace trace) 
	{
		MimeMessage msg = null;
		long timeout = 0;

		try {

			// The master record is written without binary content first; the payload is then added
			// as an attachment stream tied to that record.
			ISFMessageAccess accessor = PullSFMessageAccess.newInstance();
			accessor.addMasterRecordWithNoBin(mSFMsg);

			// Add attachments that should go in SFDB.
			IMessageAttachment innerBodyPart = mSFMsg.createNewAttachment();
			innerBodyPart.setCompressed(mbCompress);
			innerBodyPart.shouldCompress(true);

			SFCipherEncryptInputStream  sfeis = null;	
			InputStream is=null;
			OBMessageContext msgContext = (OBMessageContext) mWrapper.getMessageContext();
			String fileName = msgContext.getFileName();
			innerBodyPart.setFileName(fileName);	
			if( mMsg  instanceof byte[]) {
				is = new ByteArrayInputStream((byte[]) mMsg);
				innerBodyPart.setPayloadSize(((byte[])mMsg).length);
			}  else if( mMsg  instanceof InputStream) {
				// available() may report 0 for a stream whose length is unknown, so -1 is stored
				// as the payload size instead of a misleading zero.
				int size = ((InputStream) mMsg).available();				
				if( size == 0 ) {
					innerBodyPart.setPayloadSize(-1);
				}else {
					innerBodyPart.setPayloadSize(size);	
				}
				
				is = (InputStream) mMsg;
			}else if( mMsg  instanceof String) {
				String m = (String)mMsg;
				byte[] bytes = null;
				String encoding = msgContext.getBusinessMsg().getMessage().getEncoding();			
				if( encoding != null) {
					// The size is the encoded byte count, not the character count: "é" is one
					// character but two bytes in UTF-8.
					bytes = m.getBytes(encoding);		
				}else {
					bytes = m.getBytes("UTF-8");
				}
				innerBodyPart.setPayloadSize(bytes.length);
				is = new ByteArrayInputStream(bytes);
			}
			// The store returns an encrypting stream; its size is read after the status change and
			// becomes the transaction context's stream size.
			sfeis = (SFCipherEncryptInputStream) accessor.addMessageToStore(innerBodyPart,is);
			
			// Update status to "Pending" before creating txcontext.
			accessor.updateMsgStatus(mSFMsg, ISFMsgStatusConstants.ISFMsgStatus.PENDING);
			long streamSize = sfeis.getStreamSize();

			TransactionContext ctxt =  mWrapper.getMessageContext().getCurrentTransactionContext();

			String type = mSFMsg.getActionType();
			ISFMsgTPInfo tpinfo = (ISFMsgTPInfo) mSFMsg.getTPDetails().get(0);
			// Both Notify and Request set the same awaiting state with no timeout; a missing
			// transaction context is created and synced into the message context before it
			// hibernates.
			if (type.equals("Notify") || type.equals("Request")) {

				if ((ctxt == null)) {   				
					ctxt = new TransactionContext();
					mWrapper.getMessageContext().syncupWithTransactionContext(ctxt);
				}

				mWrapper.getMessageContext().prepareToHybernate();

				ctxt.setGSSFID(mSFMsg.getUserTransactionID());
				if (type.equals("Notify")) {
					ctxt.setGSState("Server Request Awaiting");
					timeout = 0;
				}
				else if (type.equals("Request")) {
					ctxt.setGSState("Server Request Awaiting");
					timeout = 0;
				}
				ctxt.setOperationName(mSFMsg.getOperationID());
				ctxt.setToPartnerName(tpinfo.getPartnerName());
				ctxt.setFromPartnerName(tpinfo.getHostName());
				ctxt.setProtocolName(mSFMsg.getProtocolName());
				ctxt.setStreamSize(streamSize);
				ctxt.setGSUser(StringUtils.defaultIfEmpty(tpinfo.getHostName(), getDefaultHostName()));

				String transID = mWrapper.getMessageContext().getDocumentID();						
				if( transID == null || transID.isEmpty() ) {
					transID = mWrapper.getMessageContext().getTransactionID();									
				}


			}
			else if (type.equals("Response")) {
				ctxt.setGSState("Server Response Awaiting");
				ctxt.setStreamSize(streamSize);
				ctxt.setGSType("Any");
				ctxt.setResponse(new Boolean(true));

				String TP = ctxt.getFromPartnerName();
				String host = ctxt.getToPartnerName();
				ctxt.setFromPartnerName(host);
				ctxt.setToPartnerName(TP);
			}

			String status= "PENDING";
			String description2=  "Finish to save pull user message to store forward";
			// A push-and-pull message with no user ID in aux9 is still stored, but the audit
			// status becomes ERROR and an error advisory with code EBMS:0006 is sent.
			if ( "pushAndPullTransaction".equals(mWrapper.getMessageContext().getOperationType()) 
					&& (mSFMsg.getAux9() == null) ) {
				description2 += ". But PP doesn't suppply username, for Push-and-Pull transaction this maybe lead to 'EmptyMessagePartitionChannel' error.";
				status="ERROR";
				String code = "EBMS:0006"; 
				String errormsg= "EmptyMessagePartitionChannel";
				sendAdvisory(code, errormsg,description2,trace);
			} 
			EBMS3Util.auditLog(mWrapper.getMessageContext(),"MESSAGE_STORED",status,description2, is,null, null, "0",true,trace);
		} catch(Exception e){
			trace.error(e);
			String errdesc = "Error in storing the message for 'Store and Forward Service' .";
			errdesc += e.getMessage();
			SyncReply reply = mService.createDefaultErrorSyncReply(errdesc, trace);
			mService.proceedExecution(mExecID, 8, reply);
			return;
		} catch(Throwable t){
			trace.error(t);
			SyncReply reply = mService.createDefaultErrorSyncReply("Error in storing the message for 'Store and Forward Service': " +
					t.getMessage(), trace);
			mService.proceedExecution(mExecID, 8, reply);
			return;
		} finally {
			close(trace);
			msg = null;
		}

		// Success path: resumes the suspended execution with a status 200 reply carrying the
		// logged description.
		String descrip = EBMS3Util.getLogDescription("EBMS3-170204",null);
		SyncReply reply = mService.createDefaultSyncReply("200",descrip,
				trace);
		mService.proceedExecution(mExecID, 8, reply);
	}

	public String getLastMessageID() {
		return this.lastMsgID;
	}

	/**
	 * Any exception while filling the message is rethrown as a BCRuntimeException.
	 */
	private ISFMessage createSFMessage(Object rawmsg, String sCompress) {
		// Neither rawmsg nor sCompress is read here; every field comes from the outbound message
		// context.
		ISFMessage sfmsg = null;
		try {


			OBMessageContext msgContext = (OBMessageContext) mWrapper.getMessageContext();
			IConfigReader rdr = (IConfigReader) msgContext.getConfigReader();
			sfmsg = new SFMessage();
			ISFMsgTPInfo tpInfo = (ISFMsgTPInfo) sfmsg.createNewTPInfo();
			sfmsg.setProtocolName(msgContext.getProtocolName());
			sfmsg.setDirection(true);

			// Each trading-partner field is copied only when it is non-blank, so blank context
			// values leave the TP info unset rather than empty.
			if( !StringUtils.isBlank( msgContext.getFromParticipantName() ) ) {
				tpInfo.setHostName(msgContext.getFromParticipantName());				
			}
			
			if( !StringUtils.isBlank( msgContext.getToParticipantName()) ) {
				tpInfo.setPartnerName(msgContext.getToParticipantName());									
			}
			if( (msgContext.getHostDomain()!=null) && ( ! StringUtils.isBlank( msgContext.getHostDomain()))  ) {
				tpInfo.setHostDomain(msgContext.getHostDomain());				
			}
			if( msgContext.getHostID()!=null && !StringUtils.isBlank( msgContext.getHostID()) ) {
				tpInfo.setHostID(msgContext.getHostID());				
			}
			if( msgContext.getPartnerDomain()!=null && !StringUtils.isBlank(msgContext.getPartnerDomain()) ) {
				tpInfo.setPartnerDomain(msgContext.getPartnerDomain());				
			}
			if( msgContext.getPartnerID()!=null && !StringUtils.isBlank(msgContext.getPartnerID()) ) {
				tpInfo.setPartnerID(msgContext.getPartnerID());				
			}
			sfmsg.setUserTransactionID(msgContext.getDocumentID());

			sfmsg.setOperationID(msgContext.getOperationID());
			rdr.getOperationById(msgContext.getOperationID());
			
			// Operation type 0 (Notify) is chosen when the operation type contains "notify" in any
			// case; otherwise 1 (Request), which becomes a Response correlated by hibernation ID
			// when the transport exists and is not a request.
			if(msgContext.getOperationType() != null && msgContext.getOperationType().toLowerCase().contains("notify")) {
				sfmsg.setOperationType(0);
				sfmsg.setActionType("Notify");
			}
			else {
				sfmsg.setOperationType(1);
				sfmsg.setActionType("Request");
				if (msgContext.getTransport() != null && !msgContext.getTransport().isRequest()) {
		        	sfmsg.setActionType("Response");
		        	sfmsg.setCorrelationID(msgContext.getHibernationId());
		        }
			}
			sfmsg.setID(msgContext.getTransactionID());

			if (msgContext instanceof EBMS3OBMsgContext) {
				EBMS3OBMsgContext ebms3Obmsgcont = (EBMS3OBMsgContext) msgContext;
				EBMS3TransactionContext trContext = (EBMS3TransactionContext)ebms3Obmsgcont.getCurrentTransactionContext();
				String mpc = ebms3Obmsgcont.getMpc();
				UserPwdProps authProps = (UserPwdProps)ebms3Obmsgcont.getAuthorizationToken();
				// For push-and-pull the MPC comes from the transaction context instead of the
				// message context; an empty MPC is replaced by the ebMS3 default MPC URI, while
				// null stays null.
				String msgType = trContext.getOperationInfo().getOperationType();
				if ("pushAndPullTransaction".equals(msgType)) {
					mpc = trContext.getMpc();
				}
				if (StringUtils.equals(mpc, ""))
					mpc = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";
				// Always add mpc.
				sfmsg.setAux8(mpc);
				// Store and forward uses aux9 to store user id for pull messages.
				// When users do not exists add it as null.
				if( authProps != null )
					sfmsg.setAux9(authProps.getUser());
				// aux5 and aux6 hold message IDs: push-and-pull stores the request message ID in
				// aux5; a message with a RefToMessageId stores that ref in aux5 and its own ID in
				// aux6; otherwise both hold its own ID.
				if ("pushAndPullTransaction".equals(msgType) ) 
					sfmsg.setAux5( trContext.getRequestMessageID() );
				else if (ebms3Obmsgcont.getRefToMessageID() != null) {
					sfmsg.setAux5(ebms3Obmsgcont.getRefToMessageID());
					sfmsg.setAux6(ebms3Obmsgcont.getMessageID());
				}
				else {
					sfmsg.setAux5(ebms3Obmsgcont.getMessageID());
					sfmsg.setAux6(ebms3Obmsgcont.getMessageID());
				}				
			}	
		}catch(Exception e) {
			throw new BCRuntimeException("Error creating store and forward message. " + e.getMessage());
		}
		return sfmsg;
	}

	/**
	 * Sends the error advisory for the current outbound message context, passing null for the
	 * advisory's remaining argument.
	 */
	private void sendAdvisory(String statusCode, String statusMsg, String statusDescription, BCTrace trace) {
		EBMS3Util.sOBSendErrorAdvisory((OBMessageContext) mWrapper.getMessageContext(), statusCode, statusMsg, statusDescription,
				null, trace);
	}
}
