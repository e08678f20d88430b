/*
 * Listening thread that accepts sockets and runs an FCPServerThread for each one on a thread pool
 * shared by every FCPServer instance. Pool sizes come from two system properties, each defaulting
 * to 25. run counts the instance as active under the FCPServer.class lock, and recreates the pool
 * if an earlier last stop shut it down. stopThis uncounts the instance, shuts the pool down when
 * the count reaches zero, and closes the socket, which makes accept throw and run exit.
 */
package com.tibco.ax.fw.util.fcp.chunks.server;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FCPServer extends Thread {
	public static String MAX_FCP_SERVER_THREAD_NUM = "bc.fcp.server.maxthread.num";
	public static String MIN_FCP_SERVER_THREAD_NUM = "bc.fcp.server.minthread.num";

	ServerSocket mServerSocket = null;

	// used to trace FCP server status; if null, errors go to standard error
	BCTrace mTrace;

	private static ThreadPoolExecutor serverThreadPool;

	// number of running servers sharing serverThreadPool; guarded by FCPServer.class
	private static int activeServers = 0;

	// whether this server is counted in activeServers; guarded by FCPServer.class
	private boolean mActive = false;

	/**
	 * Builds the same pool as the static initializer; run uses it to replace a pool that has been
	 * shut down. With an unbounded queue, ThreadPoolExecutor stays at the core size. A minimum
	 * above the maximum, or a non-numeric property, throws.
	 */
	private static ThreadPoolExecutor createThreadPool() {
		int maxNum = Integer.parseInt(System.getProperty(
				MAX_FCP_SERVER_THREAD_NUM, "25"));
		int minNum = Integer.parseInt(System.getProperty(
				MIN_FCP_SERVER_THREAD_NUM, "25"));
		return new ThreadPoolExecutor(minNum, maxNum, 50000L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	static {
		int maxNum = Integer.parseInt(System.getProperty(
				MAX_FCP_SERVER_THREAD_NUM, "25"));
		int minNum = Integer.parseInt(System.getProperty(
				MIN_FCP_SERVER_THREAD_NUM, "25"));
		serverThreadPool = new ThreadPoolExecutor(minNum, maxNum, 50000L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Creates a server listening on the given port on all local addresses.
	 * 
	 * @param port
	 * @throws IOException
	 */
	public FCPServer(int port) throws IOException {
		mServerSocket = new ServerSocket(port);
		mTrace = null;
	}

	public FCPServer(int port, BCTrace trace) throws IOException {
		this(port);
		mTrace = trace;
	}

	public FCPServer(String hostName, int port, BCTrace trace)
			throws UnknownHostException, IOException {
		InetAddress bindAddress = InetAddress.getByName(hostName);
		// A backlog of 0 lets ServerSocket use its default queue length.
		mServerSocket = new ServerSocket(port, 0, bindAddress);
		mTrace = trace;
	}

	public FCPServer(byte[] ipAddr, int port, BCTrace trace)
			throws UnknownHostException, IOException {
		InetAddress bindAddress = InetAddress.getByAddress(ipAddr);
		mServerSocket = new ServerSocket(port, 0, bindAddress);
		mTrace = trace;
	}

	@Override
	public void run() {
		if (mTrace != null) {
			mTrace.debug("*************** FCP Server starting");
		}

		ThreadPoolExecutor pool;
		synchronized (FCPServer.class) {
			// The current pool is read under the lock, so a later replacement does not change the
			// pool this loop submits to.
			if (serverThreadPool.isShutdown()) {
				serverThreadPool = createThreadPool();
			}
			// mActive keeps a repeated run on the same instance from counting it twice.
			if (!mActive) {
				mActive = true;
				activeServers++;
			}
			pool = serverThreadPool;
		}

		try {
			while (true) {
				// The loop ends only through an exception. Closing the socket from stopThis makes
				// accept throw an IOException, which is traced only at debug level.
				Socket socket = mServerSocket.accept();
				pool.execute(new FCPServerThread(socket));
			}
		} catch (IOException e) {
			if (mTrace != null && mTrace.isDebug()) {
				mTrace.debug("IO Exception in FCP server, "
						+ MiscUtil.getSomeString(e));
			}
		} catch (Exception e) {
			if (mTrace != null) {
				mTrace.error(e);
			} else {
				e.printStackTrace();
			}
		} finally {
			if (mTrace != null) {
				mTrace.fatal("*************** FCP Server exiting");
			}

			try {
				// The socket is closed on every exit path, even if stopThis already closed it.
				mServerSocket.close();
			} catch (IOException e) {
				if (mTrace != null) {
					mTrace.error(e);
				} else {
					e.printStackTrace();
				}
			}
		}
	}

	public void stopThis() {
		try {
			synchronized (FCPServer.class) {
				if (mActive) {
					mActive = false;
					// shutdownNow interrupts running transfers, and only when the last active
					// server stops.
					if (--activeServers == 0) {
						serverThreadPool.shutdownNow();
					}
				}
			}
			mServerSocket.close();
		} catch (IOException e) {
		}
	}

}
