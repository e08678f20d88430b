package com.tibco.ax.ebxml.simulator;

import com.tibco.security.AXSecurityException;
import com.tibco.security.ssl.SSLServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * This thread is started initially to listen to messages from fromParty or
 * toParty. This thread will spawn threads to process all the incoming messages
 * (using SSL or HTTP).
 */

public class ServerThread extends Thread {

	static Logger logger = Logger.getLogger(ServerThread.class);

	static int count = 0;

	/** The IP port on which this thread should listen */
	private int m_port;
	private SSLServer m_sslServer;

	/**
	 * Constructs a plain HTTP server thread. It initializes the IP port on
	 * which the thread should listen.
	 */

	public ServerThread(int port) {
		setDaemon(true);
		setName("ServerThread");
		m_port = port;
		m_sslServer = null;
	}

	/**
	 * Constructs an SSL server thread. It initializes the IP port on which
	 * the thread should listen and the SSLServer used to create and accept
	 * sockets.
	 */

	public ServerThread(SSLServer sslServer, int port) {
		setDaemon(true);
		setName("ServerThread");
		m_port = port;
		m_sslServer = sslServer;
	}

	/**
	 * Accepts and spawns a thread for each incoming client request. The
	 * process exits when no request arrives within the host timeout.
	 */
	public void run() {
		ServerSocket sSocket = null;
		try {
			if (m_sslServer != null) {
				sSocket = m_sslServer.createServerSocket(m_port);
				sSocket.setReceiveBufferSize(2048);
				// setSoTimeout is in milliseconds, and zero means accept waits forever. Otherwise
				// accept throws SocketTimeoutException once no client connects in time, and the
				// catch below ends the process.
				sSocket.setSoTimeout(Props.getHost_timeout());
				System.out.println("SSL Server accepting HTTPS [" + m_port
						+ "] requests...");
				logger.info("SSL Server accepting HTTPS [" + m_port
						+ "] requests...");
			} else {
				sSocket = new ServerSocket(m_port);
				sSocket.setReceiveBufferSize(2048);
				sSocket.setSoTimeout(Props.getHost_timeout());
				System.out.println("Server accepting HTTP [" + m_port
						+ "] requests...");
				logger.info("Server accepting HTTP [" + m_port
						+ "] requests...");
			}

			Socket socket = null;

			// The loop leaves only by exception. Each accepted socket gets its own worker thread,
			// so a slow message does not hold up the next accept.
			while (true) {
				if (m_sslServer != null) {
					System.out.println("SSL Server Socket: waiting...");
					logger.info("SSL Server Socket: waiting...");
					socket = m_sslServer.accept(sSocket);
				} else {
					System.out.println("Server Socket: waiting...");
					logger.info("Server Socket: waiting...");
					socket = sSocket.accept();
				}
				System.out.println("server-socket: accepted: "
						+ socket.toString());
				logger.info("server-socket: accepted: " + socket.toString());
				new ServerWorkThread(socket).start();
			}
		} catch (SocketTimeoutException ste) {
			System.out.println("Simulator shut down");
			// System.exit halts the JVM, daemon workers included, and the finally block below does
			// not run on this path.
			System.exit(0);
		} catch (AXSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// On the other exits the listening socket is released here so the port can be bound
			// again.
			if (sSocket != null) {
				try {
					sSocket.close();
				} catch (IOException e) {
					logger.error("Socket close failed: " + e.getMessage());
				}
			}
		}
	}

}
