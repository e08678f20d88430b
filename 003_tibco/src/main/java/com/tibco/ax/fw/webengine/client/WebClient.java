/*
 * Sends one HTTP GET or POST, or a tunnelled variant of either, through Apache HttpClient and
 * turns the response into a SyncReply; a second mode prepares a raw HTTPS connection whose streams
 * the caller drives itself. In the normal path the constructor calls init, which validates the
 * operation against the payload, builds the request and copies the headers. Then perform runs
 * transportPreinit, default headers, setupTxn and setupHeaders in that order, builds socket
 * factories, proxy routing and credentials, executes, and hands the response to getReply. For
 * non-tunnel operations setWrapper must be called before perform. The TLS session cache, default
 * headers and Date-header flag are static and shared by every instance.
 */
package com.tibco.ax.fw.webengine.client;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.socks.Authentication;
import com.tibco.ax.fw.runtime.socks.Socks4Proxy;
import com.tibco.ax.fw.runtime.socks.Socks5Proxy;
import com.tibco.ax.fw.runtime.socks.SocksSocket;
import com.tibco.ax.fw.runtime.socks.UserPasswordAuthentication;
import com.tibco.ax.fw.runtime.util.transport.JsseSessionCache;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.webengine.app.CaselessHeaderMap;
import com.tibco.ax.fw.webengine.app.HttpInboundConstants;
import com.tibco.ax.fw.webengine.ddtp.PlainDdtpWrapper;
import com.tibco.ax.fw.webengine.ddtp.SecureDdtpWrapper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;

/**
 * A client for the embedded http engine.  Supports both an embedded ddtp  and normal web access.
 *
 */
public class WebClient implements IConstants, HttpInboundConstants {

    /**
     * Chooses the request type: GET and GET_TUNNEL build an HttpGet, POST and POST_TUNNEL an
     * HttpPost, and the tunnel values also add an "op" header and a DDTP wrapper.
     */
    private Operation 						op;

    private URL     						url;

    /**
     * After init this holds a caseless copy of the caller's map, which later receives the default
     * headers and the tunnel "op" header.
     */
    private Map<String, String>             headers;

    /**
     * Created lazily by setupDefaultHeaders or setupPost and passed to the DefaultHttpClient built
     * in perform.
     */
    private HttpParams                      params;

    private HttpRequestBase                 request;
    
    /**
     * Built anew by each perform call; release shuts down its connection manager.
     */
    private DefaultHttpClient               client;

    /**
     * A String is replaced by its UTF-8 bytes in setupPost, and a FileInputStream is closed when
     * perform ends.
     */
    private Object                          payload;

    /**
     * Set only for POST payloads; getReply asks it whether the body had started to be written.
     */
    private RequestEntity                   re;

    private OpExecutionController  			svc;
    
    //flag for enabling default headers (yes by default)
    private boolean                         addDefaultHeaders = true; 
    
    /**
     * Static, so TLS sessions are shared by all instances and by direct connections through the
     * socket factory initiators.
     */
    private static JsseSessionCache         sessionCache = new JsseSessionCache(); 	

    /**
     * Optional pre-existing socket handed to every managed socket factory built in perform.
     */
    private Socket 							socket;
    
    /**
     * When set, it supplies the timeout, switches to layered socket factories, adds proxy
     * credentials and forces routing through the proxy.
     */
    private IProxyConn                      proxy = null;
   
    /**
     * In milliseconds: the proxy timeout is used as is, while the wrapper timeout is in seconds
     * and is multiplied, so 30 becomes 30000.
     */
    private int                             timeout;

    //if null, DefaultResponse is used
    private IResponseHandler                responseHandler;

    //set by the caller, or created in transportPreinit() for tunnel operations
    private HttpConfigWrapper               wrapper;
    
    private BCTrace                         trace;
    
    /**
     * Create a client to connect to the given url, with specified headers.
     * 
     * @param op
     * @param url
     * @param headers
     * @param trace
     * @throws Exception
     */
    public WebClient(Operation op, URL url, Map<String, String> headers, BCTrace trace) throws Exception {
        // No payload and no controller, so this form only suits GET or GET_TUNNEL; POST fails in
        // init with "Missing payload".
        this(op, url, headers, null, (OpExecutionController)null, trace);
    }
    
    /**
     * Create a client to connect to the given url, with specified headers, and payload.
     * 
     * @param op
     * @param url
     * @param headers
     * @param payload
     * @param svc
     * @param trace
     * @throws Exception
     */
    public WebClient(Operation op, URL url, Map<String, String> headers, Object payload, OpExecutionController svc, BCTrace trace) throws Exception {
        this(op, url, headers, payload, svc, (Socket)null, trace);
    }
    
    public WebClient(
    		Operation    op,
            URL          url, 
            Map<String, String> headers, 
            Object payload, 
            Socket s, BCTrace trace) throws Exception {
        // The null fills the controller slot, so init later installs the permissive default
        // controller.
        this(op, url, headers, payload, null, s, trace);
    }

    public WebClient(Operation op, URL url, Map<String, String> headers, Object payload, OpExecutionController svc, Socket s, BCTrace trace) throws Exception {
    	init(op, url, headers, payload, svc, null, s, trace);
    }
        
    public WebClient(Operation op, URL url, Map<String, String> headers, Object payload, OpExecutionController svc, IProxyConn proxy, BCTrace trace) throws Exception {
    	init(op, url, headers, payload, svc, proxy, null, trace);
    }

    /**
     * Special constructor for inbound direct invocations.  This creates a client that initially
     * ONLY does the connection setup work.  The caller will perform requisite IO with the connection
     * by using the getDirectOutputStream(), and getDirectInputStream() methods.  Once the input stream
     * has been obtained, the next call through these methods uses a fresh connection.
     * 
     * @param url
     * @param secwrapper
     * @param trace
     * @throws Exception
     */
    public WebClient(URL url, HttpsConfigWrapper secwrapper, BCTrace trace) throws Exception {
    	// Only the tracer and the direct connector are set in this mode; the operation, request
    	// and headers stay unset.
    	this.trace = (trace != null ? trace : TracerFactory.getTracer());
    	// Building the connector prepares the connection at once, so a non-https URL fails here
    	// with an IOException.
    	directConnector = new DirectConnect(url, secwrapper);
    }
    
    /**
     * The body must be written through this stream before getDirectInputStream is called, because
     * reading marks the connection used and the next call gets a new connection.
     */
    public OutputStream getDirectOutputStream() throws IOException {
    	return getDirectConnector().getOutputStream();
    }
    
    public InputStream getDirectInputStream() throws IOException {
    	return getDirectConnector().getInputStream();
    }
    
    private DirectConnect directConnector;
    /**
     * Returns the current connector, or a fresh one with the same URL and wrapper once the current
     * one has handed out its input stream.
     */
    private DirectConnect getDirectConnector() throws IOException {
    	if (directConnector == null) {
    		throw new IOException("No connection found");
    	}
    	try {
    		if (directConnector.isUsed()) {
    			directConnector = (DirectConnect)directConnector.clone();
    		}
    	} catch (Exception e) {
    		// Clone failures, including IOExceptions from re-initialising the connection, are
    		// rethrown as IOException.
    		throw new IOException(e);
    	}
    	return directConnector;
    }

    private void init(
        Operation     op,
        URL           url, 
        Map<String, String> headers, 
        Object        payload, 
        OpExecutionController svc, 
        IProxyConn    proxy,
        Socket        s,
        BCTrace       trace) throws B2BException {
        this.op = op;
        this.url     = url;
        this.headers = headers;
        this.socket  = s;
        this.proxy   = proxy;
        this.payload = payload;
        this.svc     = svc;
        
        this.trace   = (trace != null ? trace : TracerFactory.getTracer());

        try {
            if (url == null) {
                throw new B2BException("Missing url");
            } else if (op == GET || op == GET_TUNNEL) {
                if (payload != null) {
                    throw new B2BException("Unexpected payload on " + op);
                }
                // url.toURI can throw URISyntaxException, which the generic catch below wraps in a
                // B2BException.
                request = new HttpGet(url.toURI());
            } else if (op == POST || op == POST_TUNNEL) {
                if (payload == null) {
                    throw new B2BException("Missing payload on " + op);
                }
                request = new HttpPost(url.toURI());
            }

            this.headers = new CaselessHeaderMap(headers);
        } catch (B2BException e) {
            // Rethrown unchanged so validation errors keep their own message rather than being
            // wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new B2BException(e.getMessage(), e);
        }
        
        // With no controller, an anonymous one allows every execution and builds replies from the
        // given status; the error variant without a code uses "500".
        if (svc == null) { 
        	//fake operation controller
        	this.svc = new OpExecutionController() {
				public boolean proceedExecution(String execStateID, int hints, Object data) {
					return true;//always allow execution
				}

				@Override
				public SyncReply createDefaultSyncReply(String statusCode, String statusMsg, BCTrace trace) {
					return new SyncReply(statusCode, statusMsg, (String)null, null);
				}

				@Override
				public SyncReply createDefaultErrorSyncReply(String statusCode, String statusMsg, BCTrace trace) {
					return new SyncReply(statusCode, statusMsg, (String)null, null);
				}

				@Override
				public SyncReply createDefaultErrorSyncReply(String statusMsg, BCTrace trace) {
					return new SyncReply("500", statusMsg, (String)null, null);
				}
            	
            };
        }
    }

    /**
     * Blocks until reply returns, or exception is thrown.
     *
     * @return
     * @throws Exception if any IO error occurs.
     */
    public SyncReply perform() throws Exception {

        try {
            // Must come first: it creates the wrapper for tunnel operations and sets the timeout
            // that setupDefaultHeaders writes into the socket timeout parameter.
            transportPreinit();

            // set DEFAULT headers
            if (isAddDefaultHeaders()) {
            	setupDefaultHeaders();
            }
            // Runs before setupHeaders so that the tunnel "op" header is already in the map when
            // it is copied onto the request.
            setupTxn();
            setupHeaders(this.headers, true);

            // The context carries the auth cache that the preemptive schemes below are placed
            // into.
            BasicHttpContext bctx = new BasicHttpContext();
            BasicAuthCache cache = new BasicAuthCache();

            SchemeRegistry supportedSchemes = new SchemeRegistry();
            //register the schemes with managed socket factories
            if (wrapper.isSecure()) {
                ManagedSocketFactory.Initiator initor = new ManagedSocketFactory.DefaultInitor(
                		(HttpsConfigWrapper)wrapper, sessionCache, url, trace);
                ManagedSocketFactory targetSf = (proxy == null ? 
                				new ManagedSocketFactory(socket, timeout, initor) : 
                					new ManagedLayeredSocketFactory(socket, timeout, initor));
                supportedSchemes.register(new Scheme("https", targetSf, 443));
                	
                if (proxy != null) {
	    			//only when proxy being used
                	supportedSchemes.register(new Scheme("http", 
                			new ManagedLayeredSocketFactory(socket, timeout), 80));
                }
            } else {
            	// Plain HTTP needs only the http scheme on port 80, layered when a proxy is in
            	// use.
            	ManagedSocketFactory targetSf = (proxy == null ? 
    				new ManagedSocketFactory(socket, timeout) : 
    					new ManagedLayeredSocketFactory(socket, timeout));
            	supportedSchemes.register(new Scheme("http", targetSf, 80));
            }

            ConnMgr mgr = new ConnMgr(supportedSchemes);

            client = new DefaultHttpClient(mgr, this.params);

            // Proxy credentials are scoped to the proxy host and port, and a ProxiedBasicScheme is
            // cached under that host so Basic credentials go to the proxy without waiting for a
            // challenge.
            if (proxy != null) {
                //set proxy creds if available
                if (proxy.getUserName() != null && proxy.getPwd() != null) {
                    client.getCredentialsProvider().
                        setCredentials(
                            new AuthScope(proxy.getHostName(), proxy.getPort()),
                            new UsernamePasswordCredentials(proxy.getUserName(), proxy.getPwd()));

                    List<String> authpref = new ArrayList<String>();
                    authpref.add("Basic");
                	cache.put(new HttpHost(proxy.getHostName(), proxy.getPort(), "http"), new ProxiedBasicScheme());
                }

                // Every request goes through the proxy; passing wrapper.isSecure() marks HTTPS
                // routes as tunnelled and layered, while HTTP goes through the proxy plainly.
                client.setRoutePlanner(
                		new HttpRoutePlanner() {
                			public HttpRoute determineRoute(HttpHost target, HttpRequest _request, HttpContext context) throws HttpException {
                				return new HttpRoute(target, null, new HttpHost(proxy.getHostName(), proxy.getPort()), wrapper.isSecure());
                			}
                		}
                	);
            }
            
            //set username password onto client - http client will deal with basic/digest
            if (wrapper.isUserAuth()) {
                List<String> authpref = new ArrayList<String>();
                client.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort()),
                    new UsernamePasswordCredentials(wrapper.getHttpUsername(), wrapper.getHttpPassword()));

                // With preemptive Basic auth a BasicScheme is cached for the target, so the
                // Authorization header goes on the first request instead of after a 401.
                if (wrapper.isPreemtiveAuth() && wrapper.isBasicAuth()) {
                    cache.put(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()), new BasicScheme());
                    authpref.add("Basic");
                } else if (wrapper.isDigestAuth()) {
                }
            }  
            
            // This is the context key HttpClient reads its auth cache from; without it the cached
            // schemes above would not be used.
            bctx.setAttribute("http.auth.auth-cache", cache);

            return getReply(client.execute(request, bctx));
        } catch (Exception e) {
            throw e;
        } finally {
            // A FileInputStream payload is closed on success and on failure; other stream types
            // are left to the caller.
            if (payload instanceof FileInputStream) {
                try { ((FileInputStream)payload).close(); } catch (Exception e) { }
            }
        }
    }

    private void transportPreinit() throws Exception {
    	// Tunnel operations replace any caller-set wrapper with a DDTP wrapper: secure with
    	// trusted certificates when the first two credentials returned are both present, plain
    	// otherwise.
    	if (op == GET_TUNNEL || op == POST_TUNNEL) {
	        //create relevant payload object, we need one for both tunnels
	        IKeyStore ks = RuntimeBootstrap.sGetInstance().getConfigHandle().getKeyStore();
	        IPrivateKeyCredential[] keys = ks.getGSCredentials(false);
	        
	        if (keys[0] != null && keys[1] != null) { 
	            wrapper = new SecureDdtpWrapper(keys);
	            ((SecureDdtpWrapper)wrapper).setTrustedCerts(ks.getTrustedCerts());
	        } else {
	            wrapper = new PlainDdtpWrapper();
	        }
    	}

        // Without a proxy the wrapper is dereferenced here, so a non-tunnel call needs a wrapper
        // set beforehand.
        timeout = proxy != null ? (int)proxy.getTimeout() : (int)wrapper.getTimeout() * 1000;
    }

    /**
     * A plain GET needs no extra setup; POST_TUNNEL adds its "op" header and then goes through the
     * same entity setup as POST.
     */
    private void setupTxn() throws B2BException {
        if (op == GET_TUNNEL) {
            setupGetTunnel();
        } else if (op == POST_TUNNEL) {
            setupPostTunnel();
        } else if (op == POST) {
            setupPost();
        }
    }
    
    /**
     * Copies the static default headers over same-named caller headers, then sets the user agent,
     * disables the stale-connection check and applies the socket timeout.
     */
    private void setupDefaultHeaders() {
    	if (headers == null) {
    		headers = new CaselessHeaderMap();
    	}
    	
        Iterator<String> it = defaultHeaders.keySet().iterator();
        while (it.hasNext()) {
            String k = it.next();
            headers.put(k, defaultHeaders.get(k));
        }
        
        if (this.params == null) {
        	this.params = new BasicHttpParams();
        }
        //disable stale connection check
        this.params.setParameter("http.useragent", "TIBCO BusinessConnect");
        this.params.setParameter("http.connection.stalecheck", false);
        // A negative timeout is clamped to 0, which HttpClient treats as no read timeout.
        this.params.setParameter("http.socket.timeout", Math.max(0, this.timeout));
    }


    /**
     * 
     * @param map
     * @param updates - if true, then update headers prior to setting.
     */
    private void setupHeaders(Map<String, String> map, boolean updates) {
    	if (updates) {
            rewrite(map);
    	}

        // Controlled by the static flag read at class load; the value is the current time in HTTP
        // date format.
        if (useDate) {
            request.addHeader("Date", new HttpDateGenerator().getCurrentDate());
        }

        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String h = it.next();
            request.addHeader(h, map.get(h));
        }
        
        // HttpClient refuses to send a request that already has Content-Length, so the caller's
        // value is dropped; for stream payloads setupPost has already read it as the entity
        // length.
        request.removeHeaders("Content-Length");
        // Each exchange asks the server to close the connection, so no connection is reused across
        // requests.
        request.addHeader(new BasicHeader("Connection", "close"));
    }

    /**
     * Hook for re-writing headers before they are set; currently leaves the map unchanged.
     * 
     * @param map
     */
    private void rewrite(Map<String, String> map) {
    	if (map.size() > 0) {
    	}
	}

	private void setupGetTunnel() {
        headers.put("op", "gf");
    }

    private void setupPostTunnel() throws B2BException {
        headers.put("op", "pf");
        setupPost();
    }

    private void setupPost() throws B2BException {
    	if (this.params == null) {
    		this.params = new BasicHttpParams();
    	}
    	// Whether the body waits for a 100-continue response comes from the wrapper.
    	this.params.setParameter("http.protocol.expect-continue", wrapper.isExpectContinue());

        // Compression is on if the wrapper requests it or the caller's Content-Encoding value is
        // exactly "gzip"; the header name lookup is caseless, the value comparison is not.
        boolean compress = wrapper.isCompress() || "gzip".equals(headers.get("Content-Encoding"));

        if (payload != null) {
        	if (payload instanceof String) {
        		try {
        			byte[] _p = ((String)payload).getBytes("UTF-8");
        			payload = _p;
        		} catch (Exception e) { }
        	}
        	
            // The byte length is exact, so "abc" becomes a 3-byte array and an entity of length 3.
            if (payload instanceof byte[]) {
                long len = ((byte[])payload).length;
                re = new RequestEntity(new ByteArrayInputStream((byte[])payload), len, compress);
                ((HttpPost)request).setEntity(re);
            } else if (payload instanceof InputStream) {
                String lstr = headers.get("Content-Length");
                // Without a Content-Length header the length is -1, meaning unknown; a non-numeric
                // value makes Long.valueOf throw NumberFormatException.
                long len = (lstr == null ? -1 : Long.valueOf(lstr));
                re = new RequestEntity((InputStream)payload, len, compress);
                ((HttpPost)request).setEntity(re);
            } else {
                /*
                 * Currently, the allowable types to post are:
                 * 1. byte[] (Strings are converted to UTF-8 bytes)
                 * 2. InputStream
                 */
                throw new B2BException("Unsupported payload type: " + payload.getClass().getName());
            }
        }
    }

    /**
     * Returns a SyncReply built from the passed HttpResponse.
     *
     * @param ret
     * @return
     * @throws B2BException
     */
    private SyncReply getReply(HttpResponse ret) throws B2BException {
        String proto = ret.getProtocolVersion().toString();
        int retCode = ret.getStatusLine().getStatusCode();
        String retStatus = ret.getStatusLine().getReasonPhrase();
        // Only 4xx and 5xx codes count as errors, so 404 builds an error reply while 302 builds a
        // normal one.
        boolean err = (retCode >= 400);

        SyncReply sr;
        
        if (!err) {
            sr = svc.createDefaultSyncReply(String.valueOf(retCode), retStatus, null);
        } else {
            //fail on exception
            if (op == POST && !re.isStartedWrite()) { //put header parsing error on retryable RequestEntity
                B2BException ex = new B2BException("Header processing error: " + ret + ": " + retStatus);
                re.setException(ex);
                throw ex;
            }

            //in event of a potential retryable error; set the payload on the reply that will
            //be returned to the user.
            sr = svc.createDefaultErrorSyncReply(String.valueOf(retCode), retStatus, null);
        }

        try {
            // Every response header is copied onto the reply, so it reaches both the caller and
            // the handler's header string.
            Header[] respHdrs = ret.getAllHeaders();

            for (Header h : respHdrs) {
                sr.setHeader(h.getName(), h.getValue());
            }

            // The handler is created once and kept, so a second perform reuses the same handler.
            if (this.responseHandler == null) {
            	this.responseHandler = new DefaultResponse();
            }
            
            // When the wrapper asks for message parsing, the handler receives null instead of the
            // header string.
            String hs = (wrapper.getParseMsg() ? null : sr.getHeaders());
            // The handler receives the live entity stream, or null when the response has no body.
            this.responseHandler.receiveResponse(hs, (ret.getEntity() != null ? ret.getEntity().getContent() : null));

        	final MessageData md = new MessageData(this.responseHandler);
        	sr.setReplyMsg(md);
        } catch (Exception e) {
            throw new B2BException(e);
        }

        // The protocol version string, for example "HTTP/1.1", is recorded on the reply.
        sr.setProtocolFlavor(proto);
        
        return sr;
    }
    
    /**
     * Static and shared by every instance; setupDefaultHeaders copies its entries into each
     * request's headers.
     */
    private static Map<String, String> defaultHeaders = new HashMap<String, String>();
    
    private static boolean useDate = true;

    /** Date header setting, read from the bc.http.request.useDateHeader property if present. */
    static {
    	// The property may be a Boolean or a String; a String becomes true only when it equals
    	// "true" ignoring case, and any lookup failure keeps the default of true.
    	try {
	        IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
	        Object u = repo.getSystemStore().getServerInfo().getBcProperties().
	        	getPropertyValue("bc.http.request.useDateHeader");
	
	        if (u instanceof Boolean) {
	            useDate = (Boolean)u;
	        } else if (u instanceof String) {
	            useDate = Boolean.valueOf((String)u);
	        }
    	} catch (Exception e) {
    		//suppressed, use default value
    	}
    }
    
    public boolean isAddDefaultHeaders() {
		return addDefaultHeaders;
	}

	public void setAddDefaultHeaders(boolean addDefaultHeaders) {
		this.addDefaultHeaders = addDefaultHeaders;
	}
	
	public IResponseHandler getResponseHandler() {
		return this.responseHandler;
	}

	public void setResponseHandler(IResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	public HttpConfigWrapper getWrapper() {
		return wrapper;
	}

	/**
	 * Needed before perform for GET and POST; for tunnel operations transportPreinit replaces
	 * whatever is set here.
	 */
	public void setWrapper(HttpConfigWrapper wrapper) {
		this.wrapper = wrapper;
	}
    
	/**
	 * Shuts down the connection manager of the last perform, closing its connections; before any
	 * perform it does nothing.
	 */
	public void release() {
		try {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Reporting itself as a proxy scheme makes the cached instance answer the proxy rather than
     * the target host.
     */
    public class ProxiedBasicScheme extends BasicScheme {
    	public boolean isProxy() {
    		return true;
    	}
    }
    
    /**
     * class that roughly duplicates the Managed Socket Factory logic to make a direct connection.
     *
     */
    private class DirectConnect {

    	private URL                     url;
        private HttpsConfigWrapper      wrapper;
        private HttpsURLConnection		conn;
        /**
         * Becomes true once the input stream is handed out, after which WebClient replaces this
         * connector with a fresh one.
         */
        private boolean 				isUsed;

        private DirectConnect(URL url, HttpsConfigWrapper secwrapper) throws IOException {
        	this.isUsed = false;
        	this.wrapper = secwrapper;
        	this.url = url;
        	this.init();
        }
        
        private void init() throws IOException {
            IProxyInfo pi = this.wrapper.getProxyInfo();

            // Wrapper timeout in seconds becomes milliseconds and is clamped at 0, so -1 gives 0.
            int timeout = (int)wrapper.getTimeout() * 1000;
            timeout = Math.max(0, timeout);

            boolean isSecure = "https".equals(url.getProtocol());

            //plain http to ssl/https connection upgrades not supported
            if (!isSecure) {
                throw new IOException("Unsupported transport: " + url.getProtocol());
            }

            //establish raw connection
            Socket sock = null;

        	// Filled by setupConnection: index 0 holds the SOCKS socket or null, index 1 the
        	// HttpsURLConnection.
        	Object[] params = new Object[2];
        	setupConnection(pi, url, timeout, params);
        	
        	sock = (Socket)params[0];
        	conn = (HttpsURLConnection)params[1];

            // The initiator shares the static session cache, so TLS sessions can be resumed across
            // direct and normal clients.
            ManagedSocketFactory.Initiator initor = new ManagedSocketFactory.DefaultInitor(this.wrapper, WebClient.sessionCache, this.url, true, trace);
            ManagedSocketFactory msf = new ManagedSocketFactory(sock, timeout, initor);
            // The SSL factory draws its sockets from the managed factory, which layers TLS over
            // the SOCKS socket when one was created.
            ManagedSSLFactory sf = new ManagedSSLFactory(msf);
        	
            conn.setSSLSocketFactory(sf);
            conn.setDoOutput(true);
            conn.setDoInput(true); 
            conn.setConnectTimeout(timeout);
            // Every direct request is sent with an XML content type, whatever the caller writes.
            conn.setRequestProperty("Content-Type", "application/xml");
        }
        
		/**
		 * Obtaining the output stream makes HttpsURLConnection connect through the SSL factory set
		 * in init.
		 */
		private OutputStream getOutputStream() throws IOException {
        	return conn.getOutputStream();
        }

        private InputStream getInputStream() throws IOException {
        	// The flag is set before the stream is requested, so even a failed read makes the next
        	// access use a new connection.
        	isUsed = true;
        	return conn.getInputStream();
        }
        
        private boolean isUsed() {
        	return isUsed;
        }

    	/**
    	 * Builds an entirely new connection from the same URL and wrapper instead of copying
    	 * state; any failure is reported as CloneNotSupportedException with the original message.
    	 */
    	@Override
    	public Object clone() throws CloneNotSupportedException {
    		try {
    			return new DirectConnect(this.url, this.wrapper);
    		} catch (Exception e) {
    			throw new CloneNotSupportedException(e.getMessage());
    		}
    	}
    }

    /**
     * create a connection to a destination, and return the socket that will be used to do the handshake.
     * @param pi proxy to use to connect to destination, if any
     * @param url destination to connect to
     * @param timeout 
     * @param params receives the socket (index 0) and the connection (index 1)
     * @return
     * @throws IOException
     */
    private Socket setupConnection(IProxyInfo pi, URL url, long timeout, Object params[]) 
    	throws IOException {

    	Socket sock = null;
    	HttpsURLConnection conn = null;

    	String host = url.getHost();
    	int port = (url.getPort() < 0 ? 443 : url.getPort());
    	
        if (pi != null && BCProxyType.SOCKS5 == pi.getProxyFlavor()) {            
            Socks5Proxy p = new Socks5Proxy(pi.getHost(), pi.getPortAsInt());
            p.setTimeout(timeout);
            Authentication auth = new UserPasswordAuthentication(pi.getUsername(), pi.getPasswordAsString());
            // Method 2 is the SOCKS5 username/password method, so the proxy credentials are
            // offered during the SOCKS handshake.
            p.setAuthenticationMethod(2, auth);
            
            // the destination address is not resolved locally
            p.resolveAddrLocally(false);

            sock = new SocksSocket(p, host, port);
        } else if (pi != null && BCProxyType.SOCKS4 == pi.getProxyFlavor()) {            
            // SOCKS4 passes the username as its user id and has no password exchange.
            Socks4Proxy p = new Socks4Proxy(pi.getHost(), pi.getPortAsInt(), pi.getUsername());
            p.setTimeout(timeout);
            sock = new SocksSocket(p, host, port);
        } else if (pi != null && BCProxyType.HTTP == pi.getProxyFlavor()) {            
            // An HTTP proxy is handled by HttpsURLConnection itself, so no raw socket is created
            // and index 0 stays null.
            Proxy p = new Proxy(Proxy.Type.HTTP, 
            		new InetSocketAddress(pi.getHost(), new Integer(pi.getPort()).intValue()));
            conn = (HttpsURLConnection)url.openConnection(p);
        }
        
        // A proxy of any other flavor produces neither a socket nor a connection and is rejected.
        if (sock == null && conn == null && pi != null) {
            throw new IOException("Unsupported proxy: " + pi.getProxyFlavor().toString());
        }
        
        if (conn == null) {
        	// With no proxy or a SOCKS proxy the connection opens directly; in the SOCKS case the
        	// socket from index 0 reaches it only through the SSL factory.
        	conn = (HttpsURLConnection)url.openConnection();
        }

        params[0] = sock;
        params[1] = conn;
        
        if (trace.isDebug()) {
        	String desc = null;
        	if (pi != null) {
        		desc = pi.getProxyFlavor().toString() + " proxy with " + pi.getHost() + ":" + pi.getPortAsInt();
        	} else {
        		desc = "direct connection";
        	}
        	trace.debug("Using " + desc + " to destination " + host + ":" + port);
        }

        // The same socket is placed in index 0; DirectConnect.init reads the array and ignores
        // this return value.
        return sock;
    }    
}
