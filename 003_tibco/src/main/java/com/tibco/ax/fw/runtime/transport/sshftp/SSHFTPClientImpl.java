/*
 * Uploads, downloads, lists, deletes and renames files on a remote SFTP server through SSH tunnels
 * that a single static SshTunnelManager supplies to every instance. init, called by both
 * constructors, parses the sshftp URL into peer, port and remote directory, resolves the host key
 * and loads any custom script. Each execute* method builds an SSHFTPCommand with a numeric code
 * and passes it to executeCmd, which fetches a tunnel, attaches the pending payload, runs the
 * operation and turns the outcome into an FTP-style numeric reply instead of throwing. Custom
 * scripts share state with the client through get and put, and can swap the keys with
 * setPeerPublicKey and setHostPrivateKey. Uploads depend on call order: readFromDisk or
 * readFromObject must store the payload in the data field before executeCmd copies it into the
 * command.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.ssh2.SSH2SFTP;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.IFtpFlavorTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBPGPSSHHandlerForScript;
import com.tibco.ax.fw.runtime.outbound.impl.OBPGPSSHHandlerForScript;
import com.tibco.ax.fw.runtime.outbound.transport.sshftp.SshFtpPutConfigWrapper;
import com.tibco.ax.fw.runtime.transport.IClientObject;
import com.tibco.ax.fw.runtime.transport.IClientObjectImpl;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorClient;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorReply;
import com.tibco.ax.fw.runtime.transport.ReplyMap;
import com.tibco.ax.fw.runtime.util.FileFilterList;
import com.tibco.ax.fw.runtime.util.UserLogAccess;
import com.tibco.ax.fw.runtime.util.UserLogAccessImpl;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The Client implementation class. It contains all the commands for
 * the FTP Put/Get processing.
 */
public class SSHFTPClientImpl implements SSHFTPClient, IFTPFlavorClient, SshConstants, IControlledJob {


   // Reply code returned when the connection was lost or an I/O error occurred.
   public static final int CONN_RETRY_ALLOWED = 599;

   /**
    * Selector values for the mode argument of getNamesOf; setRemoteDir passes NORM_REL_PATH.
    */
   private static final int PATH_ONLY   = 1;
   private static final int WILD_PATH   = 2;
   private static final int FILE_ONLY   = 3;
   private static final int PATH_NEWFILE= 4;
   private static final int NORM_REL_PATH= 5;   // Trims off leading and trailing /

   /**
    * Created once by the static initializer and shared by every client; executeCmd and
    * fetchPeerCred both go through it.
    */
   private static SshTunnelManager mTunnelMgr;
   /**
    * Holds the tunnel from the most recent fetch in executeCmd; destroy and the retry handlers
    * close this one.
    */
   private MTClient          sftpClient;

   private String            mHostName;
   private String            mPartnerName;
   private ISshFtpTransport  mTransp;
   private IProxyInfo        mProxyInfo;
   private UserLogAccess     mLogHandle;
   private BCTrace           mTrace;

   /**
    * Peer host and port come from the destination URL in init; the port is 22 when the URL has
    * none.
    */
   private String            mPeer;
   private int               mPort;
   /**
    * Handed to TunnelProps on every executeCmd call, so a setTimeout call affects only later
    * commands.
    */
   private int               mTimeout = 180;
   /**
    * Set only by setPeerPublicKey; any non-null value makes isOverriding true.
    */
   private ISshPublicKeyCredential peerKey    = null;
   /**
    * Comes from the wrapper constructor, from the transport's binding view in init, or from
    * setHostPrivateKey.
    */
   private ISshPrivateKeyCredential hostKey   = null;
   /**
    * True when hostKey came from the wrapper or the binding view, false after a script override;
    * isOverriding uses it to pick the tunnel credential slot.
    */
   private boolean           isKeyFromBindingView = false;
   /**
    * Set through put("retryScripts"); read back through getRetry.
    */
   private boolean           mRetry = false;
   /**
    * Set through put("deleteFileRef"); stays true unless a script changes it.
    */
   private boolean           mDeleteFile=true;

   /**
    * Null means no custom script; init fails construction if the script mode is configured but
    * this would be empty.
    */
   private byte[]            mScriptBytes;
   /**
    * Local directory used to resolve put references and passed as the local directory for list,
    * get and delete; setSourceSlot replaces it.
    */
   private String            mDirPath;
   private String            mDirPathForScript;
   /**
    * Remote directory relative to the login directory, without leading or trailing slash; an empty
    * string means no subdirectory.
    */
   private String            mDestPath="";

   /**
    * Full local path of the file being uploaded; executePutCmd recomputes it from mDirPath for
    * each reference.
    */
   private String            mSourceFileName; // to read the data from
   private String            mSourceFileNameForScript;

   private Object            mDataObj;
   private String            mTransactionID;
   private String            mOperationID;
   private String            mUserStatusCode;
   private String            mUserStatusMsg;
   /**
    * Opaque values stored by scripts through put and returned unchanged by the getters.
    */
   private Object            mAllFilesList;
   private Object            mCommonAllFilesList;

   private String            mGatewaySrcFileName;
   private String            mGatewaySrcFilePath;

   private IClientObjectImpl mClientObject;

   /*
    * Generic, transient attribute.
    * Represents data to work with (source or output).
    */
   private Object data;
   /**
    * Created lazily by setReplies; replies from executeGetCmd build up here for the life of this
    * client.
    */
   private ReplyMap mReplies;

   private OBPGPSSHHandlerForScript mOBScriptPgpHandler;
   private IBPGPSSHHandlerForScript mIBScriptPgpHandler;
   /**
    * When true, replies to a get carry the transport URL plus the file name as their file path.
    */
   private boolean mIncludeFullFilePath = false;

   public boolean getIncludeFullFilePath() {
       return mIncludeFullFilePath;
   }

   public void setIncludeFullFilePath(boolean mIncludeFullFilePath) {
       this.mIncludeFullFilePath = mIncludeFullFilePath;
   }

   /**
    * Constructs a Client from the put configuration wrapper.
    */
   public SSHFTPClientImpl(SshFtpPutConfigWrapper wrapper, BCTrace trace)
   {
      // Because the wrapper supplies hostKey, init marks it as a binding-view key, so isOverriding
      // stays false until a script sets keys.
      mHostName    = wrapper.getHostName();
      mPartnerName = wrapper.getPartnerName();
      mDirPath     = wrapper.getRootDir();
      mTransp      = wrapper.getTransport();
      mProxyInfo   = wrapper.getProxyInfo();
      mLogHandle   = wrapper.getLogAccess();
      mTrace       = trace;
      hostKey      = wrapper.getPrivateKey();
      init();
   }

   /**
    * Constructs a Client from individual parameters.
    */
   public SSHFTPClientImpl(
         String        hostName,
         String        partnerName,
         String        outputDir,
         ISshFtpTransport   trInfo,
         IProxyInfo    proxyInfo,
         UserLogAccessImpl logHandle,
         BCTrace       trace)
   {
      // hostKey stays null here, so init looks for the key on the transport's container.
      mHostName     = hostName;
      mPartnerName  = partnerName;
      mDirPath      = outputDir;
      mTransp       = trInfo;
      mProxyInfo    = proxyInfo;
      mLogHandle    = logHandle;
      mTrace        = trace;

      init();
   }

   /**
    * Returns the host name.
    */
   public String getHostName()
   {
      return mHostName;
   }

   public String getPartnerName()
   {
      return mPartnerName;
   }

   public IFtpFlavorTransport getTransport()
   {
      return mTransp;
   }

   public String getUsername()
   {
      return mTransp.getUsername();
   }

   public String getPassword()
   {
      return mTransp.getPassword();
   }

   public String getHost()
   {
      return mPeer;
   }

   public int getPort()
   {
      return mPort;
   }

   public int getTimeout()
   {
      return mTimeout;
   }

   public void setTimeout(int timeout)
   {
      mTimeout = timeout;
   }

   public boolean useProxyServer()
   {
      // A proxy counts as configured only when both the proxy info and its host are non-null.
      return null != mProxyInfo && null != mProxyInfo.getHost();
   }

   public boolean isScript() {
      return null != mScriptBytes;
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

   public void aeTrace(String role, String msgcode, String desc, String trackingInfo)
   {
      // For example role "INFO", code "X1", desc "done" and tracking "tr" produce "[X1] done -
      // tr"; a role other than the four exact strings writes nothing.
      String tracemsg = "["+msgcode+"] "+desc+" - "+trackingInfo;
      if ("INFO".equals(role) ) {
         mTrace.info (tracemsg);
      } else if ("ERROR".equals(role) ) {
         mTrace.error(tracemsg);
      } else if ("WARN".equals(role) ) {
         mTrace.warn (tracemsg);
      } else if ("DEBUG".equals(role) ) {
         mTrace.debug(tracemsg);
      }
   }

   public String getRemoteDir() {
      return mDestPath;
   }

   public void setRemoteDir(String relativePath) {
       // A null argument keeps the current remote directory.
       if (relativePath == null) return;

       // Normalize and trim off leading and trailing /
       relativePath = getNamesOf (relativePath, null, null, NORM_REL_PATH);
       // For example "/in/data/" becomes "in/data" and "/" becomes ""; only one trailing slash is
       // removed, so "in//" becomes "in/".
       mDestPath = relativePath.equals ("")? "" : relativePath;
   }

   public String getName()
   {
      return "SSHFTPClientImpl";
   }

   public boolean getRetry()
   {
      return this.mRetry;
   }

   public SSHFTPReply getUserReply()
   {
      // Builds the reply from the status code and message set by the custom script.
      SSHFTPReplyImpl rep = new SSHFTPReplyImpl();
      try {
         // With no status code from the script the reply is 200; a value that Integer cannot
         // parse, such as "abc" or " 250", gives 500 with the bad value in the message.
         rep.mRetCode = (mUserStatusCode == null)? 200: new Integer(mUserStatusCode).intValue();
         rep.mRetMsg = this.mUserStatusMsg;
      } catch (NumberFormatException nfe) {
         rep.mRetCode = 500;
         rep.mRetMsg = "Specified reply code from custom script is incorrect: "+mUserStatusCode+". ";
         if (mUserStatusMsg != null) {
            String orig = "Original reply message is: "+mUserStatusMsg;
            rep.mRetMsg += orig;
         }
      }
      return rep;
   }

   public void setTransactionID(String trID)
   {
      mTransactionID = trID;
   }

   public void setOperationID(String opID)
   {
      mOperationID = opID;
   }

   public void setDataObj(Object obj)
   {
      mDataObj = obj;
   }

   public void setGatewaySrcFileName(String fileName)
   {
        mGatewaySrcFileName = fileName;
   }

   public void setGatewaySrcFilePath(String filePath)
   {
        mGatewaySrcFilePath = filePath;
   }

   public String getUserStatusCode()
   {
      return mUserStatusCode;
   }

   public String getUserStatusMsg()
   {
      return this.mUserStatusMsg;
   }

   /**
    * Returns all files list, as set on behalf of custom script.
    */
   public Object getAllFilesList()
   {
      return mAllFilesList;
   }

   /**
    * Returns the common all files list, as set on behalf of custom script.
    */
   public Object getCommonAllFilesList()
   {
      return mCommonAllFilesList;
   }

   /**
    * Returns the delete file indicator.
    */
   public boolean getDeleteFile()
   {
      return mDeleteFile;
   }


   /**
    * Gets information. Used by custom script for listed properties.
    */
   public Object get(String keyName) {
      // Unknown keys return null; "getTmpDir" returns mDirPath, which setSourceSlot may have
      // replaced.
      Object returnValue = null;

      if(keyName.equals("tpName"))        returnValue = mPartnerName;
      else if(keyName.equals("hostName")) returnValue = mHostName;
      else if(keyName.equals("logObj"))   returnValue = mLogHandle;
      else if(keyName.equals("ftpObj"))   returnValue = this;
      else if(keyName.equals("obPGPHandler"))   returnValue = mOBScriptPgpHandler;
      else if(keyName.equals("ibPGPHandler"))   returnValue = mIBScriptPgpHandler;

      else if(keyName.equals("srcFileName")) returnValue = mSourceFileNameForScript;
      else if(keyName.equals("srcFilePath")) returnValue = mDirPathForScript;
      else if(keyName.equals("gatewaySrcFileName")) returnValue = mGatewaySrcFileName;
      else if(keyName.equals("gatewaySrcFilePath")) returnValue = mGatewaySrcFilePath;
      else if(keyName.equals("transactionID"))  returnValue = mTransactionID;
      else if(keyName.equals("operationID"))    returnValue = mOperationID;
      else if(keyName.equals("getTmpDir"))      returnValue = mDirPath;
      else if(keyName.equals("dataObj"))        returnValue = mDataObj;

      return returnValue;
   }

   /**
    * Set the outbound PGP handler.
    */
   public void setOBScriptPgpHandler( OBPGPSSHHandlerForScript handler) {
      mOBScriptPgpHandler = handler;
      // The handler gets a reference back to this client so it can use its connection and state.
      mOBScriptPgpHandler.setFTPClient(this);
   }

   /**
    * Set the inbound PGP handler.
    */
   public void setIBScriptPgpHandler( IBPGPSSHHandlerForScript handler) {
      mIBScriptPgpHandler = handler;
      mIBScriptPgpHandler.setFTPClient(this);
   }

   /**
    * Internally keeps the source path and the source name.
    */
   public void setSourceSlot(String fullsrc) {
      // For "/tmp/out/a.txt" the script sees path "/tmp/out" and name "a.txt"; mDirPath is also
      // replaced, so later reference puts resolve from that directory.
      File ref = new File(fullsrc);
      mDirPathForScript = ref.getParent();
      mDirPath = mDirPathForScript;
      mSourceFileNameForScript = ref.getName();
      mSourceFileName = fullsrc;
   }

   /**
    * Puts information, such as deleteFileRef and allFiles.
    */
   public void put(String keyName, Object value)
   {
      // A null key or value is ignored, so a stored value cannot be cleared through put.
      if (null == keyName || null == value) return;

      if(keyName.equals("retryScripts")) {
         // Accepts a Boolean, or a String parsed by the Boolean constructor (true only for "true",
         // any case); any other type leaves the flag unchanged.
         if(value instanceof Boolean)
            this.mRetry = ((Boolean)value).booleanValue();
         else if(value instanceof String)
            this.mRetry = new Boolean((String)value).booleanValue();
      } else if(keyName.equals("userStatusCode")) try {
         // A non-String value fails the cast and falls back to toString, so an Integer 250 is
         // stored as "250".
         mUserStatusCode = (String)value;
      } catch (Exception e) {
         mUserStatusCode = value.toString();
      } else if(keyName.equals("userStatusMsg")) {
         // Unlike the status code, a non-String message is cast directly and the
         // ClassCastException reaches the caller.
         mUserStatusMsg = (String)value;
      } else if(keyName.equals("allFiles")) {
         mAllFilesList = value;
      } else if(keyName.equals("common.allFiles")) {
         mCommonAllFilesList = value;
      } else if(keyName.equals("deleteFileRef")) {
         if(value instanceof Boolean)
            this.mDeleteFile = ((Boolean)value).booleanValue();
         else if(value instanceof String)
            this.mDeleteFile = new Boolean((String)value).booleanValue();
      }
   }

   public final boolean isErr(int reply)
   {
      // Integer division keeps the hundreds digit: 250 gives 2 and is not an error, while 99 gives
      // 0 and 550 gives 5, both errors; only 100 to 399 count as success.
      reply /= 100;
      return 1 > reply || 3 < reply;
   }

   /**
    * Executes 'list' command.
    */
   public SSHFTPReply executeListCmd(String pathname) throws Exception
   {
      // 1. Issue dir (list)
      // 2. Filter per pathname, using wildcard matching.
      SSHFTPCommand c = null;
      SSHFTPReplyImpl rep = null;
      try {
         // Code 10 is the list command in executeCmd; the listing covers mDestPath, not pathname.
         c = new SSHFTPCommand(10, null, null, pathname, mDestPath, null, mDirPath);
         rep = (SSHFTPReplyImpl)executeCmd(c);
         Vector fas = rep.getRemoteFileList();
         Vector replies = new Vector();
         // The converted pattern is anchored with ^ and $ below, so it must match the whole file
         // name.
         pathname = MiscUtil.wildcard2Regex(pathname);
         // A null listing, as from a failed list, leaves an empty result while keeping the failure
         // code.
         for (int idx=0; fas!=null && idx<fas.size(); idx++) {
            FileAttr fa = (FileAttr)fas.get(idx);
            if (fa.getName().matches("^"+pathname+"$"))
               replies.add(fa);
         }
         // Only the listing is replaced; the return code and message of the list command stay as
         // they were.
         rep.mRemoteList = replies;
      } catch(Exception e) {
         // Any failure is rethrown as a plain Exception carrying only the message.
         throw new Exception("executeListCmd() error: "+e.getMessage());
      }

      return rep;
   }

   /**
    * Gets a single file; wildcards are not allowed, use executeMgetCmd() for them.
    */
   public SSHFTPReply executeGetCmd(String pathname) throws Exception
   {
      // Only '*' is rejected; other characters, including '?', pass as a literal file name.
      if (null == pathname) {
         throw new Exception("Filename needs to be specified");
      } else if (pathname.indexOf("*") >= 0) {
         throw new Exception("executeGetCmd() can get only single file. Use executeMgetCmd() instead");
      }

      SSHFTPCommand c = null;
      SSHFTPReply rep = null;
      c = new SSHFTPCommand(11, null, null, pathname, mDestPath, null, mDirPath);

      rep = executeCmd(c);
      // Both success and error replies are recorded under their file name, which executeCmd sets
      // only on a successful get.
      setReplies (rep);
      return rep;
   }

   /**
    * Executes get or mget command .
    */
   public SSHFTPReply[] executeGetOrMgetCmd(String uriWithMask)
                    throws Exception
   {
        if(uriWithMask == null) {
            throw new BCRuntimeException("Filename must not be null");
        }

        SSHFTPReply [] reply = null;
        // The presence of '*' alone decides between one get and a listing-driven mget.
        if( uriWithMask.indexOf("*") != -1 ) {
            reply = executeMgetCmd(uriWithMask);
        } else {
            reply = new SSHFTPReply[1];
            reply[0] = executeGetCmd(uriWithMask);
        }
        return reply;
   }

   /**
    * Executes mget command. It gets more than one file at one go.
    */
   public SSHFTPReply[] executeMgetCmd(String pathname) throws Exception
   {
      if(pathname == null) {
         throw new BCRuntimeException("Filename must not be null");
      }

      SSHFTPReply rep = null;
      ReplyMap rmap = new ReplyMap();
      try {
         // Lists the whole remote directory and filters locally; each match then triggers a
         // separate get, and so a separate tunnel fetch.
         rep = executeListCmd("*");     // Get all files for Mget
         Vector fas = rep.getRemoteFileList();
         // An error code with no listing means the list itself failed.
         if (rep.getReturnCode() >= 500 && (null == fas || fas.size() == 0)){
            // Command 0 makes the message end in " [0]".
            SSHFTPReply reperr = getErrorConnectionStatus (0, rep.getReturnMsg());
            SSHFTPReply[] reperrs = new SSHFTPReply[1];
            reperrs[0] = reperr;
            return reperrs;
         }

         Vector replies = new Vector();
         pathname = MiscUtil.wildcard2Regex(pathname);
         for (int idx=0; idx<fas.size(); idx++) {
            FileAttr fa = (FileAttr)fas.get(idx);
            // Only regular files are fetched; directories that match the pattern are skipped.
            if (fa.isFile() && fa.getName().matches("^"+pathname+"$")) {
               rep = executeGetCmd(fa.getName());
               replies.add(rep);
               rmap.add (rep.getFileName(), rep);
            }
         }

         // No matching file gives an empty array, not an error reply.
         IFTPFlavorReply[] allreps = (SSHFTPReply[]) replies.toArray(new SSHFTPReply[0]);
         rmap.setAllReplies(allreps);
         return (SSHFTPReply[]) allreps;

      } catch (Exception e) {
         // Any exception, including one from a get, becomes a single 500 reply instead of being
         // thrown.
         if (this.isTracing())
            mTrace.error("Exception thrown during executeMgetCmd(): "+e.getMessage());
         SSHFTPReply reperr = getErrorConnectionStatus (0, e.getMessage());
         SSHFTPReply[] reperrs = new SSHFTPReply[1];
         reperrs[0] = reperr;
         return reperrs;
      }
   }

   /**
    * Adds to mReplies, so replies from earlier gets on this client remain alongside new ones.
    */
   private void setReplies (SSHFTPReply rep)
   {
      ReplyMap rmap = null;

      if (mReplies == null)
         rmap = new ReplyMap();
      else
         rmap = mReplies;
      rmap.add (((SSHFTPReplyImpl)rep).getFileName(), rep);

      mReplies = rmap;
   }

   private void setReplies (ReplyMap reps)
   {
      if (mReplies == null) mReplies = reps;
      else mReplies.addMap (reps.getMap());
   }

   public ReplyMap getReplies()
   {
      return mReplies;
   }

   /**
    * Executes put command.
    */
   public SSHFTPReply executePutCmd(String pathname) throws Exception
   {
      // pathname serves as both the local file under mDirPath and the remote name.
      return executePutCmd(pathname, pathname, false);
   }

   public SSHFTPReply executePutCmd(String pathname, boolean append ) throws Exception
   {
      return executePutCmd(pathname, pathname, append);
   }

   public SSHFTPReply executePutCmd(String inputdata, String remotefilename) throws Exception
   {
      // A String given with a remote name is always treated as a local file reference.
      return executePutCmd(inputdata, true, remotefilename, false);
   }

   public SSHFTPReply executePutCmd(String inputdata, String remotefilename, boolean append) throws Exception
   {
       return executePutCmd(inputdata, true, remotefilename, append);
   }

   public SSHFTPReply executePutCmd(Object inputdata, boolean isreference, String remotefilename) throws Exception
   {
      return executePutCmd(inputdata, isreference, remotefilename, false);
   }

   /**
    * Generic put that stores (17) or appends (18).
    * The parameter inputdata must not be null, or an empty byte[], and it accepts input types:
    *   1. String, either the name of a source file under the root dir (wildcard not allowed)
    *      or, if not a reference, the data itself
    *   2. InputStream
    *   3. byte[]
    */
   public SSHFTPReply executePutCmd(Object inputdata, boolean isreference, String remotefilename, boolean append)
                      throws Exception
   {
       // A null input returns a 501 reply rather than throwing.
       if (null == inputdata){
          SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
          repImpl.mRetCode = 501;
          repImpl.mRetMsg = "The specified object to send is empty.";
          return repImpl;
       }
       if(mTrace.isDebug()) {
          mTrace.debug("ExecutePutCmd() input: "+inputdata.getClass());
          mTrace.debug("ExecutePutCmd() reference: "+isreference);
          mTrace.debug("ExecutePutCmd() remote file: "+remotefilename);
       }
       // A null remote name falls to the else branch and returns 501.
       if((inputdata != null) && (remotefilename != null)) {
          if (inputdata instanceof String) {
             // The wildcard check applies only to references; literal String data may contain '*'.
             if (isreference && ((String)inputdata).indexOf("*") >= 0) {
                throw new Exception("executePutCmd() can put only single file. Use executeMputCmd() instead.");
             }

             if( isreference ) {
                // For example mDirPath "/data/out" and input "a.txt" give "/data/out/a.txt" with a
                // Unix separator; with no root directory the input is used as the path.
                mSourceFileName = (  mDirPath != null && !mDirPath.equals("") ) ?
                                       mDirPath+File.separator+inputdata : ""+inputdata;
                File f = new File(mSourceFileName);
                if (!f.exists()){
                   SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
                   repImpl.mRetCode = 501;
                   repImpl.mRetMsg = "Specified reference is not found: "+mSourceFileName;
                   return repImpl;
                }
                // Keeps only the file name part.
                remotefilename  = MiscUtil.getNormalizedString(new File(remotefilename).getName());
                // Opens a FileInputStream as the payload; it is closed after executeCmd returns.
                readFromDisk(mSourceFileName );
             } else {
                // The String itself becomes the payload, with no file lookup.
                readFromObject( inputdata );
             }
          } else if (inputdata instanceof InputStream) {
             readFromObject( inputdata );
          } else if (inputdata instanceof byte []) {
             // An empty array returns 501 before anything is sent.
             if(((byte [])inputdata).length == 0){
                SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
                repImpl.mRetCode = 501;
                repImpl.mRetMsg = "Empty byte[ ] for SSHFTP Put.";
                return repImpl;
             }
             readFromObject( inputdata );
          }
          // else leave the current data as is
          int cmd = append? 18: 17;
          // No local directory is passed because the payload already sits in data.
          SSHFTPCommand c = new SSHFTPCommand(cmd, null, null, remotefilename, mDestPath, null, null);

          SSHFTPReply rep = executeCmd(c);
          // Only FileInputStream payloads are closed here; another InputStream stays open for its
          // caller.
          if( data instanceof FileInputStream ) {
             ((FileInputStream)data).close();
          }
          return rep;
       } else {
          SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
          repImpl.mRetCode = 501;
          repImpl.mRetMsg = "No data and/or output filename has been specified for FTP Put.";
          return repImpl;
       }
   }

   /**
    * Executes mput command.
    * Basically it puts more than one file at one time.
    */
   public SSHFTPReply[] executeMputCmd(String pathname)
                      throws Exception
   {
      // Get the output Directory and expand the pathname into files
      // and issue them one by one.
      String dirName = mDirPath;

      // With no root directory the method returns null.
      SSHFTPReply [] reps = null;
      if (dirName != null) {
         File dirForPut = new File(dirName);
         if (dirForPut.exists()) {
            // Lists the local root directory through FileFilterList built from the pattern.
            FileFilterList filter = new FileFilterList(pathname);
            String[] fileNamesForPut = dirForPut.list(filter);
            int len = fileNamesForPut.length;
            // No matching local file gives a single 501 reply.
            if(len == 0){
               reps = new SSHFTPReply[1];
               SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
               repImpl.mRetCode = 501;
               repImpl.mRetMsg = "Specified filename "+pathname+" not found in directory: "+dirName;
               reps[0] = repImpl;
            } else {
               reps = new SSHFTPReply[len];
            }
            for (int f=0; f < len; f++) {
               SSHFTPReply rep;
               mSourceFileName = dirName + "/" + fileNamesForPut[f];
               // Each file is uploaded under its own name with its own reply; a failure on one
               // does not stop the rest.
               rep = executePutCmd(fileNamesForPut[f]);
               reps[f] = rep;
            }
         } else {
            // Reached only when the directory is missing, so it is created for later calls, while
            // this call still returns 501.
            if (! (dirForPut.isDirectory() && dirForPut.exists() )) {
               dirForPut.mkdirs();
            }
            reps = new SSHFTPReply[1];
            SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
            repImpl.mRetCode = 501;
            repImpl.mRetMsg = "Specified filename "+pathname+" not found in directory: "+dirName;
            reps[0] = repImpl;
         }
      }
      return reps;
   }

   /**
    * Executes append command.
    */
   public SSHFTPReply executeAppendCmd(String pathname) throws Exception
   {
      // Appends the local file under mDirPath to a remote file of the same name.
      return executePutCmd(pathname, true);
   }

   /**
    * Executes delete command.
    */
   public SSHFTPReply executeDelCmd(String pathname) throws Exception
   {
      // Code 12 is delete; pathname is taken relative to mDestPath.
      SSHFTPCommand c = new SSHFTPCommand(12, null, null, pathname, mDestPath, null, mDirPath);

      return executeCmd(c);
   }

   /**
    * Executes mdelete command (mget without download).
    */
   public SSHFTPReply[] executeMdelCmd (String pathname) throws Exception
   {
      SSHFTPReply rep = null;
      try {
         // The listing is already filtered by the pattern; the loop below adds the regular-file
         // check before deleting each entry.
         rep = executeListCmd (pathname);    // List the matching files.
         Vector fas = rep.getRemoteFileList();
         Vector replies = new Vector();
         pathname = MiscUtil.wildcard2Regex(pathname);
         for (int idx=0; idx<fas.size(); idx++) {
            FileAttr fa = (FileAttr)fas.get(idx);
            if (fa.isFile() && fa.getName().matches("^"+pathname+"$")) {
               rep = executeDelCmd (fa.getName ());
               replies.add(rep);
            }
         }
         // No match gives an empty array; any exception becomes one 500 reply in the catch.
         return (SSHFTPReply[]) replies.toArray(new SSHFTPReply[0]);

      } catch (Exception e) {
         if (this.isTracing())
            mTrace.error("Exception thrown during executeMdelCmd(): "+e.getMessage());
         SSHFTPReply reperr = getErrorConnectionStatus (0, e.getMessage());
         SSHFTPReply[] reperrs = new SSHFTPReply[1];
         reperrs[0] = reperr;
         return reperrs;
      }
   }

   /**
    * Executes mkdir command.
    */
   public SSHFTPReply executeMkdirCmd(String pathname) throws Exception
   {
      // Code 5 is mkdir, relative to mDestPath.
      SSHFTPCommand c = new SSHFTPCommand(5, null, null, pathname, mDestPath, null, null);
      SSHFTPReply rep = executeCmd(c);
      return rep;
   }

   /**
    * Executes the rename (move) command.
    */
   public SSHFTPReply executeRenameCmd(String oldpath, String newpath) throws Exception
   {
      // Code 13 is rename; the new name travels as the command argument, and the reply message
      // shows both names under the remote directory.
      SSHFTPCommand c = new SSHFTPCommand(13, newpath, null, oldpath, mDestPath, null, null);
      SSHFTPReply rep = executeCmd(c);
      return rep;


   }

   /**
    * Executes rmdir command.
    */
   public synchronized SSHFTPReply executeRmdirCmd(String pathname) throws Exception
   {
      // Code 14 is rmdir, relative to mDestPath.
      SSHFTPCommand c = new SSHFTPCommand(14, null, null, pathname, mDestPath, null, null);
      SSHFTPReply rep = executeCmd(c);
      return rep;
   }

   /**
    * Builds a 500 reply tagged with the command code, so command 17 with message "x" reads "x
    * [17]".
    */
   SSHFTPReply getErrorConnectionStatus(int cmd, String msg){
      SSHFTPReplyImpl repImpl = new SSHFTPReplyImpl();
      repImpl.mRetCode = 500;
      repImpl.mRetMsg = msg + " ["+ cmd + "]";
      return repImpl;
   }

   /**
    * Returns the full remote file path when enabled and a remote dir is set, else an empty string.
    */
   private String getFullFilePath (String fileName) {
      if (getIncludeFullFilePath() && mDestPath != null && mDestPath.length() > 0)
         return (mTransp.getUrl() + "/" + fileName);
      else
         return "";
   }

   /**
    * The single way to execute operations to the Server.
    * All exceptions and errors are captured; a lost connection or
    * an SFTP failure is retried up to three times.
    */
   SSHFTPReply executeCmd(SSHFTPCommand c)
   {
      SSHFTPReplyImpl rep = null;

      // Full path for display only, of the attempted operation.
      String remotedir = (c.mFileDir == null || "".equals(c.mFileDir))? "" : c.mFileDir + "/";
      String fullpath = remotedir + c.mFileName; // remotedir already has a trailing slash if not empty

      // Built once per call and reused across attempts, so credentials set on an earlier attempt
      // remain.
      TunnelProps props  = new TunnelProps (mTransp, mTimeout);
      boolean retry=true;
      // Up to three attempts; only a disconnect or a general SFTP exception sets retry, and every
      // other outcome returns at once.
      int attempt = 3;
      while (attempt > 0 && retry)  {
         boolean atWork = false;
         try {
            // Each attempt starts without retry; only the retrying catch blocks set it again.
            retry=false;
            
            // Prepare tunnel params:
            if (isOverriding()) {
               props.peerCred = peerKey;
               props.hostCred = hostKey;
            }
            else {
               props.hostBVCred = hostKey;
            }

            // Bail out promptly once the job has been interrupted.
            if (Thread.currentThread().isInterrupted())
               throw new IOException ("Interrupted");

            // Fetches a tunnel from the shared manager for this host, partner, peer, port and
            // credentials.
            sftpClient = mTunnelMgr.fetchTunnel( mHostName, mPartnerName, mPeer, mPort, props, mTrace );
            // Copies the pending payload into the command; for puts it must follow readFromDisk or
            // readFromObject.
            setCmdData (c);

            // atWork ensures the finally block decrements only when this increment happened, even
            // if the fetch failed earlier.
            sftpClient.addAtWork();
            atWork = true;

            switch( c.command ){
              default:
                  // Any unrecognized code, such as 0, returns 502 without touching the server.
                  return createReply(502,  "Command not implemented: " + c.command );

              case 12: // delete
                  sftpClient.remove (c);
                  return createReply(200, "File removed successfully: " + fullpath );

              case 11: // get
                  sftpClient.getFileFully (c);
                  rep = createReply(200,  "File received successfully: " + fullpath );
                  rep.mFileName = c.mFileName;
                  // Empty unless the full file path option is on and a remote directory is set.
                  rep.mFilePath = getFullFilePath(c.mFileName);
                  return rep;

              case 17: // put
                  return putFileFully( c, false );

              case 18: // append
                  return putFileFully( c, true );

              case 5: // mkdir
                  sftpClient.mkdir (c);
                  return createReply(200, "Directory created successfully: " + remotedir + c.mFileName );

              case 13: // rename
                  sftpClient.rename (c);
                  return createReply(200, "File renamed successfully: " +
                                         remotedir +  c.mFileName +
                                         " => " +
                                         remotedir + c.mArg);
              case 14: // rmdir
                  sftpClient.rmdir (c);
                  return createReply(200, "Directory removed successfully: " + remotedir + c.mFileName);

              case 10: // list
                  FileAttr[]  fas=sftpClient.getDir(c);
                  // The message shows the command's directory as given, which may be empty or
                  // null.
                  rep = createReply(200, "Directory returned successfully: " +
                                         c.mFileDir +
                                         ". " +
                                         fas.length +
                                         " entri(es).");
                  Vector v = new Vector();
                  for (int idx=0; idx<fas.length; idx++) {
                     v.add (fas[idx]);
                  }
                  rep.mRemoteList = v;
                  return rep;

            } // command
         }
         catch(SSH2SFTP.SFTPNoSuchFileException nsf)
         {
            // Missing files and missing permission map to 550 and 553 and are not retried.
            return createReply( 550, "Remote file (or path) not found: " + fullpath );
         }
         catch( SSH2SFTP.SFTPPermissionDeniedException pde )
         {
            return createReply(553, "Insufficient privileges: " + fullpath);
         }
         catch( SSH2SFTP.SFTPEOFException eofe )
         {
            // EOF and unsupported operations return 500 at once.
            return createReply(500, "EOF Exception: " + fullpath);
         }
         catch( SSH2SFTP.SFTPUnsupportedException une )
         {
            return createReply(500, "Unsupported operation: " + fullpath + ", " + une.getMessage());
         }
         catch( SSH2SFTP.SFTPDisconnectException de)
         {
            //
            // The connection went down; bring the tunnel down and give it one more shot.
            //
            if (sftpClient != null) {
               // The tunnel is marked not ok and closed before the next attempt fetches a tunnel
               // again.
               sftpClient.setOk(false);
               sftpClient.close();
            }

            String msg = "Connection is lost" + (sftpClient == null? "" : " for session: " + sftpClient.getId());
           
            retry = true;
            // With three attempts, the third disconnect in a row returns 599.
            attempt--;

            if (mTrace.isError()) mTrace.error ("SshMgr: Unexpected Signal from Peer: SSH_FX_CONNECTION_LOST. " + msg);


            //
            // In case of the streaming put, our concern is whether the input source behind the input stream could be rewound.
            //

            if (!maybeRewind( c ))
               attempt = 0;

            // 599 equals CONN_RETRY_ALLOWED, which tells the caller the whole operation may be
            // retried later.
            if (attempt == 0)
               return createReply(CONN_RETRY_ALLOWED, "SSH Exception: Connection lost");
   
         }
         catch( IOException ioe)
         {
            // Any I/O error, including the interrupt above, returns 599 without another attempt in
            // this loop.
            String msg = sftpClient == null? "" : " on session: " + sftpClient.getId();
            return createReply( CONN_RETRY_ALLOWED, "An I/O error detected: " + ioe.getMessage() + msg);
         }
         catch( SSH2SFTP.SFTPException se )
         {
            String msg = se.getMessage();
            // Only changes the logged text; both kinds of SFTP exception are retried alike.
            boolean failure = (Object) se instanceof SSH2SFTP.SFTPFailureException;
            
            // Caught after the specific SFTP exceptions above, so those keep their own replies and
            // only the rest are retried here.
            retry = true; 
            attempt--;

            //
            // In any case, bring the tunnel down 
            //
            if (sftpClient != null) {
               sftpClient.setOk(false);
               sftpClient.close();
            }

            //
            // In case of the streaming put, our concern is whether the input source behind the input stream could be rewound.
            //
            if (!maybeRewind( c ))
               attempt = 0;

            // The id is still read after close so the log can name the tunnel.
            String id = sftpClient == null? null : sftpClient.getId();
            String adv = (failure ? "Unexpected Signal from Peer: SSH_FX_FAILURE" : msg ) +
                         (id == null? "" : " Tunnel: " + id);

            if (mTrace.isError()) mTrace.error ("SshMgr: " + adv);
            
            // After the last attempt the code 599 matches CONN_RETRY_ALLOWED.
            if (attempt == 0)
               return createReply(599, "SSH Exception: " + adv);
         }
         catch(Throwable e) 
         {
            //
            // Any other exception is reported as an error reply.
            //
            if (isTracing())  mTrace.error(e);
            // Any other throwable gives 500 with the command code appended, for example " [11]"
            // for a get.
            return getErrorConnectionStatus (c.command, e.getMessage());
         }
         finally
         {
            // Runs after every attempt, including those that retry.
            if (atWork && sftpClient != null)
               sftpClient.removeAtWork();
            
            // Dispose of the tunnel immediately when caching is disabled
            // through the system property for this partner.
            String isSshTunnelCachedDisabled = System.getProperty(mPartnerName + ".sshftp.cache.disabled", "false");
            // For partner "P1", the system property "P1.sshftp.cache.disabled" set to "true" in
            // any case makes the tunnel close once no channel is at work on it.
            if (StringUtils.equalsIgnoreCase("true", isSshTunnelCachedDisabled)) {
               if (sftpClient != null && sftpClient.channelsAtWork() == 0) {
                  destroy();
               }
            }
         }
      } // while 

      return rep; 
   }

   /**
    * Return false in case of a rewind failure, thus indicating
    * that retry attempt (if any) should abandoned.
    */
   private boolean maybeRewind (SSHFTPCommand c)
   {
      // Only stream payloads need a reset; a String or byte[] can be sent again as is. A
      // FileInputStream does not support reset, so a file reference upload fails over to no retry.
      if (c.mPayload instanceof InputStream) {
         try {
            ((InputStream)c.mPayload).reset();
         }
         catch (Exception e) { return false;}
      }
      return true;
   }

   /**
    * Sends or appends the 'mPayload' data of the command.
    */
   private SSHFTPReplyImpl putFileFully( SSHFTPCommand c, boolean append) throws Exception
   {
      // Sends c.mPayload; with a null directory the message reads "/a.txt" for file "a.txt".
      sftpClient.putFileFully (c, append);
      String dir = c.mFileDir == null? "" : c.mFileDir;
      String mode = append? "appended" : "sent";
      return createReply( 200, "File " + mode + " successfully: " + dir+"/"+c.mFileName);
   }

   private SSHFTPReplyImpl createReply(int code, String msg) {

      SSHFTPReplyImpl rep =  new SSHFTPReplyImpl();
      rep.mRetCode = code;
      rep.mRetMsg = msg;
      return rep;
   }

   /**
    * Resolves the host key, from the binding view if not given,
    * parses the destination URL into peer, port and remote dir,
    * and loads the custom script if configured.
    */
   private void init() {

      String dest = null;
      try {

         // A key given by the wrapper constructor counts as a binding-view key, so isOverriding
         // stays false for it.
         if (hostKey != null) {
            isKeyFromBindingView = true;
         }
         else
         {
            // When the container is not a binding view, hostKey stays null and the flag stays
            // false.
            Object part = mTransp.getContainer();
            if (part instanceof IProtocolBindingView) {
                 IProtocolBindingView pv = (IProtocolBindingView)part;
                 hostKey = pv.getSshAuthenticationKey();
                 isKeyFromBindingView = true;
            } 
         }

         dest = mTransp.getUrl();
         if (dest == null || dest.length() <= 0) {
            throw new B2BRuntimeException("SSHFTP destination URL is empty.");
         }

         mTrace.debug("SSHFTPClient::init() using URL: "+dest);

         if(!dest.startsWith(mTransp.getProtocolPrefix())) {
            throw new B2BRuntimeException("Destination URL should start with sshftp://");
         }

         // Replace the sshftp prefix so the URL class can parse the rest.
         dest = dest.replaceFirst(mTransp.getProtocolPrefix(), "http://");
         URL du = new URL(dest);

         mPeer = du.getHost();

         int p = du.getPort();
         // URL.getPort returns -1 when no port is given, which maps to 22.
         mPort = p >= 0? p : 22;
         // An empty URL path gives an empty remote directory.
         setRemoteDir(du.getPath());

      } catch (MalformedURLException mue) {
         // Only URL parse failures are converted here; the B2BRuntimeExceptions above pass through
         // unchanged.
         throw new B2BRuntimeException("Incorrect SSHFTP destination URL: "+dest);
      }

      // Get the custom script if present.
      if (mTransp.getMaskOption() == BCIOMaskOption.SCRIPTS)
      {
         // In script mode a missing or empty script aborts construction.
         IUploadedFile script = mTransp.getScriptsFile();
         mScriptBytes = script == null? null : script.getContent();
         if (mScriptBytes == null || mScriptBytes.length == 0){
            throw new B2BRuntimeException("Custom script mode is configured but no custom script data is available.");
         }
      }
   }

   private boolean isTracing() {
        return null != mTrace;
   }

   /**
    * Sets peer public key in case of override.
    */
   public void setPeerPublicKey(String peerPublicKeyName)
   {
      // Looks up the partner profile and credential by name; a credential of a different type
      // fails the cast with ClassCastException.
      IParticipant partner = mTransp.getItemStore().getRepository().getPProfileStore().getProfileByName(mPartnerName);
      ICredential cred = partner.getCredentialByName(peerPublicKeyName);
      if(null == cred) {
         throw new B2BRuntimeException("Custom script attempted to assign a non-existing certificate credential '"+peerPublicKeyName+"' to partner '"+partner.getName()+"'.");
      }
      // A non-null peer key makes isOverriding true for every later command on this client.
      peerKey = (ISshPublicKeyCredential) cred;
   }

   /**
    * Sets host private key in case of override.
    */
   public void setHostPrivateKey(String hostPrivateKeyName)
   {
      IParticipant host = mTransp.getItemStore().getRepository().getPProfileStore().getProfileByName(mHostName);
      ICredential cred = host.getCredentialByName(hostPrivateKeyName);
      if(null == cred){
         throw new B2BRuntimeException("Custom script attempted to assign a non-existing key credential '"+hostPrivateKeyName+"' to host '"+host.getName()+"'.");
      }
      hostKey = (ISshPrivateKeyCredential)cred;
      // Clearing the flag makes isOverriding true, so the next executeCmd puts this key in the
      // host credential slot.
      isKeyFromBindingView = false;
   }

   /**
    * Returns one of different vals it picks up based on the 'mode' parameter value:
    *    1. path or dir
    *    2. path and wildcard
    *    3. file only
    *    4. path/newfile
    *    5. normalized relative path
    */
   private String getNamesOf( String path, String newFileName, String prefix, int mode )
   {
      if (path==null) return null;
      // Trims off the leading /
      path = path.replaceAll ("^\\s*/", "");

      // Index of the last slash after the leading one is removed; -1 means no directory part.
      int idx = path.lastIndexOf ("/");
      String p = null;
      String f = null;

      if (mode == NORM_REL_PATH) {  // trim off trailing /, no parsing is performed
         int len = path.length();
         if (idx != -1 && idx==len-1) path=path.substring (0, len-1);
      }
      else {
         // For "a/b/c.txt", p is "a/b" and f is "c.txt"; for "a/b/", f is ""; for "c.txt", p is ""
         // and f is the whole path.
         p = idx == -1? "" : path.substring (0, idx); // Dir - no slash.
         f = idx == -1? path : idx == path.length()-1? "" : path.substring (idx+1);
      }

      switch (mode) {
         case PATH_ONLY   : return p;
         case WILD_PATH   : return (p.equals ("")? "" : p + "/") + "*";
         case FILE_ONLY   : return f;
         // "a/b/c.txt" with new name "d.txt" gives "a/b/d.txt"; a null new name leaves only the
         // directory and slash.
         case PATH_NEWFILE: return (p.equals ("")? "" : p + "/") + (newFileName == null? "" : newFileName);

         case NORM_REL_PATH : // the prefix, if any, is prepended to a non-empty path
            // With prefix "x/" the path "in" becomes "x/in", while an empty path stays empty.
            return (prefix == null || path.equals ("")? "" : prefix) + path; 

         default : break;
      }

      return "";
   }

   /**
    * Gets client object.
    *
    */
   public IClientObject getClientObject()
   {
      return mClientObject;
   }

   /**
    * Sets client object.
    * Sets host and partner if they are not set.
    */
   public void setClientObject(IClientObject co)
   {
      // A null argument keeps the current client object.
      if (null == co) return;
      if (!(co instanceof IClientObjectImpl) ){
         throw new BCRuntimeException("Client object must implement IClientObjectImpl.");
      }
      mClientObject = (IClientObjectImpl)co;
      if (co != null) {
         // Fills a missing host or partner from this client through get, leaving values already
         // set untouched.
         if (co.getHost() == null)
            mClientObject.setHost ((String)get("hostName"));
         if (co.getPartner() == null)
            mClientObject.setPartner ((String)get("tpName"));
      }
   }

   /**
    * Returns true if there's a custom script-driven override of the peer and/or host keys.
    */
   private boolean isOverriding() {
      // True when a script set a peer key, or replaced the host key through setHostPrivateKey.
      return  null != peerKey || (hostKey != null && !isKeyFromBindingView);
   }


   public static PublicKey fetchPeerCred (ISshFtpTransport trp)
   {
      // Delegates to the shared tunnel manager.
      return mTunnelMgr.fetchPeerCredential (trp);
   }

   
   static {
      // Runs once when the class loads; any exception keeps the defaults, and if only the EOF
      // property fails, for example because it is absent or not a Boolean, the life value already
      // read is kept.
      int life = 120;   // The default value, in case not set out in the conf file.
      boolean overrideEOFmessage = false;
      try {
         IRepository repo =  RuntimeBootstrap.sGetInstance().getConfigHandle();
         ISystemStore ss =  (repo == null)? null : repo.getSystemStore ();
         IServerInfo si =  (ss == null)? null : ss.getServerInfo ();
         IServerProperties props =  (si == null)? null : si.getBcProperties();
         if (props != null)
            life = props.getSshTunnelMaxCachedLife();
        if (props != null)
            overrideEOFmessage = (boolean)props.getPropertyValue ("bc.sshftp.handle.eof");
      }
      catch (Exception e) {}  // Fall back to default
      mTunnelMgr = SshTunnelManager.getInstance (life, overrideEOFmessage);
   }

   /*
    * Sets the generic data to work with.
    */
   void readFromObject( Object data )
   {
       // Stores the reference only; the next executeCmd hands the same object to the tunnel.
       this.data = data;
   }

   void readFromDisk( String fileName  ) throws Exception
   {
      String localFile = fileName;
      File file = new File( localFile );
      // A missing file leaves data as it was, so the previous payload would remain.
      if( file.exists() ) {
         FileInputStream fis = new FileInputStream( file );
         data = fis;
      }
   }

   Object getData()
   {
       return data;
   }

   void setCmdData( SSHFTPCommand c ) {
      // Every command, not only puts, receives the current data as its payload.
      c.mPayload = data;
   }


   // Destroys this particular tunnel, by closing it.
   public void destroy()
   {
      // Errors while closing are ignored; the reference is kept, so later fetches replace it.
      if (sftpClient != null) 
         try {
            sftpClient.setOk (false);
            sftpClient.close ();
         } 
      catch (Throwable t) { } // ignored
   }
}
