package com.tibco.ax.ebxml.mime;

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

public class EBXMLChunkedReader {

	private InputStream chunkedMessage;

	private HeadMethod method;

	/**
	 * Headers are read at once, so isChunked is settled before any caller asks. The stream must
	 * support reset() back to its first header byte, because getChunkedStream rereads it from
	 * there.
	 */
	public EBXMLChunkedReader(InputStream raw) throws ChunkedException {
		if (raw == null) {
			throw new ChunkedException("raw message can not be null");
		}
		this.chunkedMessage = raw;

		getRequestHeaders();
	}

	// return true if this message is a chunked message
	public boolean isChunked() {
		return this.isChunked;
	}

	// initialize the method, add all the request headers into HeadMethod
	private void getRequestHeaders() throws ChunkedException {
		InputStream in = this.chunkedMessage;
		this.method = new HeadMethod();
		InternetHeaders ih = null;

		try {
			// Consumes the header block up to and including the blank line that ends it.
			ih = new InternetHeaders(in);
		} catch (MessagingException ex) {
			throw new ChunkedException("get request headers error: "
					+ ex.getMessage());
		}
		Enumeration hs = ih.getAllHeaders();
		while (hs.hasMoreElements()) {
			Header h = (Header) hs.nextElement();
			// put all headers into the method
			String name = h.getName();
			String value = h.getValue();
			// Both the name and the value are compared ignoring case, but the value must be
			// exactly "chunked"; a list such as "gzip, chunked" does not match.
			if (TRANSFER_ENCODING.equalsIgnoreCase(name)
					&& CHUNKED.equalsIgnoreCase(value)) {
				this.isChunked = true;
			}
			// put into the method
			method.addRequestHeader(name, value);
		}
	}

	// get only chunked body message
	private InputStream getChunkedStream() throws ChunkedException {
		// the raw stream is reset before reading the body
		try {
			this.chunkedMessage.reset();

			InputStream is = this.chunkedMessage;

			LineInputStream lis = new LineInputStream(is);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// skip one line per header, then the body follows
			int hs = this.method.getRequestHeaders().length;
			int l = 0;
			// The first hs lines are the headers. The next line read is the blank separator, which
			// is dropped. Everything after it is copied from the underlying stream as the chunked
			// body.
			if (hs > 0) {
				while (lis.readLine() != null) {
					if (hs != 0) {
						hs--;
					} else {
						// from here, it is the content now
						byte[] bs = new byte[1];
						while ((l = is.read(bs)) != -1) {
							baos.write(bs, 0, l);
						}
						break;
					}
				}
				return new ByteArrayInputStream(baos.toByteArray());
			} else {
				// With no headers there is nothing to skip, so the reset raw stream is returned
				// unchanged.
				return this.chunkedMessage;
			}
		} catch (IOException ex) {
			throw new ChunkedException("get chunked stream error: "
					+ ex.getMessage());
		}

	}

	// write all the headers and body into OutputStream using
	// ChunkedInputStream
	public void writeTo(OutputStream out) throws ChunkedException {
		// Reads through a one-byte buffer.
		writeTo(out, 1);
	}

	// copy all the headers and body into the OutputStream
	// buffersize is the read buffer size
	private void writeTo(OutputStream out, int buffersize)
			throws ChunkedException {
		if (buffersize <= 0) {
			throw new ChunkedException(
					"buffer size is incorrect, it must be more than zero");
		}
		if (out == null) {
			throw new ChunkedException("output stream put in can not be null");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// This is checked before the try, so a non-chunked message leaves the raw stream open.
		if (this.isChunked == false) {
			// not chunked message, throw exception
			throw new ChunkedException("this message is not chunked message");
		} else {
			try {
				// this is chunked message, first get the chunked body,
				// then get the Headers, now the message body's length is known
				// put into baos
				InputStream in = getChunkedStream();

				// Decodes the chunk framing. Trailers after the last chunk are stored as response
				// footers on method.
				ChunkedInputStream cis = new ChunkedInputStream(in,
						this.method);

				byte[] buffer = new byte[buffersize];
				int len = 0;
				// The whole decoded body is held in memory so that its length is known before any
				// header is written.
				while ((len = cis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}

				// and change the "Transfer-Encoding" header
				// into
				// Content-Length
				org.apache.commons.httpclient.Header[] hs = this.method.getRequestHeaders();
				for (int i = 0; i < hs.length; i++) {
					org.apache.commons.httpclient.Header h = hs[i];
					String name = h.getName();
					String value = h.getValue();
					// Removal ignores case in the name, like the test used for detection.
					if (!TRANSFER_ENCODING.equalsIgnoreCase(name)) {
						// The request line is stored as a header whose name is the whole line. It
						// is written back alone, without ":".
						if ((value == null || StringUtils.contains(name, "HTTP/1.1")) && i==0) {
							out.write(name.getBytes());
							out.write(this.CRLF.getBytes());
						} else {
							out.write(name.getBytes());
							out.write(":".getBytes());
							// The name and value are joined by ":" with no space.
							out.write(value.getBytes());
							out.write(this.CRLF.getBytes());
						}
					}
				}

				// also need to write the footers, if they exist
				int fh = this.method.getResponseFooters().length;
				if (fh > 0) {
					org.apache.commons.httpclient.Header[] fhs = this.method.getResponseFooters();
					for (int i = 0; i < fh; i++) {
						org.apache.commons.httpclient.Header h = fhs[i];
						String name = h.getName();
						String value = h.getValue();
						out.write(name.getBytes());
						out.write(":".getBytes());
						out.write(value.getBytes());
						out.write(this.CRLF.getBytes());
					}
				}

				// then write "Content-Length" with the body's length
				// at the tail of Headers
				out.write(CONTENT_LENGTH.getBytes());
				out.write(":".getBytes());
				out.write(String.valueOf((baos.toByteArray()).length)
						.getBytes());
				out.write(this.CRLF.getBytes());

				// write a empty line
				out.write(this.CRLF.getBytes());

				// write the body into OutputStream
				out.write(baos.toByteArray());
				
			} catch (IOException ex) {
				throw new ChunkedException("chunked message read error: "
						+ ex.getMessage());
			} finally {
				// the raw stream is always closed
				cleanup();
			}
		}
	}

	// close the raw stream
	private void cleanup() throws ChunkedException {
		if (this.chunkedMessage != null) {
			try {
				this.chunkedMessage.close();
			} catch (IOException ex) {
				// When close fails, this exception replaces any exception already propagating from
				// writeTo.
				throw new ChunkedException("close raw stream error: "
						+ ex.getMessage());
			}
		}
	}

	// during the reading phase, this variable
	// is set true when a chunked message is detected, which is
	// used later
	private boolean isChunked = false;

	// Transfer-Encoding header = "chunked"(when chunked message)
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";

	private static final String CHUNKED = "chunked";

	// Content-Length header(when nonchunked message)
	private static final String CONTENT_LENGTH = "Content-Length";
	
	/**
	 * The HTTP line separator "\r\n"; every written line ends with it.
	 */
	private String CRLF = "\r\n";

	// all the exceptions happened in reading and writing phase will be caught
	// and throw this exception
	public class ChunkedException extends Exception {
		private static final long serialVersionUID = 1L;
		public ChunkedException(String error) {
			super(error);
		}
	}
}
