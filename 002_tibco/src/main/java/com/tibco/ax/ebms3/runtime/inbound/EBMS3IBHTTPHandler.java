package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3SoapEnv;
import com.tibco.ax.ebms3.ebxmltags.runtime.S12Error;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.EmptyMessagePartitionChannelException;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.runtime.pf.EBMS3IBMSH;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PullSFMessageAccess;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PulledMessageEntry;
import com.tibco.ax.ebms3.util.EBMS3Packager;
import com.tibco.ax.ebms3.util.EBMS3Parser;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.soap.SOAPException;

import org.apache.commons.lang.StringUtils;

/**
 * EBMS3 inbound message handler handling HTTP inbound requests.
 */
public class EBMS3IBHTTPHandler extends IBHTTPHandler implements
		EBMS3Constants, EBMS3IBMSH {
	private static final long serialVersionUID = -2808001187422771008L;

	/**
	 * Turns a file-referenced or stream body into bytes, so the reply body no longer depends on an
	 * open stream or a file. The stream case changes md in place; the reference case also sets md
	 * back on the reply.
	 */
	protected void updateSyncReply(SyncReply reply, BCTrace trace) {
		MessageData md = reply.getReplyMsg();
		if (md.isMsgAReference()) {
			md.setMessage(md.getMsgAsBytes(trace));
			reply.setReplyMsg(md);
		} else if (md.getMessage() instanceof InputStream) {
			md.setMessage(md.getMsgAsBytes(trace));
		}
	}

	/**
	 * Creates and sets EBMS3 MSH receipt as sync reply
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 */
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints,
			BCTrace trace) {
		// Base hint 2. The results are 66 (2 | 0x40) for an eliminated duplicate, 2 for a pull
		// request and 10 (2 | 8) otherwise.
		int hint = 2;
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		EBMS3DupDetectAccessImpl dupDetectImpl = EBMS3DupDetectAccessImpl
				.getInstance();
		// A duplicate that asks for an ack gets the stored reply. If none was stored, control
		// falls through and a new receipt is built as for a first delivery.
		if (messageContext.isDuplicated() && messageContext.isAckRequested()) {
			SyncReply reply = dupDetectImpl.retrieveReply(messageContext
					.getAuditContext(), trContext
					.getLastDuptransactionEntry(), trace);
			messageContext.setCurrentMessageID(dupDetectImpl.getMessageId());
			if (reply != null) {
				updateSyncReply(reply, trace);
				mService.setSyncReply(reply);

				/** set triggering hint */
				if (messageContext.isDupElimination()) {
					// This is the same 66 returned below for an eliminated duplicate, so a
					// replayed reply and a rebuilt reply trigger the same way.
					return 66;
				}
				return 2;
			}
		}
		SyncReply syncAck = null;
		try {

			/** create MSH receipt */
			if (messageContext.isPullRequest()) {
				syncAck = createPulledMessageReply(execStateID, prevHints, trace);
			} else {
				syncAck = createSyncMshAck(execStateID, prevHints, trace);
			}
		} catch (EmptyMessagePartitionChannelException empce) {
			/** error code */
			String statusCode = EBMS3Util.getErrorCode("EBMS3-173623");

			/** error message */
			String mpc = messageContext.getMpc();
			// An absent or empty MPC is named defaultMPC in the error text only.
			if (mpc == null || StringUtils.equals(mpc, "")) {
				mpc = "defaultMPC";
			}
			String[] param = { mpc };
			String statusMsg = EBMS3Util.getErrorDescription("EBMS3-173623",
					param);

			/** logging */
			trace.error(empce);

			// A new exception carrying the EBMS3-173623 code and text replaces the caught one. The
			// caught one is only logged, and the cause is passed as null.
			throw new EmptyMessagePartitionChannelException(statusCode,
					statusMsg, null);
		} catch (ErrorListException errorListEx) {
			throw errorListEx;
		} catch (Exception e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		}

		// The new reply is stored against the duplicate-detection entry. A later duplicate that
		// asks for an ack is then answered at the top of this method by replaying it instead of
		// building a fresh receipt.
		if (syncAck.getReplyMsg() != null && trContext.getLastDuptransactionEntry() != null) { 
		    dupDetectImpl.update(trContext.getAuditContext(), trContext
	            .getLastDuptransactionEntry(), syncAck, messageContext
	            .getCurrentMessageID(), trace);
		}
		updateSyncReply(syncAck, trace);
		mService.setSyncReply(syncAck);
		/** set transaction status */
		updateTransactionContext(messageContext, trContext);

		/** set triggering hint */
		if (messageContext.isDupElimination() && messageContext.isDuplicated()) {
			return hint | 0x40;
		}

		if (messageContext.isPullRequest()) {
			return 2;
		}

		return hint | 8;
	}

	/**
	 * Returns <code>IParticipant</code> object of other B2B party (From)
	 * 
	 * @param pstore
	 *            {@code IPProfileStore}
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 * 
	 * @return <code>IParticipant</code> object of other B2B party (From)
	 */
	public IParticipant fetchFromParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {
		return mMessageContext.getFromParticipant();
	}

	/**
	 * Returns Hibernation ID
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 * 
	 * @return Hibernation ID
	 */
	public String fetchHibernationID(String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		return messageContext.getRefToMessageID();
	}

	/**
	 * Returns <code>IParticipant</code> object of other B2B party (To)
	 * 
	 * @param pstore
	 *            {@code IPProfileStore}
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 * 
	 * @return <code>IParticipant</code> object of other B2B party (To)
	 */
	public IParticipant fetchToParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {
		return mMessageContext.getToParticipant();
	}

	/**
	 * Set transaction status according to the message type received
	 * 
	 * @param messageContext
	 *            {@code EBMS3IBMsgContext}
	 * @param trContext
	 *            {@code EBMS3TransactionContext}
	 */
	private void updateTransactionContext(
			EBMS3IBMsgContext messageContext,
			EBMS3TransactionContext trContext) {
		switch (messageContext.getMessageType()) {
		case 0:
			trContext.setStatusHint(512);
			break;
		case 2:
			if (trContext.isHostInitiated()) {
				trContext
						.setStatusHint(1024);
			} else {
				trContext
						.setStatusHint(1024);
			}
			break;
		case 3:
			trContext
					.setStatusHint(32);
			break;
		case 6:
			trContext
					.setStatusHint(4194304);
			break;
		default:
			break;
		}
	}

	/**
	 * Creates AsyncReplyContext holding tmp inbound invocation message
	 *
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 */
	@Override
	public int setAsyncReplyContext(String execStateID, int prevHints,
			BCTrace trace) {
		int hints = 8;

		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();

		EBMS3DupDetectAccessImpl.getInstance();
		// The && chain reads the sync mode only for a duplicate with duplicate elimination on.
		// Such a duplicate in responseOnly mode returns 64 with no ack built and no transaction
		// status set.
		if (messageContext.isDuplicated() && trContext.isDupElimination()
				&& trContext.getOperationInfo().getRequestAction()
						.getSyncMode().equals("responseOnly")) {
			return 64;
		}

		/** create mesaage data */
		MessageData asyncAck = createMshAck(execStateID, prevHints, trace);

		/** sets AsyncReplyContext */
		((EBMS3IBMSHService) mService).createReplyContext(asyncAck, trace);

		// Every path that reaches here returns 4; only the duplicate branch above returns 64.
		hints = 4;
				
		/** finish transaction */
		updateTransactionContext(messageContext, trContext);

		return hints;
	}

	/**
	 * EBMS3 inbound messaging handler for HTTP
	 * 
	 * @param service
	 *            {@code IBMSHService}
	 */
	public EBMS3IBHTTPHandler(IBMSHService service) {
		super(service);
	}

	/**
	 * Validates an inbound HTTP request
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 * @return <code>true</code> if validation succeeds
	 */
	@Override
	public boolean validateMessage(String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		MessageData md = messageContext.getBusinessMsg().getMessage();
		Object ibmsg = null;

		if (md.isMsgAReference()) {
			String filename = md.getMsgReference();
			try {
				ibmsg = new BufferedFileInputStream(filename, false);
			} catch (Exception ex) {
			    String[] params = { "Preprcoess MimeMessage Error" };
			    String errorCode = "EBMS3-173601";
                String errorMsg = EBMS3Util
                        .getErrorDescription(errorCode, params);
                S12Error error = new S12Error(errorCode, params);
                error.setCode("Sender");
                error.setReason(errorMsg);
                error.setNode(null);
                error.setRole(null);
                error.setDetail(null);

                // The error is recorded on the context because createSyncSoapFault builds the
                // fault body for a SoapFaultException from the context, not from the exception.
                messageContext.addRuntimeError(error);
                throw new SoapFaultException(error.getErrorCode(), error
                        .getErrorMsg(), ex);
			}
		} else {
			ibmsg = md.getMessage();
		}

		GatewayTransport transport = ((IBMessageContext) mMessageContext)
				.getTransport();

		// Precondition: the transport is an HttpTransport. Any other transport type fails this
		// cast.
		HashMap headers = ((HttpTransport) transport).getHeaders();

		InputStream mimemsg = null;
		BufferedFileInputStream stream;
		try {

			/* preprocess MIME */
            stream = preprocessMIMEMessage(headers, ibmsg);

		} catch (Exception ex) {
		    String[] params = { "Preprcoess MimeMessage Error" };
		    String errorCode = "EBMS3-173601";
            if (md.isMsgAReference() && ibmsg instanceof InputStream) {
                try {
                    ((InputStream) ibmsg).close();
                } catch (IOException ioe) {
                    trace.error(ioe);
                }
            }
            String errorMsg = EBMS3Util.getErrorDescription(errorCode, params);
            S12Error error = new S12Error(errorCode, params);
            error.setCode("Sender");
            error.setReason(errorMsg);
            error.setNode(null);
            error.setRole(null);
            error.setDetail(null);

            // This is handled the same way as a file that cannot be opened: it is recorded as a
            // Sender error, then thrown as a SOAP fault.
            messageContext.addRuntimeError(error);
            throw new SoapFaultException(error.getErrorCode(), error
                    .getErrorMsg(), ex);
		}
		// The parsed message is kept in mIBMimeMessage, and setSoapEnvStream later reads its SOAP
		// header XML from it, so this must run before any receipt is built.
		mIBMimeMessage = EBMS3Parser.unpackageInboundMessage(
				mMessageContext, stream, mService.getMsgServiceType(),
				trace);

		// This always returns true; every failure leaves by exception.
		return true;
	}

	/**
	 * Creates a synchronous reply carrying a SOAP fault
	 */
	@Override
	public SyncReply createSyncSoapFault(EBMS3RuntimeException exception,
			String execStateID, int prevHints, BCTrace trace) {

		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		MessageData md = messageContext.getBusinessMsg().getMessage();

		try {
			byte[] soapFaultAsByteArray;
			// A SoapFaultException gets a fault built from the errors on the context. Any other
			// exception gets a server fault carrying only its message.
			if (exception instanceof SoapFaultException) {
		          soapFaultAsByteArray = EBMS3SoapEnv
	                .createSoapFaultAsByteArray(messageContext);
			}
			else{
			soapFaultAsByteArray = EBMS3SoapEnv.createSoapServerFaultAsByteArray(exception.getMessage());
			}
			md.setMessage(soapFaultAsByteArray);
			md.setContentType("application/soap+xml");
		} catch (B2BException e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		} catch (SOAPException e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		} catch (IOException e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		}

		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());
		// The fault goes out with HTTP status 200 OK.
		SyncReply reply = new SyncReply("200",
				"OK", mMessageContext, headers);
		reply.setReplyMsg(md);
		return reply;
        
	}
	
	@Override
	public SyncReply createSyncErrorList(EBMS3RuntimeException exception, String execStateID, int prevHints, BCTrace trace) {
	  EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
      AbstractMessage message = null;
      MessageData md = messageContext.getBusinessMsg().getMessage();
      
      try {
          // The business message data is overwritten with the error list, and the reply below uses
          // that same object.
          message = EBMS3MessageFactory.createErrorMessage(messageContext, 2);
          md.setMessage(message);
          md.setContentType("application/soap+xml");
          EBMS3Packager.packageSOAPMessage(mMessageContext, trace);
          boolean hostInitiates = false;
          if (mMessageContext != null 
                  && mMessageContext.getCurrentTransactionContext() != null 
                  && ((EBMS3TransactionContext)messageContext
                  .getCurrentTransactionContext()).isHostInitiated() ) {
              // hostInitiates only feeds the audit log entry.
              hostInitiates = true;
          }
          String description = EBMS3Util.getLogDescription("EBMS3-170228", null);
          EBMS3Util.auditLog(mMessageContext, 
                  "PACKAGED_ERROR", 
                  "ERROR", description, 
                  null,null,null,"", hostInitiates, trace);
      } catch (Exception e) {
          trace.error(e);
          throw new GtwyRuntimeException(e.getMessage());
      }
      Hashtable<String, String> headers = new Hashtable<String, String>();
      headers.put("Content-Type",md.getContentType());
          SyncReply reply = new SyncReply("200",
                  "OK", mMessageContext, headers);
          reply.setReplyMsg(md);
          return reply;
	}
	
	/**
	 * Creates message data holding an EBMS3 error list
	 */
	@Override
	public MessageData createErrorList(String execStateID, int prevHints,
			BCTrace trace) {
		AbstractMessage message = null;

		try {
			message = EBMS3MessageFactory.createErrorMessage(mMessageContext, 2);
		} catch (EBMS3BuildException e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		}

		MessageData md = new MessageData();

		md.setMessage(message);
		md.setSubject(mMessageContext.getBusinessMsg().getMessage()
				.getSubject());
		md.setContentType("application/soap+xml");
		md.createMimeMessage(false);
		return md;
	}
	
	/**
	 * Creates synchronous EBMS3 MSH receipt
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 */
	private SyncReply createSyncMshAck(String execStateID, int prevHints,
			BCTrace trace) throws Exception {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();

		/** override messageType */
		EBMS3OperationInfo opInfo = trContext
				.getOperationInfo();
		// The operation's message type is forced to Request before the receipt is built;
		// createPulledMessageReply forces Response instead.
		opInfo.setMessageType("Request"); // TODO Hard coded
		AbstractMessage message = null;
		MessageData md = mMessageContext.getBusinessMsg().getMessage();

		try {
			// The inbound SOAP envelope is put on the context before the receipt is built from
			// that context.
			setSoapEnvStream();

			message = EBMS3MessageFactory.createMSHReceipt(messageContext,
					2);

			md.setMessage(message);
			md.setSubject(mMessageContext.getBusinessMsg().getMessage()
					.getSubject());
			md.setContentType("application/soap+xml");
			// Packaging works on the context's business message, which md is, so md is filled in
			// first.
			EBMS3Packager.packageSOAPMessage(mMessageContext, trace);

		} catch (EBMS3BuildException e) {
			throw e;
		}

		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());
		// The SOAPAction value keeps its double quotes.
		headers.put("SOAPAction", "\"ebMS3\"");

		SyncReply reply = new SyncReply("200",
				"OK", mMessageContext, headers);

		reply.setReplyMsg(md);

		return reply;
	}

	/**
	 * Creates synchronous EBMS3 MSH receipt for pulled message
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 */
	private SyncReply createPulledMessageReply(String execStateID,
			int prevHints, BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();

		/** override messageType */
		EBMS3OperationInfo opInfo = trContext
				.getOperationInfo();
		opInfo.setMessageType("Response");

		/**
		 * Continuing to hold & storing the Hibernation Id in case of IB Pull
		 * request
		 */
		if ("pullTransaction".equals(messageContext.getOperationType())) {
			// For a pullTransaction this stores the request's own message ID. getStoredPullMsg
			// overwrites it with the stored entry's hibernation ID when a pulled message is found.
			trContext.setHibernationID(mMessageContext.getMessageID());
		}
		InputStream message = null;
		MessageData md = mMessageContext.getBusinessMsg().getMessage();
		Hashtable headers = null;
		try {
			message = getStoredPullMsg(messageContext);

			// The stored message is split into headers and body. Its headers become the reply
			// headers once the request-line and connection-level entries are removed, and its body
			// becomes the reply message.
			HashMap mimeMap = MimeUtility.splitMIMEMessage(message, false);
			headers = (Hashtable) mimeMap.get("headers");
			headers.remove("POST  HTTP/1.1");
			headers.remove("Connection");
			headers.remove("User-Agent");
			headers.remove("MIME-Version");
			headers.remove("Host");

			md.setMessage(mimeMap.get(MimeUtility.CONTENT_LC));
			md.setSubject(mMessageContext.getBusinessMsg().getMessage()
					.getSubject());

		} catch (B2BException e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		}
		SyncReply reply = new SyncReply("200",
				"OK", mMessageContext, headers);
		reply.setReplyMsg(md);

		return reply;
	}

	/**
	 * Prepares status of partner profile
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 */
	private void prepareStatus(String execStateID, int prevHints, BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();

		// This sets the current status rather than the status hint. Type 2 maps to 1024 when
		// host-initiated and to 16384 otherwise, and unlisted types leave the status unchanged.
		switch (messageContext.getMessageType()) {
		case 0:
			trContext.setCurrentStatus(512);
			break;
		case 2:
			if (trContext.isHostInitiated()) {
				trContext
						.setCurrentStatus(1024);
			} else {
				trContext
						.setCurrentStatus(16384);
			}
			break;
		case 3:
			trContext.setCurrentStatus(32);
			break;
		default:
			break;
		}
	}

	/**
	 * Creates message data for EBMS3 MSH receipt
	 * 
	 * @param execStateID
	 *            Unique ID of the transaction
	 * @param prevHints
	 *            Previous hint for state transition
	 * @param trace
	 *            a reference of BCTrace
	 */
	private MessageData createMshAck(String execStateID, int prevHints,
			BCTrace trace) {
		prepareStatus(execStateID, prevHints, trace);

		AbstractMessage message = null;
		try {
			setSoapEnvStream();
			message = EBMS3MessageFactory.createMSHReceipt(mMessageContext,
					2);
		} catch (EBMS3BuildException e) {
			trace.error(e);
			throw new GtwyRuntimeException(e.getMessage());
		}
		MessageData md = new MessageData();
		md.setMessage(message);
		md.setContentType("application/soap+xml");
		md.setSubject(mMessageContext.getBusinessMsg().getMessage()
				.getSubject());
		md.createMimeMessage(false);
		return md;
	}

	/**
	 * Builds the HTTP settings for the reply, appending the operation id to
	 * the URL when the subject does not already carry it
	 */
	protected IMIMEConfig getHTTPSettings(String execStateID, BCTrace trace) {
		IMIMEConfig httpconfig = new MIMEConfigInfo();

		IChannelInfo trInfo = retrieveChannelInfo(execStateID, trace);

		HTTPConfigHelper helper = new HTTPConfigHelper(mMessageContext, trInfo);

		helper.initHTTPConfigSettings(httpconfig);
		String opId = mMessageContext.getOperationID();
        boolean opIdFound = false;
		// The URL gets the operation ID only when the configured subject does not already contain
		// operationID=<id>. For ID OP1, a subject holding operationID=OP1 leaves the URL as
		// configured. A null ID skips both checks.
		if (opId != null) {
			String subject = httpconfig.getSubject();
			if (subject != null) {
				String opIdStr = "operationID=" + opId;
				if (subject.indexOf(opIdStr) >= 0) {
                    opIdFound = true;
				}
			}
            if (!opIdFound) {				
	            String url = httpconfig.getURL("http://");
	            url = HandlerUtil.sCheckURLForOpId(url, opId);
	            httpconfig.setURL(url);
            }
		}

		boolean nrOfReq = BCConfigHelper
				.sNRofRequest((IBMessageContext) mMessageContext);
		httpconfig.NRofRequest(nrOfReq);

		// Replies built here are never encrypted, whatever initHTTPConfigSettings set.
		httpconfig.encryptMessage(false);

		return httpconfig;
	}

	/**
	 * Resolves the primary transport channel for the partner
	 */
	protected IChannelInfo retrieveChannelInfo(String execStateID, BCTrace trace) {

		IConfigReader reader = mService.getConfigReader();
		// The variable names run opposite to the service's: to holds the service's From
		// participant and from holds its To participant, so the binding view and destination are
		// resolved from the receiving side toward the sender.
		IParticipant to = mService.getFromParticipant();

		IParticipant from = mService.getToParticipant();

		IProtocolBindingView fromParticipantView = reader.getProtocolBinding(
				from, to).getView(from);

		if (trace.isDebug()) {
			trace
					.debug("retrieveChannelInfo: Partner view retrieved, fromParticipantView="
							+ fromParticipantView);
		}

		IChannelInfo primaryTr = null;

		// A missing binding view marks the message failed and returns null without throwing. A
		// missing primary transport marks it failed and throws.
		if (fromParticipantView == null) {
			mMessageContext.setMsgFailed(true);

			String errorMsg = "Error retrieving " + from.getName()
					+ " host protocol binding view";
			trace.error(errorMsg);
		} else {
			primaryTr = mService.getConfigReader()
					.resolveDestination(from, to, null);
			if (primaryTr == null) {
				mMessageContext.setMsgFailed(true);
				String errorMsg = "No primary transport configured for partner '"
						+ to.getName() + "'";
				trace.error(errorMsg);
				GtwyRuntimeException gre = new GtwyRuntimeException(errorMsg);
				trace.trace(BCTraceLevel.DEBUG, gre);
				throw gre;
			}
		}
		return primaryTr;
	}

	/**
	 * Retrieves the stored pulled message for the request's MPC
	 * 
	 * @param eb3ibmsgc
	 *            {@code EBMS3IBMsgContext}
	 * @return {@code InputStream}
	 * @throws B2BException
	 */
	private InputStream getStoredPullMsg(EBMS3IBMsgContext eb3ibmsgc)
			throws B2BException {
		PulledMessageEntry pulledMsg = null;
		EBMS3IBMsgContext msgCont = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		trContext.setFromPartnerName(msgCont.getFromParticipantName());
		trContext.setToPartnerName(msgCont.getToParticipantName());

		try {
			String mpc = eb3ibmsgc.getMpc();
			// Only an empty MPC is replaced by the ebMS 3 default MPC URI; a null MPC is passed to
			// the criteria as is.
			if (StringUtils.equals(mpc, "")) {
				mpc = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";
			}
			UserPwdProps userPwd = eb3ibmsgc.getAuthProps();
			String userName = userPwd.getUser();
			String tpName = eb3ibmsgc.getFromParticipantName();
			String pulledMsgId = eb3ibmsgc.getPulledMsgId();
			Criteria crit;
			// A non-blank pulled message ID narrows the lookup to that one message. Otherwise any
			// message for the MPC, user and partner qualifies.
			if (pulledMsgId != null && StringUtils.isNotBlank(pulledMsgId)) {
				crit = PullSFMessageAccess.getCrit(mpc, userName, tpName,pulledMsgId);
			}else{
			crit = PullSFMessageAccess.getCrit(mpc, userName, tpName);
			}
			ISFMessageAccess access = PullSFMessageAccess.getInstance();
			PullSFMessageAccess sfAccess = (PullSFMessageAccess) access;

			pulledMsg = sfAccess.getMPCMessages(crit,
					true);
		} catch (B2BException be) {
			be.printStackTrace();
			throw be;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GtwyRuntimeException(e.getMessage());
		}

		if (pulledMsg != null) {

			/**
			 * Continuing to hold & storing the Hibernation Id in case of IB
			 * Pull request
			 */
			if ("pullTransaction".equals(msgCont.getOperationType())) {
				trContext.setHibernationID(pulledMsg.getHiberID());
			}
			/**
			 * Holding PushAndPull for outbound push-n-pull request received.
			 */

			if ("pushAndPullTransaction".equals(msgCont
					.getOperationType())) {
				trContext.setPushPullState(4);
			}
			trContext.setSFMsgTransID(pulledMsg.getTransID());
			resetPullOpinfo(pulledMsg.getOpId(), trContext, msgCont);
			return pulledMsg.getMsgIS();
		} else {
			// When no message is stored, an EBMS:0006 EmptyMessagePartitionChannel warning is
			// recorded and the context gets a fresh RFC 2822 message ID. The exception is then
			// thrown to createAndSetSyncReply.
			String statusCode = EBMS3Util.getErrorCode("EBMS3-173623");

			String mpc = eb3ibmsgc.getMpc();
			if (mpc == null || StringUtils.equals(mpc, "")) {
				mpc = "defaultMPC";
			}
			String[] param = { mpc };
			String statusMsg = EBMS3Util.getErrorDescription("EBMS3-173623",
					param);

			EBMS3MessageValidationError error = new EBMS3MessageValidationError(
					"EBMS:0006", "EmptyMessagePartitionChannel", "warning",
					"Communication");
			error.setOrigin("ebMS");
			error.setRefToMessageInError(msgCont.getRefToMessageID());
			error.setDescription(statusMsg);
			error.setErrorDetail("");

			msgCont.setMessageId(BCMimeMessage.getRFC2822MsgID());
			msgCont.addRuntimeError(error);

			throw new EmptyMessagePartitionChannelException(statusCode,
					statusMsg, null);
		}
	}

	/**
	 * DMZ confirmation always succeeds for this handler
	 */
	@Override
	public boolean handleDMZConfirmation(String execStateID, int prevHints,
			BCTrace trace) {
		return true;
	}

	/**
	 * Sets SOAP Envelop to a message context
	 */
	private void setSoapEnvStream() {
		InputStream is = null;
		// Any other message type leaves the SOAP envelope on the context null. The envelope is
		// encoded as UTF-8, the charset it was decoded with.
		if (mIBMimeMessage instanceof EBMS3IBMimeMessage) {
			EBMS3IBMimeMessage mmsg = (EBMS3IBMimeMessage) mIBMimeMessage;
			is = new ByteArrayInputStream(mmsg.getHeaderContainerXML()
					.getBytes(StandardCharsets.UTF_8));
		}
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		messageContext.setSoapEnv(is);
	}

	/**
	 * Sets operation info in application context for pull request
	 * 
	 * @param opId
	 *            operation id
	 * @param trContext
	 *            {@code EBMS3TransactionContext}
	 * @param msgCont
	 *            {@code EBMS3IBMsgContext}
	 */
	private void resetPullOpinfo(String opId,
			EBMS3TransactionContext trContext, EBMS3IBMsgContext msgCont) {
		IOperationInfo opInfo = null;

		IConfigReader configReader = RuntimeBootstrap.sGetInstance()
				.getConfigHandle().getReader("ebMS3");
		opInfo = configReader.getOperationById(opId);
		Map actions = opInfo.getActions();
		IActionInfo ai = null;
		// Only the first action in the map's iteration order is used. An empty action map leaves
		// the pulled operation info, the ack flag and the timeout as they were.
		if (actions.size() > 0) {
			Object aiv = actions.values().iterator().next();
			if (aiv instanceof IActionInfo) {
				ai = (IActionInfo) aiv;
			}
			EBMS3OperationInfo eb3OpInfo = new EBMS3OperationInfo(msgCont
					.getFromParticipant(), msgCont.getToParticipant(), ai
					.getOperation().getPath(), msgCont.getDirection(), true);
			trContext.setPulledOperationInfo(eb3OpInfo);
			// An ack is expected only when the setting is exactly always.
			trContext.setRequestAckRequested("always"
					.equals(eb3OpInfo.getRequestAction().getAckRequested()));
			// This converts minutes to milliseconds: a wait of 5 gives 300000.
			trContext.setHibernationTimeout(eb3OpInfo.getRequestAction()
					.getTimeToWaitMshReceipt() * 60 * 1000L);
		}
	}
}
