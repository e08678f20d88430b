package com.tibco.ax.fw.runtime.web;

import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP transport for web service processing. It does not support
 * authentication and does not infer partners or operation IDs.
 */
public class WebHttpTransport implements GatewayTransport, HttpTransport,
		Serializable {

	private static final long serialVersionUID = -7169780535817849869L;

	private String gatewayID;

	/**
	 * Constructor.
	 */
	public WebHttpTransport() {
		super();

		try {
			// The server address is this host's IP. If the lookup fails it stays null.
			m_fcpServerAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}
	}

	/**
	 * Constructor with the HTTP protocol version
	 */
	public WebHttpTransport(String version) {
		this();
		m_ver = version;
	}

	/**
	 * Not deferred, yet supportsAuthentication is false and getAuthProps returns null, so this
	 * transport never supplies credentials.
	 */
	public boolean isClientAuthDeferred() {
		return false;
	}

	/**
	 * Returns an empty string, not null, as do inferFromPartner and inferOperationID.
	 */
	public String inferToPartner() {
		return "";
	}

	public String inferFromPartner() {
		return "";
	}

	public String inferOperationID() {
		return "";
	}

	/**
	 * Get Message ID
	 */
	public String getMessageID() {
		return m_msgID;
	}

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
		return null;
	}

	public void setTransportFlavor(String flavor) {
	}

	public String getTransportFlavor() {
		return null;
	}

	/**
	 * Get Gateway ID
	 */
	public String getGatewayID() {
		return gatewayID;
	}

	public boolean supportsAuthentication() {
		return false;
	}

	public AuthProps getAuthProps(AuthScheme scheme) throws AuthenticationException {
		return null;
	}

	/**
	 * Return if the processing is a Stream Back operation
	 */
	public boolean isStreamBack() {
		return false;
	}

	/**
	 * Return if the processing is from FileDaemon, since FileDaemon does not support http traffic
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
		// The business protocol is fixed and cannot be changed by any setter.
		return "RosettaNet";
	}

	/**
	 * Return the type of the message (HTTP or HTTPS)
	 */
	public String getType() {
		return m_type;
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
		// The URI is stored as given, and no query string is extracted from it.
		m_uri = s;
	}

	/**
	 * Return the value of a named HTTP header
	 */
	public String getHeader(String headerName) {
		return headerName == null ? null
				: (String) m_headers.get(headerName.toLowerCase());
	}

	/**
	 * Return all the headers, in HashMap
	 */
	public HashMap getHeaders() {
		return m_headers;
	}

	/**
	 * Return all the parameters, in Map
	 */
	public Map getParameters() {
		return m_params;
	}

	public Object getPeerCert() {
		return null;
	}

	/**
	 * Returns an empty array rather than null, whereas getPeerCert returns null.
	 */
	public Object[] getPeerCertChain() {
		return new Object[0];
	}

	public boolean isLegacy() {
		return false;
	}

	public String inferBusinessProtocol() {
		
		return getBusinessProtocol();
	}
	
	/**
	 * Set the parameters for the transport
	 * 
	 * @param h
	 *            the new parameter fields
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
	 * @param h
	 *            the new header fields
	 */
	public void setHeaders(Map h) {
		// Keys are lowercased so that getHeader matches case-insensitively. Keys differing only in
		// case collapse into one entry.
		if (0 < m_headers.size()) {
			m_headers.clear();
		}

		Iterator it = h.keySet().iterator();

		while (it.hasNext()) {
			String key = (String) it.next();
			m_headers.put(key.toLowerCase(), h.get(key));
		}
	}

	/**
	 * Set secure or not
	 * 
	 * @param sec
	 *            boolean flag for is secure or not
	 */
	public void setSecure(boolean sec) {
		m_type = sec ? "HTTPS" : "HTTP";
	}

	/**
	 * Set the raw data
	 * 
	 * @param bytes
	 *            raw data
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
	 * An unparsable string leaves the port unchanged.
	 */
	public void setServerPort(String p) {
		try {
			m_port = Integer.parseInt(p);
		} catch (NumberFormatException e) {
		}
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
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		ObjectOutput oo = new ObjectOutputStream(out);

		oo.writeObject(this);
		oo.close();
		return out.toByteArray();
	}

	private HashMap m_headers = new HashMap();
	private Map m_params = new HashMap();
	private String m_ver = "HTTP/1.0";
	private String m_uri;
	private String m_type;
	private MessageData m_data = new MessageData();
	/**
	 * Set by the field initializer, so every instance, whichever constructor is used, gets a fresh
	 * ID.
	 */
	private String m_msgID = UUIDHexGenerator.newUUID();
	private String m_fcpServerAddress;
	private int m_port;
	public String inferUser() {
		return null;
	}

	public String getGatewayInfo() {
		return gatewayInfo;
	}

	private String gatewayInfo = "N/A";
}
