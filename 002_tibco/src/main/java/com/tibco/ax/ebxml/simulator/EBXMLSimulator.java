/*
 * Runs an ebXML simulator from settings read into Props: it starts a responder thread, launches
 * initiator threads, then blocks on a quit port. Props is loaded from system properties before the
 * logger and every getter are used. The responder and initiator threads keep running while the
 * main thread waits. The first connection to the quit port gets a shutdown message, and then the
 * JVM exits.
 */
package com.tibco.ax.ebxml.simulator;

import com.tibco.security.ssl.DefaultCertificateVerifier;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.apache.log4j.Logger;

public class EBXMLSimulator {
	static Logger logger = null;

	public static void main(String[] args) throws Exception {
		EBXMLSimulator simulator = new EBXMLSimulator();
		simulator.startSimulator();
	}

	protected void startSimulator() throws Exception {
		Props.getInstance(System.getProperties());
		Props.initProps();
		logger = Logger.getLogger(EBXMLSimulator.class);
		runAsServer();
		runAsInitiator();
		waiting();
	}

	protected void runAsServer() throws Exception {
		logger.info("Responder Server running...........");
		Thread t = null;
		// If the transport is neither "http" nor "https", no responder thread is started.
		if (Props.getEnable_transport().equals("http")) {
			t = new ServerThread(Integer.parseInt(Props.getHost_serverport()));
			t.start();
		} else if (Props.getEnable_transport().equals("https")) {
			// The TLS server uses the host key and partner certificates, and the authentication
			// flag decides whether the host side authenticates.
			SSLServer ssl = SSLFactory.getInstance().createSSLServer(
					Props.getHost_sslkey(),
				new DefaultCertificateVerifier(Props.getPartner_sslcerts(), null),
					Props.isHost_ssl_authentication(),
				null,
				null);
			t = new ServerThread(ssl, Integer.parseInt(Props.getHost_sslport()));
			t.start();
		}
	}

	protected void runAsInitiator() {
		logger.info("Initiator Server running..........");
		int threads = Props.getInitiator_threads();
		if (threads > 0) {
			// Props is marked as initialised only when at least one initiator will run.
			Props.isInited(true);
		}
		int wait = Props.getInitiator_wait();
		try {
			if (threads > 0) {
				// In loop-forever mode the thread count only gates entry, and a new thread starts
				// every wait milliseconds until interrupted.
				if (Props.isInitiator_loopForever()) {
					while (true) {
						new InitiatorThread().start();
						Thread.sleep(wait);
					}
				} else {
					for (int i = 0; i < threads; i++) {
						new InitiatorThread().start();
						// The pause only applies from the third start onward: with threads=4,
						// threads 0 and 1 start back-to-back, then it sleeps after 2 and 3.
						if (i > 1) {
							Thread.sleep(wait);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void waiting() {

		ServerSocket sSocket = null;
		Socket socket = null;
		try {
			// accept blocks the main thread, and the first connection ends the process, so the
			// loop body runs at most once.
			sSocket = new ServerSocket(Integer.parseInt(Props.getHost_quitport()));
			while (true) {
				socket = sSocket.accept();
				socket.getOutputStream().write("Simulator was shutdown".getBytes());
				logger.info("Simulator was shutdown at " + new Date().toString());
				socket = null;
				Props.gc();
				System.out.println("shut down...");
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sSocket != null) {
					sSocket.close();
				}
			} catch (Exception ex) {
				logger.error("Socket close failed: " + ex.getMessage());
			}

			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ex) {
				logger.error("Socket close failed: " + ex.getMessage());
			}
		}
	}	
	
}
