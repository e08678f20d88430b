/*
 * Fetches one byte range of a remote file into a local file through a shared IDownloader, retrying
 * while the chunk's digest check fails. The local file provider supplies the resume position, the
 * chunk file name and the digest check, and it finishes the chunk through afterDownload. A caller
 * builds one instance per range, sets the digest, then calls process. The current position is read
 * only to decide whether the chunk still needs fetching.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.IOException;

public class DownloaderProcessor {
	
	ILocalFileProvider localFileProvider;			

	private long startingPosition;
	
	private long endPosition;

	private long currentPosition;
		
	private long fileLength;
	
	private long measuredBytes = 0;

	private IDownloader downloader;
	
	private String name;

	private int timeout;
	
	private String remoteFilePath;
	
	private String digest;
	
	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public DownloaderProcessor(IDownloader downloader, ILocalFileProvider localFilePrivider, String remoteFilePath, long startingPosition, long endPosition, long fileLength, int timeout){		
		this.remoteFilePath = remoteFilePath;
		this.localFileProvider = localFilePrivider;
		this.downloader = downloader;
		this.startingPosition = startingPosition;
		this.endPosition = endPosition;
		this.fileLength = fileLength;
		this.timeout = timeout;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStartingPosition(long startingPosition) {
		this.startingPosition = startingPosition;
		this.currentPosition = startingPosition;
	}
	
	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}

	public long getStartingPosition() {
		return startingPosition;
	}

	public void setCurrentPosition(long cp) {
		this.currentPosition = cp;
	}
	
	public long getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Clamps the requested end to the file length. For a 12,000,000-byte file with an end of
	 * 15,000,000, the stop is 12,000,000, and a chunk whose current position has reached it is
	 * treated as complete.
	 */
	public long getStopPosition() {

		return (fileLength < endPosition)? fileLength: endPosition;
	}
						
	/**
	 * Synchronized so that concurrent additions of read counts are not lost.
	 */
	protected synchronized void updateCurrentPosition(int readBytes){
		
		currentPosition += readBytes;
	}
	
	/**
	 * An IOException from the provider's finishing step is printed and not passed on, so process
	 * still returns normally.
	 */
	protected void afterDownload() {
		
		try {
			localFileProvider.afterDownload();
		} catch (IOException e) {
			e.printStackTrace();			
		}	
	}
		
	/**
	 * Read and digest failures are printed and passed on to the caller; other exceptions are
	 * printed and swallowed.
	 */
	public void process() throws IOException {			
		try{
			measuredBytes = 0;
			// The provider's position, not startingPosition, decides whether this chunk is already
			// on disk.
			this.currentPosition = localFileProvider.getCurrentPosition();

			if(this.currentPosition < getStopPosition()){
				int times = 0;
				boolean digestMatches;
				// Fetches once, then up to three more times while the digest check fails;
				// afterDownload runs only once the digest matches.
				do
				{
					// Each attempt requests the whole startingPosition-endPosition range rather
					// than resuming from currentPosition.
					downloader.getFileChunk(remoteFilePath, localFileProvider.getChunkFileName(), timeout, startingPosition, endPosition);					
					digestMatches = localFileProvider.checkDigest(digest);
				}while(!digestMatches && times++ < 3);				
				if(!digestMatches){
					throw new IOException("Chunk digest mismatch: " + localFileProvider.getChunkFileName());
				}
				afterDownload();				
			}else{
				// Nothing is left to fetch, but the provider still gets its afterDownload call.
				afterDownload();
			}			
		}catch (IOException exc) {
			exc.printStackTrace();
			throw exc;
		}catch (Exception exc) {
			exc.printStackTrace();
		}			
	}
}
