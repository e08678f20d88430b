package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.trace.PGPTracerFactory;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.transport.ftp.FTPClientImpl;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;

/**
 * This class allows called to control what PGP settings to use. Instead of using
 * the PGP settings on the channel, it can override which settings to use.
 *
 */

public class OBPGPHandlerForScript extends OBPGPHandler implements
IOBScriptPGPHandler {
	private boolean doEncForScript = false;
	private boolean doSignForScript = false;
	private boolean doCompForScript = false;
	private FTPClientImpl ftpClient;

	public OBPGPHandlerForScript(OBMSHService service) {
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
		// Stores the script's choices in place of the channel's PGP flags. PGP setup runs
		// afterwards through super.init(), because this class's own init() does nothing.
		doSignForScript = sign;
		doEncForScript = enc;
		doCompForScript = comp;

		// must have encrypt/sign
		if (!doEncForScript && !doSignForScript) {
			// Compression is kept only together with signing or encryption. For example,
			// (sign=false, enc=false, comp=true) ends with all three false, and isPGPMessage then
			// returns false.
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
		// Matching ignores case. Any other value leaves armoring unchanged and returns false. A
		// null format throws NullPointerException.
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
		// Only ZLIB and ZIP, in any case, are accepted, and the string is passed on as given. A
		// null algo throws NullPointerException.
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

		// Builds a new config from the script flags rather than from the channel's PGP settings.
		// The cast requires the context to be an OBMessageContext.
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

		// Only an FTP-type primary outbound transport can give a PGP message here, whatever the
		// flags say.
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

	public void setFTPClient(FTPClientImpl ftp) {
		ftpClient = ftp;
	}

	/**
	 * Package the current message (Encrypt/Decrypt and sign/verify) with the
	 * options set by the script, and hand the result to the FTP client.
	 */
	public synchronized boolean packageMessage() {
		boolean success = true;
		int retVal = packageMsg("PackageByScript", 0,
				PGPTracerFactory.dft());

		if (mMessageContext != null) {
			// The packaged business message goes to the FTP client by slot reference when it is a
			// reference, else as data. setFTPClient must have been called first.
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
			// Only 64 reports failure. 8 and every other code count as success.
			success = true;
		} else if (retVal == 64) {
			success = false;
		} else {
			success = true;
		}

		return success;
	}

}
