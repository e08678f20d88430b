/*
 * Unpackages an inbound file fetched over SSH FTP according to a PGP policy chosen by a script.
 * The policy name accepted by setPGPPolicy, together with the inbound document exchange for the
 * host, partner and protocol, becomes a PGPConfigInfo. unpackageMessage opens the local file and
 * either decrypts and verifies it through an IBPGPMessageForScript or, for Pass-through, only logs
 * it. It then closes the stream and removes the file unless the policy is Pass-through. The
 * processed message is held in mIBPGPMessage between unpackageMsg and the logging methods, which
 * is why the public entry point is synchronized.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.runtime.IBPGPMessage;
import com.tibco.ax.fw.pgp.runtime.IBPGPMessageForScript;
import com.tibco.ax.fw.runtime.transport.sshftp.SSHFTPClientImpl;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPLogForScript;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.FileNameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class IBPGPSSHHandlerForScript implements IIBScriptPGPHandler {
	/**
	 * The message-type label is "FTP" here as well, both in the log texts and in the call to
	 * initMessage.
	 */
	private String mPGPMsgType = "FTP";	
	private IConfigReader configReader;
	private IParticipant host;
	private IParticipant partner;
	private String protocolName;
	private IDecision smartIdData;
	private BCTrace mTrace;
	private String operationID;
	/**
	 * The default "None" applies when the script sets no policy, which means the file is checked
	 * with no-policy settings and then deleted.
	 */
	private String policyByScript = "None";
	private SSHFTPClientImpl ftpClient;
	private BCPGPLogForScript mIBLogger;
	/**
	 * Holds the message from the latest unpackageMsg call; recordStatus and logResultsNoCompress
	 * read it and need it to be set.
	 */
	protected transient IBPGPMessage mIBPGPMessage;

	public IBPGPSSHHandlerForScript(IConfigReader configReader,
			IParticipant host, IParticipant partner, String protocolName,
			BCPGPLogForScript pgpLog, BCTrace trace) {
		this.configReader = configReader;
		this.host = host;
		this.partner = partner;
		this.protocolName = protocolName;
		this.mIBLogger = pgpLog;
		this.mTrace = trace;
	}

	@Override
	public boolean setPGPPolicy(String policy) {
		// The check ignores case and stores the caller's spelling, and later checks also ignore
		// case. Null or any other name leaves the current policy in place and logs error 699.
		if (policy != null
				&& (policy.equalsIgnoreCase("Pass-through")
						|| policy.equalsIgnoreCase("Must Sign")
						|| policy
								.equalsIgnoreCase("Must Encrypt")
						|| policy
								.equalsIgnoreCase("Must Sign and Encrypt") || policy
							.equalsIgnoreCase("None"))) {
			this.policyByScript = policy;
			return true;
		} else {
			String desc = "PGP Policy " + policy + " not supported.";
			mTrace.error(desc);
			mIBLogger.logError("699", "UNPACKAGE_MSG", desc, mTrace);
			return false;
		}
	}

	@Override
	public void setOperationID(String operationID) {
		
		// The logger is given the same ID, so its later entries carry it.
		this.operationID = operationID;
		if (mIBLogger != null) {
			mIBLogger.setOperationId(operationID);
		}
	}	
	
	public void setFTPClient(SSHFTPClientImpl ftp) {
		ftpClient = ftp;
	}

	protected PGPConfigInfo getPGPSettings() {

		// A missing binding view leaves docInfo null, and the policy then decides the settings
		// alone.
		IProtocolBindingView pbv = configReader.getProtocolBindingView(host,
				partner, protocolName);
		IDocExchange docInfo = null;
		if (pbv != null) {
			docInfo = pbv.getInboundDocExchange();
		}		

		PGPConfigInfo pgpConfig = initPGPConfigSettings(docInfo,policyByScript);

		return pgpConfig;
	}

	/**
	 * initialize pgpconfig based on document info and dynamic policy from script
	 * 
	 * @param docInfo
	 *            IDocExchange
	 * @return PGPConfigInfo
	 */
	public PGPConfigInfo initPGPConfigSettings(IDocExchange docInfo, String policyByScript) {
		// For Pass-through only the pass-through flag is set and key setup is skipped. The other
		// four accepted names each set a verify/decrypt pair, after which key settings are read
		// from docInfo.
		PGPConfigInfo pgpconfig = new PGPConfigInfo();

		if (docInfo != null) {
			docInfo.getPGPEncrypter();
			docInfo.getPGPSigner();
		}

		pgpconfig.setProtocol(protocolName);

		// This reassigns the parameter, not the field, so a null argument is treated as "None"
		// only within this call.
		if (policyByScript == null){
			//no policy specified in the script, set the policy to be NONE
			policyByScript = "None";
		}

		if (policyByScript.equalsIgnoreCase("Pass-through")) {
			pgpconfig.passThruMessage(true);
		} else {
			if (policyByScript.equalsIgnoreCase("None")) {
				pgpconfig.noPolicyMsg(true);
				pgpconfig.setVerifyMessage(0);
				pgpconfig.setDecryptMessage(0);
			} else if (policyByScript.equalsIgnoreCase("Must Sign")) {
				pgpconfig.setVerifyMessage(1);
				pgpconfig.setDecryptMessage(-1);
			} else if (policyByScript.equalsIgnoreCase("Must Encrypt")) {
				pgpconfig.setVerifyMessage(-1);
				pgpconfig.setDecryptMessage(1);
			} else if (policyByScript.equalsIgnoreCase("Must Sign and Encrypt")) {
				pgpconfig.setVerifyMessage(1);
				pgpconfig.setDecryptMessage(1);
			}

			// Key settings are loaded for "None" too, and docInfo may be null at this point.
			PGPConfigHelper chelper = new PGPConfigHelper();
			chelper.initIBKeySettings(pgpconfig, docInfo);
		}

		return pgpconfig;
	}

	/*
	 * get the received ftp file from local path,
	 * bookmark the filename
	 * and unpackage the PGP message.
	 */	
	@Override
	synchronized public boolean unpackageMessage(String filename) {
		boolean success = true;

		// The name serves as DocID and input file name, and the directory serves as the output
		// path for the extracted message.
		String shortFileName = FileNameUtil.getName(filename);
		String path = FileNameUtil.getFullPath(filename);
		
		// With no usable name, or with the name "null", the method returns false before any
		// logging, file access or deletion.
		if ((shortFileName == null) || shortFileName.equals("null")) {
			// no file received 
			return false;
		}
		
		//log the DocID from FileName
		mIBLogger.setDocID(shortFileName);		

		
		String taskName = "Inbound PGP Handler: ";
		
		if (mTrace.isDebug()) {
			mTrace.debug(taskName + "entered...");
		}
		
		// The configuration is looked up before the file is opened, so the lookup happens even if
		// the open fails.
		PGPConfigInfo pgpconfig = getPGPSettings();

		// Get a stream of the Inbound
		InputStream ibmsg = null;
		try {
			// If the open fails, the method returns without calling cleanup, so the file (if any)
			// is left in place.
			ibmsg = new FileInputStream(filename);
		} catch (FileNotFoundException e) {
			String errMsg = "Error extracting inbound file " + filename;
			mTrace.error(errMsg);
			mIBLogger.logError("699", "UNPACKAGE_MSG", errMsg, mTrace);
			
			return false;
		}
		
		String fname = FileNameUtil.getName(filename);
		pgpconfig.setInputFileName(fname);

		// The passThruMessage flag is set only for the Pass-through policy, so every other policy
		// goes through PGP unpackaging.
		if (!pgpconfig.passThruMessage()) {
			success = unpackageMsg(this.partner.getName(), pgpconfig, ibmsg,
					path, mTrace);
		} else {

			String logMsg1 = this.mPGPMsgType + " message from "
					+ this.partner.getName() + " received. ";
			String logMsg2 = "The message was not unpackaged using PGP.";
			String desc = logMsg1 + logMsg2;
			if (mTrace.isDebug()) {
				mTrace.debug(taskName + desc);
			}
			//log the status and bookmark filename
			mIBLogger.logMessage(mIBLogger.getPendingStatusConstant(),
					"UNPACKAGE_MSG", desc, ibmsg, shortFileName, mTrace);

			success = true;
		}
		// Runs after both success and failure, so a file that failed to unpackage is still deleted
		// unless the policy is Pass-through.
		cleanup(filename, ibmsg);
		
		return success;
	}

	/**
	 * An error while creating or initialising the message is logged as error 699 and returns
	 * false. A PGPException during processing or the policy check is logged with an advisory and
	 * returns false. On success, recordStatus logs the outcome before true is returned.
	 */
	public boolean unpackageMsg(String tpname, PGPConfigInfo pgpconfig,
			InputStream ibmsg, String outputPath, BCTrace trace) {
		boolean status = true;
		
		try {
			mIBPGPMessage = createIBPGPMessage(pgpconfig, ibmsg, outputPath);
			mIBPGPMessage.initMessage(mIBLogger, trace,
					this.mPGPMsgType);

		} catch (Exception e) {
			String desc = "Error initializing inbound PGP message. "
					+ e.getMessage();
			trace.error(desc);
			mIBLogger.logError("699", "UNPACKAGE_MSG", desc, trace);
			
			return false;
		}
		
		try {
			mIBPGPMessage.processMessage(tpname);
			
			// Inside the same try as processMessage, so a PGPException from the policy check takes
			// the same advisory path.
			IBPGPHandler.checkPolicy(pgpconfig, mIBPGPMessage);
		} catch (PGPException ex) {
			String desc = "Error processing PGP Message. " + ex.getMessage();
			trace.error(desc);
			mIBLogger.logExceptionSendAdvisory(ex, mTrace);
			return false;
		} 

		String inboundpgpMsgFileName = mIBPGPMessage
				.getInboundFileName();

		
		/* write the results to logger*/
		recordStatus(trace, tpname);

		return status;
	}

	/**
	 * The factory is protected, so a subclass can return a different IBPGPMessage while reusing
	 * the rest of the flow.
	 */
	protected IBPGPMessage createIBPGPMessage(PGPConfigInfo config,
			InputStream ibmsg, String outputPath) throws Exception {
		return new IBPGPMessageForScript(config, ibmsg, outputPath);
	}

	/**
	 * Only an InputStream argument is closed, and any IOException on close is swallowed. Whether
	 * the file is deleted is decided by the policyByScript field.
	 */
	protected void cleanup(String filename, Object pgpmsg) {
		if (pgpmsg != null && pgpmsg instanceof InputStream) {
			try {
				((InputStream) pgpmsg).close();
			} catch (IOException ioex) {
			}
			pgpmsg = null;
		}
		// delete the original FTP Get file
		if (this.policyByScript
				.equalsIgnoreCase("Pass-through")) {
			//Need to keep the received file for pass-through policy
		} else {
			File receivedFile = new File(filename);	
			if (receivedFile.exists() && !receivedFile.delete()) {
				mTrace.warn("Failed to delete the original FTP Get received file which is not PGP unpackaged:"
						+ filename);
			}				
		}
	}

	protected void recordStatus(BCTrace trace, String tpName) {
		
		// Both values are taken after processMessage has produced the unpackaged result.
		Object ibmsg = mIBPGPMessage.getProcessedMessage();
		String resultFileName = mIBPGPMessage
				.getProcessedMessageFileName();

		String statusMsg = logResultsNoCompress(trace, tpName, this.mPGPMsgType,
				ibmsg, resultFileName);
		if (trace != null && trace.isDebug()) {
			trace.debug(statusMsg);
		}
	}
	
	
	public String logResultsNoCompress(BCTrace trace, String tpName,
			String msgType, Object ibmsg,String resultFileName) {

		// For example, type "FTP", partner P2 and result file /tmp/r.dat give "FTP message from P2
		// unpackaged using PGP. Extracted message stored in file: /tmp/r.dat." plus the action
		// text.
		String logMsg1 = msgType + ""
				+ " message from " + tpName
				+ " unpackaged using PGP. ";

		if (resultFileName != null) {

			logMsg1 = logMsg1 + "Extracted message stored in file: "
					+ resultFileName
					+ ".";
		}
		// Reports what the processed message actually contained (signed, encrypted, compressed),
		// not what the policy demanded.
		String logMsg2 = IBPGPHandler.createMsgActionString(mIBPGPMessage.getSigned(), mIBPGPMessage.getEncrypted(),
				mIBPGPMessage.getCompressed(), false);

		String statusMsg = logMsg1 + logMsg2;
		String shortName = FileNameUtil.getName(resultFileName);
		mIBLogger.logMessage(mIBLogger.getPendingStatusConstant(),
				"UNPACKAGE_MSG", statusMsg, ibmsg, shortName, trace);

		return statusMsg;
	}	


}
