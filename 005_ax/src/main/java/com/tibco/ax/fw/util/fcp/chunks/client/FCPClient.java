/*
 * Fetches files from an FCP server in two ways. The instance methods forward to one
 * FCPClientEngine built with this client's chunk size and digest setting; they run on the caller's
 * thread over a single connection. The host/port getFile overloads instead create a GetFileThread
 * with its own engine and connection, which connects, downloads, optionally deletes the remote
 * file, prints throughput and disconnects. String-host requests go to a shared static thread pool,
 * while byte-address requests start a thread of their own. Chunk size, digest use and pool sizes
 * come from system properties read once when the class loads.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * FCP file server client.
 */
public class FCPClient  {
	
	private FCPClientEngine engine;

	private long chunkSize;	
	
	private boolean chunkDigest;
	
	/**
	 * These are property names, not values; the static block looks them up.
	 */
	public static String DEFAULT_FCP_CHUNKSIZE = "bc.fcp.client.chunksize";
	
	public static String DEFAULT_FCP_CHUNKDIGEST = "bc.fcp.client.chunkdigest";
	
	public static String MAX_FCP_CLIENT_THREAD_NUM = "bc.fcp.client.maxthread.num";
	
	public static String MIN_FCP_CLIENT_THREAD_NUM = "bc.fcp.client.minthread.num";

	/**
	 * Replaced by the static block, which runs after this initializer, so the 0 here never reaches
	 * a constructor.
	 */
	private static long DEFAULT_CHUNKSIZE = 0L;
	
	private static boolean DEFAULT_CHUNKDIGEST = false;
	
	private static ThreadPoolExecutor clientThreadPool;
	
	static
	{
		// The defaults give 15 core and 15 maximum threads. With an unbounded LinkedBlockingQueue,
		// extra tasks wait in the queue rather than adding threads past the core size.
		int maxNum = Integer.parseInt(System.getProperty(MAX_FCP_CLIENT_THREAD_NUM, "15"));
		int minNum = Integer.parseInt(System.getProperty(MIN_FCP_CLIENT_THREAD_NUM, "15"));
		// The default chunk is 5,000,000 bytes with digest checks on. A non-numeric size property
		// throws here and makes class initialisation fail.
		DEFAULT_CHUNKSIZE = Long.parseLong(System.getProperty(DEFAULT_FCP_CHUNKSIZE, "5000000"));
		DEFAULT_CHUNKDIGEST = Boolean.parseBoolean(System.getProperty(DEFAULT_FCP_CHUNKDIGEST, "true"));
		clientThreadPool = 
			new ThreadPoolExecutor(minNum, 
			           maxNum, 
			           50000L, 
			           TimeUnit.MILLISECONDS,
			           new LinkedBlockingQueue());
	}
	
	public FCPClient() {
		
		this(DEFAULT_CHUNKSIZE, DEFAULT_CHUNKDIGEST);
	}
	
	public FCPClient(long chunkSize) {
		
		this(chunkSize, DEFAULT_CHUNKDIGEST);
	}
	
	public FCPClient(long chunkSize, boolean chunkDigest) {

		this.chunkSize = chunkSize;
		this.chunkDigest = chunkDigest;			
		this.engine = new FCPClientEngine(chunkSize, chunkDigest);
	}
	
	public void connect(String host, int port) throws UnknownHostException, IOException {

		engine.connect(host, port);
	}
	
	public void connect(byte[] ipAddr, int port) throws UnknownHostException, IOException {

		engine.connect(ipAddr, port);
	}
	
	public void getFile(String remoteFilePath, String localFilePath) throws IOException {

		engine.getFile(remoteFilePath, localFilePath);
	}
	
	public void getFile(String remoteFilePath, String localFilePath, int timeout) throws IOException {
		
		engine.getFile(remoteFilePath, localFilePath, timeout);
	}
	
	public void getFile(String remoteFilePath, String localFilePath, int timeout, long expsize) throws IOException {
			
		engine.getFile(remoteFilePath, localFilePath, timeout, expsize);
	}
	
	public void deleteFile(String remoteFilePath){
		
		engine.deleteFile(remoteFilePath);
	}
	
	public void logout() {
		
		engine.logout();
	}
	
	public void disconnect() {
		
		engine.disconnect();
	}
	
	/**
	 * Synchronized here and again in the engine and the socket client; the flag itself lives in
	 * the socket client.
	 */
	public synchronized boolean inUse() {
		
		return engine.inUse();
	}
	
	public synchronized void setInUse(boolean inUse) {
		
		engine.setInUse(inUse);
	}

	public boolean isRecovered() {

		return engine.isRecovered();
	}
		
	public long getDownloadBytes(){
		
		return engine.getDownloadBytes();
	}	
		
	/**
	 * Runs one complete download on its own connection. Its engine is separate from the outer one
	 * but takes the outer chunk size and digest setting when constructed. Because it extends
	 * Thread, it can be started directly or handed to the pool as a Runnable.
	 */
	class GetFileThread extends Thread implements Runnable 
	{
		private FCPClientEngine engine;
		
		String host;
		
		int port;
		
		String remoteFilePath;
		
		String localFilePath;
		
		int timeout;
		
		long expsize;
		
		byte [] ipAddr;
        
		/**
		 * False unless setDelete is called before the task runs; when true, run deletes the remote
		 * file after a successful get.
		 */
		boolean delete = false;
		
		String digest;
		
		public boolean isDelete() {
			return delete;
		}

		public void setDelete(boolean delete) {
			this.delete = delete;
		}
		
		public GetFileThread(byte [] ipAddr, int port, String remoteFilePath, String localFilePath, int timeout, long expsize) {

			this.host = null;
			this.ipAddr = ipAddr;
			this.port = port;
			this.remoteFilePath = remoteFilePath;
			this.localFilePath = localFilePath;
			this.timeout = timeout;
			this.expsize = expsize;
			this.engine = new FCPClientEngine(chunkSize, chunkDigest);
		}
				
		public GetFileThread(String  host, int port, String remoteFilePath, String localFilePath, int timeout, long expsize) {

			this.host = host;
			this.ipAddr = null;
			this.port = port;
			this.remoteFilePath = remoteFilePath;
			this.localFilePath = localFilePath;
			this.timeout = timeout;
			this.expsize = expsize;
			this.engine = new FCPClientEngine(chunkSize, chunkDigest);
		}

		/**
		 * Every failure is printed and dropped, so the submitting caller gets no signal.
		 */
		public void run() {

			try {                
            	long start = System.currentTimeMillis();    
            	
    			if(this.host != null)
    			{
    				engine.connect(this.host, this.port);
    			}else
    			{
    				engine.connect(this.ipAddr, this.port);					
    			}    
            	
            	engine.getFile(this.remoteFilePath, this.localFilePath, timeout, expsize);
            	
            	if(this.isDelete())
            	{
                	engine.deleteFile(this.remoteFilePath);
            	}

            	// Prints bytes per second as the engine's file length times 1000 over elapsed
            	// milliseconds; for example, 5,000,000 bytes in 2,000 ms prints 2500000. A zero
            	// duration is skipped to avoid dividing by zero, and the byte count stays 0 when
            	// the local file was already complete.
            	long duration = (System.currentTimeMillis() - start);
            	if(duration > 0)
            	{
            		System.out.println("throughout:" + (engine.getDownloadBytes() * 1000)/duration);
            	}
    			            	    			
			} catch (UnknownHostException e) {
				
				e.printStackTrace();

			} catch (IOException e) {
			
				e.printStackTrace();
				
			}catch (Exception e) {
				
				e.printStackTrace();
				
			}finally
			{
				// Runs on every path, so the connection is closed even when connect or getFile
				// fails; disconnect does nothing if connect never opened the streams.
				engine.disconnect();				
			}			
		}
	}
	
	public void getFile(String host, int port, String remoteFilePath, String localFilePath) {

		// A timeout of 0 leaves the socket without a read timeout, and an expected size of 0
		// disables the size comparison.
		this.getFile(host, port, remoteFilePath, localFilePath, 0, 0L);
	}
	
	public void getFile(byte [] ipAddr, int port, String remoteFilePath, String localFilePath) {

		this.getFile(ipAddr, port, remoteFilePath, localFilePath, 0, 0L);
	}
	
	public void getFile(String host, int port, String remoteFilePath, String localFilePath, int timeout) {

		this.getFile(host, port, remoteFilePath, localFilePath, timeout, 0L);
	}
	
	public void getFile(byte[] ipAddr, int port, String remoteFilePath, String localFilePath, int timeout) {

		this.getFile(ipAddr, port, remoteFilePath, localFilePath, timeout, 0L);
	}
	
	public void getFile(String host, int port, String remoteFilePath, String localFilePath, int timeout, long expsize) {

		GetFileThread gft = new GetFileThread(host, port, remoteFilePath, localFilePath, timeout, expsize);
		// Returns as soon as the task is queued; results and errors never reach the caller.
		clientThreadPool.execute(gft);
	}
	
	public void getFile(byte [] ipAddr, int port, String remoteFilePath, String localFilePath, int timeout, long expsize) {

		GetFileThread gft = new GetFileThread(ipAddr, port, remoteFilePath, localFilePath, timeout, expsize);
		// Unlike the string-host overload, this starts a separate thread outside the pool.
		gft.start();
	}		
}
