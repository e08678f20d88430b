/*
 * Byte, stream and file helpers built around GZIP: content is compressed into in-memory byte
 * arrays, decompressed back, and optionally wrapped in Base64 text through this package's Base64
 * class. The reading helpers share getBytesFromStream, which drains a stream in 4096-byte chunks
 * and closes it. Checked I/O failures either propagate as IOException or, in the file and Base64
 * helpers, are rethrown wrapped in BCRuntimeException.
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

public class CompressionUtil
{
	public static byte[] gzip(String content) throws IOException
	{
		// getBytes uses the platform default charset, so the same text can compress differently
		// across machines.
		return gzip(content == null ? null : content.getBytes());
	}

	public static byte[] gzip(byte[] stringBytes) throws IOException
	{
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		// Null input skips compression, giving an empty array rather than null.
		if (stringBytes != null)
		{
			GZIPOutputStream gzout = new GZIPOutputStream(outStr);
			gzout.write(stringBytes, 0, stringBytes.length);
			// Closing the GZIP stream writes its trailer; reading outStr before this would give
			// incomplete data.
			gzout.close();
			outStr.close();
		}
		return outStr.toByteArray();
	}

	public static byte[] gzipSerializable(Serializable obj) throws IOException
	{
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(outStr);
		// The object is Java-serialized directly into the GZIP stream; closing oos also finishes
		// gzout.
		ObjectOutputStream oos = new ObjectOutputStream(gzout);
		oos.writeObject(obj);
		oos.close();
		gzout.close();
		outStr.close();	
		return outStr.toByteArray();
	}

	public static byte[] gunzip(byte[] compressedContent) throws IOException
	{
		// Null input returns null, unlike gzip, which returns an empty array.
		byte[] b = null;
		if (compressedContent != null)
		{
			ByteArrayInputStream is = new ByteArrayInputStream(compressedContent);
			GZIPInputStream gzin = new GZIPInputStream(is);
			b = getBytesFromStream(gzin);	
		}
		return b;
	}
	
	/**
	 * Returns a lazily decompressing stream that the caller owns and must close; the GZIP header
	 * is read here, so bad data fails immediately.
	 */
	public static InputStream gunzip(InputStream compressedStream) throws IOException {
	    if (compressedStream != null) {
	        GZIPInputStream gzin = new GZIPInputStream(compressedStream);
	        return gzin;
	    }
	    return null;
	}

	public static String getStringFromSource(InputSource is) throws IOException
	{
		try
		{
			String ret = null;
			if (is != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				StringBuffer buf =  new StringBuffer(512);

				char[] cb = new char[4096];
				int n = 0;
				// Only the character stream is read; the loop ends when read returns 0 or -1.
				while ((n = is.getCharacterStream().read(cb)) > 0)
				{
					buf.append(cb, 0, n);
				}
				ret = buf.toString();
			}
			return ret;
		}
		catch (IOException ex)
		{
			throw ex;
		}	
	}

	/**
	 * The stream is closed in the finally block whether reading succeeds or fails, and errors from
	 * closing are ignored.
	 */
	public static byte[] getBytesFromStream(InputStream is) throws IOException
	{
		try
		{
			byte[] b = null;
			if (is != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

				byte[] cb = new byte[4096];
				int n = 0;
				while ((n = is.read(cb)) > 0)
				{
					baos.write(cb, 0, n);
				}
				b = baos.toByteArray();
			}
			return b;
		}
		catch (IOException ex)
		{
			throw ex;
		}	
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e){}
		}
	}

	public static InputStream getBytesAsStream(byte[] b) {
		return (b == null ? null : new ByteArrayInputStream(b));
	}
	
	/**
	 * The caller owns the returned stream; a missing file surfaces as an unchecked
	 * BCRuntimeException.
	 */
	public static InputStream readFileAsStream(String path) {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			throw new BCRuntimeException(e);
		}
	}
	
	public static byte[] readFileAsBytes(String path) {
		try {
			// getBytesFromStream closes the file stream once it has been read.
			return getBytesFromStream(readFileAsStream(path));
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		}
	}

	public static byte[] fromCompressedBase64(String s) {
		try {
			// Blank text gives null; otherwise the text is Base64-decoded, then decompressed,
			// reversing toCompressedBase64.
			return (StringUtils.isBlank(s) ? null : gunzip(Base64.decode(s)));
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		} 
	}

	public static String toCompressedBase64(byte[] b) {
		try {
			// Compresses first, then Base64-encodes, so the result is text that
			// fromCompressedBase64 accepts.
			return (b == null ? null : Base64.encode(gzip(b)));
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		} 
	}
	
	/**
	 * Return a byte array with the contents of a file
	 * @param url
	 * @return
	 */
	public static byte[] bytesFromFile( File url )
	{
		try
		{
			java.io.FileInputStream is  = new java.io.FileInputStream(url);

			return getBytesFromStream(is);

		}
		catch (BCRuntimeException e)
		{
			throw e;
		}
		catch (Exception ex) {
			throw new BCRuntimeException(ex);
		}		
	}

	/**
	 * Returns the stream's own estimate of readable bytes, or 0 when the stream is null or the
	 * query fails.
	 */
	public static int available(InputStream inp) {
		int n = 0;
		try {
			if(inp != null){
				n = inp.available();
			}
		} catch (IOException e) {
			n = 0;
		}
		return n;
	}

	/**
	 * Copies until read returns 0 or -1, then flushes; neither stream is closed.
	 */
	public static void streamToStream(InputStream src, OutputStream out, boolean resetStream) throws IOException {
        if (src == null || out == null)
            return;

        // Copy bits
        byte[] bits = new byte[4096];
        int cnt;
        while ((cnt = src.read(bits)) > 0) {
            out.write(bits, 0, cnt);
        }
        out.flush();

        try {
            //if supported and requested, rewind the source stream to its mark
            if (resetStream && src.markSupported())
                src.reset();
        } catch (IOException ioe) {
            /* resetting the stream is optional, so fail quietly */
        }		
	}
	
	/**
	 * Copies without rewinding the source afterwards.
	 */
	public static void streamToStream(InputStream src, OutputStream out) throws IOException {
		streamToStream(src, out, false);
	}

}
