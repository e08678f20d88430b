/*
 * Holds an HTTP response handed over as an optional header string plus a body stream, and turns it
 * into one byte array on first demand.
 */
package com.tibco.ax.fw.webengine.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Default response handler that reads all the bytes of the response into a
 * byte[].
 * 
 * @see IResponseHandler
 */
public class DefaultResponse implements IResponseHandler {

	private static final long serialVersionUID = 7542448687643425747L;

	private String headers;
	private transient InputStream payload;
	private byte[] buff = null;
	
	@Override
	public void receiveResponse(InputStream is) throws IOException {
		receiveResponse(null, is);
	}

	@Override
	public void receiveResponse(String headers, InputStream is)
			throws IOException {
		this.headers = headers;
		payload = is;
	}

	@Override
	public byte[] getResponseAsBytes() throws IOException {
		// The stream is read once and the array is cached, so after the first call
		// getResponseAsStream returns a stream that has been read to the end and closed.
		if (buff == null) {
			readResponse();
		}
		return buff;
	}

	@Override
	public InputStream getResponseAsStream() {
		return payload;
	}
	
	
	private void readResponse() throws IOException {
		byte[] chunk = new byte[32768];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// With headers set, the bytes are the headers, a CRLF, then the body; the one-argument
		// receiveResponse passes null headers, leaving only the body, and a null payload leaves
		// only the headers or an empty array.
		if (headers != null) {
			bos.write(headers.getBytes("ASCII"));
			bos.write("\r\n".getBytes("ASCII"));
		}
		int read;
        try {
            while ((payload != null) && ((read = payload.read(chunk)) != -1)) {
            	bos.write(chunk, 0, read);
            }
        } finally {
            // The payload is closed even when a read throws.
            if (payload != null)
            	payload.close();
        }
        bos.close();
        buff = bos.toByteArray();
	}

}
