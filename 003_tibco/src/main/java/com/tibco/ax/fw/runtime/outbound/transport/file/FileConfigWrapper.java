package com.tibco.ax.fw.runtime.outbound.transport.file;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.IClientObject;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.StringUtil;

import java.net.URL;

/**
 * Class contains all configuration settings for the outbound file transport
 */
public class FileConfigWrapper extends TransportConfigWrapper
{
	private boolean bCompress = false;
	private boolean bAppend = false;
	private boolean bDelete = false;
	
	private String mRootDir;
	private String mFilename;
	
	private IFileTransport mTransport;
	
	private int mMode;		// text or binary
	
	private IClientObject mClientObject;
    
    /**
     * Gets the numerical mode for content type (ie. binary or text)
     * @return
     */
    public int getMode() {
    	return mMode;
    }
    
    /**
     * Sets mode
     * @param mode
     */
    public void setMode( int mode ) {
    	mMode = mode;
    } 
    
    /**
     * Check delete flag
     * @return
     */
    public boolean isDelete() {
		return bDelete;
	}

    /**
     * Set delete flag
     * @param delete
     */
	public void setDelete(boolean delete) {
		bDelete = delete;
	}
	
	/**
	 * Get filename
	 * @return
	 */
	public String getFilename()
	{
		return mFilename;
	}
	
	/**
	 * Set filename
	 * @param filename
	 */
	public void setFilename(String filename)
	{
		// The stored name is the result of maskFilename, not the raw argument.
		mFilename = maskFilename(filename);
	}

    /**
     * Context is null and the type is FILE. Root dir and filename stay null until set.
     */
    public FileConfigWrapper() {
        super(null, BCTransportType.FILE);
    }

    /**
     * Constructs config wrapper and reads interface props
     * @param ctx
     * @param trInfo
     */
    public FileConfigWrapper(MessageContext ctx, IFileTransport trInfo) {
        super(ctx, trInfo);
        mTransport =  trInfo;
        
    	BCIOMaskOption maskOption = trInfo.getMaskOption();
        String url = null;
    	
    	// get url data
        try
        {
        	url = trInfo.getUrl();
        	if( url.indexOf("file://")==-1 ) {
        		url = "file://"+url;
        	}
        	URL rooturl = new URL(url);
        	mRootDir = rooturl.getAuthority()+rooturl.getPath();
        }

        catch(Exception ex)
        {
        	throw new BCRuntimeException("Specified OB File Transport Root URL is incorrect: "+url, ex);
        }
        
        // get content type
    	String contentType = ctx.getBusinessMsg().getMessage().getContentType();
    	// Mode is 1 when the content type is missing or exactly "application/octet-stream"
    	// (case-sensitive). Any other value, including one with parameters, gives 0.
    	if(contentType==null || contentType.equals("application/octet-stream"))
    		mMode = 1;
    	else
    		mMode = 0;
        
        // get mask data       
    	if( maskOption == BCIOMaskOption.FILEMASK ) {
    		String maskProperties = trInfo.getFileMaskProperties();
    		if( StringUtil.hasLength(maskProperties) ) {
    			setFilename(maskProperties);
    		}
    	}	
    }
    
    public MessageContext getMsgCtx()
    {
    	return mCtx;
    }
    
    public IFileTransport getTransport()
    {
    	return mTransport;
    }
    
    /**
     * Returns the compress flag.
     * 
     * @return flag
     */
    public boolean isCompress() {
        return bCompress;
    }

    /**
     * Sets the compress flag.
     * 
     * @param compress
     */
    public void setCompress(boolean compress) {
        bCompress = compress;
    }

	public boolean isAppend() 
	{
		return bAppend;
	}

	public void setAppend(boolean append) 
	{
		bAppend = append;
	}

	public String getRootDir() 
	{
		return mRootDir;
	}

	/**
	 * Replaces the root derived from the URL. No check is made on the new value.
	 */
	public void setRootDir(String rootDir) 
	{
		mRootDir = rootDir;
	}

	public IClientObject getClientObject() 
	{
		return mClientObject;
	}

	public void setClientObject(IClientObject co)
	{
		mClientObject = co;
	}
}
