package com.tibco.ax.fw.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

public class INTStreamUtils {
	private static final int DEF_STREAM_BUF_SIZE = 8192;
	private static int streamBufSize = 0;

	/**
	 * Zero in the fields below means initialize() has not run. Until it does, the buffer size
	 * reads 0 and the temp-file methods fail because sTempFileSystem is null.
	 */
	private static final long DEF_THRESHOLD = 5000000L;
	private static long streamSize = 0L;

    /** Path info for temp files */
    private static BCTempFileSystem sTempFileSystem = null;

	private static boolean sGzipData = false;

	/**
	 * This method should be called once per BCServer.
	 *
	 *@param sharedTmpDirPath
	 *            the path to the root temp directory e.g. [backupRoot]/B2B
	 *@param strmSize
	 *            the size threshold for the file based stream
	 *@param strmBufSz
	 *            the buffer size for the stream
	 */
	public static synchronized void initialize(String sharedTmpDirPath,
			long strmSize, int strmBufSz) {
		streamBufSize = strmBufSz;
		// Non-positive values fall back to 8192.
		if (strmBufSz <= 0)
			streamBufSize = DEF_STREAM_BUF_SIZE;

		streamSize = strmSize;
		// Non-positive values fall back to 5000000.
		if (strmSize <= 0)
			streamSize = DEF_THRESHOLD;

        maybeInitTempDir(sharedTmpDirPath);
	}

	/**
	 * This method should be called once per BCServer.
	 *
	 *@param sharedTmpDirPath
	 *            the path to the root temp directory e.g. [backupRoot]/B2B
	 *@param strmSize
	 *            the size threshold for the file based stream
	 *@param strmBufSz
	 *            the buffer size for the stream
	 *@param gzipData
	 *            set true to gzip the data whenever it is written to
	 */
	public static synchronized void initialize(String sharedTmpDirPath,
			long strmSize, int strmBufSz, boolean gzipData) {
		// Sets sGzipData after the common setup. The three-argument overload leaves the flag
		// unchanged.
		initialize(sharedTmpDirPath, strmSize, strmBufSz);
		sGzipData = gzipData;
	}

    public static String getTempFileName(String prefix) {
		return sTempFileSystem.createTempFile(prefix).getPath();
    }

    /**
     * Create a temporary file
     *
     * @return the path of the created temp file.
     */
	public static String getTempFileName() {
		return sTempFileSystem.createTempFile(null, null).getPath();
	}

	public static String findTempFile(String fileName) {
		File tempfile = sTempFileSystem.findFile(fileName);
		return (tempfile != null) ? tempfile.getPath() : null;
	}

	public static int getStreamBufSize() {
		return streamBufSize;
	}

	public static synchronized void setStreamSize(long size) {
		// Non-positive sizes are ignored, so the threshold stays positive once initialize() has
		// run.
		if (size != streamSize && size > 0)
			streamSize = size;
	}

	public static long getStreamSize() {
		return streamSize;
	}

	public static synchronized void sGzipData(boolean gzipData) {
		sGzipData = gzipData;
	}

	public static boolean sGzipData() {
		return sGzipData;
	}

	/**
	 * Create and initialize the temp file system. The directory is named
	 * using the engine name to ensure a unique name within the shared temp
	 * directory.
	 */
    private static void maybeInitTempDir(String sharedTmpDirPath) {
        try {
            String engine = System.getProperty("bc.enginename");
            StringBuffer folder =
                    new StringBuffer("tibcobc_buffered_stream");
            // With bc.enginename "eng1" the folder is "tibcobc_buffered_stream_eng1". Without it,
            // every such engine shares "tibcobc_buffered_stream".
            if (StringUtils.isNotEmpty(engine)) {
                    folder.append('_').append(engine);
            }
            File root = new File(sharedTmpDirPath, folder.toString());
			sTempFileSystem = new BCTempFileSystem(root, false);
        } catch (IOException e) {
			// Rethrown unchecked so initialize() keeps its signature without a checked exception.
			throw new BCRuntimeException("Failed to initialize INTStream temp file system", e);
		}
	}

	public static void sCleanupStream(Object stream, boolean delete) {
		if (stream == null)
			return;
		// Objects that are not InputStreams are ignored. Deletion happens only after a successful
		// close(), because any exception ends the block silently.
		if (stream instanceof InputStream) {
			try {
				((InputStream) stream).close();
				if (stream instanceof BufferedFileInputStream)
					((BufferedFileInputStream) stream).deleteFile(delete);
				if (stream instanceof INTStream)
					((INTStream) stream).delete();
			} catch (Exception ex) {
				// Ignore
			}
		}
	}
}
