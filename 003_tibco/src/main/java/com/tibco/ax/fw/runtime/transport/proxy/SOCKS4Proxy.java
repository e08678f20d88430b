package com.tibco.ax.fw.runtime.transport.proxy;

import com.tibco.ax.fw.runtime.outbound.transport.http.HttpUtilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class defines a SOCKS Version 4 Proxy
 * A client may connect to the SOCKS server and use the SOCKS protocol
 * to tell the SOCKS server to forward TCP connections to arbitrary IP addresses.
 */
public class SOCKS4Proxy extends Proxy {
    /**
     * A request carries version 4, while the first byte of the reply must be 0.
     */
    private static final byte SOCKS4_REQUEST_VERSION = (byte)4;

    private static final byte SOCKS4_REPLY_VERSION = (byte)0;

    // connect and bind commands
    private static final byte COMMAND_CONNECT = (byte)1;
    private static final byte COMMAND_BIND = (byte)2;

    /**
     * Every request starts with version 4 and CONNECT; BIND is never sent.
     */
    private static byte[] CMD_START = { SOCKS4_REQUEST_VERSION, COMMAND_CONNECT };

    // Responses from the server.  We are left to guess why the SOCKS
    // server rejects a connection - it doesn't give any info !
    private static final byte REQUEST_GRANTED = (byte)90;
    private static final byte REQUEST_REJECTED = (byte)91;
    private static final byte REQUEST_REJECTED_NO_IDENTD = (byte)92;
    private static final byte REQUEST_REJECTED_DIFF_IDENTS = (byte)93;

    private byte[] userid = null;

    public SOCKS4Proxy(String host, int port) throws UnknownHostException {
        super(host, port);
    }

    public SOCKS4Proxy(String host, int port, String userId) throws UnknownHostException {
        this(host, port);
        // A null user id leaves userid null. Both null and empty send only the terminating zero
        // byte.
        if (userId != null)
        	userid = userId.getBytes();
    }

    /**
     * Gathers proxy settings
     * @return A Proxy object representing defined SOCKS V4 info. or null if no SOCKS V4 setting is defined.
     */
    protected static Proxy gatherDefaultProxyInfo() {
    	String host;
    	
    	// First gather socks proxy host name
    	host = System.getProperty("socksProxyHost");
    	if (host != null) {
    		// socksProxyHost and socksProxyPort are copied to the socks4 names, overwriting any
    		// values already there, and then set to empty.
    		System.setProperty("socks4ProxyHost", host);
    		System.setProperty("socksProxyHost", "");		// and clear old value
    		String port = System.getProperty("socksProxyPort");
    		System.setProperty("socks4ProxyPort", port == null ? "" : port);
    		System.setProperty("socksProxyPort", "");		// and clear old value
    	}
    	
    	// Gather socks4 proxy settings
    	host = System.getProperty("socks4ProxyHost");
    	if (host == null)
    		return null;
    	try {
	    	return new SOCKS4Proxy(
	    		host, 
	    		parsePortNumber(System.getProperty("socks4ProxyPort")), 
	    		System.getProperty("socks4ProxyUserId"));
	    } catch (Exception ex) {
	    	System.out.println("? Gathering SOCKS4 info failed. Ignore all SOCKS4 setting.");
	    	String msg = ex.getMessage();
	    	System.out.println("? " + ex.getClass().getName() + (msg == null ? "" : (" - " + msg)));
	    	return null;
	    }
    }


    @Override
    protected void connect(Socket sock, InetAddress address, int port) throws IOException {
		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		InputStream is = sock.getInputStream();
    	doConnect(os, is, address, port);
    }

    @Override
    protected void connect(Socket sock, String host, int port) throws IOException {
		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		InputStream is = sock.getInputStream();
    	doConnect(os, is, InetAddress.getByName(host), port);
    }
    
	private void doConnect(OutputStream os, InputStream is, InetAddress address, int port) throws IOException {
   		/*
    		 Create the request to send to the server which looks like:
    		 
    		 byte version VN; // SOCKS version number, 4 in this case
    		 byte command CD; // 1 means connect, 2 means bind
    		 // address and port in network byte order
    		 int16 destPort DSTPORT;
    		 byte[4] destIp DSTIP;
    		 // These two bits of info might be optional!
    		 string uid;
    		 byte end = 0;
    	 */
    	os.write(CMD_START);
    	// The port goes high byte first: 1080 is sent as 0x04, 0x38.
    	os.write((port >> 8) & 0x0ff);
    	os.write((port >> 0) & 0x0ff);

    	byte[] addr = address.getAddress();
    	// Only IPv4 is accepted; an IPv6 address throws RuntimeException, not IOException. Host
    	// names were resolved locally before this call.
    	if (addr.length != 4) 
    		throw new RuntimeException("Remote IP address is not a V4 IP address type");
    	os.write(addr);

    	if (userid != null) {
    		if (userid.length > 0)
    			os.write(userid);
    	}
    	// The zero byte ends the user id field and is sent even when there is no user id.
    	os.write(0);
    	os.flush();

    	// The first two reply bytes are the version and the status. A granted reply has six more
    	// bytes (port and address), read and discarded so the stream then starts at relayed data.
    	byte[] b = HttpUtilities.readUntilLength(is, 2);
    	// The byte is sign-extended; codes 90 to 93 are positive and match the cases, while codes
    	// above 127 show as negative in the error message.
    	int cmd = b[1];
    	if (b[0] != SOCKS4_REPLY_VERSION)
    		throw new IOException("Reply from SOCKS4 server has bad version " + b[0]);
    	switch (cmd) {
    	case REQUEST_GRANTED:
    		// drop rest of data from command
    		b = HttpUtilities.readUntilLength(is, 6);
    		break;
    	case REQUEST_REJECTED:
    	case REQUEST_REJECTED_NO_IDENTD:
    		throw new IOException("SOCKS4 server cannot connect to identd");

    	case REQUEST_REJECTED_DIFF_IDENTS:
    		throw new IOException("User name does not match identd name");

    	default:
    		throw new IOException("SOCKS4 error - code = " + b[1]);
    	}
    }
}
