/*
 * Holds process-wide settings for buffered INTStream data: buffer size, size threshold, gzip flag,
 * and a temp file system under a shared directory. initialize must run before the temp-file
 * helpers, since sTempFileSystem stays null until then.
 */
package com.tibco.ax.fw.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

public class INTStreamUtils {
	private static final int DEF_STREAM_BUF_SIZE = 8192; 
	private static int streamBufSize = 0;
	
	private static final long DEF_THRESHOLD = 5000000;
	private static long streamSize = 0;
	
	private static BCTempFileSystem sTempFileSystem = null;
	
	private static boolean sGzipData = false;

	
	/**
	 * Non-positive sizes fall back to 8192-byte buffers and a 5000000 threshold. The temp root is
	 * rebuilt on every call.
	 */
	public static synchronized void initialize(String sharedTmpDirPath, long strmSize, int strmBufSz) {
		streamBufSize = strmBufSz;
		if( strmBufSz <= 0 ) { streamBufSize = DEF_STREAM_BUF_SIZE; }
		streamSize = strmSize;
		if(strmSize <= 0) { streamSize = DEF_THRESHOLD; }

		maybeInitTempDir(sharedTmpDirPath);
	}

	public static synchronized void initialize(String sharedTmpDirPath, long strmSize, int strmBufSz, boolean bval ) {
		initialize(sharedTmpDirPath, strmSize, strmBufSz);
		
		sGzipData = bval;
	}
	
	public static String getTempFileName(String fileName) {
		return sTempFileSystem.createTempFile(fileName).getPath();
	}
	
	public static String getTempFileName() {
		return sTempFileSystem.createTempFile(null, null).getPath();
	}
	
	public static String findTempFile(String fileName) {
		File tempfile = sTempFileSystem.findFile(fileName);
		return (tempfile!=null)?tempfile.getPath():null;
	}
	
	public static int getStreamBufSize() { return streamBufSize; }
	/**
	 * Ignores non-positive sizes and keeps the current value rather than restoring the default.
	 */
	public static synchronized void setStreamSize( long size ) {
		if( size != streamSize && size > 0 ) {
			streamSize = size;
		}
	}

	public static long getStreamSize() {
		return streamSize;
	}
	
	/**
	 * Set weather to compress data in INTStream
	 */
	public static synchronized void sGzipData(boolean bval) {
		sGzipData = bval;
	}
	
	/**
	 * Returns true if the INTStream will compress data
	 */
	public static boolean sGzipData() {
		return sGzipData;
	}

	private static void maybeInitTempDir(String sharedTmpDirPath) {
		try
		{
			// The folder is tibcobc_buffered_stream, suffixed with _<engine> when bc.enginename is
			// non-empty; engine E1 gives tibcobc_buffered_stream_E1 under the shared path.
			String engine = System.getProperty("bc.enginename");
			StringBuffer folder = new StringBuffer("tibcobc_buffered_stream");
			if(StringUtils.isNotEmpty(engine)) {
				folder.append('_').append(engine);
			}
			File root = new File(sharedTmpDirPath, folder.toString());		
			sTempFileSystem = new BCTempFileSystem(root, false);	
		}
		catch (IOException e)
		{
			throw new BCRuntimeException("Failed to initialize INTStream temp file system", e);
		}
	}
	
   /**
    * Only InputStreams are handled. The stream is closed first, and then its shared file or temp
    * file is removed. An exception at any step silently skips the rest.
    */
   public static void sCleanupStream(Object stream, boolean delete) {
	   if(stream!=null && stream instanceof InputStream)
   	    try {
			((InputStream)stream).close();
            
            // Remove shared file if necessary
			if (stream instanceof BufferedFileInputStream)
				((BufferedFileInputStream)stream).deleteFile(delete);

            // Remove any temp file
			if (stream instanceof INTStream)
				((INTStream)stream).delete();
		} catch (Exception e) {
			// ignore
		}
   }
}
