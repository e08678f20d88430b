package com.tibco.ax.fw.runtime.web;

import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AS2Props;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * This class is for LEGACY support only!
 * 
 *@deprecated
 */
@Deprecated
public class ServletHttpTransport implements GatewayTransport, HttpTransport, RuntimeConstants, Serializable {

	private static final long serialVersionUID = -7169780535817849870L;
	
	private static final String DEF_PROTOCAL = "";
	private static final String TIBXML_STR = "tibXML";
	private static final String TIBXMLPASSTHROUGH_STR = "tibXML-passthrough";
	public static final String TAW = "TAW";
	
	private String gatewayID;
	protected boolean isLegacy = false;
	
	public ServletHttpTransport() {
		m_msgID = UUIDHexGenerator.newUUID();
	}
	
	public ServletHttpTransport(String version, String bizProtocal, String dmzName) {
		this(version, bizProtocal, dmzName, null, null);
	}
	
	/**
	 * this() runs first so that the message ID is generated. A null or empty protocol becomes
	 * DEF_PROTOCAL without going through maybeMapProtocol.
	 */
	public ServletHttpTransport(String version, String bizProtocal, String dmzName, String id, String senderAddress) {
		this();
	    
		this.DMZ_Name = dmzName;
		this.m_ver = version;
		if (StringUtils.isEmpty(bizProtocal)) {
			this.bizProtocal = DEF_PROTOCAL;
		} else {
			this.bizProtocal = maybeMapProtocol(bizProtocal);
		}
		this.gatewayID = id;
		m_fcpServerAddress = senderAddress;
		this.gatewayInfo = senderAddress;
	}
	
	/**
	 *  Tell the system whether client authentication should happen by the supplied authentication
	 *  in the transport layer or be deferred till TP identification time.
	 *   
	 *  @return - defer Authentication in the inbound system.
	 */
	public boolean isClientAuthDeferred() {
		// Always defers, so credentials are checked at trading-partner identification rather than
		// at the transport.
		return true;
	}

	/**
	 * Get Message ID
	 */
    public String getMessageID() {
    	return m_msgID;
    }
    
    /**
     * Get Gateway ID
     */
    public String getGatewayID() {
        return gatewayID;
    }

    /**
     * Return the server address
     */
    public String getFcpServerAddress() {
    	return m_fcpServerAddress;
    }
    
    /**
     * Get Job ID
     * 
     * <br><br><b>Note :</b> This method always return <b>null</b> as this
     * is not required for HTTP.
     */
    public String getJobID() {
    	return null;
    }
    
    public String getClusterName() {
    	return m_clusterName;
    }
    
    public void setClusterName(String clusterName) {
    	m_clusterName = clusterName;
    }
    
    public void setTransportFlavor(String flavor) {
    	m_Flavor = flavor;
    }
    
    public String getTransportFlavor() {
    	return m_Flavor;
    }

	public boolean supportsAuthentication() {
		return true;
	}
   
	public AuthProps getAuthProps(AuthScheme scheme) throws AuthenticationException {
		if (scheme == AuthScheme.AUTH_USERPWD) {
			return handleBasicAuth();
		} else if (scheme == AuthScheme.AUTH_AS2) {
			return handleAs2Auth();
		}
		// Schemes other than user/password and AS2 yield null, not an exception.
		return null;
	}

	/**
	 * @return the userpwd auth
	 * @throws AuthenticationException if it is incorrect.
	 */
	private AuthProps handleBasicAuth() throws AuthenticationException {
		// Headers are read by lowercase key, which matches only when the map was filled through
		// setHeaders(Map) or already had lowercase keys.
		String auth = (String) m_headers.get("authorization");
		if (auth == null) {
			throw new AuthenticationException("No authentication data is available");
		}
		auth = auth.trim();
		
		// The value must be exactly the scheme and the token separated by one space, so "Basic
		// abc" with two spaces splits into three parts and is rejected. The scheme name is
		// compared without regard to case.
		String[] args = auth.split(" ");
		if( args.length != 2 )
			throw new AuthenticationException("Malformed authentication data");
		
		if( !"Basic".equalsIgnoreCase(args[0]) )
			throw new AuthenticationException("Unsupported authentication scheme in incoming header: " + args[0]);
		
		byte cred[] =Base64.decode(args[1]);
		if( cred == null )
			throw new AuthenticationException("Invalid authentication data in incoming header");
		
		String c = "";
		try {
			c = new String(cred, "UTF-8");
		} catch( Exception e ) {}  // we should never come here.
		
		// The split stops at the first colon: "user:" gives an empty password and "a:b:c" gives
		// password "b:c". Data without a colon is rejected.
		String[] values = c.split(":", 2);
		if( values == null || values.length != 2 )
			throw new AuthenticationException("Invalid authentication data in incoming header");

		UserPwdProps props = new UserPwdProps(values[0], values[1]);
		return props;
	}
	
	/**
	 * @return the AS2 props, a superset of the user pwd props.
	 */
	private AuthProps handleAs2Auth() throws AuthenticationException {
		String as2to = (String) m_headers.get("AS2-To".toLowerCase());
		String as2from = (String) m_headers.get("AS2-From".toLowerCase());
		String subject = (String) m_headers.get("subject");

		// Basic credentials are required here too, so a request with AS2 headers but no
		// authorization header fails. The AS2-To, AS2-From and subject values may be null.
		UserPwdProps userPwd = (UserPwdProps) handleBasicAuth();
		
		AuthProps props = new AS2Props(as2from, as2to, subject, userPwd.getUser(), userPwd.getPassword(), null);
		return props;
	}
	
    /**
     * Return if the processing is a Stream Back operation
     */    
    public boolean isStreamBack() {
    	return true;
    }
       
    /**
     * Return if the processing is from FileDaemon,since FileDaemon does not support http traffic
     * current implementation in this class just return false;
     */
	public boolean isFileDaemon() {
		return false;
	}

	/**
     * Return the message
     */    
    public MessageData getMessage() {
        return m_data;
    }
    
	/**
	 * Return the business protocol
	 */
    public String getBusinessProtocol() {
    	return bizProtocal;
    }
    
    /**
     * Return the type of the message (HTTP or HTTPS)
     */
    public String getType() {
        return m_type;
    }

    /**
     * Set the type of the transport, either HTTP or HTTPS
     */
    public void setType(String type) {
        m_type = type;
    }
    
    /**
     * Return the ID of this object
     */
    public String getID() {
        return getClass().getName();
    }
    
    /**
     * Cleanup (free resource)
     */
    public void cleanup() {
    }
    
    public void cleanup(boolean delRef) {
    }

    /**
     * Return the http server port number
     */
    public int getPort() {
        return m_port;
    }
    
    /**
     * Return the HTTP protocol version
     */
    public String getHTTPVersion() {
        return m_ver;
    }
    
    /**
     * Return the URI
     */
    public String getRequestURI() {
        return m_uri;
    }
    
    public void setRequestURI(String s) {
    	m_uri = s;
		if (null != s) {
			// The query string is the text after the first '?'. For "/in?a=1&b=2" it is "a=1&b=2".
			// With no '?', indexOf gives -1, so the whole URI is used: "/in" gives "/in".
			m_QueryString = s.substring(s.indexOf("?") + 1);
		} else {
			m_QueryString = "";
		}
    }
    
    /**
     * Return the value of a named HTTP header
     */
    public String getHeader(String headerName) {
        return headerName == null ? null : (String)m_headers.get(headerName.toLowerCase());
    }
    
    /**
     * Return all the headers, in HashMap
     */
    public HashMap getHeaders() {
        return m_headers;
    }
  
    /**
     * Stores the given map itself without lowercasing keys, so lookups by lowercase name miss any
     * mixed-case keys.
     */
    public void setHeaders(HashMap headers) {
        m_headers = headers;
    }
    
    /**
     * Return all the parameters, in Map
     */
    public Map getParameters() {
        return m_params;
    }
    
    /**
     * Returns the encoded bytes of the first chain entry, or null when no chain is set.
     */
    public Object getPeerCert() {
    	if (m_peerCertChain != null && m_peerCertChain.length > 0)
    		return m_peerCertChain[0];

    	return null;
    }
    
    /**
     * Stores the DER encoding (byte[]) of each certificate, not the certificate objects, so that
     * the chain can be written by serialize. A null or empty chain stores null.
     */
    public void setPeerCertChain(X509Certificate[] peerCertChain) throws CertificateEncodingException {
    	if (peerCertChain != null && peerCertChain.length > 0) {
    		m_peerCertChain = new Object[peerCertChain.length];
    		for (int i = 0; i < peerCertChain.length; i++) {
    			m_peerCertChain[i] = (Object)peerCertChain[i].getEncoded();
    		}
    	} else {
    		m_peerCertChain = null;
    	}
    }
    
    public Object[] getPeerCertChain() {
    	return m_peerCertChain;
    }
    
    public boolean isLegacy() {
    	return isLegacy;
    }
    
    /**
     * Set the parameters for the transport
     * 
     * @param h the new parameter fields
     */    
    public void setParameters(Map h) {
        if (0 < m_params.size()) {
            m_params.clear();
        }
        m_params.putAll(h);
    }
    
    /**
     * Set the headers for the transport
     * 
     * @param h the new header fields
     */    
    public void setHeaders(Map h) {
        // Keys are lowercased so that getHeader and the infer methods can look them up
        // case-insensitively. Keys differing only in case collapse into one entry, and the one
        // written last in the map's iteration order wins. Every key must be a String.
        if (0 < m_headers.size()) {
            m_headers.clear();
        }

        Iterator it = h.keySet().iterator();        
        
        while (it.hasNext()) {
        	String key = (String)it.next();
            m_headers.put(key.toLowerCase(), h.get(key));
        }
    }
    
    /**
     * Set secure or not
     * 
     * @param sec boolean flag for is secure or not
     */
    public void setSecure(boolean sec) {
        m_type = sec ? "HTTPS" : "HTTP";
    }
    
    /**
     * Set the raw data
     * 
     * @param bytes raw data
     */
    public void setRawData(byte[] bytes) {
        m_data.setMessage(bytes);
    }
    
    public void setContentType(String ct) {
        m_data.setContentType(ct);
    }
    
    public void setHttpVersion(String v) {
        m_ver = v;
    }
    
    /**
     * An unparsable port string leaves the previous port unchanged, which is 0 if none was ever
     * set.
     */
    public void setServerPort(String p) {
        try {
            m_port = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
    }
    
    public void setServerPort(int p) {
        m_port = p;
    }
    
    /**
     * Serialize/Marshal this object to byte[]
     * 
     * @return byte[] return the ByteArray representation of the object
     * @exception IOException
     */    
    public byte[] serialize() throws IOException {
        // Writes the whole object graph, including headers, parameters and message data. 4096 is
        // only the initial buffer size.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        ObjectOutput oo = new ObjectOutputStream(out);

        oo.writeObject(this);
        oo.close();
        return out.toByteArray();
    }
    
    /**
     * Infer operation ID from subject
     */
    protected String inferOperationIDFromSubject(String subject) {
        return MiscUtil.inferPropertyFromSubject(subject, "operationID");
    }
    
    /**
     * Lookup order is header, then query string, then subject, then the fixed default.
     */
    public String inferOperationID() {

        // header first, then query string, then subject.
        if (m_headers.containsKey("operationID".toLowerCase())) {
            return (String)m_headers.get("operationID".toLowerCase());
        }

        String opID;

        if ((opID = inferFromQueryString("operationID")) != null) {
            return opID;
        }

        if (m_headers.containsKey("subject".toLowerCase())) {
            String subject = (String) m_headers.get("subject".toLowerCase());
            if ((opID = inferOperationIDFromSubject(subject)) != null)
                return opID;
        }

        return "BC/1.0/Notify";
    }
  

	public String inferFromQueryString(String key) {
		String value = null;
		
		if(key.equalsIgnoreCase("filename")) {
				//If filename request, check the content disposition first
				String contentDisp = (String) m_headers.get("content-disposition");
				if(contentDisp != null) {
					// index>0 means "filename=" at the very start of the header is not matched.
					// The 9 skips the length of "filename=", and one leading and one trailing
					// quote are removed: attachment; filename="po.xml" gives po.xml.
					int index = contentDisp.indexOf("filename=");
					if(index>0) {
						value = contentDisp.substring(index+9);
						value = value.replaceAll("^\"|\"$","");
					}				
				}						
		}		
		if(value != null) {
			return value;
		}
		
		// m_QueryString stays null until setRequestURI is called, and then the result is null.
		// Keys match case-insensitively and the first match wins. Tokens without '=' are skipped,
		// and values are not URL-decoded, so "a=1&key=&key=2" gives "" for key.
		if (null != m_QueryString) {
			StringTokenizer st = new StringTokenizer(m_QueryString, "&");
			String token = null;
			int idx = -1;
			while(st.hasMoreTokens()) {
				token = st.nextToken();
				idx = token.indexOf("=");
				if (idx >= 0 && token.substring(0, idx).equalsIgnoreCase(key)) {
					value = token.substring(idx+1, token.length());
					break;
				}
			}
		}
		
		return value;
	}

	public String inferFromPartner() {
		String fromPartner = null;
		
		// A header, even one with a null value, takes precedence over the query string.
		if (m_headers.containsKey("fromTp".toLowerCase())) {
			fromPartner = (String) m_headers.get("fromTp".toLowerCase());
		} else {
			fromPartner = inferFromQueryString("fromTp");
		}
		
		return fromPartner;
	}
	
	public String inferToPartner() {
		String toPartner = null;
		
		if (m_headers.containsKey("toTp".toLowerCase())) {
			toPartner = (String) m_headers.get("toTp".toLowerCase());
		} else {
			toPartner = inferFromQueryString("toTp");
		}
		
		return toPartner;
	}
	
	public String inferBusinessProtocol() {
		
		String businessProtocol = null;
		
		// The protocol was already mapped in the constructor and is mapped again here, so an
		// override of maybeMapProtocol must give the same result when applied twice.
		businessProtocol = maybeMapProtocol(getBusinessProtocol());
		
		return businessProtocol;
	}
	
	protected String maybeMapProtocol(String prot) {
		return prot;
	}
	
	public boolean isTAW() 
	{
		// Exact, case-sensitive match. Instances built with the no-arg constructor have an empty
		// DMZ name and are never TAW.
		return TAW.equals(DMZ_Name);
	}

	public String getDMZName() {
		return DMZ_Name;
	}
	
	/**
	 * Get the ID of user associated with the transaction
	 */
	public String inferUser() 
	{
		return null;
	}

	
	private HashMap m_headers = new HashMap();
	private Map m_params = new HashMap();
	private String m_ver = "HTTP/1.0";
	private String m_uri;
	private String m_QueryString;
	private String m_type;
	private MessageData m_data = new MessageData();
	private String m_msgID;
	private String m_fcpServerAddress;
	private int m_port;
	private String m_clusterName = null; 
	private String m_Flavor;
	private Object[] m_peerCertChain = null;
	private String bizProtocal = DEF_PROTOCAL;
	private String DMZ_Name = "";
	private String gatewayInfo = "N/A";
	public String getGatewayInfo() {
		return gatewayInfo;
	}
}
