/*
 * Gives DownloaderProcessor a chunk's resume position, target file name and digest check, plus a
 * hook that runs after the chunk is fetched and checked or found complete.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public interface ILocalFileProvider {
	
	public OutputStream getLocalFileOutputStream(boolean appendData) throws FileNotFoundException;
	
	public void afterDownload() throws IOException;
	
	public long getCurrentPosition();
	
	public String getChunkFileName();
	
	public boolean checkDigest(String digest);
}
