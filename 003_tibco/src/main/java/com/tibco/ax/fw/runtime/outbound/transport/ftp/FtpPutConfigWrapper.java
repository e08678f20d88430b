package com.tibco.ax.fw.runtime.outbound.transport.ftp;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.IFtpFlavorPutConfigWrapper;
import com.tibco.ax.fw.runtime.transport.IClientObject;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.UserLogAccessImpl;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;

import java.io.File;

/**
 * Wraps an FTP transport configured for PUT. Host, partner and protocol come from the message
 * context; retry settings and the file mask come from the transport info; timeouts and passive
 * mode come from runtime properties.
 */
public class FtpPutConfigWrapper extends TransportConfigWrapper implements IFtpFlavorPutConfigWrapper
{
	// from msg context:
	private String mHostName;
	private String mPartnerName;
	// from Transport Info:
	private String mRoot;
	private String mRemoteFileName;
	private String mGatewaySrcFileName ;
	private String mGatewaySrcFilePath ;
	private UserLogAccessImpl mLogAccess;	
	/**
	 * Passive mode is the default. The constructor that takes a message context overwrites it from
	 * the "bc.ftp.enablecmd.passive" property.
	 */
	private boolean mPassive = true;
	/**
	 * -1 means "not set". The transport applies a timeout only when it is 0 or greater, so -1
	 * keeps the client's own default.
	 */
	private int mControlTimeout = -1;
	private int mDataTimeout = -1;
	private IFtpTransport mTransport;
	
	private String mTransactionID;
	private String mDocumentID;
	private String mOperationID;
	private String mProtocolName;
	
	/**
	 * The retry interval is in seconds. The transport multiplies it by 1000 before scheduling or
	 * sleeping.
	 */
	private int mMaxRetry;
	private int mRetryInt;
	private IClientObject mClientObject;           //fesi preload
	
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Creates a wrapper for the given URL.
	 * @param url
	 */
	public FtpPutConfigWrapper(String url)
	{
		super(url, BCTransportType.FTP);
	}
	
	/**
	 * Initializes the FTPPut config wrapper.
	 * @param msgContext The message context object from which host, partner address, and info would be retrieved.
	 * @param trInfo The transport info object to be wrapped.
	 * @param trace The trace object.
	 */
	public FtpPutConfigWrapper(MessageContext msgContext, IFtpTransport trInfo, BCTrace trace)
	{
		super(msgContext, trInfo);
		mHostName = msgContext.getFromParticipantName();
		mPartnerName = msgContext.getToParticipantName();
		mProtocolName = msgContext.getProtocolName();
		// A transport that is not configured for PUT is rejected here. The base class constructor
		// has already run at this point.
		if(!trInfo.isConfiguredForPUT())
			throw new BCRuntimeException("The provided FTP transport is not configured for 'PUT' mode.");
		BCIOMaskOption maskOption = trInfo.getMaskOption();		
		this.setMaxRetry(trInfo.getRetryCount());
		this.setRetryInt(trInfo.getRetryInterval());
		// A single property sets both timeouts and defaults to 0. Because 0 is not negative, the
		// transport always applies it, so the -1 defaults survive only with the URL constructor.
		int timeout = PropertyUtil.sGetBCPropertyAsInteger("bc.ftpget.timeout", 0);
        setControlTimeout(timeout);
        setDataTimeout(timeout);
        setPassive(PropertyUtil.sGetBCPropertyAsBoolean("bc.ftp.enablecmd.passive", true));
        
        mTransport = trInfo;
        
        // These IDs are read from the context the base class kept from msgContext. Later calls to
        // setTID or setOpID overwrite the copies held here.
        this.mTransactionID = mCtx.getMessageID();
        this.mDocumentID = mCtx.getDocumentID();
        this.mOperationID = mCtx.getOperationID();
        mLogAccess = new UserLogAccessImpl(mCtx.getFromParticipant(), mCtx.getToParticipant(), true, mCtx.getAuditHandle(), mCtx.getAuditContext(), mCtx.getAuditEntry(), trace);
        // A remote file name is set only for FILEMASK with non-empty mask properties. Otherwise it
        // stays null and the transport builds a name itself.
        if(maskOption == BCIOMaskOption.FILEMASK)
		{
			String maskProperties = trInfo.getMaskProperties();
			if(StringUtil.hasLength(maskProperties))
				setRemoteFileName(maskProperties);
		}
	}
	
	/**
	 * @return the operationID, which is the logical name of the outbound operation (like 'echo').
	 */
	public String getOperationID()
	{
		return mOperationID;
	}

	/**
	 * @return the transactionID, which is the ID of the message being processed.
	 */
    @Override
    public String getTransactionID()
    {
    	return mTransactionID;
    }

    /**
	 * @return the documentID, which is the logical name of the input document (like 'EchoInput').
	 */
	public String getDocumentID()
	{
		return mDocumentID;
	}

	/**
	 * Returns the underlying {@link IFtpTransport} object.
	 * @return The embedded transport object.
     */
	public IFtpTransport getTransport()
	{
		return mTransport;
	}

	/**
	 * Returns the protocolName.
	 * @return The protocolName string.
     */
	@Override
	public String getProtocolName() {
		return mProtocolName;
	}

	/**
	 * Returns the host name.
	 * @return The host name string.
     */
	@Override
	public String getHostName()
	{
		return mHostName;
	}
	
	/**
	 * Sets the host name.
	 * @param host The host name string.
     */
	@Override
	public void setHostName(String host)
	{
		mHostName = host;
	}
	
	/**
	 * Returns the partner's name.
	 * @return The partner name string.
     */
	@Override
	public String getPartnerName()
	{
		return mPartnerName;
	}
	/**
	 * Sets the partner's name.
	 * @param partner  The partner's name string.
     */
	@Override
	public void setPartnerName(String partner)
	{
		mPartnerName = partner;
	}
		
	/**
	 * Returns the remote file name in to-partner's machine.
	 * @return The remote file name string.
     */
	@Override
	public String getRemoteFileName()
	{
		return mRemoteFileName;
	}
	/**
	 * Sets the remote file name, applying the file name mask.
	 * @param remotefile Name of the file in the remote machine.
     */
	@Override
	public void setRemoteFileName(String remotefile)
	{
		// The stored value is the masked form, so the getter may return something other than the
		// argument passed here.
		mRemoteFileName = maskFilename(remotefile);
	}

	/**
	 * Returns the gatewaySrcFileName config of the FtpTransport's Gateway
     */
	@Override
	public String getGatewaySrcFileName()
	{
		return mGatewaySrcFileName;
	}
	@Override
	public void setGatewaySrcFileName(String fname)
	{
		mGatewaySrcFileName = fname;
	}
	/**
	 * Returns the gatewaySrcFilePath config of the FtpTransport's Gateway
     */
	@Override
	public String getGatewaySrcFilePath()
	{
		return mGatewaySrcFilePath;
	}
	@Override
	public void setGatewaySrcFilePath(String fname)
	{
		mGatewaySrcFilePath = fname;
	}
	
	
	/**
	 * Returns the root directory.
	 * @return The rootdir string.
     */
	@Override
	public String getRootDir()
	{
		return mRoot;
	}

	/**
	 * Sets the root directory.
	 * @param root  An existing directory; null is ignored.
     */
	@Override
	public void setRootDir(String root)
	{
		// Null keeps the previous root. Any other value must name an existing local directory, or
		// a BCRuntimeException is thrown and the old root is kept.
		if(root == null) return;
		File tr = new File(root);
		if(tr.exists() && !tr.isDirectory())
			throw new BCRuntimeException("Specified root folder is not a directory: " + root);
		else if(!tr.exists())
			throw new BCRuntimeException("Specified root folder does not exist: " + root);

		mRoot = tr.getPath();
	}
	
	public UserLogAccessImpl getLogAccess()
	{
		return  mLogAccess;
	}
	public void setLogAccess( UserLogAccessImpl log){
		mLogAccess = log;
	}
	
    public boolean isPassive() {
		return mPassive;
	}
	public void setPassive(boolean passive) {
		mPassive = passive;
	}
	public int getControlTimeout() {
		return mControlTimeout;
	}
	public void setControlTimeout(int control) {
		mControlTimeout = control;
	}
	public int getDataTimeout() {
		return mDataTimeout;
	}
	public void setDataTimeout(int data) {
		mDataTimeout = data;
	}

	/**
	 * Returns the same field as getOperationID, so setOpID changes both.
	 */
	@Override
	public String getOpID()
	{
		return mOperationID;
	}

	/**
	 * Sets the operation ID.
	 * @param opid
	 */
	@Override
	public void setOpID(String opid)
	{
		mOperationID = opid;
	}

	/**
	 * @return the transaction ID being processed.
	 */
	@Override
	public String getTID()
	{
		// Returns the same field as getTransactionID, so setTID changes both.
		return mTransactionID;
	}

	/**
	 * Sets the transaction ID.
	 * @param tid
	 */
	@Override
	public void setTID(String tid)
	{
		mTransactionID = tid;
	}

	@Override
	public int getMaxRetry() {
		return mMaxRetry;
	}

	@Override
	public void setMaxRetry(int maxRetry) {
		mMaxRetry = maxRetry;
	}
	
	public int getRetryInt() {
		return mRetryInt;
	}

	public void setRetryInt(int retryInt) {
		mRetryInt = retryInt;
	}
	
	
	//fesi preload
	@Override
	public IClientObject getClientObject(){
		return mClientObject;
	}
	@Override
	public void setClientObject(IClientObject co){
		mClientObject = co;
	}
}
