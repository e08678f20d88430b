package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.webengine.app.IWebRequest;

import java.io.InputStream;

/**
 * 
 * The descriptor for a DSP/DDTP tunnel. It keeps references to both DSP/DDTP streams
 * 
 */
public class TunnelDescriptor 
{
	private long size=0;
	private InputStream reqIs;
	private InputStream respIs;
	private boolean compressed;
	private TunnelNotifier notifier;
	/**
	 * 
	 * Flag which indicates whether the stream is input or output 
	 */	
	private boolean isIn= false;
	/**
	 * Reference to the HTTP streaming handler
	 */
	private IWebRequest request;
	/**
	 * The expected size of the data, taken from the request content length.
	 */
	private long expSize;
	/**
	 * Reference to the last error object associated with this DSP/DDTP tunnel 
	 */
	private Throwable assocError;
	
	/**
	 * @param size size of data
	 * @param is an input stream for reading a message
	 * @param compressed 
	 */
	TunnelDescriptor(long size, InputStream is, boolean compressed) 
	{
		// Without the in argument, the stream is taken as the request stream.
		this(size, is, compressed, true);
	}	
	
	/**
	 * @param size size of data
	 * @param is an input stream for reading a message
	 * @param compressed 
	 * @param in  
	 */
	TunnelDescriptor(long size, InputStream is, boolean compressed, boolean in) 
	{
		this.size = size;
		// in selects which stream slot is filled; the other stays null until its setter is called.
		isIn = in;
		if (isIn)
			reqIs = is;
		else 
			respIs = is;
		this.compressed = compressed;
		notifier = new TunnelNotifier();
	}	
	

	/** 
	 * @param size size of data
	 * @param reqIs an input request stream 
	 * @param respIs an input response stream
	 * @param compressed
	 */
	TunnelDescriptor(long size, InputStream reqIs, InputStream respIs, boolean compressed)
	{
		// This constructor creates no notifier, so getNotifier returns null for these descriptors
		// and destroy needs one of the other constructors.
		this.size = size;
		this.reqIs = reqIs;
		this.respIs = respIs;
		this.compressed = compressed;
	}
	
	
	/** 
	 * Gets the size of data in a message.
	 * @return the size of data
	 */
	long getSize()
	{
	    return size;
	}

	/** 
     * @return an input request stream
     */
    public InputStream getRequestInputStream() { return reqIs; }
    /** 
     * @param is an input request stream
     */
    public void setRequestInputStream(InputStream is) { reqIs = is; }

	/**
	 * @return an input response stream
	 */
	public InputStream getResponseInputStream()
	{
	    return respIs;
	}

	/**
	 * 
	 * 
	 * @param is an input stream for the request stream
	 */
	void setResponseInputStream(InputStream is)
	{
	    respIs = is;
	}

	/**
	 * @return whether the stream is compressed or not
	 */
	boolean isCompressed()
	{
	    return compressed;
	}
	

	/** 
	 * Gets the notifier for the HTTP streams
	 * @return the notifier
	 */
	public TunnelNotifier getNotifier()
	{
		return notifier;
	}

	public long getExpSize() {
		return expSize;
	}

	public void setExpSize(long expSize) {
		this.expSize = expSize;
	}

	/**
	 * @return Returns the request.
	 */
	IWebRequest getRequest() {
		return request;
	}
	/**
	 * @param request The request to set.
	 */
	void setRequest(IWebRequest request) {
		// Set by the listener before it waits. killTunnel refuses to act while this is null.
		this.request = request;
	}

	void destroy()
	{
		// Only flags the notifier killed and wakes its waiters. No stream is closed here.
		getNotifier().setKilled(true);
	}
	/**
	 * @return Returns the associated error.
	 */
	public Throwable getAssocError() {
		return assocError;
	}
	/**
	 * @param assocError The associated error to set.
	 */
	void setAssocError(Throwable assocError) {
		this.assocError = assocError;
	}

	
}
