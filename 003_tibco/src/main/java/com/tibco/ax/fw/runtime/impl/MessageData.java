/*
 * Holds one message payload, either in memory as an object (bytes, string, stream, ISFMessage,
 * response handler or other) or as a file name, plus side attributes such as tracking ID,
 * encoding, content type and the sign, encrypt and compress values. The read methods
 * getMsgAsBytes, getMsgAsString, hasLength and toString pick their branch from the runtime type of
 * mMsg. Of these, only getMsgAsBytes opens the referenced file when no in-memory payload is set.
 * Each setMessage form clears the other form of payload. A stream payload is reset to its mark
 * before and after reading when it supports marking, so later readers can read it again.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.webengine.client.DefaultResponse;
import com.tibco.ax.fw.webengine.client.IResponseHandler;
import com.tibco.plugin.runtime.om.transport.backoffice.TrackingID;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * This object encapsulates additional information about a messages that can be used by
 * message processor plugins. Support is included for both in-memory messages or 
 * messages that are written to disk.
 * <P>
 * This
 * object will either contain the message as a Java object or a reference to an
 * on-disk file that contains the message. When two or more processors in a message
 * chain both want to access raw message information they can just pull the information
 * out of this object instead of having to get all the data from the source file each time. 
 * 
 * <p>
 * If an encoding is set, any call to getMsgAsString() will attempt to return
 * a string using the encoding.
 */

public class MessageData implements Serializable, RuntimeConstants
{
    /**
     * Fixed serial version, so deserialization checks this value rather than one computed from the
     * class shape.
     */
    static final long serialVersionUID = -3799474016826254105L;
    /**
     * Chunk size for every loop that drains a stream into a ByteArrayOutputStream.
     */
    private static int BUFF_SIZE = 4096;
    
    /**
     * Process-wide payload limit shared by all instances; changed through sSetMaxPayloadSize.
     */
    public static int sMaxPayloadSize = 10240000;
    /**
     * Process-wide flag shared by all instances; changed through sSetHonorThreshold.
     */
    public static boolean sHonorThreshold = true;

	/**
	 * In-memory payload, null when the message is held only as a file reference; its runtime type
	 * selects the branch in each read method.
	 */
	private Object mMsg;
	/**
	 * Set only by setMessage(String, Object), alongside a reference name.
	 */
	private Object mOrigMsg;
	private  String	mMsgFileName;
	private  String	mOrigMsgFileName;
	private String mOrigMsgFilePath;
	/**
	 * -1 means the size is unknown: no file was set, the file did not exist, or the length lookup
	 * threw.
	 */
	private  long mSizeOnDisk = -1;
	private long			mContentLength = 0;
	/**
	 * Fallback returned by getKnownReference when no file name is set; assigned only by the
	 * three-argument constructor.
	 */
	private String			mKnownRef;
	
	private TrackingID mTrackingID;
	private String mPreferredOpID;
	private boolean mRef2Mem = false;
	/**
	 * Derived from the file name by the file form of setMessage; it can be replaced through the
	 * package-private setter.
	 */
	private  RecoveryIdentifier mRecID;
	/**
	 * Only recorded here; reset to false whenever an in-memory payload is set.
	 */
	private boolean mDeleteMsgFile = false;
	private String mEncoding;
	private String mContentDisposition;
	/**
	 * Set true by both single-payload setMessage forms but left untouched by setMessage(String,
	 * Object).
	 */
	private boolean mCreateMimeMessage = false;
	/**
	 * Despite the is prefix, this returns the stored string, which stays null until setSign is
	 * called.
	 */
	public String isSign() {
		return mSign;
	}

	public void setSign(String sign) {
		this.mSign = sign;
	}

	public String isEncrypt() {
		return mEncrypt;
	}

	public void setEncrypt(String encrypt) {
		this.mEncrypt = encrypt;
	}

	public String isCompress() {
		return mCompress;
	}

	public void setCompress(String compress) {
		this.mCompress = compress;
	}

	public String getRequestReceipt() {
		return mRequestReceipt;
	}

	public void setRequestReceipt(String requestReceipt) {
		this.mRequestReceipt = requestReceipt;
	}

	public String getMDNUrl() {
		return mMDNUrl;
	}

	public void setMDNUrl(String MDNUrl) {
		this.mMDNUrl = MDNUrl;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	private	String mContentType;
	
	private String mSign;
	private String mEncrypt;
	private String mCompress;
	private String mRequestReceipt;
	private String mMDNUrl;
	private String mSubject;
	
	public void setPreferredOpID(String opid) { mPreferredOpID = opid; }
	public String getPreferredOpID() { return mPreferredOpID; }
	
	public void setContentDisposition(String contentDisp) { mContentDisposition = contentDisp;}
	public String getContentDisposition() { return mContentDisposition;}
	public void setContentType(String contentType) { mContentType = contentType;}
	public String getContentType() { return mContentType;}
	
	/**
	 * Sets an in-memory message payload, dropping any file reference.
	 */
	
	public void setMessage(Object msg)
	{
	    mMsg = msg;
	    // Clearing the file name makes isMsgAReference false and getKnownReference fall back to
	    // mKnownRef.
	    mMsgFileName = null;
	    // Reset so that a file flag from an earlier file payload does not stay attached to an
	    // in-memory message.
	    mDeleteMsgFile = false;
	    mCreateMimeMessage = true;
	}
	
	
	/** Sets the message payload as a reference to a file on disk.
	 * */
	
	public void setMessage(String msgFileName, boolean deleteMsgFile)
	{
	    mMsgFileName = msgFileName;
	    mDeleteMsgFile = deleteMsgFile;
	    mMsg = null;
	    mCreateMimeMessage = true;
	    // The recovery identifier is rebuilt from the new file name on every call, replacing any
	    // earlier one.
	    mRecID = new RecoveryIdentifier(msgFileName);
	    // The size is captured now, so getRefSize reports the file as it was at this call, not
	    // after later writes.
	    setRefSize();
	}
	
	void setRecoveryIdentifier(RecoveryIdentifier id) { mRecID = id; }
	public RecoveryIdentifier getRecoveryIdentifier() { return mRecID; }
	
	/**
	 * Stores data as the original message rather than the payload. Because mMsg is nulled,
	 * isMsgAReference becomes true, while the delete flag, recovery ID and disk size keep their
	 * earlier values.
	 */
	public void setMessage(String msgRef, Object data)
	{
	    mMsgFileName = msgRef;
	    mMsg = null;
	    mOrigMsg = data;
	}
	
	public Object getOrigMsg() { return mOrigMsg; }
	
	// Returns the file reference, or the known reference if there is no file
	public String getKnownReference(){ return (mMsgFileName != null) ? mMsgFileName : mKnownRef; }
	public String getMsgReference(){ return mMsgFileName; }
	
	public boolean deleteMsgFile(){ return mDeleteMsgFile; }
	
	public String getEncoding() { return mEncoding; }
	
	public void setEncoding(String encoding) { mEncoding = encoding; }
	
	public boolean isMsgAReference(){ return mMsgFileName != null && mMsg == null; }
	
	/**
	 * ISFMessage counts as a stream because its content is read through an attachment stream.
	 */
	public boolean isMsgAStream()
	{ return mMsg instanceof InputStream || mMsg instanceof ISFMessage; }
	
	
	public void createMimeMessage(boolean bval) {mCreateMimeMessage = bval;}
	public boolean createMimeMessage() { return mCreateMimeMessage; }
	
	public DefaultResponse getResponseMessage() { 
		// Any other payload type, including null, makes this throw.
		if (mMsg instanceof DefaultResponse)
			return (DefaultResponse)mMsg;
		throw new RuntimeException("Invalid msg type");
	}
	public IResponseHandler getMessageAsHandler() { 
		if (mMsg instanceof IResponseHandler)
			return (IResponseHandler)mMsg;
		throw new RuntimeException("Payload is not a handler");
	}
	
	/**
	 * Get the actual message payload.
	 * 
	 * @return The actual message payload.
	 */
	public Object getMessage()
	{ 
		// A handler is converted to bytes on every call. Any failure yields null instead of an
		// exception.
		if (mMsg instanceof IResponseHandler)
		{
			IResponseHandler handler = (IResponseHandler) mMsg;
			try{ return handler.getResponseAsBytes();}catch(Exception e) {return null;}
		}
		return mMsg; 
	}
	
	/**
	 * Default Constructor
	 */
	public MessageData() {}
	
	/**
	 * Create MessageData with <code>msg</code> as the payload
	 * @param msg payload as Object
	 */
	public MessageData(Object msg)
	{
		setMessage(msg);
	}
	

	/**
	 * Create MessageData with <code>msg</code> as the payload for the
	 * message with the respective <code>trackingID</code>
	 * @param msg
	 * @param trackingID
	 */
	public MessageData(Object msg, TrackingID trackingID)
	{
		setMessage(msg);
		setTrackingID(trackingID);
	}
	
	/**
	 * Stores a known message file reference
	 */
	public MessageData(Object msg, String origMsgFileName, String ref)
	{
		// this(msg) runs setMessage(Object), which leaves mMsgFileName null, so getKnownReference
		// returns ref.
		this(msg);
		setOriginalFileName(origMsgFileName);
		mKnownRef = ref;
	}
	
	public MessageData(Object msg, String ref)
	{
		this(msg, null, ref);
	}
	
	/**
	 * Create MessageData with a message file <code>msgFileName</code>
	 * and whether that file should be deleted, <code>deleteMsgFile</code>
	 * @param msgFileName
	 * @param deleteMsgFile
	 */
	public MessageData(String msgFileName, boolean deleteMsgFile)
	{
		setMessage(msgFileName, deleteMsgFile);
	}

	public MessageData(String msgFileName, String origMsgFileName, boolean deleteMsgFile)
	{
		setMessage(msgFileName, deleteMsgFile);
		setOriginalFileName(origMsgFileName);
	}

	public void setOriginalFileName(String origMsgFileName)
	{
		mOrigMsgFileName = origMsgFileName;
	}
	
	/**
	 * Returns the original message file
	 * @return the name of the original message file
	 */
	public String getOriginalFileName()
	{
		return mOrigMsgFileName;
	}
	
	public String getOrigMsgFilePath() {
		return mOrigMsgFilePath;
	}

	public void setOrigMsgFilePath(String mOrigMsgFilePath) {
		this.mOrigMsgFilePath = mOrigMsgFilePath;
	}

	public void setTrackingID(TrackingID id)
	{
		mTrackingID = id;
	}
	
	public TrackingID getTrackingID()
	{
		return mTrackingID;
	}
	
	/**
	 * Checks for a non-empty payload without reading it fully: file length, array or string
	 * length, bytes available on a stream, or the first attachment's payload size. A null payload
	 * or any other type gives false. For a stream, available() counts only the bytes readable
	 * without blocking.
	 */
	public boolean hasLength(BCTrace trace) {
		if (isMsgAReference()) {
			String fileName = getMsgReference();
			File file = new File(fileName);
			// File.length() returns 0 for a missing file, so a missing file counts as empty.
			if (file.length() > 0) {
				return true;
			}
		}
		else if (mMsg != null) {
			if (mMsg instanceof byte[]) {
				byte[] bytes = (byte[])mMsg;
				return (bytes.length > 0);
			}
			else if (mMsg instanceof String) {
				String string = (String)mMsg;
        return (string.length() > 0);
			}
			else if (mMsg instanceof InputStream) {
				InputStream is = (InputStream)mMsg;
	            // Reset first so that a stream already consumed by an earlier reader is measured
	            // from its mark.
	            maybeResetStream(is);
        	try
				{
					return (is.available() > 0);
				}
				catch (IOException e)
				{
					if (trace!=null)
						trace.error(e);
					return false;
				}
			}
			else if (mMsg instanceof ISFMessage) {
				ISFMessage sfmsg = (ISFMessage)mMsg;
				List<IMessageAttachment> atts = sfmsg.getAttachments();
				// Only the first attachment is checked. An ISFMessage with no attachments counts
				// as empty.
				if (atts.size() > 0){
					IMessageAttachment att = atts.get(0);
					return (att.getPayloadSize() > 0);
				}
			}
		}
		return false;
	}

	public boolean isRef2Mem() {
		return mRef2Mem;
	}

	public void setRef2Mem(boolean r2m) {
		this.mRef2Mem = r2m;
	}
	
	public boolean hasLength() {
		return hasLength(null);
	}

	/**
	 * Converts the in-memory payload to text and never reads a referenced file, so a
	 * reference-only message returns null. For example, bytes 0x48 0x69 with encoding "UTF-8" give
	 * "Hi".
	 */
	public String getMsgAsString(BCTrace trace) {
        String msg=null;
        if ( mMsg!= null ) {
            if (mMsg instanceof byte[]) {
        		try {
        			if(mEncoding!=null)
        				msg = new String((byte[]) mMsg,mEncoding);
        			else msg = new String((byte[]) mMsg);
        		}catch (UnsupportedEncodingException e) {
    				// An unsupported encoding name falls back to the platform default charset
    				// instead of failing.
    				msg = new String((byte[]) mMsg);
    			}
        	}
    		else if (mMsg instanceof InputStream) {
    			InputStream is = null;
    			try
    			{
                    is = (InputStream)mMsg;
    	    		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
    	    		byte[] buffer	= new byte[BUFF_SIZE];
    	    		int	   count	= -1;
    	    		// Reset before reading and again in finally, leaving the stream at its mark
    	    		// for the next reader. This method does not close it.
    	    		maybeResetStream(is);
    	    		while ((count = is.read(buffer, 0, BUFF_SIZE)) != -1) {
    	    			baos.write(buffer, 0, count);		
    	    		}
    				if(mEncoding!=null)
    					try {
    						msg = new String(baos.toByteArray(),mEncoding);
    					} catch (UnsupportedEncodingException e) {
    						msg = new String(baos.toByteArray());
    					}
    				else msg = new String(baos.toByteArray());
    			}
    			catch (IOException ex) {
                    // On a read error, msg stays null and any partial content is dropped.
                    if (trace != null)
                        trace.trace(ex);
    			}
                finally { maybeResetStream(is); }
            } else if (mMsg instanceof String) {
                msg  = (String) mMsg;
            }
            else if(mMsg instanceof ISFMessage) {
                InputStream is = null;
                try {
                    ISFMessage sfmsg = (ISFMessage)mMsg;
                    // Only the first attachment's payload is read. Its stream is opened here, so
                    // it is closed in finally.
                    IMessageAttachment att = sfmsg.getFirstAttachment();
                    if ( att != null ) {
                        is = att.getPayloadAsStream();
                        ByteArrayOutputStream  baos = new ByteArrayOutputStream();
    		    		byte[] buffer	= new byte[BUFF_SIZE];
    		    		int	   count	= -1;
    		    		while ((count = is.read(buffer, 0, BUFF_SIZE)) != -1) {
    		    			baos.write(buffer, 0, count);		
    		    		}
    	    			if(mEncoding!=null)
    	    				try {
    	    					msg = new String(baos.toByteArray(),mEncoding);
    	    				} catch (UnsupportedEncodingException e) {
    	    					msg = new String(baos.toByteArray());
    	    				}
    	    			else msg = new String(baos.toByteArray());
                    }
                }
                catch (Exception ex) {
                    if (trace != null)
                        trace.trace(ex);
                }
                finally {
                    if ( is  != null ) try { is.close();} catch (IOException e) {}
                }
            }
            else if(mMsg instanceof IResponseHandler)
			{
				try
				{
					IResponseHandler rh = (IResponseHandler) mMsg;
					if(mEncoding != null)
						msg = new String(rh.getResponseAsBytes(), mEncoding);
					else
						msg = new String(rh.getResponseAsBytes());
				}
				catch (UnsupportedEncodingException e)
				{
					try
					{
						// Retries with the default charset, which calls getResponseAsBytes a
						// second time.
						msg = new String(((IResponseHandler) mMsg).getResponseAsBytes());
					}
					catch (Exception ex)
					{
						return null;
					}
				}
				catch (IOException e)
				{
					if (trace != null && trace.isError())
						trace.error(e);
					return null;
				}
        }
            else {
                // Any other type falls back to toString(). A HashMap payload, for example, yields
                // its map text.
                msg = mMsg.toString();
            }
        }
        return msg;
    }

    /**
     * Get the actual message payload as a byte array.
     * 
     * @return The actual message payload as a byte array, or NULL if the contents cannot
     * be read and converted to a byte array.
     */
    public byte[] getMsgAsBytes() {
        return getMsgAsBytes(null);
    }

    /**
     * Unlike getMsgAsString, this reads the referenced file when there is no in-memory payload. A
     * byte[] payload is returned as the same array, without copying.
     */
    public byte[] getMsgAsBytes(BCTrace trace) {
		byte[] msg = null;

        // If there is no in-memory payload, read it from the referenced file.

        Object msgObject = mMsg;

        if (msgObject == null && mMsgFileName != null) {
            try {
                // A failure to open the file, such as a missing file, is swallowed. msgObject then
                // stays null and the method returns null.
                msgObject = new BufferedInputStream(new FileInputStream(mMsgFileName));
            }
            catch (Exception e) {}
        }

		if (msgObject != null) {
			if (msgObject instanceof byte[]) {
				msg = ((byte[]) msgObject);
			}
			else if (msgObject instanceof InputStream) {
				InputStream is = null;
				try {
					is = (InputStream)msgObject;
                    ByteArrayOutputStream  baos = new ByteArrayOutputStream();
					byte[] buffer	= new byte[BUFF_SIZE];
					int count = -1;

                    maybeResetStream(is);

                    while ((count = is.read(buffer, 0, BUFF_SIZE)) != -1) {
                        baos.write(buffer, 0, count);
                    }

                    msg = baos.toByteArray();
				}
				catch (IOException ex) {
                    if (trace != null)
                        trace.trace(ex);
				}
				finally {
                    maybeResetStream(is);

                    // isMsgAReference holds exactly when the stream was opened above from the
                    // file, so only that stream is closed. A caller-supplied stream is left open
                    // and reset.
                    if (isMsgAReference())
					    MiscUtil.safeClose(is);
				}
			}
			else if (msgObject instanceof String) {
				if(mEncoding!=null)
					try {
						msg = ((String) msgObject).getBytes(mEncoding);
					} catch (UnsupportedEncodingException e) {
						msg = (((String) msgObject).getBytes());
					}
				else msg = (((String) msgObject).getBytes());
			}
			else if (msgObject instanceof ISFMessage){
				InputStream is = null;
                try {
                    ISFMessage sfmsg = (ISFMessage)msgObject;
                    IMessageAttachment att = sfmsg.getFirstAttachment();
                    if ( att != null ) {
                        is = att.getPayloadAsStream();
                        ByteArrayOutputStream  baos = new ByteArrayOutputStream();
    		    		byte[] buffer = new byte[BUFF_SIZE];
    		    		int count = -1;

    		    		while ((count = is.read(buffer, 0, BUFF_SIZE)) != -1) {
    		    			baos.write(buffer, 0, count);		
    		    		}
    	    			msg = baos.toByteArray();
                    }
                }
                catch (Exception ex) {
                    if (trace != null)
                        trace.trace(ex);
                }
                finally {
                    if ( is  != null ) try { is.close();} catch (IOException e) {}
                }

			}
			else if (msgObject instanceof IResponseHandler)
			{
				IResponseHandler rh = null;
				try
				{
					rh = (IResponseHandler) msgObject;
					// Handler bytes are returned directly, bypassing mEncoding.
					return rh.getResponseAsBytes();
				}
				catch(Exception e)
				{
					if (trace != null && trace.isError())
						trace.error(e);
					try
					{
						// On failure, the handler's stream is closed as a best effort. Errors
						// there are ignored and null is returned.
						rh.getResponseAsStream().close();
					}catch(Exception ex) {}
					return null;
				}
			}
			else {
				// Other types are converted through toString() and then encoded, falling back to
				// the default charset.
				if(mEncoding!=null)
					try {
						msg = (msgObject.toString().getBytes(mEncoding));
					} catch (UnsupportedEncodingException e) {
						msg = (msgObject.toString().getBytes());
					}
				else msg = (msgObject.toString().getBytes());
			}
		}

		return msg;
   }

	/**
	 * Builds a short label rather than the content, except for a String payload, which is returned
	 * whole. A 3-byte array gives "[3 bytes]". The byte[] check comes before the reference check.
	 * Unrecognised types are logged as errors and, like a null payload, give "[null]".
	 */
	public String toString(BCTrace trace)
	{
	    if (mMsg instanceof String) {
	        return (String)mMsg;
	    }
	    if (mMsg instanceof byte []) {
	        return "[" + ((byte[])mMsg).length + " bytes]";
	    }
	    else if (isMsgAReference()) {
	        return "[File Reference: " + getMsgReference() + "]";
	    }
	    else if (mMsg instanceof InputStream) {
	        return "[Input Stream: " + mMsg.toString() + "]";
	    }
	    else if (mMsg instanceof HashMap) {
	        return "[Hash Map with " + ((HashMap)mMsg).size() + " entries]";
	    }
	    else if (mMsg instanceof BcEvent) {
	    	return "[Daemon Event with " + ((BcEvent)mMsg).toString() + "]";
	    }
	    if (mMsg != null && trace != null) {
	        trace.error("Unexpected class for raw MessageData message: " + mMsg.getClass());
	    }
	    return "[null]";
	}

    private void maybeResetStream(InputStream is) {
        try {
            // Reset is tried only when marking is supported. An IOException, such as when no mark
            // was set, is ignored.
            if (is != null && is.markSupported())
                is.reset();
        }
        catch (IOException e) {}
    }

    private void setRefSize() {
        // If the file does not exist, mSizeOnDisk keeps its previous value, which starts at -1.
        if ( mMsgFileName == null ) return;
        try {
            File f = new File(mMsgFileName);
            if ( f != null && f.exists() )
                mSizeOnDisk = f.length();
        }
        catch (Exception e) {
            mSizeOnDisk = -1;
        }
    }

    public long getRefSize() { return mSizeOnDisk; }


    /**
     * Static setters affect every instance in the process.
     */
    public static void sSetMaxPayloadSize(int size) { sMaxPayloadSize = size; }
    public static void sSetHonorThreshold(boolean honor) { sHonorThreshold = honor; }
    
    /**
     * Stored independently of the payload; nothing here computes it from the message.
     */
    public void setContentLength(long size) { mContentLength = size; }
    public long getContentLength() { return mContentLength; }
    
    
}
