package com.tibco.ax.fw.util.fcp.server;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as an FCP Server that an FCPClient can connect to. Each accepted
 * connection is served by its own FCPServerThread.
 */
public class FCPServer extends Thread {

	ServerSocket    mServerSocket = null;
	BCTrace                 mTrace = null;
	/**
	 * The map is guarded by tunnelLock, and every access goes through the three methods below.
	 */
	private Map<String,TunnelDescriptor> tunnels = new HashMap<String,TunnelDescriptor>();
	private Object tunnelLock = new Object();

	/**
	 * Constructor
	 *
	 * @param port listen port
	 * @throws IOException
	 */
	public FCPServer(int port) throws IOException {
		mServerSocket = new ServerSocket(port);
		mTrace = null;
	}

	/**
	 * Constructor
	 * @param port listen port
	 * @param trace trace object
	 * @throws IOException
	 */
	public FCPServer(int port, BCTrace trace) throws IOException {
		this(port);
		mTrace = trace;
	}

	/**
	 * Constructor
	 *
	 * @param hostName binding host name
	 * @param port listen port
	 * @param trace trace object
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public FCPServer(String hostName, int port, BCTrace trace) throws UnknownHostException, IOException {
        InetAddress bindAddress = InetAddress.getByName(hostName);
                
		// A backlog of 0 lets ServerSocket use its default queue length.
		mServerSocket = new ServerSocket(port, 0, bindAddress);
		mTrace = trace;
	}

	/**
	 * Constructor
	 *
	 * @param ipAddr binding IP address
	 * @param port listen port
	 * @param trace trace object
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public FCPServer(byte[] ipAddr, int port, BCTrace trace) throws UnknownHostException, IOException {
        InetAddress bindAddress = InetAddress.getByAddress(ipAddr);
                
		mServerSocket = new ServerSocket(port, 0, bindAddress);
		mTrace = trace;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (mTrace != null) {
            mTrace.debug("*************** FCP Server starting");
        }
		
		try {
			while (true) {
				// Each connection runs on its own FCPServerThread. The loop ends only through an
				// exception, after which the listening socket is closed.
				Socket socket = mServerSocket.accept();
				FCPServerThread t = new FCPServerThread(socket, this);
				t.start();
			}
		} catch (IOException e) {
		    if (mTrace != null && mTrace.isDebug()) {
		        mTrace.debug("IO Exception in FCP server, " + MiscUtil.getSomeString(e));
            }
		} catch (Exception e) {
		    // Without a trace object, errors go to standard error and debug messages are dropped.
		    if (mTrace != null) {
		        mTrace.error(e);
            } else {
                e.printStackTrace();
            }
		} finally {
		    if (mTrace != null) {
	             // Logged on every exit path, including the debug-only IOException case.
	             mTrace.fatal("*************** FCP Server exiting");
		    }
	        
	        try {
	            this.mServerSocket.close();
	        } catch (IOException e) {
	            if (mTrace != null) {
                     mTrace.error(e);
                } else {
                    e.printStackTrace();
                }
	        }
        }
	}

	/**
	 *
	 * @param id key to identify tunnel
	 * @param size length of the tunnel
	 * @param is the data stream of the tunnel
	 * @param compressed
	 * @return the TunnelDescriptor object that is registered
	 */
	public TunnelDescriptor addTunnel(String id, long size, InputStream is, boolean compressed) {
		// An existing tunnel with the same id is replaced, and the new descriptor is returned.
		TunnelDescriptor td;
		synchronized(tunnelLock){
			td = new TunnelDescriptor(size, is, compressed);
			tunnels.put(id, td);
		}
		return td;
	}

	/**
	 * gets the TunnelDescriptor object for a given key
	 *
	 * @param id key to identify tunnel
	 * @return the TunnelDescriptor object we looked up
	 */
	public TunnelDescriptor getTunnel(String id) {
		TunnelDescriptor descriptor;
		synchronized (tunnelLock) {
			// Null when no tunnel is registered under id.
			descriptor = tunnels.get(id);
		}
		return descriptor;
	}

	/**
	 * Remove the tunnel associated with the id
	 *
	 * @param id key to identify tunnel
	 */
	public void removeTunnel(String id) {
		synchronized (tunnelLock) {
			tunnels.remove(id);
		}
	}

	/**
	 * With the port-only constructor this is the wildcard address.
	 */
	public InetAddress getAddress() {
		return mServerSocket.getInetAddress();
	}
}
