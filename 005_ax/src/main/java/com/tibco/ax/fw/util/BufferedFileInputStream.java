package com.tibco.ax.fw.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

import javax.mail.util.SharedByteArrayInputStream;

/**
 * An input stream that reads its data either from memory
 * (the contents of a BufferedFileOutputStream) or from a
 * file on disk.
 */
public class BufferedFileInputStream extends InputStream implements INTStream, Serializable {

	// type of inputStream
	private transient InputStream inputStream;

	// local file
	private String fullFileName;

	// Buffer Size for input
	private int    bufferSize;

	// is the input stream in a file ?
	private boolean isInFile = false;

	// should the local file be deleted
	private boolean bDeleteLocalFile = true;

	// should this bfis be deleted on GC
	private boolean deleteOnGC = true;

	/**
	 * While true, the next read, skip or available first calls ensureOpen. Every constructor
	 * leaves it true, so opening is deferred until first use.
	 */
	protected boolean isClosed = false;

	// for reseting to offset start
	private long resetOffset = 0;

	// keep track of position
	private long pos = 0;

	// position given by mark(), where reset() goes back to; 0 when none is set
	private transient long markPos = 0;

	/**
	 * Source of the data when the stream is memory based. Being transient, a deserialized instance
	 * keeps only the file name.
	 */
	private transient BufferedFileOutputStream out;

	/**
	 * constructor taking a fully qualified file name and defaulting the bufferSize
         *
	 */
	public BufferedFileInputStream(String fullFileName) throws Exception
	{
		initFromFile(fullFileName, INTStreamUtils.getStreamBufSize());
	}

	/**
	 * constructor taking a fully qualified file name and defaulting the bufferSize.
	 * Also can delete the local file if passed in a file that is a form of 
	 * a temp file.
	 *
	 */
	public BufferedFileInputStream(String fullFileName, boolean deleteFile) throws Exception
	{
		initFromFile(fullFileName, INTStreamUtils.getStreamBufSize());
		bDeleteLocalFile = deleteFile;
	}

	/**
	 * constructor taking a fully qualified file name and a bufferSize
	 *
	 */
	public BufferedFileInputStream(String fullFileName, int bufferSize) throws Exception
	{
		initFromFile(fullFileName, bufferSize);
	}

	/**
	 * constructor taking a BufferedFileOutputStream. The stream can either
	 * be in memory or may have paged out to disk.
	 *
	 */
	public BufferedFileInputStream(BufferedFileOutputStream bos) throws Exception
	{
		// bos is kept in both modes: reset() reads memory data from it, and delete() deletes it.
		out = bos;
		//bfos(memory) vs bfos(file) - this is where they differ
		if(bos.isSwitchedToFile()){
			// get the file from the bfos
			fullFileName = bos.getFileName();
			isInFile = true;
			// close it - in case someone using the 
			// modified bfos i/f wrote something!
			bos.close();
			isClosed = true;
		}else{
			// if the bfos was in memory then the 
			// fullFileName will be null.
			isClosed = true;
		}
		bufferSize = INTStreamUtils.getStreamBufSize();
	}

	/**
	 * Remember the file given; it is opened on first use.
	 */
	private void initFromFile(String fileName, int bufferSize) throws Exception
	{
		// Nothing is opened here. A missing file fails at the first read through reset(), not
		// during construction.
		isClosed = true;
	    fullFileName = fileName;
	    this.bufferSize = bufferSize;
	    isInFile = true;
	}

    /**
     * Returns the number of bytes available for reading.  If the stream is memory
     * based, then this will be the entire bytes written to the stream.
     * 
     * @return number of available bytes as an integer.
     */
    public int available() throws IOException 
	{
		if(isClosed)
			ensureOpen();
        return inputStream.available();
    }
	
	/**
     * Read a single byte from the stream.
	 *
	 * @return the read byte or -1
     */
    public int read() throws IOException 
    {
		int r= -1;
		if(isClosed)
			ensureOpen();
        r = inputStream.read();
		if (r != -1)
			pos+=1;
		return r;
    }
	
	/**
     * Read from the stream into the passed buffer.  
     *
     * @param buffer the buffer to be filled from the stream.
     * @return amount of bytes read.
     */
    public int read(byte[] buffer) throws IOException 
    {
		int r= -1;
		if(isClosed)
			ensureOpen();
		r = inputStream.read(buffer);
		if (r > 0)
			pos+=r;
		return r;
    }
	
	/**
     * Read from the stream into the passed buffer (offset and length).  
     *
     * @param buffer the buffer to be filled from the stream.
	 * @param offset the offset to start inserting bytes into the buffer
	 * @param len the number of bytes to fill the buffer with
     * @return amount of bytes read.
     */
    public int read(byte[] buffer, int offset, int len) throws IOException 
    {
		int r = -1;
		if(isClosed)
			ensureOpen();
		r = inputStream.read(buffer, offset, len);
		if (r > 0)
			pos+=r;
		return r;
    }

	/**
	 * Fills ch from index 0. At end of stream r is -1 and no characters are written.
	 */
	public int read(char[] ch) throws IOException
	{
		byte[] b = new byte[ch.length];
		int r = read(b);
		bytesToChar(b, ch, r);
		
		return r;
	}

	public int read(char[] ch, int offset, int len) throws IOException
	{
		byte[] b = new byte[len];
		int r = read(b, 0, len);
		// store the bytes as chars starting at offset
		for (int i = 0; i < r; i++) {
			// Each byte becomes the char with the same unsigned value, with no charset decoding.
			// Example: byte -23 becomes char 233.
			ch[offset + i] = (char) (b[i] & 0xff);
		}
		
		return r;
	}

	public long skip(long n) throws IOException
	{
		if(isClosed)
			ensureOpen();
		long skipped = inputStream.skip(n);
		pos+=skipped;
		return skipped;
	}

    /**
     * Close the input stream.
     */
    public void close()throws IOException {
	   // After close, the next read reopens through ensureOpen and starts again at resetOffset,
	   // not where reading stopped.
	   if (inputStream != null) {
			inputStream.close();
			inputStream = null;
	   }
	   isClosed = true;
	   markPos = 0;
    }
    
	/**
	 * Remembers the current position for reset(), which builds a new stream, so readlimit does not
	 * bound it.
	 */
	public void mark(int readlimit)
	{
		if (inputStream != null)
			inputStream.mark(readlimit);
		markPos = pos;
	}

	private void ensureOpen() throws IOException
	{
		// The casts below rely on reset() having used the same gzip setting. Memory data with gzip
		// uses GZInputStream, and everything else uses GZBufferedInputStream. A partly read stream
		// is kept, and only a missing or exhausted one is rebuilt.
		boolean gzip = INTStreamUtils.sGzipData();
		if(!isSwitchedToFile() && gzip)
		{
			GZInputStream in = (GZInputStream) inputStream;
			if(in == null || in.endOfStream())
				reset();
		}
		else
		{
			// wrap buffer and file input in same class
			GZBufferedInputStream in = (GZBufferedInputStream) inputStream;
			// A closed BufferedInputStream has a null inner stream, which marks it as needing a
			// rebuild.
			if(in == null || in.getInputStream() == null)
				reset();
		}
		isClosed = false;
	}

    /**
     * Reset the inputStream to the mark, or to the start of the message when no mark is set.
     */
    public void reset() throws IOException 
    {
		reset(0);
		if (markPos > pos)
			skip(markPos - pos);
    }
	
	/**
	 * A negative offset clears resetOffset, while 0 keeps the previous value. Example: after
	 * reset(100), a plain reset() restarts at byte 100, not 0.
	 */
	public void reset(long offset) throws IOException
    {
		if(offset < 0)
		{
			offset = 0;
			resetOffset = 0;
		}
		else if(offset > 0)
			resetOffset = offset;

		boolean gzip = INTStreamUtils.sGzipData();
		if (isSwitchedToFile()) 
		{
			if (inputStream != null)
				inputStream.close();
			// The file is reopened on every reset and read as plain bytes, whatever the gzip
			// setting.
			FileInputStream fis = new FileInputStream(fullFileName);
			if(resetOffset > 0)
				fis.skip(resetOffset);
			inputStream = new GZBufferedInputStream(fis);
		}
		else 
		{
		  try 
		  {
			if(gzip)
			{
				if (inputStream != null)
					inputStream.close();
				InputStream is = out.getInputStream();
				// The GZIPInputStream constructor reads the gzip header immediately. A bad header
				// throws, and that failure is rethrown below as an IOException with the message
				// only.
				inputStream = new GZInputStream(	is);
				// The offset is skipped on the decompressed bytes, after GZIPInputStream decodes
				// them.
				if(resetOffset > 0)
					inputStream.skip(resetOffset);
			}
			else
			{
				inputStream = null;
				InputStream is = out.getInputStream();
				if(resetOffset > 0)
					is.skip(resetOffset);
				inputStream = new GZBufferedInputStream(is);
			}
		  } 
		  catch (Exception e) 
		  {
			  throw new IOException (e.getMessage());
		  }
		}
		// The position restarts at the offset, matching the bytes already skipped.
		pos = resetOffset;
    }
	
	/**
	 * Returns true since we support marking.
	 * 
	 * @return true since we support marking.
	 */
	public boolean markSupported()
	{
		return true;
	}

	public void deleteFile(boolean dfile)
	{
		bDeleteLocalFile = dfile;
	}

	/**
	 * The file is removed only when deletion is enabled, and fullFileName is cleared only then.
	 * bos is deleted in every case.
	 */
	public void delete() throws Exception
	{
		if(fullFileName != null){
		    if (inputStream != null)
		    {
				inputStream.close();
		    }
			inputStream = null;
		}
		// only delete the local file if deleting it is enabled
		if(bDeleteLocalFile && fullFileName != null){
			File f = new File(fullFileName);
			if (f.exists()) {
				f.delete();
			}
			fullFileName = null;
		}

		if (out != null)
		{
			out.delete();
			out = null;
		}
	}

	public void deleteOnGC(boolean gc) {
		deleteOnGC = gc;
	}

	public boolean isDeleteOnGC() {
		return deleteOnGC;
	}

	/**
	 * Returns the fully qualified file name for this stream if the stream is in a file
	 * otherwise returns null.
	 */
	public String getFileName() {
		return fullFileName;
	}


	/**
	 * deleteOnGC defaults to true, so an unreferenced instance removes its file and bos unless
	 * deleteOnGC(false) was called.
	 */
	protected void finalize () throws Throwable
	{
		if (deleteOnGC)
		{
			delete();
		}
	}

    // use this only for debug!
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	try
	{
	    // Reads the whole content from the mark or resetOffset and leaves the position back there.
	    // Any failure is swallowed, and the text read so far is returned.
	    reset();

	    char[] ch = new char[2048];
	    int rr = -1;
	    while((rr=read(ch)) != -1)
		sb.append(ch, 0, rr);
	    
	    reset();
	}
	catch(Exception e)
	{
	}
	return sb.toString();
    }

	/**
	 * Return whether the stream is in a file or not.
     */	 
	public boolean isSwitchedToFile()
	{
		return isInFile;
    }

	/**
	 * get current position of inputstream
	 */
	public long getPosition()
	{
		return pos;
	}

	/** 
	 * Returns the count reported by the underlying buffered or gzip stream.
	 */
	public int getEnd()
	{
		int end = 0;
		// Requires an open stream. With inputStream null the gzip branch is taken and throws
		// NullPointerException. The value is a buffer-level count, not the total stream length.
		if(inputStream instanceof GZBufferedInputStream) 
		{
			end = ((GZBufferedInputStream)inputStream).getCount();
		} 
		else 
		{
			end = ((GZInputStream)inputStream).getCount();
		}

		return end;
	}

	/**
	 * Wraps the current internal buffer of the underlying stream, so start and end are positions
	 * in that buffer. end -1 means getEnd(). Example: start 10 and end 50 give 40 bytes from
	 * buf[10].
	 */
	public InputStream newStream(long start, long end)
	{
		if (start < 0)
			throw new IllegalArgumentException("start < 0");

		if (end == -1)
		{
			if(inputStream instanceof GZBufferedInputStream) 
			{
				end = ((GZBufferedInputStream)inputStream).getCount();
			} 
			else 
			{
				end = ((GZInputStream)inputStream).getCount();
			}
		}
		InputStream is;
		if(inputStream instanceof GZBufferedInputStream) 
		{
			is = new SharedByteArrayInputStream(
				((GZBufferedInputStream)inputStream).getBuf(), (int)start, (int)(end-start));
		} 
		else 
		{
			is = new SharedByteArrayInputStream(
				((GZInputStream)inputStream).getBuf(), (int)start, (int)(end-start));

		}

		return is;
	}

	/**
	 * Despite the name, no decompression happens here. It exposes BufferedInputStream's protected
	 * in and buf.
	 */
	private class GZBufferedInputStream extends BufferedInputStream
	{
		public GZBufferedInputStream(InputStream in)
		{
			super(in);
		}

		public GZBufferedInputStream(InputStream in, int size)
		{
			super(in, size);
		}

		private InputStream getInputStream()
		{
			return in;
		}

		private byte[] getBuf()
		{
			return buf;
		}

		private int getCount()
		{
			int av = 0;
			try 
			{
				// count is the number of valid bytes in buf, the end index of the buffered data.
				av = count;
			} 
			catch(Exception e)
			{
			}
			return av;
		}
	}

	/**
	 * Exposes GZIPInputStream's eos flag, plus the compressed-input buffer buf and its fill count
	 * len.
	 */
	private class GZInputStream extends GZIPInputStream
	{
		public GZInputStream(InputStream in) throws IOException
		{
			super(in);
		}

		public GZInputStream(InputStream in, int size) throws IOException
		{
			super(in, size);
		}

		private boolean endOfStream()
		{
			return eos;
		}

		private byte[] getBuf()
		{
			return buf;
		}

		private int getCount()
		{
			return len;
		}
	}

	/**
	 * Same unsigned mapping as read(char[], int, int). Example: -1 becomes 255.
	 */
	private void bytesToChar(byte[] b, char[] ch, int len) {
		for (int i = 0; i < len; i++) {
		    byte b1 = b[i];
		    if (b1 < 0) {
				ch[i] = (char) (256 + b1);
		    }
		    else {
				ch[i] = (char) b1;
		    }
		}
	}
}
