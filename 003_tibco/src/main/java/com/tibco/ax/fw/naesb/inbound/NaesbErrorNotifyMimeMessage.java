/*
 * Builds a NAESB error notification and returns it to the sender of a failed inbound request.
 * initMessage(request, ...) first calls createErrorNotifyContent, which writes a two-part
 * multipart/report body (an HTML part and a plain-text part) to a temp file. It then fills in the
 * reply fields, with the request's from and to swapped. Optionally, processPgpMessage signs that
 * body, and preprocessSignedPayload writes a multipart/signed file that holds the body and the
 * signature. packageMessageToFormData then wraps whichever file `filename` points to as the
 * "input-data" part of a multipart form, encodes it and deletes the temp files.
 */
package com.tibco.ax.fw.naesb.inbound;

import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.outbound.HTTPOBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.naesb.NaesbRequest;
import com.tibco.ax.fw.naesb.outbound.NaesbConfigInfo;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.naesb.util.NaesbException;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.runtime.IPGPUser;
import com.tibco.ax.fw.pgp.runtime.OBPGPMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBNaesbHandler;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.FileNameUtil;
import com.tibco.ax.fw.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Implements IPGPUser so that the PGP layer can report the hash algorithm it used through
 * pgpCallback.
 */
public class NaesbErrorNotifyMimeMessage extends HTTPOBMimeMessage implements
		IPGPUser {

	IBMSHService mService;
	MessageContext origMessageContext;
	IBMsgReplyContext replyMessageContext;
	NaesbRequest mMessageObject;
	
	String errorNotifyFileName;
	String errorNotifyContent;
	
	OBPGPMessage mOBPGPMessage;

	String errorNoticeFilePath;
	String signedNoticeFilePath;
	
	String naesbVersion;
    String fromUserCCID;
    String toUserCCID;
    String inputFormat;
    String refnum;
    /**
     * Path of the file sent as the input-data part: the plain notice after
     * createErrorNotifyContent, replaced by the signed file after preprocessSignedPayload writes
     * it.
     */
    String filename;
    /**
     * Boundary between the HTML and text parts of the report; later Content-Type headers must
     * quote this same value so receivers can split the body.
     */
    String contentBoundary;
    
    /**
     * Becomes true only when processPgpMessage both initializes and packages successfully; it
     * selects multipart/signed over multipart/report.
     */
    boolean pgpPackaged;
    String micAlgUsed;
    
    
    public NaesbErrorNotifyMimeMessage(IBMSHService service,
    		MessageContext mcontext, IBMsgReplyContext replyMessageContext, NaesbConfigInfo config, Object msg) {
        super(config, msg, null);
        origMessageContext = mcontext;
        this.replyMessageContext = replyMessageContext;
        mService = service;
    }
	
    
	/**
     * Initializes the error notification for the given request: builds the
     * notification content, writes it to a temporary file and fills in the
     * message properties.
     * @param messageObject The NAESB request for which the error occurred.
     * @param messageType The message type.
     * @param errorNotifyFileName The file name for the error notification content.
     * @param logger The logger to be used for this object.
     * @param trace The tracer to be used for this object.
     * 
     * @throws Exception Thrown in case of any errors.
     */
	
    public void initMessage(NaesbRequest messageObject, String messageType, String errorNotifyFileName, IEDIINTLog logger, BCTrace trace) throws Exception
    {
    
    	mMessageObject = messageObject;
    	this.errorNotifyFileName = errorNotifyFileName;
    	setLogger(logger);
    	setTracer(trace);
    	// Must follow the two field assignments above, because path generation reads
    	// errorNotifyFileName and the reply fields read mMessageObject.
    	createErrorNotifyContent(messageObject);
    	initMessage(messageType);
    }

    
    public void initMessage(String messageType) throws Exception
    {
        // A repeated call keeps the first message type and headers.
        if(mInitialized)
        {
            return;
        }    
        
        mMessageType = messageType;
        
        String ctype = mConfigInfo.getContentType();
        if (ctype != null && ctype.length() > 0)
        	mMimeHeaders.put("Content-Type", ctype); 
        
        naesbVersion = ((NaesbConfigInfo)mConfigInfo).getNaesbVersion();
        // Sender and receiver are swapped because the notification goes back to whoever sent the
        // request.
        fromUserCCID = mMessageObject.getTo();
        toUserCCID = mMessageObject.getFrom();
        inputFormat = "error";
        refnum = mMessageObject.getRefnum();

        mMimeHeaders.put("Referer", "none");
        mMimeHeaders.put("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*");

        mInitialized = true;
    }


	public boolean isPgpPackaged() {
		return this.pgpPackaged;
	}

	
	public void createErrorNotifyContent(NaesbRequest messageObject) {
		String crlf = "\r\n";
		String requestStatus = null;
		
		contentBoundary = BoundaryGenerator.generateBoundary();
		
		HashMap errorInfo = messageObject.getErrorInfo();
		if (errorInfo != null){
			// The status prefers the "EEDM" entry and falls back to the error description; with no
			// errorInfo map, both the status and comments stay null and are appended as the text
			// "null".
			requestStatus = (String)errorInfo.get("EEDM");
			if (requestStatus == null)
				requestStatus = (String)errorInfo.get("Naesb-error_description");
		} 
		// GISB error description
		String comments = errorInfo != null ? (String)errorInfo.get("Naesb-error_description") : null;
		
        // generate response time c format: CCYYMMDDHHMMSS, as the receipt's time-c gives it
        Calendar calendar = new GregorianCalendar();
        // Gives 14 zero-padded digits: year, month, day, then hour (24-hour clock), minute and
        // second.
        String time_c = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", calendar);


        // Each line is key=value followed by "*" and CRLF; the same kernel goes into both the HTML
        // and the text part.
        StringBuffer kernel = new StringBuffer();
        kernel.append("orig-from=").append(messageObject.getFrom()).append("*").append(crlf);
        kernel.append("orig-to=").append(messageObject.getTo()).append("*").append(crlf);
        kernel.append("orig-input-format=").append(messageObject.getInputFormat()).append("*").append(crlf);
        kernel.append("resp-time-c=").append(time_c).append("*").append(crlf);
        kernel.append("resp-server-id=").append(IBNaesbHandler.domainName).append("*").append(crlf);
        kernel.append("resp-trans-id=").append(origMessageContext.getTransactionID()).append("*").append(crlf);
        kernel.append("request-status=").append(requestStatus).append("*").append(crlf);
        kernel.append("comments=").append(comments).append("*").append(crlf);
        String kernelStr = kernel.toString();
        
        // generate the entire message

        StringBuffer sb = new StringBuffer();
        // html section
        sb.append("--").append(contentBoundary).append(crlf);
        sb.append("content-type: text/html").append(crlf).append(crlf);
        sb.append("<HTML><HEAD><TITLE>Error Notification</TITLE></HEAD><BODY><P>").append(crlf);
        sb.append(kernelStr);
        sb.append("</P></BODY></HTML>").append(crlf);
        // text section
        sb.append("--").append(contentBoundary).append(crlf);
        sb.append("content-type: text/plain").append(crlf).append(crlf);
        sb.append(kernelStr);
        // The closing delimiter ends with "--", marking the end of the multipart body.
        sb.append("--").append(contentBoundary).append("--").append(crlf);

        errorNotifyContent = sb.toString();
        
        // Yields null when no file name was given; the write below then fails.
        errorNoticeFilePath = generateErrorNoticeFilePath(errorNotifyFileName);
        this.filename = this.errorNoticeFilePath;
        
        FileOutputStream fos = null;
        try{
        	fos = new FileOutputStream(errorNoticeFilePath);
            // Any failure while writing is printed and swallowed, so the caller is not told;
            // getBytes uses the platform default charset.
            fos.write(errorNotifyContent.getBytes());
        }catch (Exception e) {
        	e.printStackTrace();
        }finally{
        	if (fos != null)
        		try{ fos.close(); } catch (Exception e){}
        }
	}

	
    /**
     * Signs the error notification content with PGP using the given
     * configuration and packages it for the reply participant.
     * 
     * @return int The status for this method
     * @throws Exception Thrown when a processing failure happens.
     */
    public int processPgpMessage(PGPConfigInfo pgpconfig, String execStateID, int prevHints, BCTrace trace) throws Exception
    { 
    	// The method returns this fixed value on success; every failure surfaces as an exception
    	// instead.
    	int status = 8;
    	String taskName = "Outbound PGP Packaging: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");        

        // The micalg starts as the configured digest name in lower case; pgpCallback may later
        // replace it.
        micAlgUsed = PGPConfigInfo.sGetStringFromBCHashAlgTag(pgpconfig.getMessageDigestAlgorithm()).toLowerCase();
        try
        {
        	// Signs the in-memory content, not the file written earlier.
        	mOBPGPMessage = new OBPGPMessage(pgpconfig, new ByteArrayInputStream(errorNotifyContent.getBytes()));
            mOBPGPMessage.initMessage(null, trace, null);
        }
        catch (Exception e)
        {
            String desc = "Error initializing outbound PGP message. " + e.getMessage();
            trace.error(desc);
            cleanup(errorNotifyContent);
            throw e;
        }
        // now package the message
        String tpName = replyMessageContext.getToParticipantName();
        try
        {
            mOBPGPMessage.packageMessage(tpName);
        }
        catch (PGPException ex)
        {
            String desc = "Error packaging PGP Message. " + ex.getMessage();
            trace.error(desc);                
            throw ex;
        }
        pgpPackaged = true;
		return status;
    }
    
    /**
     * Requires processPgpMessage to have run first so that mOBPGPMessage exists. Writes a
     * multipart/signed body: the first part is the report with its own content-type, and the
     * second is the detached signature.
     */
    public void preprocessSignedPayload(String boundary4SignedReceipt) throws EDIINTException{
    	// only the packaged (signature) portion of the PGP message is used
    	InputStream pmsg = mOBPGPMessage.getPackagedMessage();
    	
    	// With no packaged output, nothing is written and filename still points at the plain
    	// notice.
    	if (pmsg == null){
    		return;
    	}
    	
		// Written beside the notice with a ".pgp" suffix; both files are removed in
		// packageMessageToFormData.
		signedNoticeFilePath = errorNoticeFilePath + ".pgp";
		
    	FileOutputStream fos = null;
    	try {
			fos = new FileOutputStream(signedNoticeFilePath);
		} catch (FileNotFoundException e) {
			try{ pmsg.close(); } catch (IOException ioe){}
			throw new NaesbException("Failed to create file to package PGP signed error notification", e);
		}
    	
    	BufferedOutputStream bos = new BufferedOutputStream(fos);
    	byte[] crlf = "\r\n".getBytes();
    	
    	try {

    		String boundarySeperator = "--"+boundary4SignedReceipt;
    		bos.write(boundarySeperator.getBytes());
    		bos.write(crlf);
    		
			bos.write(("content-type: multipart/report; report-type=\"gisb-error-notification\"; " +
					"boundary=\"" + this.contentBoundary + "\"\r\n\r\n").getBytes());
    		// write content to file
			bos.write(this.errorNotifyContent.getBytes());
    		bos.write(crlf);
    		bos.write(boundarySeperator.getBytes());
    		bos.write(crlf);
    		
    		bos.write("content-type: application/pgp-signature\r\n\r\n".getBytes());
    		
        	// The initial available() count bounds the copy: reading stops once that many bytes
        	// are copied or the stream ends. With 1000 available, it reads 512 then 488 and stops.
        	long available = pmsg.available();
        	
        	byte[] buffer = new byte[512];
        	int count = 0;
        	while( (count = pmsg.read(buffer)) > 0){
        		bos.write(buffer, 0, count);
        		available = available - count;
        		if (available <= 0)
        			break;
        	}
        	
        	bos.write((boundarySeperator+"--\r\n").getBytes());
        	
        	bos.flush();
    	}catch (IOException e){
    		throw new NaesbException("Failed to pre-process PGP signed Error Notification. ", e);
    	}finally{
    		try{ 
    			pmsg.close();
    			bos.close(); 
    		} catch (IOException e){}
    	}
    	
    	// Switched only after the signed file is fully written and flushed.
    	this.filename = signedNoticeFilePath;
    }

    
    /**
     * Builds the HTTP form: text fields for from, to, version, receipt options and input-format,
     * plus the notice file as "input-data".
     */
    public void packageMessageToFormData(String boundary4SignedReceipt) throws EDIINTException
    {

      try{
        String primaryBoundary = BoundaryGenerator.generateBoundary();
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, 
        		                                        primaryBoundary, null);

        StringBody sb_from = new StringBody(fromUserCCID);
        reqEntity.addPart("from", sb_from);
        
        StringBody sb_to = new StringBody(toUserCCID);
        reqEntity.addPart("to", sb_to);
        
        StringBody sb_version = new StringBody(naesbVersion);
        reqEntity.addPart("version", sb_version);
        
        // Receipts go to toUserCCID, which is the original sender.
        StringBody sb_receipt_disp = new StringBody(toUserCCID);
        reqEntity.addPart("receipt-disposition-to", sb_receipt_disp);
        
        StringBody sb_receipt_report_type = new StringBody("gisb-acknowledgement-receipt");
        reqEntity.addPart("receipt-report-type", sb_receipt_report_type);
        
        StringBody sb_input_format = new StringBody(inputFormat);
        reqEntity.addPart("input-format", sb_input_format);
        
        // The refnum part is sent only when the original request carried one.
        if (refnum != null){
        	StringBody sb_refnum = new StringBody(refnum);
            reqEntity.addPart("refnum", sb_refnum);
        }
        
    	StringBuffer mimeType = null;
    	
    	if (!pgpPackaged){
    		mimeType = new StringBuffer("multipart/report; report-type=\"gisb-error-notification\"; ");
    		mimeType.append("boundary=\"").append(contentBoundary).append("\"");
    	}else{
    		mimeType = new StringBuffer("multipart/signed; micalg=pgp-").append(micAlgUsed.toLowerCase())
    			.append("; protocol=\"application/pgp-signature\"")
    			.append("; boundary=").append(boundary4SignedReceipt);
    	}
    	
        FileBody bin = new FileBody(new File(filename), mimeType.toString());
        FormBodyPart bodyPart = new FormBodyPart("input-data", bin);
        reqEntity.addPart(bodyPart);
        
    	// Content-Length is taken from the entity before writing, and the config's content length
    	// is set from the same call.
    	mMimeHeaders.put("Content-Length", String.valueOf(reqEntity.getContentLength()));
    
    	String contentType = (String)mMimeHeaders.get("Content-Type");
    	// Appends the form's own boundary to the configured Content-Type so it matches the written
    	// body.
    	mMimeHeaders.put("Content-Type", contentType + "; boundary=" + primaryBoundary);
    	
    	
        BufferedFileOutputStream bfos = new BufferedFileOutputStream();
        reqEntity.writeTo(bfos);
        
        // The serialized form becomes mOBMessage, which encodeMessage and prepareOutput then
        // process.
        mOBMessage = new BufferedFileInputStream(bfos);
     	((NaesbConfigInfo)mConfigInfo).setContentLength(reqEntity.getContentLength());

        encodeMessage();

        prepareOutput(replyMessageContext.getToParticipantName());
        
        mMessagePackaged = true;
    }
    catch (Exception e)
    {
        String taskName = "OBMimeMessage.packageMessage: ";
        String errMsg = ErrorMessageFormatter.format("EDIINT_UNKNOWN_ERROR");
        String exMsg = errMsg + " " + e.getMessage();
        HashMap errorInfo = ErrorObject.createError(exMsg, "UNKNOWN_MIME_MSG_ERROR", "699", taskName);
        mLastException = ErrorObject.createException(errMsg, errorInfo);
        // Every failure is rewrapped as a generic error with code 699 and kept in mLastException.
        throw mLastException;
    }finally{
    	// Temp files are deleted on success and failure alike; once writeTo has run, the form
    	// content lives in the buffered stream.
    	if (this.errorNoticeFilePath != null){
    		 FileUtil.sDeleteFile(errorNoticeFilePath, mTrace);
    	}
    	if (this.signedNoticeFilePath != null){
    		FileUtil.sDeleteFile(signedNoticeFilePath, mTrace);
    	}
    }
    }
    
    

	/**
	 * Returns null for a null name. If a file with that name already exists in the shared temp
	 * dir, the original message's document ID is appended to the name.
	 */
	public String generateErrorNoticeFilePath(String origFname) {
		
		String directory = PropertyUtil.sGetBCSharedTempDir();
		String fname = null;
		if (origFname != null){
			String tmpFname = FileUtil.sAppendNameToPath(directory, origFname);
			
			boolean exists = new File(tmpFname).exists();
			if (!exists){
				fname = tmpFname;
			}else{
				fname = FileNameUtil.appendMsgID(tmpFname, this.origMessageContext.getDocumentID());
			}
		}
		return fname;
	}

	
    /**
     * Keeps the existing micalg unless the PGP layer reports one.
     */
    @Override
    public void pgpCallback(Map values)
    {
        if (values.get("micalg") != null)
        	micAlgUsed = (String)values.get("micalg");
    }

}
