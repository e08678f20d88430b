/*
 * Sends one outbound message to a partner over FTP, either by running a configured FESI script
 * against the client or by connecting and issuing a put directly. The constructors run init, which
 * builds the FTPClientImpl from the FtpPutConfigWrapper and copies its IDs, timeouts and mode onto
 * it. send then does the transfer and reports the reply code and message to the calling
 * OpExecutionController, when one was given, under the stored execution ID. A failed direct
 * connect is not reported at once: a DoRetry task is queued on the shared timer and send returns,
 * and that task's run calls schedule on this transport.
 */
package com.tibco.ax.fw.runtime.outbound.transport.ftp;

import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBPGPHandlerForScript;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.transport.ftp.FTPClientImpl;
import com.tibco.ax.fw.runtime.transport.ftp.FTPReply;
import com.tibco.ax.fw.runtime.util.ScriptException;
import com.tibco.ax.fw.runtime.util.ScriptInterface;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FtpPutTransport extends TransportBase implements
		RuntimeConstants {
	private FtpPutConfigWrapper mTransport;

	private FTPClientImpl mClient;

	private OpExecutionController mService;

	private String mExecID;

	private MessageData mContent;
	
	/**
	 * Retry count and wait in seconds, copied from the wrapper only in non-script mode, so both
	 * stay 0 there; the script path reads its own values from the transport.
	 */
	private int maxRetry, maxWait;
	/**
	 * Pending retry task; null until the first failed connect, then replaced by a new task on
	 * every later retry.
	 */
	private DoRetry mRetry;
    /**
     * Shared by every instance; the daemon flag keeps its thread from holding the JVM open.
     */
    private static Timer retryTimer = new Timer(true);


	/** Constructor without a calling service. */
	public FtpPutTransport(FtpPutConfigWrapper trInfo, MessageData content, BCTrace trace) {
		// With no service or execution ID, results of send are only traced and init failures are
		// only thrown, never reported back.
		init(trInfo, content, null, null, trace);
	}

	/**
	 * Constructor which takes all contextual parameter for executing a generic
	 * Outbound transport.
	 * 
	 * @param trInfo
	 *            Configuration of the FTP transport.
	 * @param content
	 *            Content to send.
	 * @param service
	 *            The service that has called this transport.
	 * @param execStateID
	 *            The execution ID under which the service will remember this
	 *            outbound call.
	 * @param trace
	 *            The trace object to use for logging.
	 */
	public FtpPutTransport(FtpPutConfigWrapper trInfo, MessageData content,
			OpExecutionController service, String execStateID, BCTrace trace) {
		init(trInfo, content, service, execStateID, trace);
	}

	/** Called from the generic entry point to perform the actual initialization */
	private void init(FtpPutConfigWrapper trInfo, MessageData content,
			OpExecutionController service, String execStateID, BCTrace trace) {
		if (trInfo == null)
			throw new B2BRuntimeException("No transport wrapper is provided.");
		mTransport = trInfo;
		mService = service;
		mExecID = execStateID;
		mContent = content;
		trace.debug("FTPPut Transport: Host: " + mTransport.getHostName());
		trace.debug("FTPPut Transport: Partner: " + mTransport.getPartnerName());
		IProxyInfo pi;
        if ((pi = mTransport.getProxyInfo()) != null)
        {
    		trace.debug("FTPPut Transport: Proxy info: " + pi.getHost() + ":" + pi.getPortAsInt() + " [" + pi.getProxyFlavor().toString() + "]");
        }
		try {
			mClient = new FTPClientImpl(mTransport, trace);
			// script mode: hand the message context to the scripted client
			if (mClient != null  && mClient.isScript() ) {
				// The cast needs the calling service to be an OBMSHService whenever the client
				// runs in script mode.
				mClient.setOBScriptPgpHandler(new OBPGPHandlerForScript(
						(OBMSHService) service));
				mClient.setTransactionID(mTransport.getTransactionID()); 
				mClient.setDocumentID(mTransport.getDocumentID());
				mClient.setOperationID(mTransport.getOperationID());
				mClient.setGatewaySrcFileName(mTransport.getGatewaySrcFileName());  
				mClient.setGatewaySrcFilePath(mTransport.getGatewaySrcFilePath());
				//fesi preload
				mClient.setClientObject(mTransport.getClientObject());
				// A reference message is handed over as the source slot, otherwise the message
				// object itself becomes the client's data.
				if (content.isMsgAReference()) {

					mClient.setSourceSlot(content.getMsgReference());
	
				} else {
					mClient.setDataObj(content.getMessage());
	
				}

			}
			
		} catch (Exception ex) {
			// The class name is used when the exception has no message, so the error reply always
			// carries some text.
			String statusMsg = ex.getMessage();
			if (statusMsg == null)
				statusMsg = ex.getClass().getName();
			// Reports the failure to the caller before rethrowing, so the service can proceed even
			// though construction fails.
			if (service != null) {
				SyncReply reply = service.createDefaultErrorSyncReply(statusMsg,
						trace);
				service.proceedExecution(execStateID,
						8, reply);
			}
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex; // rethrow same
			throw new B2BRuntimeException(statusMsg);
		}
		// the following handling is for non-script mode only
		if (!mClient.isScript()) {

			maxRetry = trInfo.getMaxRetry();
			maxWait = trInfo.getRetryInt();
			// Passive mode maps to 2 and active mode to 1.
			mClient.setFTPMode(mTransport.isPassive() ? 2
					: 1);
			int cto = mTransport.getControlTimeout();
			// Negative means unset; the wrapper's timeout fields start at -1, so a timeout is
			// applied only when one was set.
			if (cto >= 0)
				mClient.setControlConnectionTimeout(cto);
			int dto = mTransport.getDataTimeout();
			if (dto >= 0)
				mClient.setDataConnectionTimeout(dto);

			// Only non-null IDs overwrite the values already on the client.
			String opid = mTransport.getOpID();
			if (opid != null)
				mClient.setOperationID(opid);
			String tid = mTransport.getTID();
			if (tid != null)
				mClient.setTransactionID(tid);
			String did = mTransport.getDocumentID();
			if (did != null)
				mClient.setDocumentID(did);
		}

	}

	/** Called to initiate the actual send operation of the transport. */
	@Override
	public void send(BCTrace trace) {
		// One-element holder for the last reply from whichever path runs.
		FTPReply[] ftpreply = new FTPReply[1];
		// Set only when a connect error has used up its retries, so the catch block reports the
		// server's code and message instead of the default 300 and the exception text.
		String errorCode = null;
		String errorMsg = null;
		try {
			if (mClient != null && mClient.isScript()) {
				// Attempt to find the FESI script interface
				boolean retryScript = false;
				// The loop runs at most MAXRETRY + 1 times and repeats only while the script asks
				// for a retry; with a retry count of 2, attempts run at retryCnt 0, 1 and 2, and
				// at 3 retryScript is forced false.
				int MAXRETRY = mTransport.getTransport().getRetryCount();
				int retryCnt = 0;
				String except = null;
				byte[] scriptBytes = mClient.getScript();
				ScriptInterface scriptHandler = null;
				Class scriptImplClass = null;
				mClient.setGatewaySrcFileName(mTransport.getGatewaySrcFileName()); 
				mClient.setGatewaySrcFilePath(mTransport.getGatewaySrcFilePath());
				do {
					if (retryCnt < MAXRETRY + 1) {
						try {
							// Waits the retry interval, given in seconds, before every attempt but
							// the first.
							if (retryCnt > 0) {
								Thread.sleep(mTransport.getTransport()
										.getRetryInterval() * 1000);
							}
							// Cleared per attempt so only the last attempt's error decides whether
							// send fails.
							except = null;
							
							try {
								// Loaded by name so a missing FESI library becomes a
								// ScriptException rather than a link error for this class.
								scriptImplClass = Class
										.forName("com.tibco.ax.fw.runtime.util.FesiScriptHandler");
							} catch (ClassNotFoundException cnfe) {
								throw new ScriptException(
										"FESI Script Library is not installed.");
							} catch (NoClassDefFoundError err) {
								throw new ScriptException(
										"FESI Script Library is not installed.");
							}
							
							scriptHandler = (ScriptInterface) scriptImplClass
									.newInstance();
							scriptHandler.initialize(new String(scriptBytes),
									null, null);

							// by pass the body decoding for ftp script mode
							scriptHandler.evaluate(mClient); // do not
																// propagate
																// contentData
							ftpreply[0] = mClient.getUserReply();
							// The script sets this flag on the client; an exception leaves it at
							// the previous attempt's value, so a failure on the first attempt ends
							// the loop.
							retryScript = mClient.getRetry();
						} catch (ScriptException e) {
							trace.error(e);
							except = e.getMessage();
							// Long script error messages are cut to 300 characters.
							if (except != null && except.length() > 300)
								except = except.substring(0, 300);
						} catch (Exception e) {
							trace.error(e);
							except = e.getMessage();
							if (except == null)
								except = e.getClass().getName();
						} finally {
							retryCnt++;
						}
					} else
						retryScript = false;
				} while (retryScript);
				// Turned into a reply with code 300 by the outer catch.
				if (except != null)
					throw new B2BRuntimeException(
							"FtpPutTransport.send(): Error during executing custom script: "
									+ except);

			} else {
				if (mClient != null) {
					// Connect runs outside the try/finally below, so disconnect is reached only
					// when the connect did not end in the error branch.
					ftpreply[0] = mClient.connect();
					if (mClient.isErr(ftpreply[0].getReturnCode())){
				    	// First failure: queue a DoRetry with the full count, log attempt 1 and
				    	// return without replying to the service.
				    	if ( maxRetry > 0 && mRetry == null){
				    		mRetry = new DoRetry(this,maxRetry,maxWait);
				    		retryTimer.schedule(mRetry, maxWait*1000);
				    		trace.debug(getTransportName() + "Transport: Retry connecting to host: "
									+ mTransport.getTransport().getUrl() + " after " + maxWait + " seconds."
									+" [Retry Attempt #" + 1 + " of " + maxRetry + "]");
				    		return;
				    	}
				    	// Later failures: run has already decremented the count, so the new task
				    	// carries the remainder. With maxRetry 3 the tasks carry 3, 2 and 1 and
				    	// log attempts 1, 2 and 3; the fourth failure finds 0 and falls through to
				    	// the error. Testing maxRetry first keeps mRetry from being read while
				    	// null.
				    	if ( maxRetry > 0 && mRetry.maxRetries  > 0){
				    		mRetry = new DoRetry(this,mRetry.maxRetries,maxWait);
				    		retryTimer.schedule(mRetry, maxWait*1000);
				    		
				    		trace.debug(getTransportName() + "Transport: Retry connecting to host: "
									+ mTransport.getTransport().getUrl() + " after " + maxWait + " seconds."
									+" [Retry Attempt #" + (maxRetry -mRetry.maxRetries+1 ) + " of " + maxRetry + "]");
				    		return;
				    	}
				    	
						errorCode = new Integer(ftpreply[0].getReturnCode())
						.toString();
				        errorMsg = ftpreply[0].getReturnMsg();
				        throw new B2BException(errorMsg);

					}
				}
				String remoteref = mTransport.getRemoteFileName();
				try {
				if (mContent.isMsgAReference()) {
					remoteref = deriveRefName(remoteref);
					ftpreply[0] = mClient.executePutCmd(mContent
							.getMsgReference(), remoteref);
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd_HH-mm-ss-SSS"); // millisec
					String dt = sdf.format(new Date());

					// A null, blank or "*" name means none was configured, so the name is built as
					// transaction ID, underscore, timestamp and ".msg", normalized, or just
					// timestamp plus ".msg" without a transaction ID.
					if (remoteref == null || "".equals(remoteref.trim())
							|| "*".equals(remoteref.trim())) {
						String tid = mTransport.getTransactionID();
						if (tid != null){
							remoteref = MiscUtil
							.getNormalizedString(tid +"_"+ dt + ".msg");
						}
						else
							remoteref = dt + ".msg";
					} else if (remoteref != null
							&& remoteref.indexOf("*") != -1) {
						// Any other name containing "*" would put several files, which is refused.
						throw new BCRuntimeException(
								"FtpPutTransport.send(): MPut operation is not supported in mask: '"
										+ remoteref + "'.");
					} else
						remoteref = MiscUtil.getNormalizedString(remoteref);
					// Falls back to the timestamp plus ".bin" when the normalized name is null.
					remoteref = remoteref == null ? dt + ".bin" : remoteref;

					Object payload = mContent.getMessage();
					// A String payload is encoded to bytes with the message's encoding; other
					// payloads are passed on unchanged.
					if (mContent.getEncoding() != null
							&& payload instanceof String) {
						payload = ((String) payload).getBytes(mContent
								.getEncoding());
					}
					ftpreply[0] = mClient.executePutCmd(payload, false, remoteref);
				}
				} finally {
					// Disconnects after the put whether it succeeded or threw.
					mClient.disconnect();
				}
			}
			// Success path: the last reply's code and message go back to the service.
			if (mService != null) {
				
				String code;
				String msg;
				if(ftpreply != null && ftpreply.length > 0)
				{
					code = new Integer(ftpreply[0].getReturnCode()).toString();
					msg = ftpreply[0].getReturnMsg();
				}
				else
				{
					code = Integer.toString(200);
					msg = "Operation completed.";
				}
					
				SyncReply reply = mService.createDefaultSyncReply(
					code, msg, trace);
				mService.proceedExecution(mExecID,	8, reply);
			}
			
		} catch (Exception e) {
			trace.error(e);
			if (mService != null) {
				String code = errorCode ==null?"300":errorCode;
				String msg = errorMsg == null?e.getMessage():errorMsg;
				SyncReply reply = mService.createDefaultSyncReply(
						code, msg, trace);
				mService.proceedExecution(mExecID,
						8, reply);
			}

		}

	}
	
    /**
     * Picks the remote name for a reference message. A null argument falls back to the configured
     * remote name. A null, blank or "*" name becomes the reference file name. Any other name, or a
     * reference containing "*", is rejected. For example, "*" with reference "out/a.xml" gives
     * "out/a.xml".
     */
    private String deriveRefName(String ref) {
        // uses the reference file name unless a remote file name is configured;
        // masks (MPUT) are not supported
        String remoteref = ref == null ? mTransport.getRemoteFileName() : ref;
        String fn = mContent.getMsgReference();
        if (fn == null) 
            throw new BCRuntimeException("FtpPutTransport.send(): no reference filename was specified.");
        if (remoteref != null && remoteref.trim().indexOf("*") != -1 && ! remoteref.trim().equals("*"))
            throw new BCRuntimeException("FtpPutTransport.send(): MPut operation is not supported in " +  
            	"mask: '" + remoteref + "'.");
        // Only a concrete name is normalized, so "*" and blank still match the test below.
        if (remoteref != null && !"*".equals(remoteref.trim()) && !"".equals(remoteref.trim()))
              remoteref = MiscUtil.getNormalizedString(remoteref);     
        if (fn.indexOf("*") != -1)
           throw new BCRuntimeException("FtpPutTransport.send(): MPut operation is not supported in " +
            		"reference: '" + fn+ "'.");           
        // For example, a configured "report.txt" is normalized and kept, and the reference name is
        // ignored.
        remoteref = (remoteref == null || "*".equals(remoteref.trim()) || "".equals(remoteref.trim()))? fn : remoteref;
        return remoteref;
    }
    /**
     * One-shot timer task for a single retry; each failed connect builds a fresh one because a
     * TimerTask cannot be scheduled twice.
     */
    public class DoRetry extends TimerTask
    {
    	/**
    	 * Retries left; counted down in run and read by send on the next connect failure.
    	 */
    	int maxRetries;
    	long waitMsec;
    	int cnt = 0;;
    	FtpPutTransport mFtpPutTransport;
    	DoRetry(FtpPutTransport ftpTransport, int maxRetries, long waitMsec){
    		this.maxRetries = maxRetries;
    		this.waitMsec = waitMsec;
    		mFtpPutTransport = ftpTransport;
    	}
        @Override
        public void run()
        {
        	// Decrements before rescheduling so the next failure in send sees the reduced count.
        	--maxRetries;
            mFtpPutTransport.schedule();
        }
    }

	/**
	 * Used as the prefix of the retry trace messages.
	 */
	@Override
	protected String getTransportName() {
		return "FTP";
	}

}
