/*
 * Holds the settings for one SSH FTP upload, filled either from a URL alone or from a message
 * context and its SSH FTP transport configuration. The context constructor copies the sender and
 * receiver names, protocol, message and operation IDs, retry settings and an audit-backed log
 * handle, and rejects transports not set up for PUT. SshFtpPutTransport reads these values when it
 * builds its client and picks a remote file name. The gateway source file fields and the client
 * object are set only through their setters, and the transport copies them when it is built.
 */
package com.tibco.ax.fw.runtime.outbound.transport.sshftp;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.IFtpFlavorPutConfigWrapper;
import com.tibco.ax.fw.runtime.transport.IClientObject;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.UserLogAccessImpl;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;

import java.io.File;

public class SshFtpPutConfigWrapper
  extends TransportConfigWrapper
  implements IFtpFlavorPutConfigWrapper
{
  private String mHostName;
  
  private String mPartnerName;
  
  private String mProtocolName;
  
  private String mRoot;
  
  private String mRemoteFileName;
  
  private String mGatewaySrcFileName;
  
  private String mGatewaySrcFilePath;
  private UserLogAccessImpl mLogAccess;
  private ISshFtpTransport mTransport;
  private String mTransactionID;
  private String mOperationID;
  private int mMaxRetry;
  private int mRetryInt;
  private ISshPrivateKeyCredential mPrivKey = null;
  /**
   * Neither constructor sets this, so it stays null until setClientObject is called.
   */
  private IClientObject mClientObject;
  
  /**
   * Passes only the URL and the SSH FTP type to the base class; every field here keeps its default
   * (null or zero) until a setter fills it.
   */
  public SshFtpPutConfigWrapper(String url)
  {
    super(url, BCTransportType.SSHFTP);
  }
  
  public SshFtpPutConfigWrapper(MessageContext msgContext, ISshFtpTransport trInfo, BCTrace trace)
  {
    super(msgContext, trInfo);
    
    // The sending participant's name is kept as the host name and the receiving participant's name
    // as the partner name.
    this.mHostName = msgContext.getFromParticipantName();
    this.mPartnerName = msgContext.getToParticipantName();
    this.mProtocolName = msgContext.getProtocolName();
    
    // A transport not configured for PUT fails here, before any key lookup, retry copy or log
    // handle creation.
    if (!trInfo.isConfiguredForPUT()) {
      throw new BCRuntimeException("The provided FTP transport is not configured for 'PUT' mode.");
    }
    
    BCIOMaskOption maskOption = trInfo.getMaskOption();
    try
    {
      // The key is looked up from the protocol binding only when the transport has no
      // authentication identity. Any failure in the lookup is logged and leaves the key null.
      if (trInfo.getAuthenticationIdentity() == null) {
        this.mPrivKey = msgContext.getConfigReader().getProtocolBinding(msgContext.getFromParticipant(), msgContext.getToParticipant()).getView(msgContext.getFromParticipant()).getSshAuthenticationKey();
      }
    } catch (Exception e) {
      trace.warn("SSH authentication key lookup failed: " + e.getMessage());
    }
    // The retry count and interval are copied so the transport can read them through getMaxRetry
    // and getRetryInt; the transport treats the interval as seconds in its sleep and timer calls.
    setMaxRetry(trInfo.getRetryCount());
    setRetryInt(trInfo.getRetryInterval());
    
    this.mTransport = trInfo;
    this.mTransactionID = msgContext.getMessageID();
    this.mOperationID = msgContext.getOperationID();
    this.mLogAccess = new UserLogAccessImpl(msgContext.getFromParticipant(), msgContext.getToParticipant(), true, msgContext.getAuditHandle(), msgContext.getAuditContext(), msgContext.getAuditEntry(), trace);
    

    // Only a file mask with non-empty mask properties sets the remote file name, and it goes
    // through setRemoteFileName so the value passes through maskFilename; in every other case the
    // name stays null and the transport builds one itself.
    if (maskOption == BCIOMaskOption.FILEMASK)
    {
      String rp = trInfo.getMaskProperties();
      if (StringUtil.hasLength(rp)) {
        setRemoteFileName(rp);
      }
    }
  }
  
  public String getOperationID()
  {
    return this.mOperationID;
  }
  
  public String getTransactionID()
  {
    return this.mTransactionID;
  }
  
  public ISshFtpTransport getTransport()
  {
    return this.mTransport;
  }
  
  public String getProtocolName()
  {
    return this.mProtocolName;
  }
  
  public String getHostName()
  {
    return this.mHostName;
  }
  
  public void setHostName(String host)
  {
    this.mHostName = host;
  }
  
  public String getPartnerName()
  {
    return this.mPartnerName;
  }
  
  public void setPartnerName(String partner)
  {
    this.mPartnerName = partner;
  }
  
  public String getRemoteFileName()
  {
    return this.mRemoteFileName;
  }
  
  /**
   * Stores the result of the inherited maskFilename, not the raw argument, so getRemoteFileName
   * may return something other than what was passed in.
   */
  public void setRemoteFileName(String remotefile)
  {
    this.mRemoteFileName = maskFilename(remotefile);
  }
  
  public String getGatewaySrcFileName()
  {
    return this.mGatewaySrcFileName;
  }
  
  public void setGatewaySrcFileName(String fname)
  {
    this.mGatewaySrcFileName = fname;
  }
  
  public String getGatewaySrcFilePath()
  {
    return this.mGatewaySrcFilePath;
  }
  
  public void setGatewaySrcFilePath(String fname)
  {
    this.mGatewaySrcFilePath = fname;
  }
  
  public String getRootDir()
  {
    return this.mRoot;
  }
  
  /**
   * A null root is ignored and the previous value is kept. A path that exists but is not a
   * directory, or that does not exist, throws BCRuntimeException. Only an existing directory is
   * stored, in File.getPath form.
   */
  public void setRootDir(String root)
  {
    if (root == null) {
      return;
    }
    
    File rootFile = new File(root);
    if ((rootFile.exists()) && (!rootFile.isDirectory())) {
      throw new BCRuntimeException("Specified root folder is not a directory: " + root);
    }
    if (!rootFile.exists()) {
      throw new BCRuntimeException("Specified root folder does not exist: " + root);
    }
    this.mRoot = rootFile.getPath();
  }
  
  public UserLogAccessImpl getLogAccess()
  {
    return this.mLogAccess;
  }
  
  public void setLogAccess(UserLogAccessImpl log)
  {
    this.mLogAccess = log;
  }
  
  /**
   * Reads the same field as getOperationID, so setOpID changes what both getters return.
   */
  public String getOpID()
  {
    return this.mOperationID;
  }
  
  public void setOpID(String opid)
  {
    this.mOperationID = opid;
  }
  
  /**
   * Reads the same field as getTransactionID, so setTID changes what both getters return.
   */
  public String getTID()
  {
    return this.mTransactionID;
  }
  
  public void setTID(String tid)
  {
    this.mTransactionID = tid;
  }
  
  public int getMaxRetry()
  {
    return this.mMaxRetry;
  }
  
  public void setMaxRetry(int maxRetry)
  {
    this.mMaxRetry = maxRetry;
  }
  
  public int getRetryInt()
  {
    return this.mRetryInt;
  }
  
  public void setRetryInt(int retryInt)
  {
    this.mRetryInt = retryInt;
  }
  
  public ISshPrivateKeyCredential getPrivateKey()
  {
    return this.mPrivKey;
  }
  
  /**
   * Replaces whatever key the constructor found; a null argument clears it.
   */
  public void setmPrivKey(ISshPrivateKeyCredential pk)
  {
    this.mPrivKey = pk;
  }
  
  public IClientObject getClientObject()
  {
    return this.mClientObject;
  }
  
  public void setClientObject(IClientObject co)
  {
    this.mClientObject = co;
  }
}
