/*
 * Builds an outgoing CAQH message as multipart form data. initMessage copies the CAQH fields from
 * the context's CAQH map, so it must run before packageMessageToFormData, which turns those fields
 * and the business payload into form parts. Packaging sets Content-Length and a Content-Type
 * carrying a fresh boundary. A request is then encoded and prepared for its recipient; a sync
 * response is kept as text and also carries the error fields.
 */
package com.tibco.ax.fw.caqh.mime.outbound;

import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.outbound.HTTPOBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTLog;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Outgoing CAQH MIME message, packaged as multipart form data either for a request
 * or for a sync response.
 */
public class CAQHOBMimeMessage extends HTTPOBMimeMessage {
	
	MessageContext mMessageContext;
	String caqhVersion;
	/**
	 * Values copied from the CAQH map in initMessage and used only as form part values.
	 */
	String fromUserCCID;
	String toUserCCID;
	String inputFormat;
	String processingMode;
	String payloadID;
	String payloadLength;
	String timeStamp;
	String userName;
	String password;
	String checksum;
	String errorCode;
	String errorMsg;
	Exception caqhException;
	
	/**
	 * Constructor for Outbound Request objects
	 * @param mcontext message context supplying the CAQH parameters and the business message
	 * @param config CAQHConfigInfo object containing configuration information for the message
	 * @param msg message to be encoded
	 */
	public CAQHOBMimeMessage(MessageContext mcontext, CAQHConfigInfo config, Object msg) {
		super(config, msg, null);
		mMessageContext = mcontext;
	}

	/**
	 * Initialize the message based on config information, etc.
	 * 
	 * @param messageType - the MIME message type
	 * @throws Exception
	 */
	public void initMessage(IEDIINTLog logger, BCTrace trace, IMDNStore store, String messageType)
		throws Exception {
		setLogger(logger);
		setTracer(trace);
		initMessage(messageType);
	}



	/**
	 * Initialize the message based on config information, etc.
	 * 
	 * @param messageType - the MIME message type
	 * @throws Exception
	 */
	public void initMessage(String messageType)
		throws Exception {
		// Repeat calls keep the values read the first time.
		if (mInitialized)
			return;

	    Map<String, String>        caqhmap    = mMessageContext.getCaqhMap();			
		mMessageType = messageType;
		// A configured Content-Type is stored only when non-empty; packaging later appends the
		// boundary to it.
		String ctype = mConfigInfo.getContentType();
		if (ctype != null && ctype.length() > 0)
		{
			mMimeHeaders.put("Content-Type",ctype);
		}				
		caqhVersion = caqhmap.get("CORERuleVersion");
		mMessageContext.getProtocolName();
		
		//Get all the required data
		fromUserCCID = caqhmap.get("SenderID");
		toUserCCID = caqhmap.get("ReceiverID");
		processingMode = caqhmap.get("ProcessingMode");
		payloadID = caqhmap.get("PayloadID");
		payloadLength = caqhmap.get("PayloadLength");
		timeStamp = caqhmap.get("TimeStamp");
		userName = caqhmap.get("UserName");
		password = caqhmap.get("Password");		
		checksum = caqhmap.get("CheckSum");
		// The map key "PayloadType" fills inputFormat, which is sent under the same part name.
		inputFormat = caqhmap.get("PayloadType");
		errorCode = caqhmap.get("ErrorCode");
		errorMsg = caqhmap.get("ErrorMessage");	
		
		mInitialized = true;
	}


	public void preprocessPayloadToFormBody(String boundary) throws EDIINTException {
		
	}

	/**
	 * Adds the parts in a fixed order, then the payload, then the error parts for sync responses;
	 * any failure is rethrown as a coded exception.
	 */
	public void packageMessageToFormData(String boundary4payload, boolean isSyncResponse) throws EDIINTException {

		// A default logger and tracer are supplied when none were set.
		if (mLogger == null) { IEDIINTLog logger = new EDIINTLog(); setLogger(logger); }
		if (mTrace == null) { BCTrace trace = EDIINTTracerFactory.dft(); setTracer(trace); }
		
		try 
	
		{
		
		// A new boundary is made per call and used both by the entity and in the Content-Type
		// header, so the receiver can split the parts.
		String primaryBoundary = BoundaryGenerator.generateBoundary();
		MultipartEntity reqEntity = new MultipartEntity(
				   HttpMultipartMode.BROWSER_COMPATIBLE, primaryBoundary, null);
		
		// PayloadLength, UserName, Password and CheckSum are added only when present; the other
		// fields are always sent.
		reqEntity.addPart("PayloadType", new StringBody(inputFormat));
		reqEntity.addPart("ProcessingMode", new StringBody(processingMode));
		reqEntity.addPart("PayloadID", new StringBody(payloadID));
		if(payloadLength != null) reqEntity.addPart("PayloadLength", new StringBody(payloadLength));
		reqEntity.addPart("Timestamp", new StringBody(timeStamp));
		if(userName != null) reqEntity.addPart("UserName", new StringBody(userName));
		if(password != null) reqEntity.addPart("Password", new StringBody(password));
		reqEntity.addPart("SenderID", new StringBody(fromUserCCID));
		reqEntity.addPart("ReceiverID", new StringBody(toUserCCID));
		reqEntity.addPart("CORERuleVersion", new StringBody(caqhVersion));
		if(checksum != null)reqEntity.addPart("CheckSum", new StringBody(checksum));

		MessageData mData = mMessageContext.getBusinessMsg().getMessage();
		// A referenced payload goes as a file part named after its reference, or after the
		// original file name when the reference is null.
		if (mData.isMsgAReference()) {
			String filename = mData.getMsgReference();
			if (filename == null) // fall back to the original file name
				filename = mData.getOriginalFileName();
			File f = new File(filename);
				
			reqEntity.addPart("Payload", new FileBody(f, filename, null));
		} else {
			// An inline HashMap message gets no Payload part; any other message is sent as its
			// string form.
			if(!(mData.getMessage() instanceof HashMap)){
			reqEntity.addPart("Payload", new StringBody(mData.getMsgAsString(mTrace)));
			} 
		}
		// error code and message only go into sync responses
		if(isSyncResponse){
			reqEntity.addPart("ErrorCode", new StringBody(errorCode));
			reqEntity.addPart("ErrorMessage", new StringBody(errorMsg));
		}
		
		// Length is taken from the entity before writing and is also recorded in the config below.
		mMimeHeaders.put("Content-Length", String.valueOf(reqEntity.getContentLength()));

		String contentType = (String) mMimeHeaders.get("Content-Type");
		// E.g. "multipart/form-data" with boundary "abc" becomes "multipart/form-data;
		// boundary=abc".
		mMimeHeaders.put("Content-Type", contentType + "; boundary=" + primaryBoundary);
		contentType = (String) mMimeHeaders.get("Content-Type");
		
		BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		reqEntity.writeTo(bfos);
		((CAQHConfigInfo) mConfigInfo).setContentLength(reqEntity.getContentLength());

		// Requests are encoded from the stream and prepared for the recipient participant; sync
		// responses keep the text as both mOBMessage and mMimePayload.
		if(!isSyncResponse){
			mOBMessage = new BufferedFileInputStream(bfos);
			encodeMessage();
			prepareOutput(mMessageContext.getToParticipantName());
		}else{
			BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
			mOBMessage = bfis.toString();
			mMimePayload = mOBMessage;
			
		}
		// The business message is given the boundary-bearing content type so it matches the
		// packaged body.
		mMessageContext.getBusinessMsg().getMessage().setContentType(contentType);
		
		mMessagePackaged = true;
		
		}	  catch (Exception e) {
		// Every failure is turned into an error with category UNKNOWN_MIME_MSG_ERROR and code
		// "699", kept in mLastException and thrown.
		String taskName = "OBMimeMessage.packageMessage: ";
		String errMsg = ErrorMessageFormatter.format("EDIINT_UNKNOWN_ERROR");
		String exMsg = errMsg + " " + e.getMessage();
		HashMap errorInfo = ErrorObject.createError(exMsg,"UNKNOWN_MIME_MSG_ERROR","699",taskName);
		mLastException =  ErrorObject.createException(errMsg,errorInfo);
		throw mLastException;
	
}
		
		
}

	/**
	 * Returns the map the class itself writes to, so changes made by callers affect the message's
	 * headers.
	 */
	public HashMap getMimeHeaders() {
		return mMimeHeaders;
	}
	

}
