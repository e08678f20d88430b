package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLSoapEnv;
import com.tibco.ax.ebxml.ebxmltags.runtime.SOAPError;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.runtime.pf.EBXMLIBMSH;
import com.tibco.ax.ebxml.util.EBXMLPackager;
import com.tibco.ax.ebxml.util.EBXMLParser;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBHTTPHandler;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.HTTPConfigHelper;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.soap.SOAPException;

/**
 * This class is used for processing incoming ebMS message over HTTP transport.
 */

public class EBXMLIBHTTPHandler extends IBHTTPHandler implements
		EBXMLConstants,EBXMLIBMSH {

	/**
	 * Unique Serial Version ID.
	 */
	private static final long serialVersionUID = -2808001187422771008L;

	/**
	 * Turns the reply body into an in-memory byte array. A body held as a file reference or as an
	 * InputStream is read into bytes, so the reply no longer depends on the referenced file or on
	 * a stream that can be read only once.
	 */
	protected void updateSyncReply(SyncReply reply,
			BCTrace trace) {
		MessageData md = reply.getReplyMsg();
		if(md.isMsgAReference()){
			//convert the message to a byte array. It is a temp file
			md.setMessage(md.getMsgAsBytes(trace));
			// Only this branch re-sets the reply message. In the stream branch md is changed in
			// place.
			reply.setReplyMsg(md);
		}else{
			if(md.getMessage() instanceof InputStream){
				md.setMessage(md.getMsgAsBytes(trace));
			}
		}		
	}

	/**
	 * This API create sync reply context for the transport /TCP reply.
	 * @param aExecStateID 
	 * @param aPrevHints
	 * @param aTrace
	 * @return int
	 */
	@Override
	public int createAndSetSyncReply(String aExecStateID,
			int aPrevHints, BCTrace aTrace) {
		// Base hint. The final return ORs it with 8 or 0x40.
		int hint = 2;
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();

		EBXMLDupDetectAccessImpl dupDetectImpl = EBXMLDupDetectAccessImpl
				.getInstance();

		// For a duplicate that asked for an acknowledgement, the reply stored for the first copy
		// is resent. If nothing was stored, the code falls through and builds a fresh ack.
		if (messageContext.isDuplicated()
				&& messageContext.isAckRequested()) {
			SyncReply reply = dupDetectImpl.retrieveReply(messageContext
					.getAuditContext(), trContext.getLastDuptransactionEntry(),
					aTrace);
			// The current message ID is replaced from the duplicate store before the null check,
			// so it changes even when no stored reply is found.
			messageContext.setCurrentMessageID(dupDetectImpl.getMessageId());
			if (reply != null) {
				updateSyncReply(reply, aTrace);
				// Returns 66 with duplicate elimination and 2 without it.
				mService.setSyncReply(reply);
				if (messageContext.isDupElimination())
					return 66;
				else
					return 2;
			}
		}

		// Building the ack also sets the operation's message type to "Request" and packages the
		// SOAP message on the context.
		SyncReply syncAck = createSyncMshAck(aExecStateID, aPrevHints, aTrace);
		// The ack is kept for later duplicates only when it has a body. This is done before
		// updateSyncReply converts the body and the reply is handed to the service.
		if(syncAck.getReplyMsg()!=null){
			dupDetectImpl.update(trContext.getAuditContext(),
				trContext.getLastDuptransactionEntry(), syncAck, 
				messageContext.getCurrentMessageID(), aTrace);
		}		
		updateSyncReply(syncAck, aTrace);
		
		mService.setSyncReply(syncAck);
		updateTransactionContext(messageContext, trContext);

		// Worked values: 2 | 0x40 = 66 and 2 | 8 = 10.
		if (messageContext.isDupElimination()
				&& messageContext.isDuplicated()) {
			return hint | 0x40;
		} else
			return hint | 8;
	}
	
	/**
	 * Get the FromParty's Information.
	 * 
	 * @param aPfStore
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 */
	public IParticipant fetchFromParticipant(IPProfileStore aPfStore,
			String aExecStateID, int aPrevHints, BCTrace aTrace) {
		return mMessageContext.getFromParticipant();
	}

	public String fetchHibernationID(String aExecStateID, int aPrevHints,
			BCTrace aTrace) {
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		return messageContext.getRefToMessageID();
	}
	
	/**
	 * Get the ToParty's Information.
	 * 
	 * @param aPfStore
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 */
	public IParticipant fetchToParticipant(IPProfileStore aPfStore,
			String aExecStateID, int aPrevHints, BCTrace aTrace) {
		return mMessageContext.getToParticipant();
	}

	/**
	 * Maps the inbound message type to a status hint. For type 2 the hint depends on whether the
	 * host initiated the transaction. Any type other than 0, 2, 3 or 6 leaves the hint unchanged.
	 */
	private void updateTransactionContext(
			EBXMLIBMsgContext aMessageContext,
			EBXMLTransactionContext aTransactionContext) {
		switch (aMessageContext.getMessageType()) {
		case 0:
			aTransactionContext
					.setStatusHint(512);
			break;
		case 2:
			if (aTransactionContext.isHostInitiated())
				aTransactionContext
						.setStatusHint(8);
			else
				aTransactionContext
						.setStatusHint(32768);
			break;
		case 3:
			aTransactionContext
					.setStatusHint(32);
			break;
		case 6:
			aTransactionContext
					.setStatusHint(4194304);
			break;
		default:
			break;
		}

	}

	/**
	 * This API create async reply context for the transport /TCP reply.
	 * @param aExecStateID 
	 * @param aPrevHints
	 * @param aTrace
	 * @return int
	 */
	@Override
	public int setAsyncReplyContext(String aExecStateID,
			int aPrevHints, BCTrace aTrace) {
		// This initial value is never returned. Every path returns a literal or the 4 set below.
		int hints = 8;

		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();

		EBXMLDupDetectAccessImpl dupDetectImpl = EBXMLDupDetectAccessImpl
				.getInstance();

		// getSyncMode() must not be null once the first two conditions hold, or equals throws
		// NullPointerException. A matching duplicate returns 64 and builds no reply context.
		if (messageContext.isDuplicated()
				&& trContext.isDupElimination()
				&& trContext.getOperationInfo().getRequestAction()
						.getSyncMode().equals("responseOnly")) {

			// duplicate elimination with response-only sync mode
			return 64;
		}

		// Other duplicates replay the stored message data and return 68 with elimination or 4
		// without it. If nothing was stored, a new ack is built.
		if (messageContext.isDuplicated()) {
			MessageData data = dupDetectImpl.retrieveMessageData(messageContext
					.getAuditContext(), trContext.getLastDuptransactionEntry(),
					aTrace);
			messageContext.setCurrentMessageID(dupDetectImpl.getMessageId());
			if (data != null) {
				((EBXMLIBMSHService) mService).createReplyContext(data, aTrace);
				if (messageContext.isDupElimination())
					return 68;
				else
					return 4;
			}
		}

		// createMshAck sets the current status. updateTransactionContext then sets the status
		// hint.
		MessageData asyncAck = createMshAck(aExecStateID, aPrevHints, aTrace);

		((EBXMLIBMSHService) mService).createReplyContext(asyncAck, aTrace);
		hints = 4;
		updateTransactionContext(messageContext, trContext);
		return hints;
	}

	public EBXMLIBHTTPHandler(IBMSHService aService) {
		super(aService);
	}

	/**
	 * Validate the inbound Business Message received.
	 * 
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 */
	@Override
	public boolean validateMessage(String aExecStateID, int aPrevHints,
			BCTrace aTrace) {
		// Opens the business message, preprocesses its MIME with the HTTP headers, then unpacks
		// it. A failure while opening or preprocessing is recorded on the context as a client SOAP
		// fault and rethrown as SoapFaultException. The method returns true or throws.
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		MessageData md = messageContext.getBusinessMsg().getMessage();
		Object ibmsg = null;
		if(md.isMsgAReference()){
			String filename = md.getMsgReference();						
			try {								
					ibmsg = new BufferedFileInputStream(filename, false);					
			} catch (Exception ex) {
				String[] params = { "Preprcoess MimeMessage Error" };// arguments for the replaceable parameters in the message text
				String errorCode = "EBXML-173601";
				String errorMsg = EBXMLUtil.getErrorDescription(errorCode,
						params);
				SOAPError error = new SOAPError(errorCode, params);
				error.setFaultcode("SOAP-ENV:Client");
				error.setFaultstring(errorMsg);
				messageContext.addRuntimeError(error);
				throw new SoapFaultException(error.getErrorCode(), error
						.getErrorMsg(), ex);
			}
		}else{
			ibmsg = md.getMessage();
		}
		
		GatewayTransport transport = ((IBMessageContext) mMessageContext)
				.getTransport();
		// The transport must be an HttpTransport, or the cast throws ClassCastException.
		HashMap headers = ((HttpTransport) transport).getHeaders();		
		InputStream mimemsg = null;
		try {						
			mimemsg = preprocessMIMEMessage(headers, ibmsg);			
		} catch (Exception ex) {
			String[] params = { "Preprcoess MimeMessage Error" };// arguments for the replaceable parameters in the message text
			String errorCode = "EBXML-173601";
			String errorMsg = EBXMLUtil.getErrorDescription(errorCode,
					params);
			SOAPError error = new SOAPError(errorCode, params);
			error.setFaultcode("SOAP-ENV:Client");
			error.setFaultstring(errorMsg);
			messageContext.addRuntimeError(error);
			if (md.isMsgAReference()) {
				try {
					((InputStream) ibmsg).close();
				} catch (IOException ioe) {
					aTrace.error(ioe);
				}
			}
			throw new SoapFaultException(error.getErrorCode(), error
					.getErrorMsg(), ex);
		}
		// preprocessMIMEMessage must return a BufferedFileInputStream. Any other InputStream type
		// makes this cast throw.
		mIBMimeMessage = EBXMLParser.unpackageInboundMessage(mMessageContext,
				(BufferedFileInputStream)mimemsg, 
				mService.getMsgServiceType(), aTrace);

		return true;
	}

	/**
	 * Builds a SOAP Fault from the exception as a byte array and wraps it
	 * in a sync reply.
	 * 
	 * @param exception
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 * @return SyncReply
	 */
	@Override
	public SyncReply createSyncSoapFault(EBXMLRuntimeException exception,
			String aExecStateID, int aPrevHints, BCTrace aTrace) {

		// A SoapFaultException gets a fault built from the errors on the context. Any other
		// exception gets a server fault carrying its message. Build errors are only traced, so the
		// reply then holds md's earlier body and content type. The reply always carries HTTP 200
		// OK, with the fault in the body.
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		MessageData md = messageContext.getBusinessMsg().getMessage();
		try {
			byte[] soapFaultAsByteArray;
			if (exception instanceof SoapFaultException)
				soapFaultAsByteArray = EBXMLSoapEnv
						.createSoapFaultAsByteArray(messageContext);
			else
				soapFaultAsByteArray = EBXMLSoapEnv
						.createSoapServerFaultAsByteArray(exception.getMessage());

			md.setMessage(soapFaultAsByteArray);
			md.setContentType("text/xml");
		} catch (B2BException e) {
			aTrace.error(e);
		} catch (SOAPException e) {
			aTrace.error(e);
		} catch (IOException e) {
			aTrace.error(e);
		}

		// Pass Error Message to Service Call to throw back to client
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());
		SyncReply reply = new SyncReply("200", "OK", mMessageContext, headers);
		reply.setReplyMsg(md);
		return reply;

	}

	/**
	 * Builds an error list message for the exception and wraps it in a
	 * sync reply.
	 * 
	 * @param exception
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 * @return SyncReply for Error List
	 */
	@Override
	public SyncReply createSyncErrorList(EBXMLRuntimeException exception,
			String aExecStateID, int aPrevHints, BCTrace aTrace) {
		// Replaces the business message body in place with the error message and packages the
		// context. A build failure is only traced.
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		AbstractMessage message = null;
		MessageData md = messageContext.getBusinessMsg().getMessage();
		try {
			message = EBXMLMessageFactory.createErrorMessage(messageContext);
			md.setMessage(message);
			md.setContentType("text/xml");
			EBXMLPackager.packageSOAPMessage(mMessageContext);
		} catch (EBXMLBuildException e) {
			aTrace.error(e);
		}

		// Pass Error Message to Service Call to throw back to client
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());
		SyncReply reply = new SyncReply("200", "OK", mMessageContext, headers);
		reply.setReplyMsg(md);
		return reply;
	}

	/**
	 * Builds an error list message.
	 * 
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 * @return MessageData for error list
	 */
	@Override
	public MessageData createErrorList(String aExecStateID, int aPrevHints,
			BCTrace aTrace) {
		// Unlike createSyncErrorList, this builds a new MessageData and leaves the business
		// message body as it is. A build failure is thrown as GtwyRuntimeException.
		AbstractMessage message = null;
		try {
			message = EBXMLMessageFactory.createErrorMessage(mMessageContext);
		} catch (EBXMLBuildException e) {
			aTrace.error(e);
			throw new GtwyRuntimeException("Error creating error list message: "
					+ e.getMessage());
		}
		MessageData md = new MessageData();
		md.setMessage(message);
		md.setSubject(mMessageContext.getBusinessMsg().getMessage()
				.getSubject());
		md.setContentType("text/xml");
		md.createMimeMessage(false);
		return md;

	}

	/**
	 * Creates a sync mshacknowlegment message.
	 * 
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 * @return SyncReply Sync ack content
	 */
	private SyncReply createSyncMshAck(String aExecStateID,
			int aPrevHints, BCTrace aTrace) {
		// Sets the message type on the transaction's operation info before building the ack. The
		// change stays on the transaction context after this call.
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		opInfo.setMessageType("Request");

		AbstractMessage message = null;
		MessageData md = mMessageContext.getBusinessMsg().getMessage();
		try {
			message = EBXMLMessageFactory.createMSHAckMessage(messageContext);
			md.setMessage(message);
			md.setSubject(mMessageContext.getBusinessMsg().getMessage()
					.getSubject());
			md.setContentType("text/xml");
			EBXMLPackager.packageSOAPMessage(mMessageContext);
		} catch (EBXMLBuildException e) {
			aTrace.error(e);
			throw new GtwyRuntimeException("Error creating sync acknowledgement message: "
					+ e.getMessage());
		}

		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());
		// The quotes are part of the header value.
		headers.put("SOAPAction", "\"ebXML\"");

		SyncReply reply = new SyncReply("200", "OK", mMessageContext, headers);
		reply.setReplyMsg(md);
		return reply;
	}

	/**
	 * Sets the current transaction status according to the inbound message type.
	 * 
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 */
	private void prepareStatus(String aExecStateID,
			int aPrevHints, BCTrace aTrace) {
		// Uses the same mapping as updateTransactionContext but sets the current status instead,
		// and has no case for type 6.
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		switch (messageContext.getMessageType()) {
		case 0:
			trContext
					.setCurrentStatus(512);
			break;
		case 2:
			if (trContext.isHostInitiated())
				trContext
						.setCurrentStatus(8);
			else
				trContext
						.setCurrentStatus(32768);
			break;
		case 3:
			trContext
					.setCurrentStatus(32);
			break;
		default:
			break;
		}

	}

	/**
	 * Creates a mshacknowlegment message.
	 * 
	 * @param aExecStateID
	 * @param aPrevHints
	 * @param aTrace
	 * @return MessageData
	 */
	private MessageData createMshAck(String aExecStateID,
			int aPrevHints, BCTrace aTrace) {
		
		// Called for its effect on the transaction's current status before the ack is built.
		prepareStatus(aExecStateID, aPrevHints, aTrace);
		AbstractMessage message = null;
		try {
			message = EBXMLMessageFactory.createMSHAckMessage(mMessageContext);
			
		} catch (EBXMLBuildException e) {
			aTrace.error(e);
			throw new GtwyRuntimeException("Error creating acknowledgement message: "
					+ e.getMessage());
		}
		MessageData md = new MessageData();
		md.setMessage(message);
		md.setContentType("text/xml");
		md.setSubject(mMessageContext.getBusinessMsg().getMessage()
				.getSubject());
		md.createMimeMessage(false);
		return md;
	}

	/**
	 * Builds the HTTP settings for the partner's channel, adding the
	 * operationID to the URL when needed.
	 */
	protected IMIMEConfig getHTTPSettings(String aExecStateID,
			BCTrace aTrace) {
		IMIMEConfig httpconfig = new MIMEConfigInfo();
		IChannelInfo trInfo = retrieveChannelInfo(aExecStateID, aTrace);

		HTTPConfigHelper helper = new HTTPConfigHelper(mMessageContext, trInfo);
		helper.initHTTPConfigSettings(httpconfig);
		
		//Get the operationID from the message context if one exists
		String opId = mMessageContext.getOperationID();
		boolean opIdFound = false;
		/*
		 * If operationID is set in the message context, make sure it is 
		 * not already part of the url either in the subject or the actual url.
		 * Add it to the url only if it is not already there. 
		 */
		if (opId != null) {
			// check if the operationId is already set in the Subject header
			String subject = httpconfig.getSubject();
			// This is a plain substring test. A subject holding "operationID=12" also matches an
			// opId of "1".
			if (subject != null) {
				String opIdStr = "operationID=" + opId;
				if ((subject.indexOf(opIdStr)) >= 0) {
					opIdFound = true;
				}
			}

			// if not present, check if the operationId is set in the URL
			if (opIdFound == false) {
				String url = httpconfig.getURL("http://");
				url = HandlerUtil.sCheckURLForOpId(url, opId);
				httpconfig.setURL(url);
			}
		}
		boolean nrOfReq = BCConfigHelper
				.sNRofRequest((IBMessageContext) mMessageContext);
		httpconfig.NRofRequest(nrOfReq);
		httpconfig.encryptMessage(false);// always false
		return httpconfig;
	}

	/**
	 * Retrieves the channel information for the partner from the configuration.
	 * 
	 * @param aExecStateID
	 * @param aTrace
	 * @return IChannelInfo - the channel info association with this connection
	 */
	protected IChannelInfo retrieveChannelInfo(String aExecStateID,
			BCTrace aTrace) {
		IConfigReader reader = mService.getConfigReader();
		// Here "to" holds the service's from participant and "from" its to participant. The
		// binding is looked up as (from, to) and viewed for "from".
		IParticipant to = mService.getFromParticipant();
		IParticipant from = mService.getToParticipant();
		IProtocolBindingView fromParticipantView = reader.getProtocolBinding(
				from, to).getView(from);

		if (aTrace.isDebug())
			aTrace
					.debug("retrieveChannelInfo: Partner view retrieved, fromParticipantView="
							+ fromParticipantView);
		IChannelInfo primaryTr = null;

		// A missing view marks the message failed and returns null without throwing. A missing
		// destination also marks it failed but throws GtwyRuntimeException.
		if (fromParticipantView == null) {
			mMessageContext.setMsgFailed(true);
			String errorMsg = "Error retrieving " + from.getName()
					+ " host protocol binding view";
			aTrace.error(errorMsg);

		} else {
			primaryTr = mService.getConfigReader().resolveDestination(from, to,
					null);
			if (primaryTr == null) {
				mMessageContext.setMsgFailed(true);
				String errorMsg = "No primary transport configured for partner '"
						+ to.getName() + "'";
				aTrace.error(errorMsg);
				GtwyRuntimeException gre = new GtwyRuntimeException(errorMsg);
				aTrace.trace(BCTraceLevel.DEBUG, gre);
				throw gre;
			}
		}
		return primaryTr;
	}

	@Override
	public boolean handleDMZConfirmation(String aExecStateID,
			int aPrevHints, BCTrace aTrace) {
		// Always returns true.
		return true;
	}
}
