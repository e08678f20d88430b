/*
 * Creates the socket-based IDownloader each FCPClientEngine uses for transfers.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

public class DownloaderFactory {

	public static IDownloader newDownloader() {
		
		return new FCPSocketClient();		
	}
}
