/*
 * Holds written bytes in a byte array, gzip-compressed when INTStreamUtils says so. Once more
 * bytes have been written than streamSize allows, it copies that content into a temp file and
 * keeps writing to the file. Each write method first bumps currentPos, then passes the bytes to
 * the current target, then calls switchedToFile. That method makes the one-time switch and
 * replaces out with the file stream. getInputStream reads back whichever target is active, so the
 * result depends on whether the switch has happened.
 */
package com.tibco.ax.fw.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.util.SharedByteArrayInputStream;

/**
 * Buffers written data in memory and moves it to a temp file once the
 * stream size limit is exceeded.
 * @see INTStream
 */
public class BufferedFileOutputStream extends OutputStream implements
                Serializable, INTStream {

	/**
	 * Current write target: the in-memory buffer, possibly behind a gzip layer, until the switch,
	 * then the buffered temp file stream; it is null after delete, so no write or read may follow
	 * that call.
	 */
	private OutputStream out;
	private String fullFileName;
	private long streamSize;
	/**
	 * Counts raw bytes passed to the write methods, not the compressed size, and is compared
	 * against streamSize.
	 */
	private long currentPos = 0;
	
        private boolean bSwitchedToFile = false;
        
        private String mFileName;

	/**
     * Takes the file name. The file name is used when generating the
     * temp file name.
     * @param fileName - name used for the generated temp file
     * @throws Exception
     */
    public BufferedFileOutputStream(String fileName)
            throws Exception {
        this();
        mFileName = fileName;
    }

	public BufferedFileOutputStream()
        throws Exception {
        this(INTStreamUtils.getStreamSize());
	}

	public BufferedFileOutputStream(long streamSize)
        throws Exception {
        this(streamSize, INTStreamUtils.getStreamBufSize());
	}

	public BufferedFileOutputStream(long streamSize, int bufferSize)
        throws Exception {

        this.streamSize = streamSize;
        init(bufferSize);
	}

	private void init(int bufferSize )
        throws Exception {

        // With gzip on, the byte array holds compressed data, but the limit check still counts
        // uncompressed bytes.
        if (INTStreamUtils.sGzipData()) {
            out = new GZOutputStream(new GZBAOutputStream(bufferSize), bufferSize);
        } else {
            out = new GZBAOutputStream(bufferSize);
        }
	}

	public void setStreamSize(long size) {
		streamSize = size;
	}

	public String getFileName() {
		return fullFileName;
	}

	public void flush()
		throws IOException {
		out.flush();
	}

	public void close()
		throws IOException {
		out.flush();

        // In memory the buffer is left open so getInputStream can still read it; only the file
        // stream is actually closed.
        if (bSwitchedToFile) {
            out.close();
        }
	}

	public void delete()
		throws Exception {
		if (out != null) {
			out.close();
			out = null;
		}
	}
	
	public InputStream getInputStream()
		throws Exception {

		// if we have already switched to file, close what we have and return
		// a file input stream, else return the input stream from byte array.

        if (bSwitchedToFile) {
            out.close();

            InputStream in = new BufferedInputStream(new FileInputStream(fullFileName));

            return in;
        }
        else {
            // finish writes the gzip trailer so the buffer is a complete gzip stream; the returned
            // stream yields compressed bytes, whereas after the switch the file holds uncompressed
            // data.
            if (out instanceof GZOutputStream) {
                ((GZOutputStream) out).finish();
                return ((GZOutputStream) out).getInputStream();
            }
            return ((GZBAOutputStream) out).getAsByteArrayInputStream();
        }
	}

	public void write(int b)
		throws IOException {

		currentPos++;

		out.write(b);
        try {
            switchedToFile();
        }
        catch (Exception ex) { throw new IOException(ex.getMessage()); }
    }

	public void write(byte[] b)
		throws IOException {

		currentPos += b.length;

		out.write(b);
		out.flush();

   		try {
			switchedToFile();
        }
        catch (Exception ex) { throw new IOException(ex.getMessage()); }
    }

	public void write(byte[] b, int offset, int len)
		throws IOException {

		currentPos += len;

		out.write(b, offset, len);
		out.flush();

   		try {
			switchedToFile();
        }
        catch (Exception ex) { throw new IOException(ex.getMessage()); }
    }

	public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("FileName: " + fullFileName);
        return sb.toString();
	}

	private boolean isStreamLimitReached() {

		boolean reached = false;

		// Strictly greater: with streamSize 100, writing 100 bytes stays in memory and the 101st
		// byte triggers the switch.
		if (currentPos > streamSize) {
			reached = true;
		}

		return reached;
	}

	public boolean isSwitchedToFile() {
		return bSwitchedToFile;
	}

	public boolean switchedToFile()
		throws Exception {

		if (bSwitchedToFile == true) {
			return bSwitchedToFile;
		}

		// if we have reached the stream limit switch to file else dont do anything.

		if (!isStreamLimitReached()) {
			return false;
		}

		InputStream iis = null;

		// The buffered content is decompressed on the way out, so the file receives raw bytes and
		// later writes go to it uncompressed.
		if (INTStreamUtils.sGzipData()) {
			iis = new GZIPInputStream(getInputStream(), INTStreamUtils.getStreamBufSize());
		} else {
			iis = new BufferedInputStream(getInputStream(), INTStreamUtils.getStreamBufSize());
		}

		// Set only after getInputStream above has read the buffer; set earlier, getInputStream
		// would try to open a file that does not exist yet.
		bSwitchedToFile = true;
		
                if (mFileName != null) {
                    fullFileName = INTStreamUtils.getTempFileName(mFileName);
                }
                else {
                    fullFileName = INTStreamUtils.getTempFileName();
                }
        
		OutputStream os = new BufferedOutputStream(
                                  new FileOutputStream(fullFileName),
                                  INTStreamUtils.getStreamBufSize());

		byte b[] = new byte[8192];	
		int r = -1;

		while ((r = iis.read(b)) != -1) {
			os.write(b, 0, r);
			os.flush();
		}
		iis.close();

		// From here every write goes straight to the file.
		out = os;

		return bSwitchedToFile;
	}

	private class GZOutputStream extends GZIPOutputStream {
		public GZOutputStream(OutputStream os)
				throws IOException {
			super(os);
		}

		public GZOutputStream(OutputStream os, int size)
				throws IOException {
			super(os, size);
		}

		public InputStream getInputStream()
				throws IOException {

			// Here out resolves to the field inherited by the gzip stream, i.e. the wrapped
			// GZBAOutputStream, not the enclosing class's field.
			GZBAOutputStream gzos = (GZBAOutputStream) out;
			return gzos.getAsByteArrayInputStream();
		}

		public void close()
			throws IOException {
			// Only the deflater's buffer is dropped; the underlying byte array is not closed, so
			// its contents remain readable.
			if (buf != null) {
				buf = null;
			}
        }
	}

private class GZBAOutputStream extends ByteArrayOutputStream {

    public GZBAOutputStream(int size) {
        super(size);
    }

    public GZBAOutputStream(byte[] buf) {
        this.buf = buf;
        this.count = 0;
    }

    public void close()
            throws IOException {
        if (buf != null) {
            buf = null;
        }
    }

    public InputStream getAsByteArrayInputStream() {
        // Wraps the live array up to count without copying, so readers see exactly the bytes
        // written so far.
        return new SharedByteArrayInputStream(buf, 0, count);
    }
}
}
