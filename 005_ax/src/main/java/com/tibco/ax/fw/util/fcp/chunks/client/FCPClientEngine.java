/*
 * Downloads a remote file to a local path over one IDownloader connection, splitting it into
 * fixed-size ranges. getFile stores the request in fields, and process skips the transfer when the
 * local file is non-empty and matches any expected size. download asks the server for the length
 * and, optionally, each range's digest, then runs one DownloaderProcessor per range in sequence.
 * Errors inside process and download are recorded in failure and rethrown by getFile as an
 * IOException. A caller must connect first, and because the request is held in fields, one
 * instance should serve one getFile at a time.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * FCP file client.
 */
public class FCPClientEngine {
	
	private IDownloader downloader;

	private long chunkSize;

	private String remoteFilePath;

	private String localFilePath;

	private int timeout;

	private long expsize;
		
	private long downloadBytes = 0L;

	private boolean chunkDigest;

	private Exception failure;
	
	public FCPClientEngine(long chunkSize, boolean chunkDigest) {
		
		this.chunkSize = chunkSize;
		this.chunkDigest = chunkDigest;
		this.timeout = 0;
		this.expsize = 0;				
		
		downloader = DownloaderFactory.newDownloader();	
	}

	public void connect(String host, int port) throws UnknownHostException, IOException {
		
		downloader.connect(host, port);
	}
		
	public void connect(byte[] ipAddr, int port) throws UnknownHostException, IOException {
	
		downloader.connect(ipAddr, port);
	}
	
	public void getFile(String remoteFilePath, String localFilePath) throws IOException {
		
		this.getFile(remoteFilePath, localFilePath, 0);
	}
	
	public void getFile(String remoteFilePath, String localFilePath, int timeout) throws IOException {
		
		this.getFile(remoteFilePath, localFilePath, timeout, 0L);
	}
	
	public void getFile(String remoteFilePath, String localFilePath, int timeout, long expsize) throws IOException {
		
		this.remoteFilePath = remoteFilePath;
		this.localFilePath = localFilePath;
		this.timeout = timeout;
		this.expsize = expsize;				
		
		// Cleared first so that a failure from an earlier call is not rethrown.
		failure = null;
		process();
		if (failure != null) {
			throw new IOException(failure);
		}
	}
	
	public void deleteFile(String remoteFilePath)
	{
		downloader.deleteFile(remoteFilePath);
    }
	
	public void logout() {

		downloader.logout();
	}
	
	public void disconnect()
	{
		downloader.disconnect();
	}
	
	public synchronized boolean inUse() {
		
		return downloader.inUse();
	}
	
	public synchronized void setInUse(boolean inUse) {
		
		downloader.setInUse(inUse);
	}

	public boolean isRecovered() {

		return downloader.isRecovered();
	}
		
	protected void download() {
		try {            	
			
			boolean acceptRange = downloader.isAcceptRange();

			if(acceptRange)
			{
				long fileLength = downloader.getFileLength(remoteFilePath);
				// Set before any range is fetched, so it holds the remote length even if a later
				// range fails.
				this.downloadBytes = fileLength;
				// Makes one more range than there are full chunks. A 12,000,000-byte file with
				// 5,000,000-byte chunks gives 0-5,000,000, 5,000,000-10,000,000 and
				// 10,000,000-12,000,000. For an exact multiple, the last range starts and ends at
				// the file length. A chunk size of 0 throws ArithmeticException here, which ends
				// up in failure.
				int times =  (int) (fileLength/chunkSize) + 1;					
				for(int i = 0; i < times; i++)
				{					
		           	// i * chunkSize is computed as a long because chunkSize is long, so offsets
		           	// for large files do not overflow int.
		           	long start = i * chunkSize;
		           	long end = (i+1) * chunkSize;
		           	end = (end > fileLength)? fileLength: end;
		           	// The digest is requested before the range itself, on the same connection.
		           	String digest = chunkDigest ? downloader.getChunkDigest(remoteFilePath, timeout, start, end) : null;
		           	
		           	ILocalFileProvider lfp = new LocalChunkFileProvider(localFilePath, start, end, chunkSize, fileLength);   
					DownloaderProcessor downloaderProcessor = new DownloaderProcessor(downloader, lfp, remoteFilePath, start, end, fileLength, timeout);
					downloaderProcessor.setName("Thread " + i);        	
					downloaderProcessor.setDigest(digest);     					
					// Ranges run one after another, and an IOException from one stops the
					// remaining ranges.
					downloaderProcessor.process();					
				}
			}else
			{
				 // Used when the downloader reports no range support; with zero bounds and length,
				 // the processor's stop position is 0.
				 ILocalFileProvider lfp = new LocalChunkFileProvider(localFilePath, 0, 0, chunkSize, 0);   
				 DownloaderProcessor downloaderProcessor = new DownloaderProcessor(downloader, lfp, remoteFilePath, 0, 0, 0, timeout);
		         downloaderProcessor.setName("Thread Single");        	
		         downloaderProcessor.process();					
			}							
		}catch (Exception ex) 
		{
			ex.printStackTrace();
			failure = ex;
		}
	}
	
	public void process() {					 		

		File outfile = null;
		
		try{
			outfile = new File(localFilePath);
        	
        	// A missing file reports a length of 0 and is downloaded; with expsize 0, any
        	// non-empty local file counts as complete.
        	if(outfile.length() == 0 || ((expsize > 0) && (outfile.length() != expsize)))
        	{
        		download();
        	}
			
		}catch (Exception ex) 
		{
			ex.printStackTrace();
			failure = ex;
		}
	}
	
	public long getDownloadBytes(){
		
		return downloadBytes;
	}
}
