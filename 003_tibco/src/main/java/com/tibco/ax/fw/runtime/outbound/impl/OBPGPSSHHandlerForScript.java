package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.trace.PGPTracerFactory;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.transport.sshftp.SSHFTPClientImpl;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;

/**
 * This class allows called to control what PGP settings to use. Instead of using
 * the PGP settings on the channel, it can override which settings to use.
 * 
 */

public class OBPGPSSHHandlerForScript extends OBPGPHandler implements
		IOBScriptPGPHandler {
	private boolean doEncForScript = false;
	private boolean doSignForScript = false;
	private boolean doCompForScript = false;
	private SSHFTPClientImpl ftpClient;

	public OBPGPSSHHandlerForScript(OBMSHService service) {
		super(service);
	}

	/**
	 * Nothing to do here but overriding the init() method in the super class
	 * OBPGPHandler.
	 */
	@Override
	protected void init() {

	} 

	/**
	 * This will set different PGP options besides the settings of channel.
	 */
	@Override
	public void setPGPOptions(boolean sign, boolean enc, boolean comp) {
		// Stores the script's flags in place of the channel's. super.init() runs only after they
		// are set, because this class's own init() is empty.
		doSignForScript = sign;
		doEncForScript = enc;
		doCompForScript = comp;

		// must have encrypt/sign
		if (!doEncForScript && !doSignForScript) {
			// Compression alone is not allowed. For example, (sign=false, enc=false, comp=true)
			// ends with all three false, so isPGPMessage returns false.
			doCompForScript = false;
		}

		// init the PGP here since this variable have been set.
		super.init();
	}

	/**
	 * Set the format of encrypted message, only two format listed below :
	 * <p>
	 * "armored" and "binary"
	 */
	@Override
	public boolean setFormat(String format) {
		boolean success = true;
		// Case is ignored. Any other value keeps the current armoring and returns false. A null
		// format throws NullPointerException.
		if (format.equalsIgnoreCase("armored")) {
			mPGPConfig.ArmorFile(true);
		} else if (format.equalsIgnoreCase("binary")) {
			mPGPConfig.ArmorFile(false);
		} else {
			success = false;
		}
		return success;

	}

	/**
	 * Set the compress algorithm for compressing the message.
	 */
	@Override
	public boolean setCompressionAlgo(String algo) {
		// Only ZLIB or ZIP, in any case, are accepted, and the string is stored as given. A null
		// algo throws NullPointerException.
		if (algo.equalsIgnoreCase("ZLIB") || algo.equalsIgnoreCase("ZIP")) {
			mPGPConfig.setCompressionAlgorithm(algo);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Overriding the getPgpSettings in OBPGPHandler.
	 */
	protected PGPConfigInfo getPGPSettings(BCTrace trace) {
		IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, trace);

		// A new config is built from the script flags instead of the channel's PGP settings. The
		// context must be an OBMessageContext for the cast to succeed.
		PGPConfigInfo pgpconfig = new PGPConfigInfo();
		PGPConfigHelper chelper = new PGPConfigHelper(mMessageContext, trInfo);
		chelper.initOBPGPConfigSettingsForScript(pgpconfig,
				(OBMessageContext) mMessageContext, doEncForScript,
				doSignForScript, doCompForScript);
		updateSecurityInfo(mMessageContext, pgpconfig);
		return pgpconfig;
	}

	/**
	 * 
	 * Determine if this is a PGP message
	 * <p>
	 * For now, need to check whether doEncForScript, doSignForScript or
	 * doCompForScript has been explicitly set to ture.
	 * 
	 */
	public boolean isPGPMessage(MessageContext msgCxt) 
	{
		boolean pgpMsg = false;

		// A primary outbound transport that is not FTP-type always yields false, even with flags
		// set.
		IChannelInfo mChannelInfo = BCConfigHelper
				.getPrimaryOBTransport(msgCxt);
		// Check if this is not a ftp request
		if (!(mChannelInfo instanceof IFtpTransport)) {
			return pgpMsg;
		}
		
		if (doEncForScript || doSignForScript || doCompForScript) {
			pgpMsg = true;
		}

		return pgpMsg;
	}

	public void setFTPClient(SSHFTPClientImpl ftp) {
		ftpClient = ftp;
	}

	/**
	 * Package the current message (Encrypt/Decrypt and sign/verify) with the
	 * options set by the script, and hand the result to the SFTP client.
	 */
	public synchronized boolean packageMessage() {
		boolean success = true;
		int retVal = packageMsg("PackageByScript", 0,
				PGPTracerFactory.dft());

		if (mMessageContext != null) {
			// After packaging, the message goes to the SFTP client as a slot reference or as data.
			// setFTPClient must be called before this.
			MessageData content = mMessageContext.getBusinessMsg().getMessage();
			if (content.isMsgAReference()) {
				ftpClient.setSourceSlot(content.getMsgReference());
			} else {
				ftpClient.setDataObj(content.getMessage());
			}
		}

		// set the return code according to the result
		// of packaging.
		if (retVal == 8) {
			// Only 64 counts as failure. 8 and any other code return true.
			success = true;
		} else if (retVal == 64) {
			success = false;
		} else {
			success = true;
		}

		return success;
	}

}
