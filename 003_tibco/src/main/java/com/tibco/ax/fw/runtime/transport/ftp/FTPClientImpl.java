/*
 * Implements an FTP/FTPS client that runs commands for gateway transfers and custom scripts over a
 * single FTPBaseSession held in mSession. Both constructors call init(), which parses the
 * transport URL into host, port and remote path, loads FTPS credentials and trusted CAs, and loads
 * the custom script when script mode is configured. connect() must run before any command: it
 * opens a plain or SSL control connection, logs in, and sets the transfer type and remote
 * directory. Each command passes through cmdPreprocessor, which requires a connection and rejects
 * most commands behind an HTTP proxy. Data commands open a passive or active data connection
 * before they send RETR, STOR, LIST or NLST. Multi-file get and delete list the remote files
 * first, filter the names, and then run one command per file, collecting the replies in a
 * ReplyMap.
 */
package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCFtpsConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.IFtpFlavorTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBPGPHandlerForScript;
import com.tibco.ax.fw.runtime.outbound.impl.OBPGPHandlerForScript;
import com.tibco.ax.fw.runtime.outbound.transport.ftp.FtpPutConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.ftp.FtpsPutConfigWrapper;
import com.tibco.ax.fw.runtime.transport.IClientObject;
import com.tibco.ax.fw.runtime.transport.IClientObjectImpl;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorClient;
import com.tibco.ax.fw.runtime.transport.ReplyMap;
import com.tibco.ax.fw.runtime.util.FileFilterList;
import com.tibco.ax.fw.runtime.util.UserLogAccess;
import com.tibco.ax.fw.runtime.util.UserLogAccessImpl;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * FTPClientImpl implements all ftp commands
 */
public class FTPClientImpl implements FTPClient, IFTPFlavorClient,
		IControlledJob {

	/**
	 * Name of the host participant. get("hostName") returns it, setSSLHostKey uses it to look up
	 * the host profile, and setClientObject uses it as the default client host.
	 */
	private String mHostName;

	/**
	 * Name of the trading partner. get("tpName") returns it, setSSLCertificate uses it to find the
	 * partner profile, and setClientObject uses it as the default partner.
	 */
	private String mPartnerName;

	/**
	 * Transport configuration. init() parses its URL, and whether it is an IFtpsTransport decides
	 * secure mode, the AUTH/PBSZ/PROT steps and the credential loading.
	 */
	private IFtpTransport mTransportInfo;

	/**
	 * Proxy settings, or null for a direct connection. The proxy flavor decides the USER format,
	 * whether active mode is allowed, and whether the HTTP-proxy restrictions apply.
	 */
	private IProxyInfo mProxyInfo;

	private UserLogAccess mLogHandle;

	private BCTrace mTrace; //debug helper

	/**
	 * Server certificate credential for FTPS. init() fills it from the wrapper or the transport,
	 * and setSSLCertificate can replace it. setSSLControlConnection only opens a secure session
	 * when it is non-null.
	 */
	private ICertificateCredential mSSLCert;

	private TrustedCerts mTrustedCAs;

	/**
	 * Private key credential. It is handed to the session after the secure socket is created and
	 * before SSL is negotiated on the control channel.
	 */
	private IPrivateKeyCredential mPrivateKey;
	
	/**
	 * Replies from single and multiple gets, keyed by file name, accumulated across calls. It
	 * stays null until the first setReplies call creates or receives a map.
	 */
	private ReplyMap mReplies;

	// status variables
	private boolean mIsConnected = false;

	/**
	 * Requested data connection mode. setupSession copies it into each new session, and
	 * disconnect() sets it back to passive.
	 */
	private boolean mPassiveMode = true; //passive mode is default

	/**
	 * Retry flag that a script sets through put("retryScripts").
	 */
	private boolean mRetry = false;

	/**
	 * Delete-after-processing flag, true unless a script sets put("deleteFileRef") to false.
	 */
	private boolean mDeleteFile = true;

	/**
	 * Control connection timeout in seconds, clamped to zero or more. connect() applies it again
	 * to each new session once setup is done.
	 */
	private int mCtrlTimeout = 0;

	/**
	 * Data connection timeout in seconds, clamped and applied again the same way as the control
	 * timeout.
	 */
	private int mDataTimeout = 0;

	//------------------These are parsed from the transport URL in init()--------------
	private String mHost;

	/**
	 * Server port from the URL, or 21 when the URL gives none.
	 */
	private int mPort;

	/**
	 * Remote path from the URL without its leading slash, for example "in/out". connect() changes
	 * into it outside script mode, and getFullFilePath uses it.
	 */
	private String mDestPath;

	/**
	 * Current protocol session. It is null until connect() and is replaced by a new object on
	 * every connect.
	 */
	private FTPBaseSession mSession;

	//-------------These are parameters for the custom script-------------
	private FtpPutConfigWrapper mWrapper;

	/**
	 * Outbound PGP handler that scripts obtain through get("obPGPHandler").
	 */
	private OBPGPHandlerForScript mOBScriptPgpHandler;

	/**
	 * Inbound PGP handler that scripts obtain through get("ibPGPHandler").
	 */
	private IBPGPHandlerForScript mIBScriptPgpHandler;

	/**
	 * Custom script content. It is non-null only in script mode, and isScript() depends on it
	 * alone.
	 */
	private byte[] mScriptBytes;

	/**
	 * Local directory. Puts, mput and append read from it, and gets write into it. setRootDir and
	 * setSourceSlot overwrite it.
	 */
	private String mDirPath;

	/**
	 * Parent directory of the last source slot, returned to scripts as "srcFilePath".
	 */
	private String mDirPathForScript;

	/**
	 * Full local path of the file most recently chosen for upload. executeStouCmd and quoted STOU
	 * read this file.
	 */
	private String mSourceFileName;

	/**
	 * Bare file name of the last source slot, returned to scripts as "srcFileName".
	 */
	private String mSourceFileNameForScript;

	private String mTransactionID;

	private String mDocumentID;

	private String mOperationID;

	private String mProtocolName;

	private Object mDataObj;

	/**
	 * Reply code that a script sets as a string. getUserReply parses it into a number.
	 */
	private String mUserStatusCode;

	private String mUserStatusMsg;

	/**
	 * Object that a script stores under "allFiles". The client only keeps it and returns it.
	 */
	private Object mAllFilesList;
	
	/**
	 * Object that a script stores under "common.allFiles". The client only keeps it and returns
	 * it.
	 */
	private Object mCommonAllFilesList;

	private String mGatewaySrcFileName;

	private String mGatewaySrcFilePath;

	/**
	 * Security mechanism sent with AUTH, "SSL" or "TLS". setTransportType sets it, or
	 * executeAuthCmd derives it from the transport on first use.
	 */
	private String mSecureType;

	private boolean mIncludeFullFilePath = false;
	
	/**
	 * Client object supplied by a script. setClientObject fills in its missing host and partner.
	 */
	private IClientObjectImpl mClientObject;

	/**
	 * Name of the server property that can override the FTPS passive data connection delay.
	 */
	private static final String BC_FTPS_CLIENT_DELAY_PASV_DATA_CONNECTION = "bc.ftps.client.delay.pasv.dataconnection";

	/**
	 * Passed to each secure session. init() replaces it with the server property value when that
	 * property is present, and the value must be a Boolean.
	 */
	private boolean bDelayFTPSClientPassiveDataConn = true; //default for gateway FTPS client.
 
	/**
	 * Takes all settings from the put wrapper. For an FTPS transport, init() reads the certificate
	 * and private key from the wrapper cast to FtpsPutConfigWrapper instead of from the transport.
	 */
	public FTPClientImpl(FtpPutConfigWrapper w, BCTrace trace) {

		mWrapper = w;
		mHostName = w.getHostName();
		mPartnerName = w.getPartnerName();
		mProtocolName = w.getProtocolName();
		mDirPath = w.getRootDir();
		mTransportInfo = w.getTransport();
		mProxyInfo = w.getProxyInfo();
		mLogHandle = w.getLogAccess();
		mTrace = trace;

		init();
	}

	/**
	 * Takes settings directly. For FTPS, init() reads the server identity and the authentication
	 * key from the transport itself.
	 */
	public FTPClientImpl(String hostName, String partnerName,
			String protocolName, String outputDir, IFtpTransport trInfo,
			IProxyInfo proxyInfo, UserLogAccessImpl logHandle, BCTrace trace) {

		mHostName = hostName;
		mPartnerName = partnerName;
		mProtocolName = protocolName;
		mDirPath = outputDir;
		mTransportInfo = trInfo;
		mProxyInfo = proxyInfo;
		mLogHandle = logHandle;
		mTrace = trace;

		init();
	}

	public String getHostName() {
		return mHostName;
	}

	public String getPartnerName() {
		return mPartnerName;
	}

	public String getProtocolName() {
		return mProtocolName;
	}

	// ///////////////////////////////////////////////////////////////
	// IFTPFlavorClient interface
	// ///////////////////////////////////////////////////////////////
	public IFtpFlavorTransport getTransport() {
		return mTransportInfo;
	}

	public String getUsername() {
		return mTransportInfo.getUsername();
	}

	public String getPassword() {
		return mTransportInfo.getPassword();
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	public boolean getIncludeFullFilePath() {
		return mIncludeFullFilePath;
	}

	public void setIncludeFullFilePath(boolean mIncludeFullFilePath) {
		this.mIncludeFullFilePath = mIncludeFullFilePath;
	}

	public boolean isSecureMode() {
		// Secure mode depends only on the transport type. The secure type chosen later does not
		// affect it.
		return (mTransportInfo instanceof IFtpsTransport);
	}

	public int getFTPMode() {
		// 2 = passive, 1 = active
		return mPassiveMode ? 2 : 1;
	}

	public boolean useProxyServer() {
		// True only when proxy info exists and names a host, whatever the proxy flavor.
		return (null != mProxyInfo && null != mProxyInfo.getHost());
	}

	public boolean isScript() {
		return (null != mScriptBytes);
	}

	public byte[] getScript() {
		return mScriptBytes;
	}

	public String getRootDir() {
		return mDirPath;
	}

	public void setRootDir(String root) {
		mDirPath = root;
	}

	// ///////////////////////////////////////////////////////////////
	// end of IFTPFlavorClient
	// ///////////////////////////////////////////////////////////////
	public void setFTPMode(int mode) {
		// Updates the live session as well as the field, so a change made after connect affects
		// the next data connection without reconnecting.
		if (mode == 1) {

			mPassiveMode = false;

			if (mSession != null) {
				mSession.mIsPassive = false;
			}
		} else if (mode == 2) {

			mPassiveMode = true;

			if (mSession != null) {
				mSession.mIsPassive = true;
			}
		}
		//do not take other values for FTP mode
	}

	public void setOBScriptPgpHandler(OBPGPHandlerForScript handler) {
		// The handler must not be null, because this client registers itself with the handler
		// right away.
		mOBScriptPgpHandler = handler;
		mOBScriptPgpHandler.setFTPClient(this);
	}

	public void setIBScriptPgpHandler(IBPGPHandlerForScript handler) {
		mIBScriptPgpHandler = handler;
		mIBScriptPgpHandler.setFTPClient(this);
	}

	public void setBinaryTransfer(boolean binary) {
		// Does nothing before connect(). setupSession later sets the mode from the transport's
		// transfer mode, so a value set earlier is not kept.
		if (mSession != null) {
			mSession.mAscii = !binary;
		}
	}

	public boolean isBinaryTransfer() {
		// Requires a session, so it can only be used after connect() has created one.
		return !mSession.mAscii;
	}

	public void aeTrace(String role, String msgcode, String desc,
			String trackingInfo) {

		// Builds text of the form " [code] desc - tracking" and leaves out empty parts, so
		// ("WARN","X1","d","t") gives " [X1] d - t". A role other than INFO, ERROR, WARN or DEBUG
		// produces no output.
		StringBuffer buf = new StringBuffer(" ");

		if (StringUtils.isNotEmpty(msgcode)) {
			buf.append("[").append(msgcode).append("] ");
		}

		if (StringUtils.isNotEmpty(desc)) {
			buf.append(desc);
		}

		if (StringUtils.isNotEmpty(trackingInfo)) {
			buf.append(" - ").append(trackingInfo);
		}

		String tracemsg = buf.toString();

		if ("INFO".equals(role)) {

			mTrace.info(tracemsg);
		} else if ("ERROR".equals(role)) {

			mTrace.error(tracemsg);
		} else if ("WARN".equals(role)) {

			mTrace.warn(tracemsg);
		} else if ("DEBUG".equals(role)) {

			mTrace.debug(tracemsg);
		}
	}

	public String getName() {
		return "FTPClientImpl";
	}

	public void setTransportType(String type) {
		// Accepts only the string forms of the SSL and TLS constants. Any other value, including
		// null, raises a B2BRuntimeException.
		if ((!BCFtpsConstant.SSL.toString().equals(type))
				&& (!BCFtpsConstant.TLS.toString().equals(type))) {

			throwErrorAdvisory("Secure transport type must be either SSL or TLS.");
		}

		mSecureType = type;
	}

	public String getTransportType() {
		return mSecureType;
	}

	public void setControlConnectionTimeout(int seconds) {

		// A negative value is clamped to 0, and the value is stored so connect() can apply it to a
		// session created later.
		if (seconds < 0) {
			seconds = 0;
		}

		mCtrlTimeout = seconds;
		if (mSession != null) {
			mSession.setControlConnectionTimeout(seconds);
		}
	}

	// /////////////////////////////////////////////////////////
	//
	// FTPClientImpl functionality (internal and subclass accessor methods)
	//
	// /////////////////////////////////////////////////////////
	public boolean getRetry() {
		return mRetry;
	}

	public FTPReply getUserReply() {
		FTPReplyImpl rep = new FTPReplyImpl();

		try {
			// A null code means 200. A non-numeric code such as "abc" gives 500 with the message
			// "Specified reply code from custom script is incorrect: abc. ", followed by the
			// original message when there is one.
			rep.mRetCode = (mUserStatusCode == null) ? 200
					: Integer.parseInt(mUserStatusCode);
			rep.mRetMsg = mUserStatusMsg;
		} catch (NumberFormatException nfe) {

			rep.mRetCode = 500;
			rep.mRetMsg = "Specified reply code from custom script is incorrect: "
					+ mUserStatusCode + ". ";
			if (mUserStatusMsg != null) {
				String orig = "Original reply message is: " + mUserStatusMsg;
				rep.mRetMsg += orig;
			}
		}

		return rep;
	}

	public void setTransactionID(String trID) {
		mTransactionID = trID;
	}

	public void setDocumentID(String dID) {
		mDocumentID = dID;
	}

	public void setOperationID(String opID) {
		mOperationID = opID;
	}

	public void setDataObj(Object obj) {
		mDataObj = obj;
	}
	
	public void setGatewaySrcFileName(String fileName) {
		mGatewaySrcFileName = fileName;
	}

	public void setGatewaySrcFilePath(String filePath) {
		mGatewaySrcFilePath = filePath;
	}

	public void clearUserStatusCode() {
		mUserStatusCode = null;
	}

	public void clearUserStatusMsg() {
		mUserStatusMsg = null;
	}

	public String getUserStatusCode() {
		return mUserStatusCode;
	}

	public String getUserStatusMsg() {
		return mUserStatusMsg;
	}

	public Object getAllFilesList() {
		return mAllFilesList;
	}

	public Object getCommonAllFilesList() {
		return mCommonAllFilesList;
	}
	
	public boolean getDeleteFile() {
		return mDeleteFile;
	}

	/**
	 * Lookup used by custom scripts. keyName must not be null, and unknown keys return null.
	 * "ftpObj" returns this client, and "getTmpDir" returns the local directory.
	 */
	public Object get(String keyName) {
		Object returnValue = null;

		if (keyName.equals("tpName")) {
			returnValue = mPartnerName;
		} else if (keyName.equals("hostName")) {
			returnValue = mHostName;
		} else if (keyName.equals("logObj")) {
			returnValue = mLogHandle;
		} else if (keyName.equals("ftpObj")) {
			returnValue = this;
		} else if (keyName.equals("obPGPHandler")) {
			returnValue = mOBScriptPgpHandler;
		} else if (keyName.equals("ibPGPHandler")) {
			returnValue = mIBScriptPgpHandler;
		} else if (keyName.equals("srcFileName")) {
			returnValue = mSourceFileNameForScript;
		} else if (keyName.equals("srcFilePath")) {
			returnValue = mDirPathForScript;
		}  else if (keyName.equals("gatewaySrcFileName")) {
			returnValue = mGatewaySrcFileName; 
		}  else if (keyName.equals("gatewaySrcFilePath")) {
			returnValue = mGatewaySrcFilePath; 
		} else if (keyName.equals("transactionID")) {
			returnValue = mTransactionID;
		} else if (keyName.equals("documentID")) {
			returnValue = mDocumentID;
		} else if (keyName.equals("operationID")) {
			returnValue = mOperationID;
		} else if (keyName.equals("getTmpDir")) {
			returnValue = mDirPath;
		} else if (keyName.equals("dataObj")) {
			returnValue = mDataObj;
		}

		return returnValue;
	}

	public void setSourceSlot(String fullsrc) {
		// Splits a full path, for example "/data/out/a.txt" into directory "/data/out" and name
		// "a.txt". It also replaces the local directory, so later puts and appends resolve against
		// it.
		File ref = new File(fullsrc);

		mDirPathForScript = ref.getParent();
		mDirPath = mDirPathForScript;
		mSourceFileNameForScript = ref.getName();
		mSourceFileName = fullsrc;
	}

	public void put(String keyName, Object value) {

		// Null keys and null values are ignored. Unknown keys are ignored as well.
		if (keyName == null || value == null) {
			return;
		}

		if (keyName.equals("retryScripts")) {

			if (value instanceof Boolean) {

				// Accepts a Boolean, or a String parsed by the Boolean constructor, where only
				// "true" in any letter case gives true. Values of other types leave the flag
				// unchanged.
				mRetry = ((Boolean) value).booleanValue();
			} else if (value instanceof String) {

				mRetry = new Boolean((String) value).booleanValue();
			}
		} else if (keyName.equals("userStatusCode")) {

			// A value that is not a String makes the cast throw, and the catch stores its
			// toString() instead, so Integer 550 becomes "550".
			try {
				mUserStatusCode = (String) value;
			} catch (Exception e) {
				mUserStatusCode = value.toString();
			}
		} else if (keyName.equals("userStatusMsg")) {

			// Unlike the status code, the message must be a String or the cast throws.
			mUserStatusMsg = (String) value;
		} else if (keyName.equals("allFiles")) {

			mAllFilesList = value;
		} else if (keyName.equals("common.allFiles")) {

			mCommonAllFilesList = value;
		} else if (keyName.equals("deleteFileRef")) {

			if (value instanceof Boolean) {

				// Parsed with the same Boolean-or-String rules as retryScripts.
				mDeleteFile = ((Boolean) value).booleanValue();
			} else if (value instanceof String) {

				mDeleteFile = new Boolean((String) value).booleanValue();
			}
		}
	}

	public String getProxyURLString() {
		String subpath = "";

		if (useHttpProxyServer()) {

			subpath = (null == mDestPath || mDestPath.trim().equals("")) ? ""
					: mDestPath + '/';
		}

		return (null == mProxyInfo) ? null : "ftp://"
				+ getUsername() + ":" + getPassword() + '@'
				+ mHost + ':' + mPort + '/' + subpath;
	}

	public void reset() {
		// Runs before every command through cmdPreprocessor. It does nothing until a connection
		// exists.
		if (mIsConnected && mSession != null) {
			mSession.reset();
		}
	}

	public void setDataConnectionTimeout(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}

		mDataTimeout = seconds;

		if (mSession != null) {
			mSession.setDataConnectionTimeout(seconds);
		}
	}

	// ///////////////////////////////////////////////////////////
	//
	// implementation of FTPClient
	//
	// ///////////////////////////////////////////////////////////
	public synchronized FTPReply connect() {
		FTPReply ret = null;

		try {

			// active mode only works directly, through SOCKS5 or through an FTP gateway
			if (getFTPMode() == 1 && mProxyInfo != null) {

				// The flavor must be SOCKS5 or an FTP gateway when active mode is used through a
				// proxy, otherwise connect fails with 699.
				BCProxyType type = mProxyInfo.getProxyFlavor();

				if ((type != BCProxyType.SOCKS5) && (type != BCProxyType.FTP)) {
					throw new IOException(
							"Active FTP connections can only use direct, "
									+ "SOCKS5 or FTP Gateway services. Found: "
									+ mProxyInfo.getProxyFlavor().toString());
				}
			}

			// FTP through an HTTP proxy is refused here. The outer catch turns this into a 699
			// reply, or into a B2BRuntimeException in script mode.
			if (useHttpProxyServer()) {
				throw new B2BException("FTP through HTTP proxy not supported");
			}

			//-------------- Start socket connection to the remote host---------------
			if (!isSecureMode()) {
				try {
					// Errors while building the plain session, or in setupSession, return 699
					// naming the host and port instead of reaching the outer catch.
					mSession = new FTPDirectOrProxySession(mHost, mPort, mTrace,
							mCtrlTimeout, mProxyInfo);

					setupSession();
				} catch (Exception e) {

					String msg = "Socket connection failed for host " + mHost
							+ " at port " + mPort;

					if (isTracing()) {
						mTrace.error("Exception thrown from FTPClient::connect() : " + e.getMessage());
						mTrace.error(msg);
					}

					FTPReplyImpl repImpl = new FTPReplyImpl();

					repImpl.mRetCode = 699;
					repImpl.mRetMsg = msg;

					ret = repImpl;

					mIsConnected = false;

					return ret;
				}

				mIsConnected = true;
				// Reads the server greeting with a placeholder "init" command. Any greeting
				// outside 1xx-3xx closes the session.
				int reply = mSession.readReply(new FTPCommand("init", null,
						null));
				if (isErr(reply)) {

					if (isTracing())
						mTrace.error("FTP Connection failed: "
								+ mSession.mRetMsg);

					FTPReply rep = mSession.getLastReply();

					if (null != mSession) {
						mSession.disconnect();
					}
					mIsConnected = false;
					return rep;
				}

			} else {
				// Secure path: everything up to a successful AUTH happens in
				// setSSLControlConnection. Any result except 234 closes the session and becomes
				// connect()'s reply.
				mIsConnected = true;

				FTPReply rep = setSSLControlConnection();

				if (rep.getReturnCode() != 234) {

					if (null != mSession) {
						mSession.disconnect();
					}
					mIsConnected = false;
					return rep;
				}
			}

			//-------------- Format and send the FTP USER,PASS command---------------
			FTPCommand c = getLoginCommand();
			ret = mSession.executeCmd(c);

			if (isErr(ret.getReturnCode())) {
				if (isTracing())
					mTrace.error("FTP USER command failed: " + mSession.mRetMsg);

				if (null != mSession) {
					mSession.disconnect();
				}
				mIsConnected = false;
				return ret;
			}

			c = new FTPCommand("PASS", null, mTransportInfo.getPassword());

			ret = mSession.executeCmd(c);

			if (isErr(ret.getReturnCode())) {
				if (isTracing())
					mTrace.error("FTP PASS command failed: " + mSession.mRetMsg);
				if (null != mSession) {
					mSession.disconnect();
				}
				mIsConnected = false;
				return ret;
			}

			ret = mSession.getLastReply();

			// FTPS protection setup: PBSZ 0 and then PROT P. The PROT reply becomes connect()'s
			// result unless a finalization step returns early.
			if (isSecureMode()) {
				c = new FTPCommand("PBSZ", null, "0");
				ret = mSession.executeCmd(c);

				if (isErr(ret.getReturnCode())) {
					if (isTracing())
						mTrace.error("FTP PBSZ command failed: "
								+ mSession.mRetMsg);

					if (null != mSession) {
						mSession.disconnect();
					}

					mIsConnected = false;
					return ret;
				}

				c = new FTPCommand("PROT", null, "P");
				ret = mSession.executeCmd(c);
			}

        } catch (Exception ex) {
			if (isTracing())
				mTrace.error("Exception thrown from FTPClient::connect() : "
						+ ex.getMessage());

			// In script mode the exception is raised to the script as a B2BRuntimeException.
			// Otherwise the method returns a 699 reply.
			if (isScript()) {
				throwErrorAdvisory(ex.getMessage());
			}

			FTPReplyImpl repImpl = new FTPReplyImpl();

			repImpl.mRetCode = 699;
			repImpl.mRetMsg = "Exception thrown from FTPClient::connect() : "
					+ ex.getMessage();
			ret = repImpl;
			mIsConnected = false;
			return ret;
		}

		// ---------- Finalization -----------------
		try {

			if (!isScript() && mSession != null && isBinaryTransfer()) {

				FTPReply rep = executeTypeCmd("I");

				if (isErr(rep.getReturnCode()))
					return rep;
			}

			// Changes into the URL path. Only 250 or 200 count as success, and any other reply is
			// returned while the connection stays open.
			if (!isScript() && mDestPath != null && !mDestPath.trim().equals("")
					&& !useHttpProxyServer()) {

				FTPReply rep = executeCdCmd(mDestPath);

				if (rep.getReturnCode() != 250
						&& rep.getReturnCode() != 200) {
					return rep;
				}
			}

		} catch (Exception e) {
			// A failure here marks the client disconnected but still falls through, so the
			// timeouts are applied and the 699 reply is returned.
			FTPReplyImpl repImpl = new FTPReplyImpl();

			repImpl.mRetCode = 699;
			repImpl.mRetMsg = "Exception thrown from FTPClient::connect() : "
					+ e.getMessage();
			ret = repImpl;
			mIsConnected = false;
		}
		// Applies the stored timeouts to the session created by this connect.
		setControlConnectionTimeout(mCtrlTimeout);
		setDataConnectionTimeout(mDataTimeout);

		return ret;
	}

	/**
	 * A reply is an error unless its return code starts with
	 * '1', '2', or '3'.
	 */
	public final boolean isErr(int reply) {
		// Integer division keeps the first digit: 226 -> 2 is not an error, 426 -> 4 and 699 -> 6
		// are errors, and 99 -> 0 is also an error.
		reply = reply / 100;
		return ((1 > reply) || (3 < reply));
	}

	public void disconnect() {
		// Runs only when connected. Errors from the preprocessing step are ignored, and executeCmd
		// turns a failing QUIT into a reply, so the socket is always closed here.
		if (mIsConnected) {

			try {
				cmdPreprocessor("quit");
			} catch (Exception e) {
				//Do nothing
			}

			FTPCommand c = new FTPCommand("QUIT", null, null);

			if (mSession != null) {
				executeCmd(c, "executeQuitCmd");
				mSession.disconnect();
			}

			mIsConnected = false;

			//restore to the default passive mode
			mPassiveMode = true;
		}
	}

	/**
	 * Sends CWD with the given path and returns the server reply.
	 */
	public synchronized FTPReply executeCdCmd(String pathname) throws Exception {
		cmdPreprocessor("cd");

		FTPCommand c = new FTPCommand("CWD", null, pathname);

		return executeCmd(c, "executeCdCmd");
	}

	public synchronized FTPReply executeLsCmd(final String pathname)
			throws Exception {

		cmdPreprocessor("ls");

		return executeNonHttpLsCmd(pathname);
	}

	/**
	 * Switches a binary session to ASCII for NLST and switches it back afterwards. A 426 or 421 at
	 * any step is treated as a lost connection and returned at once, without restoring the type.
	 */
	private synchronized FTPReply executeNonHttpLsCmd(String pathname)
			throws Exception {
		FTPCommand c = null;
		FTPReply rep = null;
		boolean bOldType = mSession.mAscii;

		if (!bOldType) {
			c = new FTPCommand("TYPE", null, "A");
			rep = executeCmd(c, "executeTypeCmd");

			if (rep.getReturnCode() == 426
					|| rep.getReturnCode() == 421) {
				return rep;
			}
		}

		rep = executePasvCommand("executeLsCmd");

		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		}

		String arg = pathname; //defaults to just a "NLST" if null
		if (arg != null) {
			// Commas become spaces, so "a.txt,b.txt" is sent as "a.txt b.txt". An empty argument
			// sends a bare NLST.
			arg = arg.replace(',', ' ');
			if (arg.length() == 0) {
				arg = null;
			}
		}

		mSession.mAscii = true;
		c = new FTPCommand("NLST", "A", arg);
		rep = executeCmd(c, "executeLsCmd");

		//if the connection failed, we give up (do not reset the setting)
		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		}

		FTPReplyImpl repImpl = (FTPReplyImpl) rep;

		String list = null;

		// The listing may arrive as a String or as bytes. Bytes are decoded with the platform
		// default charset.
		if (mSession.mData instanceof String) {
			list = (String) mSession.mData;
		} else if (mSession.mData instanceof byte[]) {
			list = new String((byte[]) mSession.mData);
		}

		//restore the mode, regardless of the reply
		if (!bOldType) {
			c = new FTPCommand("TYPE", null, "I");

			FTPReply typerep = executeCmd(c, "executeTypeCmd");

			if (typerep.getReturnCode() == 426
					|| typerep.getReturnCode() == 421) {
				return typerep;
			}
		}
		//explicitly restore the binary mode in mSession
		mSession.mAscii = bOldType;

		// A missing pathname is filtered as "*", so every returned line is kept. The listing is
		// stored back as a String, and the filtered names go into the reply's remote list.
		if (null != list && list.length() > 0) {

			if (pathname == null) {
				pathname = "*";
			}

			mSession.mData = list;
			repImpl.mRemoteList = filterRemoteFileNames(pathname, list, false);
		}
		return rep;
	}

	/**
	 * Gets one file. A null or wildcard path throws. The local name is the last '/' segment, for
	 * example "in/x/a.txt" -> "a.txt", and the file is stored under mDirPath.
	 */
	public synchronized FTPReply executeGetCmd(String pathname) throws Exception {

		cmdPreprocessor(null, true);

		if (null == pathname) {
			throw new Exception("Filename needs to be specified");
		}

		if (pathname.indexOf("*") != -1)
			throw new Exception(
					"executeGetCmd() can get only single file. Use executeMgetCmd() instead");

		FTPCommand c = null;
		FTPReply rep = null;

		int index = pathname.lastIndexOf("/"); //get filename from URI
		String filename = pathname; //store filename, for placing into replies

		if (index != -1) {
			filename = pathname.substring(index + 1);
		}

		//perform the get directly, or through the proxy URL
		if (!useHttpProxyServer()) {

			// * ----------  do passive data connection --------
			rep = executePasvCommand("executeGetCmd");
			if (rep.getReturnCode() == 426
					|| rep.getReturnCode() == 421) {
				return rep;
			}

			//-----------send FTP RETR command---------------------
			c = new FTPCommand("RETR", null, pathname, null, filename, mDirPath);
			rep = executeCmd(c, "executeGetCmd");

		} else {

			// Behind an HTTP proxy no PASV is sent. The RETR command carries the proxy URL and the
			// proxy credentials computed by FTPBaseSession.calcProxyAuth instead.
			String urlHead = getProxyURLString();

			String pxyAuth = FTPBaseSession.calcProxyAuth(
					mProxyInfo.getUsername(), mProxyInfo.getPasswordAsString());

			c = new FTPCommand("RETR", null, pathname, null, filename, mDirPath,
					urlHead, pxyAuth);
			rep = executeCmd(c, "executeGetCmd");
		}

		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		} else {

			// The reply is labeled with the local name and, when enabled, the full remote URL, and
			// it is recorded in mReplies under that name.
			FTPReplyImpl repImpl = (FTPReplyImpl) rep;
			repImpl.mFileName = filename;
			repImpl.mFilePath = getFullFilePath(filename);

			if (mDirPath == null && filename == null) {
				mSession.writeToDisk(mDirPath, filename);
			}

			setReplies(rep);

			return rep;
		}
	}

	//uriWithMask is either filepath alone (single get) or gateway style with "*"
	public synchronized FTPReply[] executeGetOrMgetCmd(String uriWithMask)
			throws Exception {

		FTPReply[] reply = null;

		// Any '*' anywhere in the argument sends the request through mget. Otherwise the single
		// reply is wrapped in a one-element array.
		if (uriWithMask.indexOf("*") != -1) {

			reply = executeMgetCmd(uriWithMask);
		} else {

			reply = new FTPReply[1];
			reply[0] = executeGetCmd(uriWithMask);
		}

		return reply;
	}

	/**
	 * Lists the remote files and then gets each one through sendForMGetOrMDelete. Any exception
	 * becomes a single 426 reply, and in that case mReplies is not updated.
	 */
	public synchronized FTPReply[] executeMgetCmd(String pathname)
			throws Exception {
		cmdPreprocessor("mget");

		ReplyMap rmap;
		FTPCommand c = null;
		FTPReply[] reps = null;

		try {
			c = new FTPCommand("RETR", null, pathname, "MGET");
			rmap = sendForMGetOrMDelete(c);

			reps = (FTPReply[]) rmap.getAllReplies();

		} catch (Exception e) {

			if (isTracing())
				mTrace.error("Exception thrown during executeMgetCmd(): "
						+ e.getMessage());

			FTPReply rep = getErrorConnectionStatus("RETR", e.getMessage());

			reps = new FTPReply[1];
			reps[0] = rep;
			return reps;
		}

		//save the replies for call to transaction data
		setReplies(rmap);

		return reps;
	}

	/**
	 * Creates the reply map on first use. Adding the same file name again is handled by
	 * ReplyMap.add.
	 */
	private void setReplies(FTPReply rep) {
		ReplyMap rmap = null;

		if (mReplies == null) {
			rmap = new ReplyMap();
		} else {
			rmap = mReplies;
		}

		rmap.add(((FTPReplyImpl) rep).getFileName(), rep);
		mReplies = rmap;
	}

	/**
	 * The first map is adopted as it is, and later maps are merged into it.
	 */
	private void setReplies(ReplyMap reps) {
		if (mReplies == null) {
			mReplies = reps;
		} else {
			mReplies.addMap(reps.getMap());
		}
	}
	
	public ReplyMap getReplies() {
		return mReplies;
	}

	public synchronized FTPReply executePutCmd(String pathname) throws Exception {
		// Uploads a local file from mDirPath under the same name on the server.
		return executePutCmd(pathname, pathname);
	}

	public synchronized FTPReply executePutCmd(String inputdata,
			String remotefilename) throws Exception {
		return executePutCmd(inputdata, true, remotefilename);
	}

	public synchronized FTPReply executePutCmd(Object inputdata,
			boolean isreference, String remotefilename) throws Exception {

		// Uploads a local file reference (a String with isreference), a String used as data, an
		// InputStream or a byte array. Every error found before sending returns a 501 reply
		// instead of throwing.
		cmdPreprocessor(null, true);

		if (inputdata == null) {
			FTPReplyImpl repImpl = new FTPReplyImpl();

			repImpl.mRetCode = 501;
			repImpl.mRetMsg = "The specified object to send is empty.";
			return repImpl;
		}

		if (mTrace.isDebug()) {
			mTrace.debug("ExecutePutCmd() input: " + inputdata.getClass());
			mTrace.debug("ExecutePutCmd() reference: " + isreference);
			mTrace.debug("ExecutePutCmd() remote file: " + remotefilename);
		}

		if (inputdata != null && remotefilename != null) {

			if (inputdata instanceof String) {

				// A '*' after the first character of a reference name is rejected. Use
				// executeMputCmd for several files.
				if (isreference && ((String) inputdata).indexOf("*") > 0) {

					throw new Exception(
							"executePutCmd() can put only single file."
									+ " Use executeMputCmd() instead.");
				}

				//only if reference mode, we need to append to the directory path
				if (isreference) {

					// With mDirPath "/out" and input "a.txt" the source becomes "/out" +
					// File.separator + "a.txt". A missing file returns 501.
					mSourceFileName = (mDirPath == null || mDirPath.equals("")) ? ("" + inputdata)
							: (mDirPath + File.separator + inputdata);

					File f = new File(mSourceFileName);

					if (!f.exists()) {
						FTPReplyImpl repImpl = new FTPReplyImpl();

						repImpl.mRetCode = 501;
						repImpl.mRetMsg = "Specified reference is not found: "
								+ mSourceFileName;
						return repImpl;
					}

					// get just the filename
					remotefilename = MiscUtil.getNormalizedString(new File(
							remotefilename).getName());

					mSession.readFromDisk(mSourceFileName);
				} else {
					// When isreference is false the String itself is the content to upload.
					mSession.readFromObject(inputdata);
				}

			} else if (inputdata instanceof InputStream) {

				mSession.readFromObject(inputdata);
			} else if (inputdata instanceof byte[]) {

				// An empty byte array is refused with 501 before any data connection is opened.
				if (((byte[]) inputdata).length == 0) {
					FTPReplyImpl repImpl = new FTPReplyImpl();

					repImpl.mRetCode = 501;
					repImpl.mRetMsg = "Empty byte[ ] for FTP Put.";
					return repImpl;
				}
				mSession.readFromObject(inputdata);
			}

			FTPReply rep;

			// The data connection is prepared after the content has been loaded into the session,
			// then STOR is sent. Behind an HTTP proxy the proxy URL and credentials travel with
			// the command instead.
			if (!useHttpProxyServer()) {

				//----------  do passive data connection --------
				rep = executePasvCommand("executePutCmd");
				if (rep.getReturnCode() == 426
						|| rep.getReturnCode() == 421) {
					return rep;
				}

				//-----------send FTP STOR command-------------------
				FTPCommand c = new FTPCommand("STOR", null, remotefilename,
						null, null, null);

				rep = executeCmd(c, "executePutCmd");
			} else {

				String urlHead = getProxyURLString();

				//-----------send FTP STOR command-------------------
				String pxyAuth = FTPBaseSession.calcProxyAuth(
						mProxyInfo.getUsername(), mProxyInfo
								.getPasswordAsString());

				FTPCommand c = new FTPCommand("STOR", null, remotefilename,
						null, null, null, urlHead, pxyAuth);
				rep = executeCmd(c, "executePutCmd");
			}

			return rep;
		} else {

			FTPReplyImpl repImpl = new FTPReplyImpl();

			repImpl.mRetCode = 501;
			repImpl.mRetMsg = "No data and/or output filename "
					+ "has been specified for FTP Put.";
			return repImpl;
		}
	}

	public synchronized FTPReply[] executeMputCmd(String pathname)
			throws Exception {

		// Uploads each file in mDirPath that matches the FileFilterList pattern. The result is
		// null when mDirPath is null, and a single 501 reply when nothing matches.
		cmdPreprocessor("mput");

		String dirName = mDirPath;
		FTPReply[] reps = null;

		if (dirName != null) {
			File dirForPut = new File(dirName);
			if (dirForPut.exists()) {
				FileFilterList filter = new FileFilterList(pathname);
				String fileNamesForPut[] = dirForPut.list(filter);
				int len = fileNamesForPut.length;

				//no file match
				if (len == 0) {
					reps = new FTPReply[1];
					FTPReplyImpl repImpl = new FTPReplyImpl();

					repImpl.mRetCode = 501;
					repImpl.mRetMsg = "Specified filename " + pathname
							+ " not found in directory: " + dirName;

					reps[0] = repImpl;
				} else {
					reps = new FTPReply[len];
				}

				for (int f = 0; f < len; f++) {

					// Flushes and resets the session before each file so buffered data from the
					// previous transfer is not sent with the next one.
					mSession.mOut.flush();
					mSession.reset(); //flush bis and bos

					FTPReply localrep = null;
					mSourceFileName = (dirName + "/" + fileNamesForPut[f]);
					// executePutCmd resolves the name against mDirPath again and returns its own
					// reply for each file, in the order of the directory listing.
					localrep = executePutCmd(fileNamesForPut[f]);
					reps[f] = localrep;
				}
			} else {
				// When the local directory does not exist it is created, and a 501 reply is still
				// returned because there was nothing to send.
				if (!(dirForPut.isDirectory() && dirForPut.exists())) {
					dirForPut.mkdirs();
				}

				reps = new FTPReply[1];
				FTPReplyImpl repImpl = new FTPReplyImpl();

				repImpl.mRetCode = 501;
				repImpl.mRetMsg = "Specified filename " + pathname
						+ " not found in directory: " + dirName;

				reps[0] = repImpl;
			}
		}

		return reps;
	}

	public synchronized FTPReply executeDirCmd(final String pathname)
			throws Exception {

		cmdPreprocessor("dir");

		return executeNonHttpDirCmd(pathname);
	}

	/**
	 * Same type switching and data connection steps as the NLST listing, but with LIST. Its lines
	 * go through the same name filter.
	 */
	private synchronized FTPReply executeNonHttpDirCmd(String pathname)
			throws Exception {

		FTPCommand c = null;
		FTPReply rep = null;
		boolean bOldType = mSession.mAscii;

		if (!bOldType) {
			c = new FTPCommand("TYPE", null, "A");
			rep = executeCmd(c, "executeTypeCmd");

			if (rep.getReturnCode() == 426
					|| rep.getReturnCode() == 421) {
				return rep;
			}
		}

		//----------  do passive data connection --------
		rep = executePasvCommand("executeDirCmd");
		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		}

		//-----------send FTP LIST command-------------------
		String arg = pathname; //defaults to just a "LIST" if null
		// Commas become spaces, and an empty argument sends a bare LIST.
		if (arg != null) {
			arg = arg.replace(',', ' ');
			if (arg.length() == 0) {
				arg = null;
			}
		}

		mSession.mAscii = true;
		c = new FTPCommand("LIST", "A", arg);
		rep = executeCmd(c, "executeDirCmd");

		//if the connection failed, we give up (do not reset the setting)
		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		}

		FTPReplyImpl repImpl = (FTPReplyImpl) rep;

		String list = null;

		if (mSession.mData instanceof String) {
			list = (String) mSession.mData;
		} else if (mSession.mData instanceof byte[]) {
			list = new String((byte[]) mSession.mData);
		}

		//restore the mode, regardless of the reply
		if (!bOldType) {
			c = new FTPCommand("TYPE", null, "I");

			FTPReply typerep = executeCmd(c, "executeTypeCmd");

			if (typerep.getReturnCode() == 426
					|| typerep.getReturnCode() == 421) {
				return typerep;
			}

		}

		//explicitly restore the binary mode in mSession
		mSession.mAscii = bOldType;

		if (null != list && list.length() > 0) {

			if (pathname == null) {
				pathname = "*";
			}

			mSession.mData = list;
			repImpl.mRemoteList = filterRemoteFileNames(pathname, list, false);
		}

		return rep;
	}

	public synchronized FTPReply executePwdCmd() throws Exception {
		// Sends PWD and returns the server reply.
		cmdPreprocessor("pwd");

		FTPCommand c = new FTPCommand("PWD", null, null);
		FTPReply rep = executeCmd(c, "executePwdCmd");

		return rep;
	}

	public synchronized FTPReply executeTypeCmd(String typeCode)
			throws Exception {
		cmdPreprocessor(null, true);

		FTPCommand c = null;
		FTPReply rep = null;

		// A null type code means ASCII "A".
		if (typeCode == null) {
			typeCode = "A";
		}

		// Behind an HTTP proxy no command is sent. The type is only recorded on the session, and a
		// 200 reply is built locally.
		if (useHttpProxyServer()) {
			mSession.mType = typeCode;

			FTPReplyImpl repImpl = new FTPReplyImpl();
			repImpl.mRetCode = 200;
			repImpl.mRetMsg = "Command okay.";
			rep = repImpl;
		} else {
			c = new FTPCommand("TYPE", null, typeCode);
			rep = executeCmd(c, "executeTypeCmd");
		}

		return rep;
	}

	public synchronized FTPReply executeAppendCmd(String pathname)
			throws Exception {

		// Appends a local file from mDirPath to the remote file of the same name. The data
		// connection is opened before the local file is checked, and a missing file returns 501.
		cmdPreprocessor("append");

		FTPCommand c = null;
		FTPReply rep = null;

		//  ----------  do passive data connection --------
		rep = executePasvCommand("executeAppendCmd");
		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		}

		File f = new File(mDirPath + File.separator + pathname);

		if (!f.exists()) {
			FTPReplyImpl repImpl = new FTPReplyImpl();

			repImpl.mRetCode = 501;
			repImpl.mRetMsg = "Specified filename " + pathname
					+ " not found in directory: " + mDirPath;
			return repImpl;
		}

		mSession.readFromDisk(mDirPath + File.separator + pathname);

		//-----------send FTP APPE command-----------------
		c = new FTPCommand("APPE", null, pathname);
		rep = executeCmd(c, "executeAppendCmd");

		return rep;
	}

	public synchronized FTPReply executeStouCmd() throws Exception {
		// Uploads the file named by mSourceFileName, which the last put, mput or setSourceSlot
		// set, and lets the server choose the remote name.
		cmdPreprocessor("stou");

		mSession.readFromDisk(mSourceFileName);
		FTPCommand c = null;
		FTPReply rep = null;

		//----------  do passive data connection --------
		rep = executePasvCommand("executeStouCmd");
		if (rep.getReturnCode() == 426
				|| rep.getReturnCode() == 421) {
			return rep;
		}

		// ------ send FTP STOU command---------------------
		c = new FTPCommand("STOU", null, null);
		rep = executeCmd(c, "executeStouCmd");

		return rep;
	}

	public synchronized FTPReply executeDelCmd(String pathname) throws Exception {

		// The only command that uses the skip check. Behind an HTTP proxy it returns 200 without
		// reaching the proxy refusal in cmdPreprocessor.
		FTPReply rep = cmdPreprocessor("del");
		if (rep != null) {
			return rep;
		}

		return executeCmd(new FTPCommand("DELE", null, pathname),
				"executeDelCmd");
	}

	public synchronized FTPReply[] executeMdelCmd(String pathname)
			throws Exception {

		// Lists the matching remote files, then sends DELE for each one. The result holds one
		// reply per file, or a single 226 reply when the list is empty.
		cmdPreprocessor("mdel");

		ReplyMap rmap = sendForMGetOrMDelete(new FTPCommand("DELE", null,
				pathname, "MDEL"));

		return (FTPReply[]) rmap.getAllReplies();
	}

	public synchronized FTPReply executeMkdirCmd(String pathname)
			throws Exception {

		cmdPreprocessor("mkdir");

		return executeCmd(new FTPCommand("MKD", null, pathname),
				"executeMkdirCmd");
	}

	public synchronized FTPReply[] executeRenameCmd(String oldpath, String newpath)
			throws Exception {

		cmdPreprocessor("rename");

		FTPCommand c = null;
		FTPReply rep = null;
		FTPReply[] reps = null;

		//-----------send FTP RNFR command---------------------
		c = new FTPCommand("RNFR", null, oldpath);
		// RNTO is sent only after RNFR answers 350, so the result has two replies on success and
		// otherwise only the RNFR reply.
		rep = executeCmd(c, "executeRenameCmd");
		if (rep.getReturnCode() == 350) {
			reps = new FTPReply[2];
			reps[0] = rep;

			//-----------send FTP RNTO command---------------------
			c = new FTPCommand("RNTO", null, newpath);
			rep = executeCmd(c, "executeRenameCmd");
			reps[1] = rep;
		} else {
			reps = new FTPReply[1];
			reps[0] = rep;
		}
		return reps;
	}

	public synchronized FTPReply executeRmdirCmd(String pathname) throws Exception {

		// Sends RMD for the given path.
		cmdPreprocessor("rmdir");

		return executeCmd(new FTPCommand("RMD", null, pathname),
				"executeRmdirCmd");
	}

	public synchronized FTPReply executeSiteCmd(String pathname) throws Exception {

		// Sends SITE with the given text as its argument.
		cmdPreprocessor("site");

		return executeCmd(new FTPCommand("SITE", null, pathname),
				"executeSiteCmd");
	}

	public synchronized FTPReply executeStatusCmd(String pathname)
			throws Exception {
		// Sends STAT, with the path when one is given.
		cmdPreprocessor("status");

		return executeCmd(new FTPCommand("STAT", null, pathname),
				"executeStatusCmd");
	}

	public synchronized FTPReply executeQuoteCmd(String command, String arg)
			throws Exception {

		cmdPreprocessor("quote");

		// Strips a leading "quote" word in any letter case, so "quote STOR" becomes "STOR".
		int index = command.toLowerCase().indexOf("quote");
		if (index != -1)
			command = command.substring(index + "quote".length()).trim();

		// Data commands (RETR, STOR, STOU, APPE, LIST, NLST) open a data connection first. A 426
		// or 421 there stops the command.
		if (!(command.equalsIgnoreCase("PASS"))
				&& (command.equalsIgnoreCase("RETR")
						|| command.equalsIgnoreCase("STOR")
						|| command.equalsIgnoreCase("STOU")
						|| command.equalsIgnoreCase("APPE")
						|| command.equalsIgnoreCase("LIST")
						|| command.equalsIgnoreCase("NLST"))) {

			FTPReply rep = executePasvCommand("executeQuoteCmd");

			if (rep.getReturnCode() == 426
					|| rep.getReturnCode() == 421) {
				return rep;
			}
		}

		// Upload commands load their data first: STOU from mSourceFileName, STOR and APPE from
		// mDirPath/arg, which must exist or 501 is returned.
		if ("STOR".equalsIgnoreCase(command)
				|| "STOU".equalsIgnoreCase(command) || "APPE"
						.equalsIgnoreCase(command)) {

			if ("STOU".equalsIgnoreCase(command)) {
				mSession.readFromDisk(mSourceFileName);
			} else {
				File f = new File(mDirPath + File.separator + arg);

				if (!f.exists()) {
					FTPReplyImpl repImpl = new FTPReplyImpl();

					repImpl.mRetCode = 501;
					repImpl.mRetMsg = "Specified filename " + arg
							+ " not found in directory: " + mDirPath;
					return repImpl;
				}

				mSession.readFromDisk(mDirPath + File.separator + arg);
			}
		}

		FTPCommand c = new FTPCommand(command, null, arg);

		FTPReply rep = executeCmd(c, "executeQuoteCmd");

		// For RETR, arg must be non-null. The reply is labeled with the file and the data is
		// written to mDirPath unless arg has a '*' after its first character.
		if ("RETR".equalsIgnoreCase(command)) {

			//only if its not Mgetcommand and write to disk with sp file
			if (arg.indexOf("*") > 0) {
				return rep;
			}

			FTPReplyImpl repImpl = (FTPReplyImpl) rep;

			repImpl.mFileName = arg;
			repImpl.mFilePath = getFullFilePath(arg);

			mSession.writeToDisk(mDirPath, arg);
		}

		// A quoted QUIT also closes the client side of the connection.
		if (command.equalsIgnoreCase("QUIT")) {
			disconnect();
		}

		return rep;
	}

	private String getFullFilePath(String fileName) {
		if (getIncludeFullFilePath()) {
			if (mDestPath != null && mDestPath.length() > 0) {
				return mTransportInfo.getUrl() + "/" + fileName;
			}
		}
		return "";
	}

	public synchronized FTPReply executeAuthCmd() throws Exception {
		cmdPreprocessor(null, true);
		// Without a type chosen by setTransportType, SSL and SSLONLY map to "SSL" and every other
		// mode to "TLS". The transport must be FTPS for this cast.
		if (mSecureType == null) {
			BCFtpsConstant mode = ((IFtpsTransport) mTransportInfo)
					.getSecureMode();
			mSecureType = (mode == BCFtpsConstant.SSL || mode == BCFtpsConstant.SSLONLY) ? "SSL"
					: "TLS";
		}

		return executeCmd(new FTPCommand("AUTH", null, mSecureType),
				"executeAuthCmd");
	}

	public synchronized FTPReply executeADatCmd(String secExchange)
			throws Exception {
		cmdPreprocessor(null, true);

		// Sends ADAT with the given security data. Like AUTH, it is allowed in HTTP proxy mode.
		return executeCmd(new FTPCommand("ADAT", null, secExchange),
				"executeADatCmd");
	}

	// ///////////////////////////////////////////////////////////////
	// Following are support methods meant for internal use
	// ///////////////////////////////////////////////////////////////
	FTPReply executePasvCommand(String ftpcmd) {
		FTPReply rep;

		// Passive mode sends PASV and returns its reply. Active mode opens a local data socket
		// through the session and returns the session's last reply.
		if (mPassiveMode) {
			FTPCommand c = new FTPCommand("PASV", null, null);
			rep = executeCmd(c, ftpcmd);
		} else {
			/*
             * ----------- do active data connection ---------
             */
			try {
				mSession.getActiveDataSocket();
			} catch (Throwable ex) {
				if (isTracing())
					mTrace
							.error("FTP PORT command failed: "
									+ ex.getMessage());

				if (null != mSession) {
					mSession.disconnect();
				}

				throwErrorAdvisory("FTP PORT command failed: "
						+ ex.getMessage());
			}

			rep = mSession.getLastReply();
		}

		return rep;
	}

	FTPReply getErrorConnectionStatus(String ftpcmd, String msg) {
		FTPReplyImpl repImpl = new FTPReplyImpl();

		repImpl.mRetCode = 426;
		// Builds a 426 reply, which callers check together with 421 to stop a command. For
		// example, "timeout" and "RETR" give "timeout during execution of RETR".
		repImpl.mRetMsg = msg + " during execution of " + ftpcmd;
		return repImpl;

	}

	FTPReply executeCmd(FTPCommand c, String cmdName) {
		FTPReply rep;

		// Turns any session exception into a 426 reply, so callers get a reply instead of an
		// exception.
		try {
			rep = mSession.executeCmd(c);
		} catch (Exception e) {

			if (isTracing())
				mTrace.error("Exception thrown during " + cmdName + "(): "
						+ e.getMessage());
			mTrace.error(e);
			rep = getErrorConnectionStatus(c.mOper, e.getMessage());
		}

		return rep;
	}

	/*
	 * for all remoteList Vectors, we remove any leading directory or server
	 * path information.
	 *
	 * This procedure returns a vector of names which go to STORE on the remote
	 * server The session's vector stores the names which are to be used in AE
	 * events and/or files written to disk
	 */
	Vector filterRemoteFileNames(String argument, String list,
			boolean mgetormdel) {
		String fileStoreName;
		String fileStoreNameRaw;
		Vector mgetCommandFileNames = new Vector();

		// Replaced on every call, so names from an earlier listing never mix with the current one.
		mSession.mGetFileNames = new Vector();

		StringTokenizer mgetTok = new StringTokenizer(list, "\t\n\r\f");

		while (mgetTok.hasMoreTokens()) {
			fileStoreNameRaw = mgetTok.nextToken();
			fileStoreName = fileStoreNameRaw;

			/*
			 * some ftp servers return filenames as "/vendor/files/data.txt" in
			 * their LIST command
			 */
			int sepIndex = fileStoreNameRaw.lastIndexOf("/");

			// Removes everything up to the last '/', so "/vendor/files/data.txt" becomes
			// "data.txt".
			if (sepIndex != -1) {
				fileStoreName = fileStoreNameRaw.substring(sepIndex + 1);
			}

			/*
			 * some remote servers return filenames like \spath\to\files\data.txt
			 */
			sepIndex = fileStoreName.lastIndexOf("\\");

			// Removes everything up to the last backslash as well.
			if (sepIndex != -1) {
				fileStoreName = fileStoreName.substring(sepIndex + 1);
			}

			/*
			 * attempt to handle oddball servers which don't return directory,
			 * for example "get c:\vendor\files\*.txt", all ok for non-wildcard
			 * here's the token for a specific file from the above, tok="data.txt" and
			 * user arg="c:\vendor\files\data.txt"
			 */
			if (!mgetTok.hasMoreTokens() && argument.trim().equals(
					fileStoreNameRaw.trim())) {

				//this is the only single name we will get
				mSession.mGetFileNames.add(fileStoreName);
				mgetCommandFileNames.add(fileStoreNameRaw);
			} else if (!mgetTok.hasMoreTokens() && argument.trim().endsWith(
					fileStoreNameRaw.trim())) {
				/*
				 * here's the token for a specific file from the above, 
				 * tok="c:\vendor\files\data.txt" and user
				 * arg="data.txt"
				 */
				mSession.mGetFileNames.add(fileStoreName);
				mgetCommandFileNames.add(argument);
			} else {

				//-----behavior for normal servers
				if (fileStoreName.equals(fileStoreNameRaw)
						&& argument.indexOf("*") == -1) {

					if (fileStoreNameRaw.endsWith(":")) {
						fileStoreNameRaw = fileStoreNameRaw.substring(0,
								fileStoreNameRaw.length() - 1);
					}

					mSession.mGetFileNames.add(fileStoreName);

					if (mgetormdel) {
						mgetCommandFileNames.add(argument + "/"
								+ fileStoreNameRaw);
					} else {
						mgetCommandFileNames.add(fileStoreNameRaw);
					}

				} else {
					//-----behavior If the gateway is connecting to a non RFC compliant server
					//return every token, and it will be up to the user

					if (fileStoreNameRaw.endsWith(":")) {
						// Wildcard arguments and path-qualified tokens keep the raw token, without
						// a trailing ':', as the command name.
						fileStoreNameRaw = fileStoreNameRaw.substring(0,
								fileStoreNameRaw.length() - 1);
					}

					mSession.mGetFileNames.add(fileStoreName);
					mgetCommandFileNames.add(fileStoreNameRaw);
				}
			}
		}
		return mgetCommandFileNames;
	}

	ReplyMap sendForMGetOrMDelete(FTPCommand c) throws Exception {
		FTPReplyImpl localrep;
		FTPReply rep;
		FTPReply reps[];
		int len;

		// Commas in the pattern become spaces, the same form executeLsCmd sends.
		if (c.mArg != null) {
			c.mArg = c.mArg.replace(',', ' ');
		}

		// Runs NLST. The listing itself is read from the session data below, not from this reply.
		rep = executeLsCmd(c.mArg);

		ReplyMap rmap = new ReplyMap();

		/*
		 * the session data now contains the listing from the server, which
		 * we parse into the mGetFileNames vector
		 */
		String list = null;

		// The listing may be bytes, a String or another object. Other objects are converted with
		// toString().
		if (mSession.mData != null && mSession.mData instanceof byte[]) {
			list = new String((byte[]) mSession.mData);
		} else if (mSession.mData != null && mSession.mData instanceof String) {
			list = (String) mSession.mData;
		} else if (mSession.mData != null) {
			list = mSession.mData.toString();
		}

		// An empty or blank listing gives a single 226 reply, "File List is Empty".
		if (list == null || list.trim().equals("")) {
			reps = new FTPReply[1];
			localrep = new FTPReplyImpl();

			localrep.mRetCode = 226;
			localrep.mRetMsg = "File List is Empty";
			reps[0] = localrep;

			rmap.setAllReplies(reps);

			return rmap;
		}

		/*
		 * a listing that starts with the requested path without being
		 * exactly that path is treated as empty
		 */
		if (!list.trim().equals(c.mArg.trim()) && list.startsWith(c.mArg)) {
			reps = new FTPReply[1];
			localrep = new FTPReplyImpl();

			localrep.mRetCode = 226;
			localrep.mRetMsg = "File List is Empty";
			reps[0] = localrep;

			rmap.setAllReplies(reps);

			return rmap;
		}

		// Filters with mgetormdel set, so names without a path get the requested argument as a
		// prefix.
		Vector mgetCommandFileNames = filterRemoteFileNames(c.mArg, list, true);
		len = mSession.mGetFileNames.size();
		reps = new FTPReply[len];
		String storeDirName = mDirPath;

		// MGET needs a local directory. It is created when missing, and failing to create it
		// throws.
		if (c.mMultiOp.equals("MGET")) {
			if (storeDirName == null) {
				throw new Exception(
						"Could not get the local store directory path,'"
								+ storeDirName + "' is null");
			}

			File dirs = new File(storeDirName);
			if (!dirs.exists()) {
				if (!dirs.mkdirs()) {
					throw new Exception(
							"Error doing MGET : could not create the local store directory with path="
									+ storeDirName);
				}
			}
		}

		for (int f = 0; f < len; f++) {
			// Flushes and resets the session before each file so buffered data from one transfer
			// does not carry over to the next.
			mSession.mOut.flush();
			mSession.reset(); //flush bis and bos

			if (c.mMultiOp.equals("MGET")) {
				// Each get reply is relabeled with the bare name, the optional full URL and the
				// local directory, then added to the returned map. executeGetCmd has already
				// recorded it in mReplies under the name it derived.
				rep = executeGetCmd((String) mgetCommandFileNames.get(f));

				FTPReplyImpl repImpl2 = (FTPReplyImpl) rep;
				repImpl2.mFileName = (String) mSession.mGetFileNames.get(f);
				repImpl2.mFilePath = getFullFilePath((String) mSession.mGetFileNames
						.get(f));
				repImpl2.mLocalDir = storeDirName;
				rmap.add(repImpl2.mFileName, repImpl2);
			} else if (c.mMultiOp.equals("MDEL")) {
				// Delete replies go only into the returned array, not into the map.
				rep = executeDelCmd((String) mgetCommandFileNames.get(f));
			}

			reps[f] = rep;
		}

		rmap.setAllReplies(reps);
		return rmap;
	}

	/*
	 * Called by connect(). Opens the secure control connection, sends AUTH and
	 * negotiates SSL/TLS on the control socket. Returns the last reply, or null
	 * if the transport is not FTPS or no server certificate is configured.
	 */
	FTPReply setSSLControlConnection() throws Exception {

		// Only FTPS transports with a server certificate open a secure session. Otherwise the
		// method returns null.
		if ((mTransportInfo instanceof IFtpsTransport) && mSSLCert != null) {
				//-----------Create connection to the first Socket---------------
			try {
				mSession = new FTPDirectOrProxySession(mHost, mPort, mTrace, true,
						mSSLCert, mTrustedCAs, mCtrlTimeout, mProxyInfo);
				// The passive data connection delay from init() is given to the new secure
				// session.
				mSession.setFTPSDelayPassiveDataConnection(bDelayFTPSClientPassiveDataConn);
				
				setupSession();
			} catch (Exception e) {

				String msg = "Secure Socket connection failed for host " + mHost
						+ " at port " + mPort;

				if (isTracing()) {
					mTrace.error("Exception thrown from FTPClient::connect() : " + e.getMessage());
					mTrace.error(msg);
				}

				FTPReplyImpl repImpl = new FTPReplyImpl();

				repImpl.mRetCode = 699;
				repImpl.mRetMsg = msg;

				return repImpl;
			}

			// The private key is set on the session only after it has been created, which the
			// credentials in the session depend on.
			mSession.mPrivateKey = mPrivateKey;

			//-----------get the reply for initial connection-------
			FTPReply rep = mSession.getLastReply();
			// An error greeting is returned, and connect() closes the session because the code is
			// not 234.
			if (isErr(rep.getReturnCode()))
				return rep;

			//-----------send AUTH command-------------------------
			rep = executeAuthCmd();

			// Only a 234 answer to AUTH leads to SSL negotiation on the control socket.
			if (rep.getReturnCode() != 234)
				return rep;

			//-----------Negotiate SSL/TLS on the control socket---
			mSession.startSSLControlConnection((IFtpsTransport) mTransportInfo);

			return mSession.getLastReply();
		}
		return null;
	}

	private FTPCommand getLoginCommand() {
		FTPCommand c;

		// Through an FTP gateway, user "u", host "h" and port 21 are sent as "u@h:21". Otherwise
		// only the user name is sent.
		if ((null != mProxyInfo)
				&& mProxyInfo.getProxyFlavor() == BCProxyType.FTP) {
			//send user as "user@host:port" for FTP gateway
			//proxy info passed in, and it's an FTP gateway

			c = new FTPCommand("USER", null, mTransportInfo.getUsername()
					+ "@" + mHost + ":" + mPort);
		} else {
			//send user alone, either no proxy info or a SOCKS proxy info
			c = new FTPCommand("USER", null, mTransportInfo.getUsername());
		}
		return c;
	}

	private void setupSession() {
		// The session starts in binary only when the transport's transfer mode is BIN, and it
		// copies the current data connection mode.
		setBinaryTransfer(mTransportInfo.getTransferMode() == BCFtpConstant.BIN);

		if (mSession != null) {
			mSession.mIsPassive = mPassiveMode;
		}
	}

	private void setDefault() {
		// PASSIVE mode as the default
		setFTPMode(2);
	}

	/**
	 * Returns a replacement reply when the command is skipped. Otherwise it runs the checks and
	 * returns null, and those checks throw on failure.
	 */
	private FTPReply cmdPreprocessor(String commandName) throws Exception {
		FTPReply rep = null;
		if ((rep = maybeSkipCommand(commandName)) != null) {
			return rep;
		}

		cmdPreprocessor(commandName, false);
		return null;
	}

	private void cmdPreprocessor(String commandName, boolean allowProxyMode)
			throws Exception {

		// Resets the session first, then refuses most commands behind an HTTP proxy and requires
		// connect() to have succeeded.
		reset();

		//only commands allowed in proxy mode may go through an HTTP proxy
		if (!allowProxyMode && useHttpProxyServer()) {
			throw new Exception(
					commandName
							+ " command is not supported for an HTTP Proxy. Only get and put commands are supported");
		}

		if (!mIsConnected) {
			throw new Exception(
					"connect() should be called before executing any command");
		}
	}

	private void init() {
		// called from both ctors
		// get host, port and destination path from the transport URL
		String dest = null;

		try {

			dest = mTransportInfo.getUrl();

			if (dest == null || dest.length() <= 0) {
				throwErrorAdvisory("FTP destination URL is empty.");
			}

			mTrace.debug("FTPClient::init() using URL: " + dest);

			if (dest.startsWith("ftps")) {
				dest = dest.replaceFirst("ftps", "ftp");
			}

			if (!dest.startsWith("ftp://")) {
				throwErrorAdvisory("Destination URL should start with ftp:// or ftps://");
			}

			URL du = new URL(dest);

			mHost = du.getHost();

			int p = du.getPort();
			mPort = (p >= 0) ? p : 21;

			mDestPath = du.getPath();

			if ((mDestPath != null) && (mDestPath.startsWith("/"))) {
				mDestPath = mDestPath.substring(1);
			}

			// Reads the passive delay override from the server properties reached through the
			// transport's item store. A value that is present must be a Boolean.
			IServerProperties props = mTransportInfo.getItemStore()
					.getRepository().getSystemStore().getServerInfo()
					.getBcProperties();

			if (props != null) {
				Object prop = props
						.getPropertyValue(BC_FTPS_CLIENT_DELAY_PASV_DATA_CONNECTION);
				if (prop != null) {
					bDelayFTPSClientPassiveDataConn = (Boolean) prop;
				}
			}

		} catch (MalformedURLException mue) {
			// A malformed URL raises a B2BRuntimeException that includes the URL.
			throwErrorAdvisory("Incorrect FTP destination URL: " + dest);
		}

		// FTPS: the server certificate and private key come from the wrapper when one exists,
		// otherwise from the transport. A missing certificate fails. Trusted CAs come from the
		// runtime key store.
		if (mTransportInfo instanceof IFtpsTransport) {
			ICredential cr = null;
			ICertificateCredential certificateCredential;
			IPrivateKeyCredential pkc = null;

			if (mWrapper != null) {
				certificateCredential = ((FtpsPutConfigWrapper) mWrapper)
						.getCertificateCredential();
			} else {
				certificateCredential = ((IFtpsTransport) mTransportInfo)
						.getRemoteServerIdentity();
			}

			if (certificateCredential == null
					|| !(certificateCredential instanceof ICertificateCredential)) {
				throwErrorAdvisory("No server identity has been configured.");
			}

			try {
				mSSLCert = certificateCredential;

				// use all trusted CAs of the key store
				Cert[] cert = RuntimeBootstrap.sGetInstance().getConfigHandle()
						.getKeyStore().getTrustedCAs();
				mTrustedCAs = TrustedCertsFactory.createTrustedCerts(cert);

				if (mWrapper != null) {
					pkc = ((FtpsPutConfigWrapper) mWrapper)
							.getPrivateKeyCredential();
				} else {
					pkc = ((IFtpsTransport) mTransportInfo)
							.getAuthenticationIdentity();
				}

				mPrivateKey = pkc;
			} catch (AXSecurityException e) {
				// A security exception is only traced, so construction goes on and the trusted CAs
				// or the key may stay unset.
				if (mTrace.isError()) {
					mTrace.error(e);
				}
			}
		}

		// Script mode requires non-empty script content and raises an advisory otherwise. Without
		// script mode, passive mode is set as the default.
		if (mTransportInfo.getMaskOption() == BCIOMaskOption.SCRIPTS) {
			IUploadedFile script = mTransportInfo.getScriptsFile();

			try {
				mScriptBytes = (script == null) ? null : script.getContent();
			} catch (Exception e) {
				StringBuffer buf = new StringBuffer(
						"Custom script mode is configured but unable to load the script data: ");

				throwErrorAdvisory(buf.append(
						script.isReference() ? script.getUrl() : e
								.getMessage()).toString());
			}

			if (mScriptBytes == null || mScriptBytes.length == 0) {
				throwErrorAdvisory("Custom script mode is configured but no custom script data is available.");
			}

		} else {
			//set default parameters when no custom script
			setDefault();
		}
	}

	private void throwErrorAdvisory(String details) {
		// Every advisory is an unchecked B2BRuntimeException, so it passes through callers that do
		// not declare it.
		throw new B2BRuntimeException(details);
	}

	private boolean isTracing() {
		// Tracing calls elsewhere are guarded only when this returns true.
		return (null != mTrace);
	}

	// -----------implementation methods of the custom script------------
	public void setSecureMode(boolean mode) {

		//only care when they try to secure an FTP transport, ssl will be required!
		if (!(mTransportInfo instanceof IFtpsTransport) && mode) {

			throwErrorAdvisory("Custom script attempted to set a non-secure FTP "
					+ "transport to secure mode. An FTPS transport type needs "
					+ "to be configured for this connection.");
		}
	}

	public void setSSLCertificate(String certname) {

		// Finds the named credential in the partner's profile and uses it as the server
		// certificate. An unknown name throws, and the credential must be a certificate
		// credential.
		IParticipant partner = mTransportInfo.getItemStore().getRepository()
				.getPProfileStore().getProfileByName(mPartnerName);
		ICredential cred = partner.getCredentialByName(certname);

		if (cred == null) {

			throw new B2BRuntimeException(
					"Custom script attempted to assign a non-existing certificate "
							+ "credential '" + certname + "' to partner '"
							+ partner.getName() + "'.");
		}

		mSSLCert = (ICertificateCredential) cred;
	}

	public void setSSLHostKey(String keyname) {

		// Finds the named credential in the host's profile and uses it as the private key for the
		// secure session. An unknown name throws.
		IParticipant host = mTransportInfo.getItemStore().getRepository()
				.getPProfileStore().getProfileByName(mHostName);
		ICredential cred = host.getCredentialByName(keyname);

		if (cred == null) {

			throw new B2BRuntimeException(
					"Custom script attempted to assign a non-existing key "
							+ "credential '" + keyname + "' to host '"
							+ host.getName() + "'.");
		}

		mPrivateKey = (IPrivateKeyCredential) cred;
	}

	public IClientObject getClientObject() {

		return mClientObject;
	}

	public void setClientObject(IClientObject co) {

		// A null object is ignored. Other objects must implement IClientObjectImpl, and a missing
		// host or partner is filled from this client's names.
		if (co == null) {
			return;
		}

		if (!(co instanceof IClientObjectImpl)) {

			throwErrorAdvisory("Client object must implement IClientObjectImpl.");
		}

		mClientObject = (IClientObjectImpl) co;

		if (co != null) {

			if (co.getHost() == null) {
				mClientObject.setHost((String) get("hostName"));
			}

			if (co.getPartner() == null) {
				mClientObject.setPartner((String) get("tpName"));
			}
		}
	}

	/**
	 * @return null if no replacement for an operation, the replacement
	 * reply when it is replaced.
	 */
	private FTPReply maybeSkipCommand(String cmd) {

		// Only "del" behind an HTTP proxy is skipped, with a 200 reply. Every other case returns
		// null.
		if ("del".equals(cmd) && useHttpProxyServer()) {

			FTPReplyImpl rep = new FTPReplyImpl();
			rep.mRetCode = 200;
			rep.mRetMsg = "Command 'delete' is ignored on HTTP proxies";

			return rep;
		}

		return null;
	}

	public boolean useHttpProxyServer() {
		// True only when proxy info exists and its flavor is HTTP. connect() refuses this case,
		// and it limits which commands may run.
		return (null != mProxyInfo && mProxyInfo.getProxyFlavor() == BCProxyType.HTTP);
	}

	public void destroy() {

		// Closes the session without sending QUIT and without clearing the connection flag or the
		// data connection mode.
		if (mSession != null) {
			mSession.disconnect();
		}
	}
}
