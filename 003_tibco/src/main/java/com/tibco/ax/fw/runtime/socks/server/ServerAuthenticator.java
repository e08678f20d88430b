package com.tibco.ax.fw.runtime.socks.server;

import com.tibco.ax.fw.runtime.socks.ProxyMessage;
import com.tibco.ax.fw.runtime.socks.UDPEncapsulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;

/**
 * A ServerAuthenticator implements the server-side of a Socks5 authentication
 * method.
 * 
 * <p>A basic implementation is the server-side of the "No Authentication
 * Required" method (IANA assigned Method Id 0x00).</p>
 *   
 */
public interface ServerAuthenticator {

    /**
     * Starts authentication on the accepted socket. The returned authenticator, not necessarily
     * this instance, serves the rest of the connection.
     */
    public ServerAuthenticator startSession(Socket s) throws IOException;

    /**
     * Streams the proxy uses for this session once startSession has returned.
     */
    public InputStream getInputStream ();
    public OutputStream getOutputStream ();

    /**
     * Encapsulation applied to UDP datagrams relayed under this method.
     */
    public UDPEncapsulation getUdpEncapsulation();

    /**
     * Checks if the given ProxyMessage is a valid request under this
     * authentication method.
     * @param msg The request to check.
     * @return true if this request is ok, false if not.
     */
    public boolean checkRequest(ProxyMessage msg);

    /**
     * Checks if the given datagram, as a UDP packet, is valid under
     * this authentication method.
     *
     * @param datagram The packet to check.
     * @param incoming true if this is an incoming, false if outgoing.
     * @return true if this packet is valid, false if not.  The authenticator may wish to
     * do things like not allow incoming datagrams from IP's which it
     * has not sent data to.
     */
    public boolean checkRequest(DatagramPacket datagram, boolean incoming);

    /**
     * Ends the session begun by startSession.
     */
    public void endSession();

}
