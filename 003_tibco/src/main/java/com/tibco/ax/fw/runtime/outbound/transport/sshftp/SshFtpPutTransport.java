/*
 * Uploads one message to a partner over SSH FTP in one of two modes, chosen by the client that is
 * built from the wrapper. In script mode, send loads a script engine by reflection and runs the
 * client's script, repeating it while the script asks for a retry. Otherwise it puts either a
 * referenced file or the in-memory payload under a derived remote name, and a 599 reply schedules
 * a DoRetry on a shared timer instead of failing at once. When an execution controller is given,
 * success or failure is reported to it as a sync reply under the stored execution ID; a scheduled
 * retry reports nothing yet.
 */
package com.tibco.ax.fw.runtime.outbound.transport.sshftp;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBPGPSSHHandlerForScript;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.transport.sshftp.SSHFTPClientImpl;
import com.tibco.ax.fw.runtime.transport.sshftp.SSHFTPReply;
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

public class SshFtpPutTransport
  extends TransportBase
  implements RuntimeConstants
{
  private SshFtpPutConfigWrapper mWrapper;
  private SSHFTPClientImpl mClient;
  private OpExecutionController mService;
  private String mExecID;
  private MessageData mContent;
  private int maxRetry;
  /**
   * Wait between retries in seconds; it is multiplied by 1000 when the retry is scheduled.
   */
  private int maxWait;
  /**
   * Pending retry task, null until the first 599 reply; its maxRetries field counts the attempts
   * still left.
   */
  private DoRetry mRetry;
  /**
   * One daemon timer is shared by all instances, so pending retries never keep the JVM running by
   * themselves.
   */
  private static Timer retryTimer = new Timer(true);
  
  /**
   * Without a controller, results are reported nowhere and script setup errors are thrown to the
   * caller.
   */
  public SshFtpPutTransport(SshFtpPutConfigWrapper trInfo, MessageData content, BCTrace trace)
  {
    init(trInfo, content, null, null, trace);
  }
  
  public SshFtpPutTransport(SshFtpPutConfigWrapper trInfo, MessageData content, OpExecutionController service, String execStateID, BCTrace trace)
  {
    init(trInfo, content, service, execStateID, trace);
  }
  
  private void init(SshFtpPutConfigWrapper trInfo, MessageData content, OpExecutionController service, String execStateID, BCTrace trace)
  {
    if (trInfo == null) {
      throw new B2BRuntimeException("No transport wrapper is provided.");
    }
    this.mWrapper = trInfo;
    this.mService = service;
    this.mExecID = execStateID;
    this.mContent = content;
    

    trace.debug("SSHFTPPut Transport: Host: " + this.mWrapper.getHostName());
    trace.debug("SSHFTPPut Transport: Partner: " + this.mWrapper.getPartnerName());
    
    IProxyInfo proxyInfo;
    if ((proxyInfo = this.mWrapper.getProxyInfo()) != null) {
      trace.debug("SSHFTPPut Transport: Proxy info: " + proxyInfo.getHost() + ":" + proxyInfo.getPortAsInt() + " [" + proxyInfo.getProxyFlavor().toString() + "]");
    }
    
    try
    {
      // A BCRuntimeException from the client constructor is rethrown unchanged; any other
      // exception is logged and wrapped with a "Couldn't create SSH Client" prefix.
      this.mClient = new SSHFTPClientImpl(this.mWrapper, trace);
    }
    catch (Exception e)
    {
      String head = "Couldn't create SSH Client: ";
      if ((e instanceof BCRuntimeException)) {
        throw ((BCRuntimeException)e);
      }
      if (trace.isError()) {
        trace.error(e);
      }
      throw new BCRuntimeException(head + e.getMessage());
    }
    
    try
    {
      // Script mode hands the client the IDs, the gateway source file data and the client object,
      // and gives it either the reference slot or the message object as its data.
      if ((this.mClient != null) && (this.mClient.isScript()))
      {
        this.mClient.setOBScriptPgpHandler(new OBPGPSSHHandlerForScript((OBMSHService)service));
        this.mClient.setTransactionID(this.mWrapper.getTransactionID());
        this.mClient.setOperationID(this.mWrapper.getOperationID());
        this.mClient.setGatewaySrcFileName(this.mWrapper.getGatewaySrcFileName());
        this.mClient.setGatewaySrcFilePath(this.mWrapper.getGatewaySrcFilePath());
        this.mClient.setClientObject(this.mWrapper.getClientObject());
        if (content.isMsgAReference()) {
          this.mClient.setSourceSlot(content.getMsgReference());
        } else {
          this.mClient.setDataObj(content.getMessage());
        }
      }
    } catch (Exception ex) {
      String statusMsg = ex.getMessage();
      if (statusMsg == null) {
        statusMsg = ex.getClass().getName();
      }
      // With no controller the setup failure is thrown; with one, an error reply is sent and the
      // constructor still returns normally.
      if (service == null) {
        throw new BCRuntimeException(statusMsg);
      }
      SyncReply reply = service.createDefaultErrorSyncReply(statusMsg, trace);
      

      service.proceedExecution(execStateID, 8, reply);
    }
    
    // Only direct mode reads the retry settings; in script mode maxRetry and maxWait stay zero and
    // the script loop uses the transport's own retry count.
    if ((this.mClient != null) && (!this.mClient.isScript()))
    {
      this.maxRetry = trInfo.getMaxRetry();
      this.maxWait = trInfo.getRetryInt();
      String opid = this.mWrapper.getOpID();
      // The wrapper's IDs replace the client's only when they are non-null.
      if (opid != null) {
        this.mClient.setOperationID(opid);
      }
      String tid = this.mWrapper.getTID();
      if (tid != null) {
        this.mClient.setTransactionID(tid);
      }
    }
  }
  
  public void send(BCTrace trace)
  {
    // A one-element array holds the reply from either branch, so the reporting step below reads a
    // single slot.
    SSHFTPReply[] ftpreply = new SSHFTPReply[1];
    String errorCode = null;
    String errorMsg = null;
    try
    {
      if ((this.mClient != null) && (this.mClient.isScript()))
      {
        boolean retryScript = false;
        int MAXRETRY = this.mWrapper.getTransport().getRetryCount();
        int retryCnt = 0;
        String except = null;
        byte[] scriptBytes = this.mClient.getScript();
        ScriptInterface scriptHandler = null;
        Class scriptImplClass = null;
        this.mClient.setGatewaySrcFileName(this.mWrapper.getGatewaySrcFileName());
        this.mClient.setGatewaySrcFilePath(this.mWrapper.getGatewaySrcFilePath());
        do
        {
          // With a retry count of 2, attempts run while retryCnt is 0, 1 or 2, so the script runs
          // at most three times and sleeps the retry interval in seconds before every attempt but
          // the first; past that bound the else branch ends the loop.
          if (retryCnt < MAXRETRY + 1) {
            try
            {
              if (retryCnt > 0) {
                Thread.sleep(this.mWrapper.getTransport().getRetryInterval() * 1000);
              }
              // Cleared on each attempt, so only the last attempt's error decides whether send
              // fails.
              except = null;
              try
              {
                // A missing class and a failed link both become the same ScriptException.
                scriptImplClass = Class.forName("com.tibco.ax.fw.runtime.util.FesiScriptHandler");
              }
              catch (ClassNotFoundException e)
              {
                throw new ScriptException("FESI Script Library is not installed.");
              }
              catch (NoClassDefFoundError e)
              {
                throw new ScriptException("FESI Script Library is not installed.");
              }
              scriptHandler = (ScriptInterface)scriptImplClass.newInstance();
              scriptHandler.initialize(new String(scriptBytes), null, null);
              
              scriptHandler.evaluate(this.mClient);
              ftpreply[0] = this.mClient.getUserReply();
              // The script decides through the client's retry flag whether another attempt
              // follows.
              retryScript = this.mClient.getRetry();
            }
            catch (ScriptException e)
            {
              trace.error(e);
              except = e.getMessage();
              // Script error text is cut to 400 characters, while other exceptions fall back to
              // the class name when they carry no message.
              if ((except != null) && (except.length() > 400)) {
                except = except.substring(0, 400);
              }
            }
            catch (Exception e)
            {
              trace.error(e);
              except = e.getMessage();
              if (except == null) {
                except = e.getClass().getName();
              }
            }
            finally
            {
              retryCnt++;
            }
          } else {
            retryScript = false;
          }
        }
        while (retryScript);
        if (except != null) {
          throw new B2BRuntimeException("FtpPutTransport.send(): Error during executing custom script: " + except);
        }
      }
      else
      {
        String remoteref = this.mWrapper.getRemoteFileName();
        if (this.mContent.isMsgAReference())
        {
          // Reference mode: the remote name comes from deriveRefName, and the client uploads the
          // referenced source instead of an in-memory payload.
          remoteref = deriveRefName(remoteref);
          ftpreply[0] = this.mClient.executePutCmd(this.mContent.getMsgReference(), remoteref);
        }
        else
        {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
          String dt = sdf.format(new Date());
          // A configured name without "*" is normalized and used. An empty, blank or "*" name is
          // replaced by the transaction ID, a yyyy-MM-dd_HH-mm-ss-SSS timestamp and ".msg",
          // normalized, or by only the timestamp and ".msg" when there is no transaction ID. A
          // name such as "out*.txt" is rejected as a multi-file put.
          if ((remoteref != null) && (!"".equals(remoteref.trim())) && (!"*".equals(remoteref.trim())))
          {
            if ((remoteref != null) && (remoteref.indexOf("*") != -1)) {
              throw new BCRuntimeException("FtpPutTransport.send(): MPut operation is not supported in mask: '" + remoteref + "'.");
            }
            remoteref = MiscUtil.getNormalizedString(remoteref);
          }
          else
          {
            String tid = this.mWrapper.getTransactionID();
            if (tid != null) {
              remoteref = MiscUtil.getNormalizedString(tid + "_" + dt + ".msg");
            } else {
              remoteref = dt + ".msg";
            }
          }
          remoteref = remoteref == null ? dt + ".bin" : remoteref;
          Object payload = this.mContent.getMessage();
          // A String payload with a declared encoding is sent as bytes in that encoding; an
          // unknown encoding throws and ends in the outer catch with code 300.
          if ((this.mContent.getEncoding() != null) && ((payload instanceof String))) {
            payload = ((String)payload).getBytes(this.mContent.getEncoding());
          }
          ftpreply[0] = this.mClient.executePutCmd(payload, false, remoteref);
          // With maxRetry 3, the first 599 creates a task holding 3 and logs attempt #1. Each task
          // run lowers the count, so if send runs again, later 599s see 2 and then 1 and log
          // attempts #2 and #3 (3 - count + 1). A 599 after the count reaches 0 falls through to
          // the error below.
          if (ftpreply[0].getReturnCode() == 599)
          {
            if ((this.maxRetry > 0) && (this.mRetry == null))
            {
              this.mRetry = new DoRetry(this, this.maxRetry, this.maxWait);
              retryTimer.schedule(this.mRetry, this.maxWait * 1000);
              trace.debug(getTransportName() + 
                "Transport: Retry interacting with host: " + 
                this.mWrapper.getTransport().getUrl() + " in " + this.maxWait + " seconds." + 
                " [Retry Attempt #" + 1 + " of " + this.maxRetry + "]");
              return;
            }
            if ((this.maxRetry > 0) && (this.mRetry.maxRetries > 0))
            {
              this.mRetry = new DoRetry(this, this.mRetry.maxRetries, this.maxWait);
              retryTimer.schedule(this.mRetry, this.maxWait * 1000);
              trace.debug(getTransportName() + 
                "Transport: Retry interacting with host: " + 
                this.mWrapper.getTransport().getUrl() + " in " + this.maxWait + " seconds." + 
                " [Retry Attempt #" + (this.maxRetry - this.mRetry.maxRetries + 1) + " of " + this.maxRetry + "]");
              return;
            }
            errorCode = new Integer(ftpreply[0].getReturnCode()).toString();
            errorMsg = ftpreply[0].getReturnMsg();
            throw new B2BException(errorMsg);
          }
          // A 500 reply fails at once with no retry; its code and message are kept for the error
          // reply.
          if (ftpreply[0].getReturnCode() == 500)
          {
            errorCode = new Integer(ftpreply[0].getReturnCode()).toString();
            errorMsg = ftpreply[0].getReturnMsg();
            throw new B2BException(errorMsg);
          }
        }
      }
      // Reached on success in either mode; the controller gets the reply's own code and message.
      if (this.mService != null)
      {
        String code;
        String msg;
        if ((ftpreply != null) && (ftpreply.length > 0))
        {
          code = new Integer(ftpreply[0].getReturnCode()).toString();
          msg = ftpreply[0].getReturnMsg();
        }
        else
        {
          code = Integer.toString(200);
          msg = "Operation completed.";
        }
        SyncReply reply = this.mService.createDefaultSyncReply(code, msg, trace);
        this.mService.proceedExecution(this.mExecID, 8, reply);
      }
    }
    catch (Exception e)
    {
      trace.error(e);
      if (this.mService != null)
      {
        // The failure reply uses the saved reply code and message when there is one, otherwise
        // code 300 and the exception's message.
        String code = errorCode == null ? "300" : errorCode;
        String msg = errorMsg == null ? e.getMessage() : errorMsg;
        SyncReply reply = this.mService.createDefaultSyncReply(code, msg, trace);
        this.mService.proceedExecution(this.mExecID, 8, reply);
      }
    }
  }
  
  /**
   * A null ref falls back to the wrapper's remote name. A mask containing "*" other than exactly
   * "*" is rejected, as is a reference name containing "*", and a real mask is normalized; for
   * example, a remote name of "*" with reference "a.edi" returns "a.edi".
   */
  private String deriveRefName(String ref)
  {
    String remoteref = ref == null ? this.mWrapper.getRemoteFileName() : ref;
    
    String refName = this.mContent.getMsgReference();
    if (refName == null) {
      throw new BCRuntimeException("FtpPutTransport.send(): no reference filename was specified.");
    }
    if ((remoteref != null) && (remoteref.trim().indexOf("*") != -1) && (!remoteref.trim().equals("*"))) {
      throw new BCRuntimeException("FtpPutTransport.send(): MPut operation is not supported in mask: '" + remoteref + "'.");
    }
    if ((remoteref != null) && (!"*".equals(remoteref.trim())) && (!"".equals(remoteref.trim()))) {
      remoteref = MiscUtil.getNormalizedString(remoteref);
    }
    if (refName.indexOf("*") != -1) {
      throw new BCRuntimeException("FtpPutTransport.send(): MPut operation is not supported in reference: '" + refName + "'.");
    }
    // A missing or "*" remote name falls back to the reference file name
    remoteref = (remoteref != null) && (!"*".equals(remoteref.trim())) && (!"".equals(remoteref.trim())) ? remoteref : refName;
    
    return remoteref;
  }
  
  public class DoRetry
    extends TimerTask
  {
    /**
     * Attempts still left; it drops by one on each run.
     */
    int maxRetries;
    long waitMsec;
    int cnt = 0;
    SshFtpPutTransport mFtpPutTransport;
    
    DoRetry(SshFtpPutTransport ftpTransport, int maxRetries, long waitMsec)
    {
      this.maxRetries = maxRetries;
      this.waitMsec = waitMsec;
      this.mFtpPutTransport = ftpTransport;
    }
    
    public void run()
    {
      // The count drops before schedule is called, so a later 599 in send sees the lowered value.
      this.maxRetries -= 1;
      this.mFtpPutTransport.schedule();
    }
  }
  
  protected String getTransportName()
  {
    return BCTransportType.SSHFTP.toString();
  }
}
