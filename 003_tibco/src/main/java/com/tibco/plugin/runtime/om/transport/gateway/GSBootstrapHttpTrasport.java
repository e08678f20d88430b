/*
 * Presents a single request string as an HTTP transport for gateway server management. The string
 * is wrapped in MessageData, and the fixed name GatewayServerManagement serves as both the
 * business protocol and the request path. Partner, header, certificate, authentication and
 * identity queries answer null, false or fixed values, and both cleanup methods do nothing.
 * serialize hands the whole object to an ObjectOutputStream.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class GSBootstrapHttpTrasport implements HttpTransport {
	
    static final long serialVersionUID = 4278418171615735229L;
    private String uri = "GatewayServerManagement";
    private MessageData request;
	
	public GSBootstrapHttpTrasport(String request) {
		super();
		this.request = new MessageData(request);
	}

	public int getPort() {
		return 0;
	}

	public String getHTTPVersion() {
		return "HTTP/1.0";
	}

	public String getRequestURI() {
		// Yields "/GatewayServerManagement".
		return "/"+this.uri;
	}

	public String getHeader(String headerName) {
		return null;
	}

	public HashMap getHeaders() {
		return null;
	}

	public Object getPeerCert() {
		return null;
	}

	public Object[] getPeerCertChain() {
		return null;
	}

	public String inferBusinessProtocol() {
		return this.uri;
	}

	public boolean isClientAuthDeferred() {
		return false;
	}

	public String inferToPartner() {
		return null;
	}

	public String inferFromPartner() {
		return null;
	}

	public String inferOperationID() {
		return null;
	}

	public String getMessageID() {
		return null;
	}

	public String getGatewayID() {
		return null;
	}

	public String getFcpServerAddress() {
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

	public boolean supportsAuthentication() {
		return false;
	}

	public AuthProps getAuthProps(AuthScheme scheme) throws AuthenticationException {
		return null;
	}

	public boolean isStreamBack() {
		return false;
	}

	public boolean isFileDaemon() {
		return false;
	}

	public MessageData getMessage() {
		return this.request;
	}

	public String getBusinessProtocol() {
		return this.uri;
	}

	public boolean isLegacy() {
		return false;
	}

	public String getType() {
		return "HTTP";
	}

	public String getID() {
		return null;
	}

	public String getJobID() {
		return null;
	}
	
	public String toString() {
		// Delegates to the wrapped MessageData, so the text is whatever that class prints.
		return request.toString();
	}

	public void cleanup() {}

	public void cleanup(boolean deleteRef) {}
	
	public byte[] serialize() throws IOException {
        // 4096 is only the initial buffer size, and the buffer grows as needed. writeObject throws
        // NotSerializableException if this object or its MessageData cannot be serialized.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        ObjectOutput oo = new ObjectOutputStream(out);
        oo.writeObject(this);
        oo.close();
        return out.toByteArray();
    }

	public String inferUser() {
		return null;
	}

	public String getGatewayInfo() {
		return "N/A";
	}

}
