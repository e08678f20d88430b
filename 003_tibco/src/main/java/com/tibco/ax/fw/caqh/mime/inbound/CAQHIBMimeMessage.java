/*
 * Represents an inbound HTTP CAQH MIME message. It rebuilds a header block from the HTTP
 * transport's headers, parses the body with CAQHMimeReader, and takes the CAQH request object from
 * the parsed map. The stored payload is the header block, a blank line, and then the raw body.
 * initMessage parses only once per instance, and it relies on the message context being an
 * IBMessageContext whose transport is an HttpTransport.
 */
package com.tibco.ax.fw.caqh.mime.inbound;

import com.tibco.ax.fw.caqh.mime.CAQHMimeReader;
import com.tibco.ax.fw.caqh.mime.ICAQHMimeRequestObject;
import com.tibco.ax.fw.caqh.mime.util.CAQHException;
import com.tibco.ax.fw.ediint.inbound.HTTPIBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP CAQH MIME Message
 */
public class CAQHIBMimeMessage extends HTTPIBMimeMessage
{
	/**
	 * Context set at construction; parseMimeMessage casts it to reach the HTTP headers and also
	 * passes it to the MIME reader.
	 */
	transient MessageContext mMessageContext;
	transient ICAQHMimeRequestObject mCAQHMessage;
	/**
	 * Holds the request object's exception whenever it reports an error, thrown or not.
	 */
	transient CAQHException mException;
	
	
	public CAQHIBMimeMessage(Object inboundMsg, String msgType, String docId, MessageContext context)	{
		super(inboundMsg, msgType, docId);
		mMessageContext = context;
	}
	
	public void initMessage(IEDIINTLog logger, BCTrace trace, IMDNStore store)
		throws Exception {

		setLogger(logger);
		setTracer(trace);
		initMessage();
	}

	public void initMessage()
		throws Exception {
		// Later calls return at once, so parsing and the throw below happen at most once.
		if (mInitialized)
			return;

		// parse the MIME message
		mRequestParsedMessage = parseMimeMessage(mRequestRawMessage);
		// "MessageObject" is checked first, so it wins when both keys are present.
		if (mRequestParsedMessage.containsKey("MessageObject"))
			mCAQHMessage = (ICAQHMimeRequestObject) mRequestParsedMessage.get("MessageObject");
		else if (mRequestParsedMessage.containsKey("PullRequestObject"))
			mCAQHMessage = (ICAQHMimeRequestObject) mRequestParsedMessage.get("PullRequestObject");
		if(mCAQHMessage.isError()){
			mException = mCAQHMessage.getException(); 		
		}			

		// Flags are set before the possible throw, so calling again after a failure returns
		// without rethrowing.
		mInitialized = true;

		// set that the Message as processed.
		mMessageProcessed = true;
		// Only an error on an authorized request is thrown; an unauthorized one stays available
		// through getCAQHMessage and mException.
		if(mCAQHMessage.isError() && mCAQHMessage.isAuthorized()){
			throw mException;
		}
	}

	/**
	 * Both status values are always empty strings for inbound CAQH messages.
	 */
	public String getStatusCode() {
		return "";
	}

	public String getStatusMessage() {
		return "";
	}

	/**
	 * Builds a header block, parses the body against it, then fills mPayloadContent with headers
	 * plus body; the parsed map is returned.
	 */
	protected HashMap parseMimeMessage(Object rawMessage) throws Exception {
		InputStream headers = null;
		BufferedFileInputStream bfis = null;
		BufferedFileInputStream payload = null;
		BufferedFileOutputStream bufos = null;
		try{
		// reset() rewinds to the stream's mark, so the body must be readable again from its start.
		if (rawMessage instanceof InputStream) {
			((InputStream)rawMessage).reset();
			GatewayTransport gtwy = ((IBMessageContext)mMessageContext).getTransport();
			HttpTransport http = (HttpTransport)gtwy;
			Iterator hdrs = http.getHeaders().entrySet().iterator();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while(hdrs.hasNext()){
	
				Map.Entry kv = (Map.Entry)hdrs.next();
				// The "uri" entry is left out of the MIME header block.
				if ("uri".equals(kv.getKey())) continue;
	
				// Each entry becomes "Name: value\r\n", e.g. Content-Type and multipart/form-data
				// give "Content-Type: multipart/form-data\r\n".
				bos.write(kv.getKey().toString().getBytes());
				bos.write(": ".getBytes());
				bos.write(kv.getValue().toString().getBytes());
				bos.write("\r\n".getBytes());
			}
			byte[] b = bos.toByteArray();
			// The reader gets the header block alone; bufos gets it plus an extra CRLF, the blank
			// line ending the headers.
			headers = new ByteArrayInputStream(b);
			bufos = new BufferedFileOutputStream();
			bufos.write(b);
			bufos.write("\r\n".getBytes());
		
		} else if(rawMessage instanceof byte[]){
					
			// The byte array is copied into a buffered stream and rawMessage is replaced by it, so
			// the reader and the copy below both see an InputStream.
			BufferedFileOutputStream bfos = new BufferedFileOutputStream();
			GatewayTransport gtwy = ((IBMessageContext)mMessageContext).getTransport();
			HttpTransport http = (HttpTransport)gtwy;
			Iterator hdrs = http.getHeaders().entrySet().iterator();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while(hdrs.hasNext()){
	
				Map.Entry kv = (Map.Entry)hdrs.next();
				if ("uri".equals(kv.getKey())) continue;
	
				bos.write(kv.getKey().toString().getBytes());
				bos.write(": ".getBytes());
				bos.write(kv.getValue().toString().getBytes());
				bos.write("\r\n".getBytes());
			}
			byte[] b = bos.toByteArray();
			headers = new ByteArrayInputStream(b);
			bufos = new BufferedFileOutputStream();
			bufos.write(b);
			bufos.write("\r\n".getBytes());

			bfos.write((byte[])rawMessage);
			bfis = new BufferedFileInputStream(bfos);
			rawMessage = bfis;
		}
		}catch (Exception ex) { throw ex; }
		HashMap map = CAQHMimeReader.parseMIMEMessage(rawMessage, headers, mMessageContext);
		// The body is rewound again after parsing and appended in 4096-byte chunks after the
		// header block.
		if(rawMessage instanceof InputStream) {
			((InputStream)rawMessage).reset();
			int r=-1;
			byte[] b = new byte[4096];
			while ((r=((InputStream)rawMessage).read(b)) != -1 ) {
				bufos.write(b, 0, r);
			}
			payload = new BufferedFileInputStream(bufos);
		} else if(rawMessage instanceof byte[]) {	
			bufos.write((byte[])rawMessage);
			payload = new BufferedFileInputStream(bufos);
		}
		mPayloadContent = payload;

		return map;	}
	public ICAQHMimeRequestObject getCAQHMessage(){
		return mCAQHMessage;
	}
}
