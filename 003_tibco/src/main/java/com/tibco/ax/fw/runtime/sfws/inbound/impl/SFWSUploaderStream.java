package com.tibco.ax.fw.runtime.sfws.inbound.impl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Presents the text of consecutive CHARACTERS, SPACE and CDATA events as a stream of its bytes in
 * the platform's default encoding, which the store's readers decode it with. It stops at the
 * first other event and leaves the reader on it.
 */
public class SFWSUploaderStream extends InputStream {

	protected transient XMLStreamReader mReader;
	protected long mStart;
	protected byte[] mBuf;
	private int MAX_BUFFER = 8192; 
	private int mpos;
	private int available;
	private int mCurPos = 0;
	private boolean eofReached = false;
	private boolean bReadOnce = false;
	private int buf_length;

	/**
	 * Reads the text events of the given reader as a byte stream.
	 */
	public SFWSUploaderStream(XMLStreamReader r) 
	{
		// The reader must be on a text event, because the first fill calls getText.
		this.mReader = r;
		mStart = mReader.getTextStart();
		mBuf = new byte[MAX_BUFFER];
		mpos = 0;
	}
	
	
	public int read() throws IOException{
		// Each fill holds exactly one event's text, encoded, and moves the reader one event on.
		if ( bReadOnce == false )
		{
			fill();
		}
		while ( mpos >= buf_length && eofReached == false )
		{
			fill();
		}
		// End of stream only once the buffer is used up and no more text events follow.
		if ( mpos >= buf_length && eofReached )
		{
			return -1;
		}
		return mBuf[mpos++] & 0xff;
	}
	
	public int read( byte[] buf ) throws IOException
	{
		return read( buf, 0, buf.length );
	}
	
	/**
	 * Reads char by char. It returns the count copied, -1 if nothing was left, and 0 when len is
	 * 0.
	 */
	public int read(byte[] buf, int off, int len) throws IOException
	{
		int i = 0;
		int ch = 0;
		for ( i = 0; i < len; i++ )
		{
			ch = this.read();
			if ( ch == -1 )
			{
				if ( i > 0 )
				{
					return i;
				}
				else
				{
					return -1;
				}
			}
			buf[off+i] = (byte)ch;
		}
		return i;
	}
	
	private void fill() throws IOException {
		try {
			if ( eofReached == false )
			{
				String val = mReader.getText();
				mBuf = val.getBytes();
				int i = mBuf.length;
				
				int event = mReader.next();
				if (event != XMLStreamConstants.CHARACTERS
						&& event != XMLStreamConstants.SPACE
						&& event != XMLStreamConstants.CDATA) {
					eofReached = true;
				}
				mCurPos += i;
				buf_length = i;
				mpos = 0;
				bReadOnce = true;
			}
		}
		catch (XMLStreamException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int available() {
		return Integer.MAX_VALUE;		
	}
}
