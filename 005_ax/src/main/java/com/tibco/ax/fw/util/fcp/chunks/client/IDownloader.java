/*
 * Defines the transport that FCPClientEngine and DownloaderProcessor drive. It covers connection
 * setup and teardown, whole-file and ranged gets into local files, length and per-range digest
 * queries, control commands, and the in-use and recovered flags. Callers connect before any
 * transfer and check isAcceptRange to choose between ranged and whole-file downloading.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.IOException;
import java.net.UnknownHostException;

public interface IDownloader {

	public void connect(String host, int port) throws UnknownHostException, IOException;

	public void connect(byte [] ipAddr, int port) throws UnknownHostException, IOException;

	public void getFile(String remoteFilePath, String localFilePath) throws IOException;

	public void getFile(String remoteFilePath, String localFilePath, int timeout) throws IOException;

	public void getFile(String remoteFilePath, String localFilePath, int timeout, long expsize) throws IOException;

	public void deleteFile(String remoteFilePath);

	public void logout();

	public void disconnect();

	public boolean inUse();

	public void setInUse(boolean inUse);

	public boolean isRecovered();
	
	public void getFileChunk(String remoteFilePath, String localFilePath, int timeout, long startPosition, long endPosition) throws IOException;
	
	public long getFileLength(String remoteFilePath) throws IOException;
	
	public String getChunkDigest(String remoteFilePath, int timeout, long startPosition, long endPosition) throws IOException;
	
	public boolean isAcceptRange();	
}
