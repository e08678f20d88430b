/*
 * Turns an HTTP-style message with a chunked body into one with a plain body. The constructor
 * parses the header lines, notes a chunked Transfer-Encoding, and copies the headers into a
 * HeadMethod. writeTo resets the raw stream, skips the header lines, and decodes the chunks. It
 * then writes the headers without Transfer-Encoding, any footers, a computed Content-Length, a
 * blank line and the body. The raw stream must be resettable to where the headers begin.
 */
package com.tibco.ax.ebms3.mime;

import com.sun.mail.util.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.commons.httpclient.ChunkedInputStream;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.lang.StringUtils;

public class EBMS3ChunkedReader {
	private InputStream chunkedMessage;
	/**
	 * Holds the parsed headers and is passed to ChunkedInputStream, which records trailer footers
	 * on it.
	 */
	private HeadMethod method;
	private boolean isChunked = false;
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";
	private static final String CHUNKED = "chunked";
	private static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * Every line written by writeTo ends with the HTTP line separator "\r\n".
	 */
	private String CRLF="\r\n";
	public EBMS3ChunkedReader(InputStream raw) throws ChunkedException {
		if (raw == null) {
			throw new ChunkedException("raw message can not be null");
		}
		this.chunkedMessage = raw;
		getRequestHeaders();	
	}
	
	public boolean isChunked() {
		return isChunked;
	}
	
	@SuppressWarnings("unchecked")
	private void getRequestHeaders() throws ChunkedException {
		InputStream in = this.chunkedMessage;
		
		method = new HeadMethod();
		InternetHeaders ih;
		try {
			ih = new InternetHeaders(in);
		} catch (MessagingException ex) {
			throw new ChunkedException("get request headers error: " + ex.getMessage());
		}
		Enumeration<Header> hs = ih.getAllHeaders();
		while(hs.hasMoreElements()) {
			Header h = hs.nextElement();
			String name = h.getName();
			String value = h.getValue();
			if (TRANSFER_ENCODING.equalsIgnoreCase(name) && CHUNKED.equalsIgnoreCase(value)) {
				isChunked = true;
			}
			method.addRequestHeader(name, value);
		}
	}
	
	// Re-reads the raw stream and returns only the part after the header lines
	private InputStream getChunkedStream() throws ChunkedException {
		try {
			chunkedMessage.reset();
			InputStream is = this.chunkedMessage;
			LineInputStream lis = new LineInputStream(is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int hs = method.getRequestHeaders().length;
			if (hs > 0) {
				while (lis.readLine() != null) {
					if (hs == 0) {
						byte[] bs = new byte[1];
						int l = 0;
						while ((l = is.read(bs)) != -1) {
							baos.write(bs, 0, l);
						}
						break;
					} else {
						hs--;
					}
				}
				return new ByteArrayInputStream(baos.toByteArray());
			}
			return this.chunkedMessage;
		} catch (IOException ex) {
			throw new ChunkedException("get chunked stream error: " + ex.getMessage());
		}
	}
	
	public void writeTo(OutputStream out) throws ChunkedException {
		// A one-byte buffer, so the body is decoded one byte at a time.
		writeTo(out, 1);
	}
	
	private void writeTo(OutputStream out, int buffersize) throws ChunkedException {
		if (buffersize <= 0) {
			throw new ChunkedException("buffer size is incorrect, it must be more than zero");
		}
		if (out == null) {
			throw new ChunkedException("output stream put in can not be null");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (isChunked) {
			try {
				InputStream in = getChunkedStream();
				// The whole body is decoded into memory before anything is written, since
				// Content-Length needs its length.
				ChunkedInputStream cis = new ChunkedInputStream(in, method);
				byte[] buffer = new byte[buffersize];
				int len = 0;
				while ((len = cis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				org.apache.commons.httpclient.Header[] hs = method.getRequestHeaders();
				for (int i = 0; i < hs.length; i++) {
					org.apache.commons.httpclient.Header h = hs[i];
					String name = h.getName();
					String value = h.getValue();
					
					// Dropped because the body goes out decoded; Content-Length is written in its
					// place.
					if (TRANSFER_ENCODING.equalsIgnoreCase(name)) {
						continue;
					}	
					// Only a first entry containing "HTTP/1.1", such as a request line, is written
					// bare without a colon.
					if (StringUtils.contains(name, "HTTP/1.1") && i == 0) {
						out.write(name.getBytes());
						out.write(CRLF.getBytes());
						continue;
					}	
					out.write(name.getBytes());
					out.write(":".getBytes());
					out.write(value.getBytes());
					out.write(CRLF.getBytes());
				}
				
				int fh = method.getResponseFooters().length;
				if (fh > 0) {
					org.apache.commons.httpclient.Header[] fhs = method.getResponseFooters();
					for (int i = 0; i < fh; i++) {
						org.apache.commons.httpclient.Header h = fhs[i];
						String name = h.getName();
						String value = h.getValue();				
						out.write(name.getBytes());
						out.write(":".getBytes());
						out.write(value.getBytes());
						out.write(CRLF.getBytes());
					}
				}
				out.write(CONTENT_LENGTH.getBytes());
				out.write(":".getBytes());
				// Counts decoded bytes: chunks "5\r\nhello\r\n0\r\n\r\n" give "Content-Length:5".
				out.write(String.valueOf(baos.toByteArray().length).getBytes());
				out.write(CRLF.getBytes());
				out.write(CRLF.getBytes());
				out.write(baos.toByteArray());
			} catch (IOException ex) {
				throw new ChunkedException("chunked message read error: " + ex.getMessage());
			} finally {
				// The raw stream is closed on success and on failure.
				cleanup();
			}
		} else {
			throw new ChunkedException("this message is not chunked message");
		}
	}
	
	private void cleanup() throws ChunkedException {
		if (this.chunkedMessage != null) {
			try {
				this.chunkedMessage.close();
			} catch (IOException ex) {
				throw new ChunkedException("close raw stream error: " + ex.getMessage());
			}
		}
	}
	
	public class ChunkedException extends Exception {
		public ChunkedException(String error) {
			super(error);
		}

		private static final long serialVersionUID = 1L;
	}
}
