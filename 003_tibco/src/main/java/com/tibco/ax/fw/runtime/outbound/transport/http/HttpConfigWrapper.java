/*
 * Carries what an outbound HTTP send needs: host and port, retry count and interval, socket
 * timeout, credentials and authentication mode, extra headers, header-scrambling credentials,
 * chunking, compression, Expect-Continue and a packaged header string. Values come either from a
 * bare URL, where host and port are parsed and everything else keeps its defaults, or from a
 * configured IHttpTransport together with server-wide properties. Setters then let callers adjust
 * the settings before they are read.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.URLUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class HttpConfigWrapper extends TransportConfigWrapper
{
    /**************************************************************
	 * The class HttpConfigWrapper:
	 *
	 * This class is an object wrapper with get/set methods around the HTTP configuration
	 ****************************************************************/

	private boolean 					mAutoGenHeaders = true;
	private boolean 					mParseMsg = false;

	/**
	 * These stay zero with the URL constructors; only the IHttpTransport constructor or the
	 * setters fill them.
	 */
	protected int                       mRetryCount;
	protected long                      mRetryInterval;

	/**
	 * -1 marks a timeout that was never set; the IHttpTransport constructor and setTimeout replace
	 * it.
	 */
	protected  long 					mTimeout = -1;


    /** Host name of the transport */
    protected String                    mHost;

    /** Port number of the transport */
    protected String                    mPort;

	/**
	 * Created lazily by setHTTPHeader, so it stays null until the first header is added.
	 * getHeaders hands out this map itself rather than a copy.
	 */
	protected HashMap<String, String>   mHeaders;

	protected String                    mHttpUsername;
	protected String                    mHttpPassword;

	/**
	 * The basic and digest flags are independent, and isUserAuth reports true when either is on.
	 */
	protected boolean                   bBasicAuth = false;
	protected boolean                   bDigestAuth = false;
	/**
	 * Defaults to true and can be overridden by the bc.http.client.expect.header server property
	 * in the IHttpTransport constructor.
	 */
	protected boolean                   expectContinue = true;
    protected boolean                   isPreemtiveAuth = true;

    protected ICertificateCredential    mScramblerCert;
    protected IPrivateKeyCredential     mScramblerKey;
    protected List<String>              mScrambledHeaders;

    protected boolean                   chunk                                     = false;
    protected boolean                   compress                                  = false;
    protected String					packedHeader							  = null;

    public static final String USE_EXPECT_HEADER_PROPS  	= "bc.http.client.expect.header";
	/**
	 *	Create an HttpConfigWrapper passing only the service url
	 */
	public HttpConfigWrapper(String url, BCTransportType type)
	{
		super(url, type);

        // Host and port are derived from the URL itself; retry, credential and timeout fields keep
        // their defaults.
        mHost               = URLUtil.getHost(url);
        mPort               = URLUtil.getPort(url);
   
    mHttpUsername = null;
		mHttpPassword = null;
	}

	public HttpConfigWrapper(String url)
	{
		this(url, BCTransportType.HTTP);
	}

	public HttpConfigWrapper(String url, String type)
	{
	    // Only "HTTP" and "AS2_HTTP" map to a transport type; any other string passes a null type
	    // to the main constructor.
	    this(url, (type.equals("HTTP") ? BCTransportType.HTTP : (type.equals("AS2_HTTP") ? BCTransportType.AS2_HTTP : null)));
	
	  }

	/**
	 *	Create an HttpConfigWrapper passing in an IHttpTransport (from the configuration)
	 */
	public HttpConfigWrapper(MessageContext msgContext, IHttpTransport trInfo)
	{
		super(msgContext, trInfo);

		mHost               = trInfo.getHost();
        mPort               = trInfo.getPort();
		mRetryCount         = trInfo.getRetryCount();
		mRetryInterval      = trInfo.getRetryInterval();
		mTimeout            = trInfo.getSocketTimeout();

		// Credentials are copied as given, and bBasicAuth comes from the transport's
		// basic-authentication flag. Digest authentication stays off unless setDigestAuth is
		// called.
		mHttpUsername = trInfo.getUsername();
		mHttpPassword = trInfo.getPassword();
		bBasicAuth = trInfo.getUserHttpBasicAuthentication();
	    // The property is read from the repository that owns this transport's item store. When it
	    // is absent, expectContinue keeps true; a present value is cast to Boolean, so it must be
	    // stored as one.
	    IServerInfo info = trInfo.getItemStore().getRepository().getSystemStore().getServerInfo();
	    IServerProperties props = info.getBcProperties();
	    Object prop = props.getPropertyValue(USE_EXPECT_HEADER_PROPS);
	    if (prop != null) {
	    	expectContinue = ((Boolean)prop).booleanValue();
	    }
	}

	public boolean getAutoGenHeaders()
	{
		return mAutoGenHeaders;
	}

	public void setAutoGenHeaders(boolean value)
	{
		mAutoGenHeaders = value;
	}

	public boolean getParseMsg()
	{
		return mParseMsg;
	}

	public void setParseMsg(boolean value)
	{
		mParseMsg = value;
	}


	public void setTimeout(long timeout)
	{
		mTimeout = timeout;

	}

	public long getTimeout()
	{
		return mTimeout;
	}
    public String getHost()
    {
        return mHost;
    }
	public void setHost(String host) {
		this.mHost = host;
	}

    /**
     * Returns the port string exactly as the constructor or setPort stored it, without parsing or
     * defaulting.
     */
    public String getPortt()
    {
        return mPort;
    }
    
    public void setPort(String port) {
    	mPort = port;
    }

	/**
	 *	Return true if authentication is using the username/password
	 */
	public boolean isBasicAuth()
	{
		return bBasicAuth ;
	}

	/**
	 *	Set HTTP attribute for basic authentication.
	 */

	public void setBasicAuth(boolean ba)
	{
		bBasicAuth = ba;

	}

	public boolean isUserAuth() {
		return bBasicAuth || bDigestAuth;
	}


	public boolean isDigestAuth() {
		return bDigestAuth;
	}

	public void setDigestAuth(boolean ba)
	{
		bDigestAuth = ba;
	}

	/**
	 * A second call with the same name replaces the earlier value. A null name is accepted here
	 * because HashMap allows it.
	 */
	public void setHTTPHeader(String attributeName, String attributeValue)
	{
		if(mHeaders == null)
		{
			mHeaders = new HashMap<String, String>();
		}

		mHeaders.put(attributeName, attributeValue);
	}

	public Hashtable getHeaderAttributes()
	{
		Hashtable table = null;
		if(mHeaders != null)
		{
			// Hashtable rejects null keys and null values, so a null-named entry is skipped during
			// the copy; every value must still be non-null.
			if(mHeaders.containsKey(null))
			{
				// Hashtable does not accept null keys
				table = new Hashtable();
				for(Map.Entry<String, String> entry : mHeaders.entrySet())
				{
					if(entry.getKey() != null)
					{
						table.put(entry.getKey(), entry.getValue());
					}
				}
			}
			else
			{
				// When there is no null key, all entries are copied at once.
				table = new Hashtable(mHeaders);
			}
		}

		// Null when setHTTPHeader was never called; otherwise a fresh table, so changes to it do
		// not reach mHeaders.
		return table;
	}


	public Map getHeaders() {
		return mHeaders;
	}

	public int getRetryCount()
	{
		return mRetryCount;
	}

	public void setRetryCount(int retryCount)
	{
		mRetryCount = retryCount;
	}

	public long getRetryInterval()
	{
		return mRetryInterval;
	}

	public void setRetryInterval(long retryInterval)
	{
		mRetryInterval = retryInterval;
	}

	public String getHttpUsername()
	{
		return mHttpUsername;
	}

	public void setHttpUsername(String username)
	{
		mHttpUsername = username;
	}

	public String getHttpPassword()
	{
		return mHttpPassword;
	}

	public void setHttpPassword(String password)
	{
		this.mHttpPassword = password;
	}


	public ICertificateCredential getScramblerCert() {
		return mScramblerCert;
	}


	public void setScramblerCert(ICertificateCredential scramblerCert) {
		this.mScramblerCert = scramblerCert;
	}


	public IPrivateKeyCredential getScramblerKey() {
		return mScramblerKey;
	}


	public void setScramblerKey(IPrivateKeyCredential scramblerKey) {
		this.mScramblerKey = scramblerKey;
	}


	public List<String> getScrambledHeaders() {
		return mScrambledHeaders;
	}

	public void setScrambledHeaders(List<String> scrambledHeaders) {
		this.mScrambledHeaders = scrambledHeaders;
	}



	public boolean isChunk() {
	    return chunk;
	  }

	  public void setChunk(boolean chunk) {
	    this.chunk = chunk;
	  }

	  public boolean isCompress() {
	    return compress;
	  }

	  public void setCompress(boolean compress) {
	    this.compress = compress;
	  }


	  public boolean isExpectContinue() {
	    return expectContinue;
	  }

	  public void setExpectContinue(boolean expectContinue) {
	    this.expectContinue = expectContinue;
	  }

    public boolean isPreemtiveAuth() {
      return isPreemtiveAuth;
    }

    public void setPreemtiveAuth(boolean isPreemtiveAuth) {
      this.isPreemtiveAuth = isPreemtiveAuth;
    }
    
    /**
     * Stores the packaged header text without parsing; nothing here checks its format.
     */
    public void setPackagedHeader(String header) {
    	packedHeader = header;
    }
    
    public String getPackagedHeader() {
    	return packedHeader;
    }

    /**
     * Always false at this level, which marks these settings as not secure.
     */
    public boolean isSecure()
    {
        return false;
    }
}
