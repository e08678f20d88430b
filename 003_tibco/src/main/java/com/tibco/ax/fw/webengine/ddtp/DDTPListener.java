package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.IConfigInstance;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;
import com.tibco.ax.fw.webengine.app.IWebRequest;
import com.tibco.ax.fw.webengine.app.WebConstants;
import com.tibco.ax.fw.webengine.app.WebEngineException;
import com.tibco.ax.fw.webengine.app.WebListener;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.ax.fw.webengine.monitor.MonitoredWebStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * DDTP listener class
 */
public class DDTPListener extends WebListener implements WebConstants,
		ITunnelProvider, IConstants {

    /**
     * Table of tunnels
     */
    private Map<String, TunnelDescriptor> tunnels = new HashMap<String, TunnelDescriptor>();
    /**
     * Guards every read and write of the tunnels map, which is a plain HashMap shared by request
     * threads and by callers of addTunnel, removeTunnel and killTunnel.
     */
    private Object tunnelLock = new Object();


    /** 
     * @param workDir working directory
     * @param trace  trace
     * @param prop listener properties
     */
    public DDTPListener(String workDir, BCTrace trace, AppProp prop)
	{
		super(workDir, trace, prop);
		
	}
    
    /**
     * Consumer side of a tunnel. It waits until a producer arrives, then sends the descriptor's
     * request stream as the body of a 200 reply.
     */
    public void getHeader(IWebRequest request) throws IOException 
    {	            
    	try
		{
    		// The client check runs before the id lookup, so a rejected client never reaches the
    		// lookup or the 404 reply.
    		validateClient(request);
    		
    	}catch(Exception e)
    	{
    		if(this.mTrace.isError())
    			this.mTrace.error("DDTP Security violation: " + e.getMessage());
    		// The failure is wrapped because this method declares only IOException.
    		throw new IOException(e);
    	}
    	
    	// A URI that cannot give an id yields the empty id, which is then looked up like any
    	// other.
    	String id = getId(request);
		TunnelDescriptor td = getTunnel(id); 
		if (td == null)
		{
			mTrace.error("Incoming tunnel not found '" + id + "'");
			request.sendReply(404, "ID '" + id + "'");
			return;
		}
		else if (isPutFile(request))
			return;
		// The live request is recorded before the wait so that killTunnel can hard-close its
		// stream while this thread is blocked.
		td.setRequest(request);
		try
		{
			// Returns at once if consumerGo is set, if a producer is already waiting, or if the
			// notifier is already killed.
			td.getNotifier().consumerWait();
			request.sendReply(200, null,null, td.getRequestInputStream(), null);
		}
		catch (Exception e)
		{
			// Any failure tears the tunnel down with the error attached. A failure of the kill
			// itself is dropped, so the original error is the one traced.
			try { killTunnel(id, e); } catch (Exception ee) {}
			if (mTrace.isError())
				mTrace.trace(BCTraceLevel.ERROR,"DDTP transfer interrupted, tunnel " +
					id + " terminated: " + e.getMessage(), e);
		}
	}

    /**
     * Gets data from a request.
     * @param request web request
     *
     * @throws Exception in case of error 
     */
	public void getData(IWebRequest request) throws Exception
	{
		try
		{
			validateClient(request);
		}
		catch (B2BException e)
		{
			if (this.mTrace.isError())
				this.mTrace.error("DDTP Security violation: " + e.getMessage());
			// Rethrown unchanged, since this method declares Exception.
			throw e;
		}
	    	
		String id = getId(request);
		TunnelDescriptor td = getTunnel(id); 
		if (td == null)
		{
			mTrace.error("Outgoing tunnel not found '" + id + "'");
			request.sendReply(404, "ID '" + id + "'");
			return;
		}
		else if (isGetFile(request))
			throw new Exception("Invalid operation: " + 
				request.getHeaders().get("op"));
				 
		mTrace.debug("Tunnel Out: " + id + ", Length: " + request.getContentLength());
		// The request and its content length are recorded before its body is published as the
		// tunnel's response stream.
		td.setRequest(request);
		td.setExpSize(request.getContentLength());
		InputStream is = request.getInputStream();
		td.setResponseInputStream(is);
		// Wakes a waiting consumer, then blocks until notified or killed. An interrupt during the
		// wait marks the tunnel killed.
		td.getNotifier().producerWait();
		// Sent even when the wait ended because the tunnel was killed.
		request.sendReply(200);
	}
	
	/**
	 * Checks if is the GET file operation.
	 * @param req web requst object  
	 * @return true if the GET file operation otherwise false
	 */
	 private boolean isGetFile(IWebRequest req)
	 {
	 	// The op header must match exactly. A missing header counts as neither get nor put.
	 	String op= (String)req.getHeaders().get(HDR_DDTP_OPNAME);
	 	return op != null && OP_DDTP_GETFILE.equals(op);	 	
	 }

	 /**
	  * Checks if is the PUT file operation.
	  * @param req web requst object
	  * @return true if PUT file operation otherwise false
	  */
	 private boolean isPutFile(IWebRequest req)
	 {
	 	String op= (String)req.getHeaders().get(HDR_DDTP_OPNAME);
	 	return op != null && OP_DDTP_PUTFILE.equals(op);	 	
	 }

	 /**
	  * Gets the transfer id.
	  * @param request web request
	  * @return string which represents id
	  */
	 private String getId(IWebRequest request)
	{
		String id = null;
		try
		{
			 // Drops the leading character of the app URI and trims the rest, so "/abc " gives
			 // "abc". Any exception here is logged and mapped to "".
			 id = request.getAppUri().substring(1).trim();
			 if (id == null || "".equals(id))
			 	throw new Exception(id);
			 return id;
		}
		catch (Exception e)
		{
			mTrace.error("Invalid tunnel id '" + e.getMessage() + "'");
			return "";
		}
	}
    
    protected void handleAuthentication(Map headers)
			throws Exception {
		super.handleAuthentication(headers);
		
	}
	
	protected void handleAuthentication(Map headers, IAuthenticator customAuth)
			throws Exception {
		super.handleAuthentication(headers, customAuth);
		
	}



	/**
	 * The stream becomes the request stream, because the three-argument constructor marks the
	 * descriptor as inbound.
	 */
	public TunnelDescriptor addTunnel (String id, long size, InputStream is, boolean compressed) 
		throws WebEngineException
	{
		TunnelDescriptor td = null;
		// A duplicate id throws inside the lock and leaves the existing entry in place. The new
		// descriptor is discarded.
		synchronized (tunnelLock)
		{
			td = new TunnelDescriptor(size, is, compressed);
			if (tunnels.get(id) != null)
				throw new WebEngineException("Tunnel '" + id + "' already registered");
			tunnels.put(id, td); 
		}
		return td;
	}

	/** 
	 * @param id transfer id
	 * @return tunnel descriptor
	 */
	// This returns null if the tunnel doesn't exist...
	public TunnelDescriptor getTunnel (String id)
	{
		synchronized (tunnelLock)
		{
			return tunnels.get(id);
		}
	}

	/**
	 * Removes the tunnel descriptor using the tunnel id
	 * @param id tunnel id
	 * @throws WebEngineException if the transfer does not exist in the table
	 * or it was not possible to remove it
	 */
	public void removeTunnel(String id) throws WebEngineException
	{
		synchronized (tunnelLock)
		{
			TunnelDescriptor td = null;
			try
			{
				// destroy runs only for a descriptor that was actually removed. It marks the
				// notifier killed, which wakes any thread blocked in producerWait or consumerWait.
				if ((td = tunnels.remove(id)) == null)
					throw new WebEngineException("Tunnel '" + id + "' not found");
			}
			catch (WebEngineException e)
			{
				throw e;
			}
			finally
			{
				if (td != null)
				{
					td.destroy();
				}
			}
		}
	}

	/**
	 * @param id transfer id
	 * @throws WebEngineException in case of WebEngine exception
	 */
	public void killTunnel(String id) throws WebEngineException
	{
		killTunnel(id, null);
	}

	/**
	 * @param id transfer id
	 * @param t error to associate with the tunnel, may be null
	 * @throws WebEngineException in case of WebEngine exception
	 */
	public void killTunnel(String id, Throwable t) throws WebEngineException
	{
		// getTunnel and removeTunnel lock tunnelLock again while it is held here. Java monitors
		// are reentrant, so this does not deadlock.
		synchronized (tunnelLock)
		{
			TunnelDescriptor td = null;
			try
			{
				if ((td = getTunnel(id)) == null)
					throw new WebEngineException("Tunnel '" + id + "' not found");
				IWebRequest r = null;
				if ((r = td.getRequest()) == null)
					throw new WebEngineException("Cannot kill tunnel '" + id + 
						"', connection is not alive");
				// The cast requires a MonitoredWebStream. Any other stream type fails here, and
				// the failure is rethrown as a WebEngineException. Hard-closing the stream breaks
				// the blocked transfer before the tunnel is removed.
				MonitoredWebStream is = (MonitoredWebStream)r.getInputStream();
				is.hardClose();
				if (mTrace.isWarning())
					mTrace.warn("Tunnel killed '" + id + "'");
				removeTunnel(id);
			}
			catch (WebEngineException wee)
			{
				if (this.mTrace.isError())
					this.mTrace.error(wee);
				throw wee;
			}
			catch (Exception e)
			{
				if (this.mTrace.isError())
					this.mTrace.error(e);
				throw new  WebEngineException("Cannot kill tunnel '" + id + "': " + e.getMessage(), e);
			}
			finally
			{
				// The error is attached whenever the descriptor was found, even if the kill then
				// failed.
				if (t != null && td != null)
					td.setAssocError(t);
			}
		}
	}	
	
	/**
	 * Gets sender address.
	 * @return sender address
	 */
	public String getSenderAddress()
	{
		String svcMode = "";
		int port = mProp.getPrefSecureCaPort();
		svcMode = DDTP_SENDER_SVC_HTTPSCA; 
		if (port <= 0)	
		{
			port = mProp.getPrefSecurePort();
			svcMode = DDTP_SENDER_SVC_HTTPS;
		}
		if (port <= 0)	
		{
			port = mProp.getPrefPlainPort();
			svcMode = DDTP_SENDER_SVC_HTTP;
		}
		StringBuffer sb = new StringBuffer();
		return sb.append(svcMode).append("://").append(mProp.getPrevailingBindAddress()).append(":")
			.append(port).append(DDTP_SENDER_SVC_URI).toString();
	}

	/** 
	 * Set listener configuration
	 * @param cfg an abstract class for retrieving parameters from the hub configuration
	 */
	protected void setCfg(IConfigInstance cfg)
	{
		((DMZConfig)cfg).setTunnelProvider(this);
		// Registers this listener as the config's tunnel provider before the base class handles
		// the config. cfg must be a DMZConfig, or the cast throws.
		super.setCfg(cfg);
	}


	/** 
	 * Validates client
	 * @param req  a web request sent from the client 
	  
	 * @throws B2BException	in case of error during validation  
	 */
	private void validateClient(IWebRequest req) throws B2BException
	{
		// Checks apply only when a secured token is configured; otherwise every client passes.
		// When they apply, the client must present exactly one non-null certificate, and it must
		// equal the first trusted entry.
		if (mProp.getToken() != null && mProp.getToken().isSecured())
		{
			X509Certificate []certs = req.getClientCerts();
			
			if ((certs == null) || (certs.length != 1) || (certs[0] == null) )
			{
				throw new B2BException("Client authentication failed");
			}
			else 
			{
				if(!certs[0].equals(mProp.getTrusted()[0])) // used only one certificate
					throw new B2BException("Client authentication failed, invalid client detected: " + certs[0].getSubjectDN().getName());
			}
		}
	}    
    
}
