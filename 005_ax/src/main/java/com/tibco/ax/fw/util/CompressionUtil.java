/*
 * Converts between raw bytes, gzip bytes, Base64 text, files and streams. The byte-level gzip and
 * gunzip methods are the base that the Base64 helpers build on. getBytesFromStream is the shared
 * drain, and it closes the stream it reads.
 */
package com.tibco.ax.fw.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 Helpers for gzip compression, stream copying and file reading. Several methods
 wrap IOExceptions in BCRuntimeException instead of throwing checked exceptions.
 */
public class CompressionUtil {
	public static byte[] gzip(String content) throws IOException {
		// getBytes uses the platform default charset; a null string passes on as null.
		return gzip(content == null ? null : content.getBytes());
	}

	public static byte[] gzip(byte[] stringBytes) throws IOException {
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		// Null input gives an empty array, not null.
		if (stringBytes != null) {
			GZIPOutputStream gzout = new GZIPOutputStream(outStr);
			gzout.write(stringBytes, 0, stringBytes.length);
			// Closing the gzip stream writes its trailer; without it toByteArray would return
			// incomplete gzip data.
			gzout.close();
			outStr.close();
		}
		return outStr.toByteArray();
	}

	public static byte[] gzipSerializable(Serializable obj) throws IOException {
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(outStr);
		ObjectOutputStream oos = new ObjectOutputStream(gzout);
		oos.writeObject(obj);
		oos.close();
		gzout.close();
		outStr.close();
		return outStr.toByteArray();
	}

	/**
	 * Null in gives null out; getBytesFromStream closes the gzip stream after draining it.
	 */
	public static byte[] gunzip(byte[] compressedContent) throws IOException {
		byte b[] = null;

		if (compressedContent != null) {
			ByteArrayInputStream is = new ByteArrayInputStream(compressedContent);
			GZIPInputStream gzin = new GZIPInputStream(is);

			b = getBytesFromStream(gzin);
		}
		return b;
	}

	public static InputStream gunzip(InputStream compressedStream) throws IOException {
		InputStream ins = null;

		if (compressedStream != null) {
			// The GZIPInputStream constructor reads the gzip header at once, so non-gzip input
			// fails here with an IOException.
			ins = new GZIPInputStream(compressedStream);
			return ins;
		}
		return ins;
	}

	public static String getStringFromSource(InputSource is) throws IOException {
		try {
			String ret = null;
			if (is != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
				StringBuffer buf = new StringBuffer(512);
				char[] cb = new char[4096];
				// Reads until read returns zero or less; a null source returns null and an empty
				// reader returns an empty string.
				for (int n = 0; (n = is.getCharacterStream().read(cb)) > 0;) {
					buf.append(cb, 0, n);
				}
				ret = buf.toString();
			}
			return ret;
		} catch (IOException ex) {
			throw ex;
		}
	}

	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		try {
			byte[] cb = null;
			if (is != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				cb = new byte[4096];
				// Stops when read returns zero or less.
				for (int n = 0; (n = is.read(cb)) > 0;) {
					baos.write(cb, 0, n);
				}
				cb = baos.toByteArray();
			}
			return cb;
		}
		finally {
			try {
				// For null input is.close throws, and the catch swallows it, so null input simply
				// returns null.
				is.close();
			} catch (Exception ex) {
			}
		}
	}

	public static InputStream getBytesAsStream(byte[] b) {
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public static InputStream readFileAsStream(String path) {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			// Turns the checked FileNotFoundException into an unchecked BCRuntimeException.
			throw new BCRuntimeException(e);
		}
	}

	public static byte[] readFileAsBytes(String path) {
		try {
			return getBytesFromStream(readFileAsStream(path));
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		}
	}

	public static byte[] fromCompressedBase64(String s) {
		try {
			// Blank input, meaning null, empty or whitespace only, returns null rather than
			// failing.
			return StringUtils.isBlank(s) ? null : gunzip(Base64.decode(s));
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		}
	}

	public static String toCompressedBase64(byte[] b) {
		try {
			return b == null ? null : Base64.encode(gzip(b));
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		}
	}

	public static byte[] bytesFromFile(File url) {
		try {
			return getBytesFromStream(new FileInputStream(url));
		} catch (BCRuntimeException e) {
			// Rethrown unchanged so it is not wrapped twice.
			throw e;
		} catch (Exception e) {
			throw new BCRuntimeException(e);
		}
	}

	public static int available(InputStream inp) {
		int n = 0;
		try {
			if (inp != null)
				n = inp.available();
		} catch (IOException e) {
			// Read errors are reported as zero bytes available, the same as a null stream.
			n = 0;
		}
		return n;
	}

	public static void streamToStream(InputStream src, OutputStream out, boolean resetStream) throws IOException {
		if (src != null && out != null) {
			byte[] bits = new byte[4096];
			int cnt;
			while ((cnt = src.read(bits)) > 0)
				out.write(bits, 0, cnt);
			out.flush();
			try {
				// reset only rewinds to a mark the caller set earlier; a failed reset is ignored,
				// and neither stream is closed here.
				if (resetStream && src.markSupported())
					src.reset();
			} catch (IOException e) {
			}
		}
	}

	public static void streamToStream(InputStream src, OutputStream out) throws IOException {
		streamToStream(src, out, false);
	}
}
