/*
 * Base handler for inbound MIME messages, shared by concrete transport handlers. The constructor
 * takes the message context from the service, ensures it has a document ID and reads the in-situ
 * and digest settings. createAndSetSyncReply then builds the audit logger and its status
 * constants. After mIBMimeMessage is populated, updateMessageContext copies the unpacked payload,
 * flags and attachments into the business message, optionally storing in-situ copies first, and
 * the log helpers write status sentences. handleAsyncMDN matches an asynchronous receipt against
 * its hibernated original request, while postprocessMSH and handleDMZConfirmation turn replies
 * into hint values or a pass/fail result.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.inbound.IBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLog;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTTracerFactory;
import com.tibco.ax.fw.runtime.util.bcediint.BCMdn;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fields marked transient (parsed message, logger, partners) do not survive serialization, so a
 * deserialized handler needs setupLogging and a fresh parsed message before it can log.
 */
public abstract class IBMIMEHandler implements IBMSH, Serializable {

	static final long serialVersionUID = 6383011446110975053L;

	protected IBMSHService mService;

	protected MessageContext mMessageContext;
	
	/**
	 * Either the context's existing ID or a new UUID; it also forms the stem of every stored file
	 * name and, with an "R" suffix, of async receipt log entries.
	 */
	protected String mDocumentId;
	
	protected transient IBMimeMessage mIBMimeMessage;

	protected transient IEDIINTLog mIBLogger;

	// logging statuses
	protected String mLoggerErrorStatus 			= null;
	/**
	 * All four status constants stay null until setupLogging runs, so every log helper depends on
	 * it having been called.
	 */
	protected String mLoggerPendingStatus 			= null;
	protected String mLoggerSecurityErrorStatus		= null;
	protected String mLoggerCompletedStatus			= null;

	protected boolean mInsituEnabled				= false;
	protected boolean mDigAlgEnabled				= false;
	protected String mInsituRequestFile				= null;
	/**
	 * Created lazily and only ever appended to, so repeated storeInsituFiles calls accumulate
	 * entries.
	 */
	protected ArrayList<String> mInsituPayloadFile	= null;

	// MDN info for logging
	protected String mMDNRequestFile				= null;
	/**
	 * These MDN fields feed the alerts in handleDMZConfirmation, which only reads them when
	 * mMDNPackaged is true; mMDNErrorResponse selects the error alert.
	 */
	protected String mMDNResponseFile				= null;
	protected String mMDNReceipt					= null;
	protected String mMDNTransport					= null;
	protected String mMDNType						= null;
	protected String mMDNSigned						= null;
	protected boolean mMDNErrorResponse				= false;
	protected boolean mMDNPackaged					= false;

	// Partner information
	protected transient IParticipant mFromPartner;
	protected transient IParticipant mToPartner;

	/**
	 * The context must be read first because both the in-situ transport update and the document ID
	 * lookup use it.
	 */
	public IBMIMEHandler(IBMSHService service) {
		//initialize variables
		mService				= service;
		mMessageContext 		= mService.getMessageContext();
		
		mInsituEnabled = PropertyUtil.sGetBCInsituEnabled();
		if (mInsituEnabled) {
			String transport = mService.getMsgServiceType();
			MessageContextUtil.sUpdateInsituTransport(mMessageContext, transport);
		}
		
		// setup document ID if applicable
		mDocumentId		= mMessageContext.getDocumentID();
		// Writing the generated ID back lets later stages and file naming see the same ID as this
		// handler.
		if (mDocumentId == null) {
			mDocumentId = UUIDHexGenerator.newUUID();
			mMessageContext.setDocumentID(mDocumentId);
		}
		
		// set INT stream size for BusinessConnect streams (same setting)
		long size = PropertyUtil.sGetEDIINTStreamSize();
		// The size is set through a static call rather than on this instance.
		INTStreamUtils.setStreamSize(size);
		
		// setup use of digest/signature algorithm
		mDigAlgEnabled = PropertyUtil.sGetDigestAlgEnabled();
	}

	public void validateMessage() {
		// not currently used
	}

	/**
	 * Builds a new BCMdn on every call; nothing is cached between calls.
	 */
	protected IMDNStore getMDNStore(BCTrace trace) {
		IMDNStore mdnStore = new BCMdn(trace);
		return mdnStore;
	}

	public String fetchHibernationID() {
		return null;
	}

	@Override
	public Object getMessageReceived(BCTrace trace) {
		//returns message being received
		return mService.getMessageReceived(trace);
	}

	/**
	 * Must run before any log* method, handleDMZConfirmation or handleAsyncMDN, since all of them
	 * use mIBLogger or the status constants set here.
	 */
	public void setupLogging(MessageContext msgCxt) {
		mIBLogger = new BCEDIINTLog(msgCxt);
		mLoggerErrorStatus 			= mIBLogger.getErrorStatusConstant();
		mLoggerPendingStatus 		= mIBLogger.getPendingStatusConstant();
		mLoggerSecurityErrorStatus	= mIBLogger.getSecurityErrorStatusConstant();
		mLoggerCompletedStatus		= mIBLogger.getCompletedStatusConstant();
	}

	/**
	 * Reads the outbound document-exchange settings through the handler's own context, which the
	 * cast requires to be an IBMessageContext, and applies one algorithm as both signing and MIC
	 * algorithm; mIBMimeMessage must already be set.
	 */
	public void setupSigningAlgorithm(MessageContext msgCxt) {
		IDocExchange obDocInfo 	= BCConfigHelper.getOBDocExchangeInfo((IBMessageContext)mMessageContext);
		String signingAlg 		= BCConfigHelper.getSigningAlgorithm(obDocInfo);
		mIBMimeMessage.setSigningAlgorithm(signingAlg);
		mIBMimeMessage.setMicAlgorithm(signingAlg);		
	}

	/**
	 * Returns 8 once logging is ready, or 128 if logger setup throws; prevHints and execStateID
	 * are not consulted.
	 */
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints,BCTrace trace) {
		//set initial return hint
		int hints = 8;

		try {
			setupLogging(mMessageContext);
		}
		catch (Exception ex) {
			// Returning at once here leaves the logger fields unset, so later logging for this
			// message cannot proceed.
			String msg = "Error in inbound message causing logging initialization problem in MIME transport handler.";
			trace.error(msg);
			trace.trace(ex);
			hints = 128;
			return hints;
		}
	
		return hints;
	}


	/**
	 * Only the first character of the trimmed reply status code matters: "200" or " 202 " keeps 8,
	 * "500" gives 64, an empty code gives 64, and a missing reply or null code keeps 8.
	 */
	@Override
	public int postprocessMSH(String execStateID, int prevHints,BCTrace trace) {

		int hints = 8;
		
		SyncReply syncReply = mService.getSyncReply();
		if (syncReply != null) {
			String retCode = syncReply.getStatusCode();
			if (retCode != null) {
				retCode = retCode.trim();
				// The empty check avoids charAt failing on a blank code and routes it to the
				// default branch.
				char errorIndicator = retCode.isEmpty() ? ' ' : retCode.charAt(0);
				switch (errorIndicator) {
				case '2':
					break;
				default:
					hints = 64;
					break;
				}
			}
		}

		return hints;
	}



	@Override
	public int setAsyncReplyContext(String execStateID, int prevHints,BCTrace trace) {
		//set initial return hint
		int hints = 8;

		return hints;
	}

	/**
	 * Merges the transport headers and body into one buffered file stream via MimeUtility.combine
	 * so later MIME parsing sees a complete message.
	 */
	protected BufferedFileInputStream preprocessMIMEMessage(HashMap headers, Object mimemsg) throws Exception {
		return MimeUtility.combine(headers, mimemsg);
	}

	/**
	 * Returns the file name the payload was written to, or null when the payload stays an
	 * in-memory object; mIBMimeMessage must already hold the unpacked message.
	 */
	protected String updateMessageContext (BCTrace trace, IMIMEConfig mcfg, String tpName) {
		// update message information in message context for inbound message
		String fname = null;
		BusinessMessage bmsg 			= mMessageContext.getBusinessMsg();
		fname 		= setBusinessMsgData(bmsg, mcfg, tpName, trace);
		bmsg.setIBContentType(mIBMimeMessage.getContentType());
		bmsg.isIBMessageSigned(mIBMimeMessage.getSigned());
		bmsg.isIBMessageEncrypted(mIBMimeMessage.getEncrypted());
		bmsg.isIBMessageCompressed(mIBMimeMessage.getCompressed());
		bmsg.setIBOriginalMimeMessageId(mIBMimeMessage.getOriginalMimeMessageId());
		bmsg.setIBMimeSubject(mIBMimeMessage.getMimeSubject());
		MessageContextUtil.sUpdateIBAttachments(mMessageContext, mIBMimeMessage.getAttachmentList(), mIBMimeMessage.getAttachmentFiles());
		return fname;
	}

	/**
	 * When there is no processed message the business message is left unchanged and null is
	 * returned.
	 */
	protected String setBusinessMsgData (BusinessMessage bmsg, IMIMEConfig mcfg, String tpName, BCTrace trace) {
		
		// update BusinessMessage object with content type and processed message data from input streams
		Object pmsg = mIBMimeMessage.getProcessedMessage();
		String fname = null;

		if (pmsg != null) {
			MessageData mdata = null;
			
			// In-situ copies are made before retrieveFilenameForMsgData because that call may
			// delete the processed input file and drop it from mIBMimeMessage.
			if (mInsituEnabled) {
				// store payload data in place
				storeInsituFiles(pmsg, mcfg, tpName, trace);
			}
			// This runs before the old message is replaced because it decides by whether the
			// current MessageData is a file reference; the business message must therefore already
			// hold a MessageData.
			fname = retrieveFilenameForMsgData(bmsg, pmsg, mcfg, tpName, trace);
			// The previous reference file is deleted since its MessageData is about to be replaced
			// and nothing else will point to it.
			if (bmsg.getMessage() != null && bmsg.getMessage().isMsgAReference()) {
				String filename = bmsg.getMessage().getMsgReference();
				FileUtil.sDeleteFile(filename, trace);
			}
			// No file name means the processed object itself is kept in memory; otherwise the
			// message becomes a reference to the stored file.
			if (fname == null) {
				mdata = new MessageData(pmsg);
			} else {
				mdata = new MessageData(fname, false);
			}
			
			// set filename of payload if applicable
			String pmsgFilename = mIBMimeMessage.getPayloadFilename();
			if (pmsgFilename != null) {
				mdata.setOriginalFileName(pmsgFilename);
			}
			bmsg.setMessage(mdata);
		}
		return fname;
	}

	/**
	 * Stores the payload, then each attachment, through EDIINTFileUtil.storeToFile under the
	 * document ID, and republishes the whole accumulated list of stored locations to the context.
	 */
	protected void storeInsituFiles (Object pmsg, IMIMEConfig mcfg, String tpName, BCTrace trace) {
		// args used shortly
		String msgType 	= mService.getMsgServiceType();
		String fileLoc;
		
		// store payload into in-situ format first
		fileLoc =  EDIINTFileUtil.storeToFile(trace, mcfg, pmsg, tpName, mDocumentId, "in", msgType);
		if (mInsituPayloadFile == null) {
			mInsituPayloadFile = new ArrayList<String> ();
		}
		mInsituPayloadFile.add(fileLoc);
		
		List attachments = mIBMimeMessage.getAttachmentList();
		// A null attachment list is treated as having no attachments.
		int numAtt = (attachments != null)? attachments.size() : 0 ;
		for ( int i = 0; i < numAtt; i++) {
			BCAttachmentData attData = (BCAttachmentData)attachments.get(i);
			String contentName = null;
			String filename = null;
			Object data2Encode = null;
			// Any stream left in data2Encode, whether opened here or supplied by the attachment,
			// is closed after storing, so attachment content streams cannot be reread afterwards.
			try {
				if (attData != null) {
					// In-memory content is preferred; the backing file is opened only when there
					// is none, and a failed open leaves null, which is still passed to
					// storeToFile.
					data2Encode = attData.content();
					if (data2Encode == null) {
						// get data from the content's file handle
						File fref = attData.fileReference();
						if (fref != null) {
							try {
								data2Encode = new BufferedFileInputStream(fref.getAbsolutePath(), false);
							}
							catch (Exception ex) {
								// do nothing. data2Encode is still null.
							}
						}
					}
					// The stored name is the base of contentName, else the referenced file's name:
					// document ID "abc" with contentName "dir/inv.xml" gives "abc_inv.xml"; if
					// both are absent Java concatenation yields "abc_null".
					contentName = attData.contentName();
					if (contentName == null) {
						File fref = attData.fileReference();
						if (fref != null) {
							filename = fref.getName();
						}
					}
					else {
						filename = baseName(contentName);
					}
					fileLoc = EDIINTFileUtil.storeToFile(trace, mcfg, data2Encode, 
							tpName, mDocumentId + "_" + filename, "in", msgType);
					mInsituPayloadFile.add(fileLoc);
				}
			}
			finally {
				// data2Encode could be an InputStream - close it here.
				if (data2Encode instanceof InputStream) 
					try {
						((InputStream)data2Encode).close();
					}
				catch (Exception ex) {
					// do nothing - cannot close association to stream
				}
			}
		}

		// update payload files into the message context
		String[] payloadFiles = new String[mInsituPayloadFile.size()];
		int index = 0;
		for (String file : mInsituPayloadFile) {
			payloadFiles[index++] = file;
		}
		// The array holds every location collected so far, including ones from earlier calls.
		MessageContextUtil.sUpdatePayloadFile(mMessageContext, payloadFiles);
	}

	/**
	 * Returns null unless the current message is a file reference. An output stream's own file is
	 * reused as is; anything else is copied into the shared temp directory under a generated name.
	 */
	protected String retrieveFilenameForMsgData(BusinessMessage bmsg, 
			Object pmsg, IMIMEConfig mcfg, String tpName, BCTrace trace) {
		// store extracted output into a file (if stream) or use its filename as is
		String fname = null;
		MessageData origMsg = bmsg.getMessage();
		if (origMsg.isMsgAReference()) {
			if (pmsg instanceof BufferedFileOutputStream) {
				fname = ((BufferedFileOutputStream)pmsg).getFileName();
			}
			else {
				String attachmentFilename = null;
				String directory = PropertyUtil.sGetBCSharedTempDir();
				// Only the last path component of the name carried by the message is kept, so the
				// copy is placed in the shared temp directory.
				attachmentFilename = baseName(mIBMimeMessage.getAttachmentFilename());
				if (attachmentFilename != null) {
					fname = 
						EDIINTFileUtil.sGenerateFileNameNoExt(directory, tpName, mDocumentId, "in", null);
					// With attachment name "invoice.edi" the result is the generated name without
					// extension plus ".invoice.edi".
					fname = fname + "." + attachmentFilename;
				}
				else {
					fname = 
						EDIINTFileUtil.sGenerateFileName(directory, tpName, mDocumentId, "in", null);
				}
				String resultfilename = FileUtil.copy2File(pmsg, fname);
				// Success means copy2File returned exactly the requested name; only then is the
				// source input file deleted and the processed message dropped, since the copy now
				// holds the data.
				if (resultfilename != null && resultfilename.equals(fname)) {
					if(pmsg instanceof BufferedFileInputStream){
						((BufferedFileInputStream)pmsg).deleteFile(true);
						mIBMimeMessage.removeProcessedMessage(true);
					}
				}
				else {
					String errmsg = 
						"Error storing extracted inbound data into file. Storing extracted inbound data as a data object.";
					trace.warn(errmsg);
					// On failure the warning is logged and whatever copy2File returned is used; a
					// null result makes the caller keep the payload in memory.
					fname = resultfilename;
				}
			}
		}
		return fname;
	}

	/**
	 * Cuts after the last '/' or '\\': "a/b\\c.txt" gives "c.txt", a name with no separator is
	 * returned whole, and a trailing separator gives an empty string.
	 */
	private static String baseName(String name) {
		// keep only the last path component of a name supplied with the message
		if (name == null) {
			return null;
		}
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	/**
	 * taskName is joined directly to the message, so it should end with its own separator, as in
	 * "IBMIMEHandler.handleAsyncMDN: "; tracer state is restored whether or not debug is on.
	 */
	protected void resetTrace(BCTrace trace, String taskName, boolean error) {
		// print out logging/statuses for method being executed for debugging purposes
		if (error && trace.isDebug()) {
			trace.debug(taskName + "completed with errors...");
		} else if (trace.isDebug()) {
			trace.debug(taskName + "completed successfully...");
		}
		BCEDIINTTracerFactory.restoreState();
	}
	
	/**
	 * Only inputs MimeUtility recognises as streams are handled; the stream is closed before its
	 * backing file is deleted, and if close throws, both deletion steps are skipped.
	 */
	protected void cleanup(Object mimemsg, boolean delete)
	{
		// clean up INProcess stream
	    if ((mimemsg != null) && (MimeUtility.isInputStream(mimemsg))){
	        try {
	            ((InputStream)mimemsg).close();
				if (mimemsg instanceof BufferedFileInputStream){
					((BufferedFileInputStream)mimemsg).deleteFile(delete);
				}
				MimeUtility.checkAndDeleteStream(mimemsg);
	        } catch (IOException ioex) { }
	        mimemsg = null;
	    }
	}


	/**
	 * With msgType "X" and tpName "P" the logged and returned text is "X message from P
	 * received.", always at pending status.
	 */
	public String logReceivedFromTP(String tpName, String msgType, Object ibmsg, BCTrace trace) {
		// log that message from TP was received
		String statusMsg = msgType + " message from " + tpName + " received.";
		EDIINTLogUtil.logMessage(mIBLogger, mLoggerPendingStatus, 
				"RECEIVED_FROM_TP", statusMsg, ibmsg, trace);
		return statusMsg;
	}
	
	/**
	 * Status is completed when the unpacked message is itself an MDN, otherwise pending; with a
	 * file the text reads "X message from P unpackaged. Extracted message stored in file: f."
	 * followed by the security sentence.
	 */
	public String logResults(BCTrace trace, String tpName, String msgType, Object ibmsg, String fname) {
		// log the message was packaged in some compatible format
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();

		String msgDesc1 = msgType + " message from " + tpName + " unpackaged. ";
		if (fname != null) {
			msgDesc1 += "Extracted message stored in file: " + fname + ".";
		}
		String msgDesc2 = createMsgActionString(bmsg, true);
		String statusMsg = msgDesc1 + msgDesc2;
		String status = mLoggerPendingStatus;
		if (mIBMimeMessage.isMDNMessage()) { 
			status = mLoggerCompletedStatus;
		}
		
		EDIINTLogUtil.logMessage(mIBLogger, status, "UNPACKAGE_MSG" ,
				statusMsg, ibmsg, trace);
		return statusMsg;
	}

	/**
	 * The URL is passed through sCheckURLForLogging before it goes into the log text.
	 */
	public String logReceipt(BCTrace trace, String tpName, String mdnType, String url, byte[] receipt) {
		// log the creation of an asynchronous MDN
		String urlToLog = HandlerUtil.sCheckURLForLogging(url);
		String logMsg = "Packaged " + mdnType + " async receipt for " + tpName + " at URL " + urlToLog + ".";
		EDIINTLogUtil.logMessage(mIBLogger, mLoggerPendingStatus ,
				"PACKAGE_RECEIPT", logMsg, receipt, trace);
		return logMsg;
	}

	/**
	 * An error MDN switches to error status and adds " error": "Packaged signed sync error receipt
	 * for P."
	 */
	public String logSyncReceipt(BCTrace trace,String tpName, String mdnType, byte[] receipt, boolean errMdn) {
		// log the creation of a synchronous MDN
		String mdnDisp = "";
		String status = mLoggerPendingStatus;
		if (errMdn) {
			mdnDisp = " error";
			status = mLoggerErrorStatus;
		}
		String logMsg = "Packaged " + mdnType + " sync" + mdnDisp + " receipt for " + tpName + ".";
		EDIINTLogUtil.logMessage(mIBLogger, status ,
				"PACKAGE_RECEIPT", logMsg, receipt, trace);
		return logMsg;
	}

	/**
	 * Builds the same sentence as logResults except that compression is left out of the security
	 * summary.
	 */
	public String logResultsNoCompress(BCTrace trace,String tpName, String msgType, Object ibmsg, String fname) {
		// same as logResults but no check for compression
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();

		String msgDesc1 = msgType + " message from " + tpName + " unpackaged.";
		if (fname != null) {
			msgDesc1 += "Extracted message stored in file: " + fname + ".";
		}
		String msgDesc2 = createMsgActionString(bmsg, false);
		String statusMsg = msgDesc1 + msgDesc2;
		String status = mLoggerPendingStatus;
		if (mIBMimeMessage.isMDNMessage()) { 
			status = mLoggerCompletedStatus;
		}
		EDIINTLogUtil.logMessage(mIBLogger, status, "UNPACKAGE_MSG" ,
				statusMsg, ibmsg, trace);
		return statusMsg;
	}
	
	/**
	 * The first part is appended bare, the last after " and ", and middle parts after ", ".
	 */
	public String addToMsg (String msg, String submsg, boolean newmsg, boolean lastmsg) {
		if (newmsg) {
			msg += submsg;
		}
		else if (lastmsg) {
			msg += " and " + submsg;
		}
		else {
			msg += ", " + submsg;
		}
		return msg;
	}

	/**
	 * Lists set properties first (signed, encrypted, compressed), then unset ones, stopping after
	 * nummsgs parts. All set gives "signed, encrypted and compressed."; none set gives "not
	 * signed, not encrypted and not compressed."; signed and compressed only gives "signed and
	 * compressed.", omitting encryption; only encrypted gives "encrypted.".
	 */
	public String createMsgActionString (BusinessMessage bmsg, boolean inclCompress) {
		boolean signed = bmsg.isIBMessageSigned();
		boolean encrypted = bmsg.isIBMessageEncrypted();
		boolean compressed = bmsg.isIBMessageCompressed();
		boolean isGunzip = mIBMimeMessage.isGunzip();
		// A gunzipped message is reported as compressed even if the business message flag is not
		// set.
		if (isGunzip) {
			compressed = true;
		}
		String smsg, cmsg = null, emsg;
		if (signed) {
			smsg = "signed";
		}
		else {
			smsg = "not signed";
		}
		if (encrypted) {
			emsg = "encrypted";
		}
		else {
			emsg = "not encrypted";
		}
		if (inclCompress) {
			if (compressed) {
				cmsg = "compressed";
			}
			else {
				cmsg = "not compressed";
			}
		}
		String mstr = " The message was ";
		boolean newmsg = true;
		int msgcnt = 0;
		int nummsgs = 0;
		// nummsgs counts how many parts the sentence will contain, so the walk below knows which
		// part ends it.
		if (signed && encrypted && compressed) {
			nummsgs = 3;
		}
		else if (signed && encrypted || signed && compressed || encrypted && compressed) {
			nummsgs = 2;
		}
		else if (!signed && !encrypted && !compressed) { // Gunzip also checked via "compressed" variable above
			nummsgs = 3;
		}
		else {
			nummsgs = 1;
		}
		// This is true from the start only when a single part is expected, so the first listed
		// property ends the sentence.
		boolean lastmsg = (nummsgs - msgcnt == 1);
		if (signed) {
			mstr = addToMsg(mstr, smsg, newmsg, lastmsg);
			if (lastmsg) {
				mstr += ".";
				return mstr;
			}
			newmsg = false;
			msgcnt++;
			if (nummsgs - msgcnt == 1) {
				lastmsg = true;
			}
		}
		if (encrypted) {
			mstr = addToMsg(mstr, emsg, newmsg, lastmsg);
			if (lastmsg) {
				mstr += ".";
				return mstr;
			}
			newmsg = false;
			msgcnt++;
			if (nummsgs - msgcnt == 1) {
				lastmsg = true;
			}
		}
		if (inclCompress && compressed) {
			mstr = addToMsg(mstr, cmsg, newmsg, lastmsg);
			if (lastmsg) {
				mstr += ".";
				return mstr;
			}
			newmsg = false;
			msgcnt++;
			if (nummsgs - msgcnt == 1) {
				lastmsg = true;
			}
		}
		// The unset properties are reached only when fewer than nummsgs parts have been written so
		// far.
		if (!signed) {
			mstr = addToMsg(mstr, smsg, newmsg, lastmsg);
			if (lastmsg) {
				mstr += ".";
				return mstr;
			}
			newmsg = false;
			msgcnt++;
			if (nummsgs - msgcnt == 1) {
				lastmsg = true;
			}
		}
		if (!encrypted) {
			mstr = addToMsg(mstr, emsg, newmsg, lastmsg);
			if (lastmsg) {
				mstr += ".";
				return mstr;
			}
			newmsg = false;
			msgcnt++;
			if (nummsgs - msgcnt == 1) {
				lastmsg = true;
			}
		}
		if (inclCompress && !compressed) {
			mstr = addToMsg(mstr, cmsg, newmsg, lastmsg);
		}
		// Reached when the walk ends without an early return, which still needs the closing
		// period.
		mstr += ".";
		return mstr;
	}

	/**
	 * Success needs a confirmation whose code is exactly "200"; a missing confirmation or any
	 * other code fails with advisory "699". The status turns to error if this or an earlier step
	 * failed, yet the result reflects only this confirmation.
	 */
	@Override
	public boolean handleDMZConfirmation(String execStateID, int prevHints,BCTrace trace) {
		// method to handle DMZ message confirmation
		String errorMsg 		= null;
		boolean failed 			= true;

		Confirmation dmzConfirmation = mService.getDMZConfirmation();
		if (dmzConfirmation != null) {
			String msgCode = dmzConfirmation.getMsgCode();
			if (!"200".equals(msgCode)) {
				errorMsg = "Error sending acknowledgement to partner. Details: " + 
					dmzConfirmation.getMsg();
			}
			else {
				failed = false;
			}
		}
		else {
			errorMsg = "Error sending acknowledgement to partner. Details: "
					+ "No confirmation received from DMZ.";
		}
		String status = mLoggerPendingStatus;
		boolean ackError = mMessageContext.getMsgFailed();
		if (ackError || failed) {
			mMessageContext.setMsgFailed(true);
			status = mLoggerErrorStatus;
		}
		// The smart routing data is looked up once and shared by the error advisory and both MDN
		// alerts.
		IDecision smartIdData = mService.getSmartRouteInformation(null, trace);
		String state = "ACK_TO_TP";
		if (errorMsg != null) {
			trace.error(errorMsg);
			BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext,
					"699", state, errorMsg, smartIdData, trace);
		}
		else {
			String desc = "Acknowledgement sent to Trading Partner.";
			EDIINTLogUtil.logStatus(mIBLogger, status, 
					state, desc, trace);
			if (mMDNPackaged) {
				if (mMDNErrorResponse) {
					DebugAdvisoryUtil.sSendMDNErrorResponseAlert((IBMessageContext)mMessageContext, 
							state, desc, mMDNReceipt, mMDNSigned, mMDNType, mMDNTransport,
							mMDNResponseFile, smartIdData, trace);
				}
				else {
					DebugAdvisoryUtil.sSendMDNResponseAlert((IBMessageContext)mMessageContext, 
							state, desc, mMDNReceipt, mMDNSigned, mMDNType, mMDNTransport,
							mMDNResponseFile, smartIdData, trace);
				}
			}
		}
		return !failed;
	}

	/**
	 * Starts at 8 and ORs in 0x40 on failure, so early exits return 72; the error receipt path
	 * overwrites this with 64, so the final return is 8 when verified or 64 otherwise. Exceptions
	 * from resurrectAsyncMDNRequest are not caught here and propagate.
	 */
	public int handleAsyncMDN (IMIMEConfig config, String tpName, BCTrace trace) throws EDIINTException {

		int status = 8;
		String taskName = "IBMIMEHandler.handleAsyncMDN: ";
		String opId = "BC/Receipt";

		// set the operation ID for the current log manager
		mIBLogger.setOperationId(opId);

		// set operationID of message context
		mMessageContext.setOperationID(opId);

		// resurrect original MDN request from hibernation using HiberID of incoming receipt
		IEDIINTLog origReqLogger = resurrectAsyncMDNRequest(trace);
		// A missing hibernation ID or an original request with no transaction context ends
		// processing here and clears the parsed message.
		if (origReqLogger == null) {
			mIBMimeMessage = null;
			status = status | 0x40;
			return status;
		}
		String userDocId = origReqLogger.getDocumentId();
		if (userDocId != null) {
			// Receipt entries get the original ID plus "R", so original "D1" logs its receipt as
			// "D1R" in both the logger and the context.
			String rcptDocId = userDocId + "R";
			mIBLogger.setDocumentId(rcptDocId);
			mMessageContext.setDocumentID(rcptDocId);
		}

		// log that async receipt was received from TP
		String mdnType = (mIBMimeMessage.getSigned()) ? "signed" : "unsigned";
		String mdnDesc = "Retrieved " + mdnType + " MDN receipt in asynchronous " +
		"response from Trading Partner.";
		EDIINTLogUtil.logStatus(origReqLogger, mLoggerPendingStatus,
				"RECEIPT_FROM_TP", mdnDesc, trace);
		
		// retrieve original MDN request info
		HashMap mdnData = null;
		HashMap errorInfo = null;
		try {
			mdnData = mIBMimeMessage.retrieveAsyncMDNRequestInfo();
			
			// create NRR audit entry for a signed MDN
			boolean nrr = config.NRofReceipt();
			// A non-repudiation entry is written only when the configuration asks for it and the
			// receipt is signed.
			if (nrr && mdnType.equals("signed")) {
				mIBMimeMessage.NRLogIBMessage(mIBLogger, true);
			}
		}
		catch (EDIINTException ex) {
			errorInfo = ex.getErrorInfo();
			String state = (String) errorInfo.get("EDIINT-error-stateId");
			// A retrieval failure is still carried on as an error receipt; any other state is
			// logged against the original request and ends processing.
			if (!state.equals("ERROR_RETRIEVING_MDN")) {
				EDIINTLogUtil.logException(origReqLogger, ex, trace);
				BCEDIINTLogUtil.logExceptionSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, 
						ex, mService.getSmartRouteInformation(null, trace), trace);
				String desc = "Error processing asynchronous receipt. " + ex.getMessage();
				trace.error(desc);
				trace.error(ex);
				status = status | 0x40;
				return status;
			}
			status = status | 0x40;
		}

		// compare MIC values - will set up error if necessary
		try {
			mIBMimeMessage.compareMICValues(mdnData);
			// extract contents if applicable
			mIBMimeMessage.prepareOutput();
		}
		catch (EDIINTException ex) {
			errorInfo = ex.getErrorInfo();
			status = status | 0x40;
		}

		// log result of comparison
		Object pmdn = mIBMimeMessage.getProcessedMessage();
		String signed = (mIBMimeMessage.getSigned()) ? "yes" : "no";
		String msgType = "Asynchronous";
		String transportType = mService.getMsgServiceType();
		// Any error collected above, from retrieval or from MIC comparison, selects the error
		// receipt path.
		if (errorInfo != null) {
			if (trace.isDebug()) {
				String desc = "Error receipt received from Trading Partner.";
				trace.debug(taskName + desc);
			}
			String estate = (String) errorInfo.get("EDIINT-error-state");
			String edesc = (String) errorInfo.get("EDIINT-error_description");
			// A MIC mismatch gets a fixed description naming both sides of the comparison.
			if ("ERROR_SIGNED_RECEIPT_MISMATCH_MIC".equals(estate)) {
				edesc = "MIC Mismatch Error! MIC of " + mdnType + " asynchronous MDN from Trading Partner " +
				"does not match MIC of original request from Host";
			}
			// The in-situ variant also records signing, message type, transport and the stored MDN
			// response file.
			if (mInsituEnabled) {
				BCEDIINTLogUtil.logInsituMDNErrorReceipt(mIBLogger, (IBMessageContext)mMessageContext, mLoggerSecurityErrorStatus,
						estate, edesc, pmdn, signed, msgType, 
						transportType, mMDNResponseFile,
						mService.getSmartRouteInformation(null, trace), trace);
			}
			else {
				BCEDIINTLogUtil.logMDNErrorReceipt(mIBLogger, (IBMessageContext)mMessageContext, mLoggerSecurityErrorStatus,
						estate, edesc, pmdn, mService.getSmartRouteInformation(null, trace), trace);
			}
			// set the estate, edesc & status for the main message log.
			if (estate.equals("ERROR_RETRIEVING_MDN")) {
				estate 	= "MDN_RECEIPT_TIMEOUT";
				String protocol = mMessageContext.getProtocolName();
				edesc 	= "Receipt for " + protocol + " document with document ID: " + 
				userDocId	+ " was not received within the timeout period from " + 
				"Trading Partner: " + tpName;
			}
			EDIINTLogUtil.logMessage(origReqLogger, mLoggerSecurityErrorStatus, 
					estate, edesc, pmdn, trace);
			
			status = 64;
		}
		else {
			// matched MIC value
			String desc = "Matched " + mdnType + " asynchronous MDN from "+
			"Trading Partner with original MDN request from Host.";
			if (trace.isDebug()) {
				trace.debug(taskName + desc);
			}
			if (mInsituEnabled) {
				BCEDIINTLogUtil.logInsituMDNReceipt(mIBLogger, (IBMessageContext)mMessageContext, mLoggerPendingStatus, "RECEIPT_VERIFIED",
						desc, pmdn, signed, msgType, 
						transportType, mMDNResponseFile,
						mService.getSmartRouteInformation(null, trace), trace);
			}
			else {
				BCEDIINTLogUtil.logMDNReceipt(mIBLogger, (IBMessageContext)mMessageContext, mLoggerPendingStatus, "RECEIPT_VERIFIED",
						desc, pmdn, mService.getSmartRouteInformation(null, trace), trace);
			}
			// The receipt is logged as pending under its own entry while the original request's
			// entry is closed as completed.
			EDIINTLogUtil.logMessage(origReqLogger, mLoggerCompletedStatus, "RECEIPT_VERIFIED", desc, pmdn, trace);
			
		}

		// Update the transport ack value in the audit trail entry. This happens after
		// all logging operations for this incoming message have completed.
		MessageContextUtil.sUpdateTransportAck(mMessageContext, true);

		return status;

	}
	
	/**
	 * The hibernation ID is the original message ID the receipt refers to; null returns null. Any
	 * failure, including from lock, resurrect or remove, is rethrown as an EDIINTException with
	 * state ERROR_RETRIEVING_MDN and code "640".
	 */
	protected IEDIINTLog resurrectAsyncMDNRequest (BCTrace trace) throws EDIINTException {
		IEDIINTLog origLogger = null;
		String hiberId = mIBMimeMessage.getOriginalMimeMessageId();

		// use hiberId to resurrect original incoming request
		if (hiberId != null) {
			try {
				TransactionContext context = null;
				BCHibernator hiber = new BCHibernator(trace);
				hiber.lockOnTransition(true);
				HiberResponse response = hiber.resurrect(hiberId,trace);
				if (response != null) {
					context = response.getTransactionContext();
				}
				if (context != null) {
					origLogger 	= new BCEDIINTLog (mMessageContext, 
							context.getAuditContext(), context.getAuditEntry());
				}
				// The entry is removed right after lookup, whether or not a transaction context
				// came back.
				hiber.remove(hiberId, trace);
			}
			catch (Exception ex) {
				String errMsg = "MDN value could not be retrieved for this " + 
				"message due to expired/unrecognized receipt";
				HashMap errorInfo = ErrorObject.createError(errMsg, "ERROR_RETRIEVING_MDN", "640", true);
				EDIINTException excp = ErrorObject.createException(errMsg, errorInfo);
				throw excp;
			}
		}
		return origLogger;
	}

}
