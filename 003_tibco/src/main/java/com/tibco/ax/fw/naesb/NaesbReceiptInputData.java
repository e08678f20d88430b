package com.tibco.ax.fw.naesb;

import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * Holds the actual receipt data of the message you are communicating with NAESB server.
 */
public class NaesbReceiptInputData implements INaesbInputDataObject{
	
	String filename;						    // filename of receipt data
	transient ContentType contentType;          // ContentType parsed from the original content type string
	String receiptType;						  	// message type from validation
	String htmlReceipt;						    // Data as HTML format
	String plainTextReceipt;					// Data as plain text format
	boolean signed;							    // This tells whether the receipt signed by NAESB server	
	String signProtocol;						// Signature protocol as required by NAESB	
	String micalg;						        // Required by NAESB
    transient byte[] pgpSignature;					// Signed receipt from NAESB
    byte[] receiptContent;						// Actual receipt data 
	
	/**
	 * Constructor triggers validation of ContentType
	 * @param receipt
	 * @param originalCTypeStr
	 * @param msgType
	 * @throws Exception
	 */
	public NaesbReceiptInputData(MimeBodyPart receipt, String originalCTypeStr, String msgType) throws Exception {
		String contentTypeString = originalCTypeStr;
		receiptType = msgType;
		// Throws ParseException if the header string cannot be parsed, so a bad content type fails
		// before any field except receiptType is set.
		contentType = new ContentType(contentTypeString);
		// The base type is lowercased, so "Multipart/Report" matches too. Parameter values below
		// are compared case-sensitively, except protocol.
		String baseType = contentType.getBaseType().toLowerCase();
		// Check if content is signed
		if(baseType.equals("multipart/report")) 
		{
			signed = false;
			String value = contentType.getParameter("report-type");
			// Only these two message types check report-type. Any other msgType accepts a
			// multipart/report with any report-type or none.
			if(msgType.equals("error_notification")) {
				if(value == null || !value.equals("gisb-error-notification")) 
					throw new ParseException(ErrorMessageFormatter.format("NASEB_MALFORMATED_REPORTTYPE_FOR_ERRORNOTIFICATION", contentTypeString));
			}  
			else if(msgType.equals("sync_receipt")) 
			{
				if(value == null || !value.equals("gisb-acknowledgement-receipt"))
					throw new ParseException(ErrorMessageFormatter.format("NASEB_MALFORMATED_REPORTTYPE_FOR_SYNCRESPONSE", contentTypeString));
			}
		} 
		else if(baseType.equals("multipart/signed")) 
		{
			signed = true;
			String value = contentType.getParameter("protocol");
			if(value == null || !value.equalsIgnoreCase("application/pgp-signature")) 
				throw new ParseException(ErrorMessageFormatter.format("NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_SIGNED_ERRORNOTIFICATION", contentTypeString));
			signProtocol = value;
			value = contentType.getParameter("micalg");
			// micalg must contain "pgp-" somewhere. The stored value drops the first four
			// characters, e.g. "pgp-sha1" is stored as "sha1".
			if(value == null || value.indexOf("pgp-") < 0) 
				throw new ParseException(ErrorMessageFormatter.format("NASEB_MISSING_MICALG_FOR_SIGNED_ERRORNOTIFICATION", contentTypeString));
			micalg =  value.substring(4);
		} 
		else 
		{
			throw new ParseException(ErrorMessageFormatter.format("NAESB_MALFORMATED_CONTENTTYPE_FOR_ERRORNOTIFICATION", contentTypeString));
		}
	}

	@Override
	public void setDataElement(MimeBodyPart bodyPart) throws Exception 
	{
		Object content = bodyPart.getContent();
		String contentTypeStr = bodyPart.getContentType();
		// The text types are matched on the base type, so a value with parameters such as
		// "text/plain; charset=us-ascii" is accepted.
		if(bodyPart.isMimeType("text/html") || bodyPart.isMimeType("text/plain")) 
		{
			String contentStr = null;
			if(content instanceof InputStream) 
			{
				byte[] contentBytes = getBytesFromStream((InputStream)content);
				// Stream content is decoded with the platform default charset and trimmed. String
				// content on line 92 is kept untrimmed.
				contentStr = new String(contentBytes).trim();
			} 
			else 
			{
				// Content of any other class leaves contentStr null, which then overwrites any
				// earlier html or plain text value.
				if(content instanceof String) 
					contentStr = (String)content;
			}
			if(bodyPart.isMimeType("text/html"))  
				htmlReceipt = contentStr;
			else if(bodyPart.isMimeType("text/plain"))      
				plainTextReceipt = contentStr;    
		}
		else if(bodyPart.isMimeType("application/pgp-signature")) 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if(content instanceof InputStream) 
			{
				byte[] buffer = new byte[2048];
				int cnt = 0;
				// Reads until end of stream (-1) and closes the stream afterwards. A byte[] from
				// line 114 is stored as the same array.
				while((cnt = ((InputStream)content).read(buffer)) >= 0) 
				{
					baos.write(buffer, 0, cnt);
				}
				((InputStream)content).close();
				pgpSignature = baos.toByteArray();
			} else if(content instanceof byte[]) 
			{
				pgpSignature = (byte[])content;
			}
		} 
		else if(contentTypeStr.startsWith("multipart/report")) 
		{
			ContentType contentType = new ContentType(contentTypeStr);
			String sTemp = contentType.getParameter("report-type");
			if(receiptType.equals("error_notification")) 
			{
				if(sTemp == null || !sTemp.equals("gisb-error-notification")) 
					throw new ParseException(ErrorMessageFormatter.format("NASEB_MALFORMATED_REPORTTYPE_FOR_ERRORNOTIFICATION",contentTypeStr));
			} 
			else if(receiptType.equals("sync_receipt")) 
			{
				if(sTemp == null || !sTemp.equals("gisb-acknowledgement-receipt")) 
					throw new ParseException(ErrorMessageFormatter.format("NASEB_MALFORMATED_REPORTTYPE_FOR_SYNCRESPONSE", contentTypeStr));
			}
			content = bodyPart.getContent();
			if(!(content instanceof MimeMultipart)) 
			{
				throw new ParseException(ErrorMessageFormatter.format("NASEB_ERRORNOTIFY_REPORT_MULTIPART_REQUESTED"));
			}
			MimeMultipart multi = (MimeMultipart)content; 
			int imax = multi.getCount();
			// Every nested part must be text/html or text/plain. A later part of the same type
			// overwrites an earlier one.
			for(int i = 0; i < imax; i++) 
			{
				Object part = multi.getBodyPart(i);
				if(!(part instanceof MimeBodyPart))
				{
					// The position is 1-based for the error text, e.g. i = 0 is reported as
					// "report bodypart number 1".
					String position = "report bodypart number " + String.valueOf(i+1);
					throw new ParseException(ErrorMessageFormatter.format("NAESB_INVALID_MIMEBODYPART_W_LOCATION", position));
				}
				MimeBodyPart mPart = (MimeBodyPart)part;
				Object content1 = mPart.getContent();
				String contentTypeStr1 = mPart.getContentType();
				if(!(mPart.isMimeType("text/html")) && !(mPart.isMimeType("text/plain"))) 
				{
					throw new ParseException(ErrorMessageFormatter.format("NAESB_UNRECOGNIZED_MIMEBODYPART_W_CONTENTTYPE", contentTypeStr1));
				} 
				String contentStr1 = null;
				if(content1 instanceof InputStream) 
				{
					byte[] contentBytes = getBytesFromStream((InputStream)content1);
					contentStr1 = new String(contentBytes).trim();
				} 
				else if(content1 instanceof String) 
				{
					contentStr1 = (String)content1;
				}
				if(mPart.isMimeType("text/html")) 
					htmlReceipt = contentStr1;
				else if(mPart.isMimeType("text/plain")) 						
					plainTextReceipt = contentStr1;									
			} 
		} 
		else 
		{
			throw new ParseException(ErrorMessageFormatter.format("NAESB_UNRECOGNIZED_MIMEBODYPART_W_CONTENTTYPE", contentTypeStr));
		}
	}

	@Override
	public Object getPgpMessage() {
		return pgpSignature;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	/**
	 * Set the attachment name of NaesbReceiptInputData representation
	 * @param filename
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns signed receipt from NAESB server
	 * @return pgpSignature
	 */
	public byte[] getPgpSignature() {
		return pgpSignature;
	}

	/**
	 * Returns MIC algorithm for signed receipt
	 * @return micalg
	 */
	public String getMicalg() {
		return micalg;
	}

	/**
	 * True if the receipt were signed by the sender
	 * @return signed
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * Actual receipt data in text format
	 * @return plainTextReceipt
	 */
	public String getPlainTextReceipt() {
		return plainTextReceipt;
	}
	
	/**
	 * Actual receipt data in html format
	 * @return htmlReceipt
	 */
	public String getHtmlReceipt() {
		return htmlReceipt;
	}
	
	/**
	 * No checks are made here. Content type checks happen in the constructor and in
	 * setDataElement.
	 */
	@Override
	public void validate() throws Exception {}
	
	/**
	 * Method to extract byte array from InputStream	
	 * @param contentIS
	 * @return
	 * @throws Exception
	 */
	private byte[] getBytesFromStream(InputStream contentIS) throws Exception 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		try 
		{
			// Copies until read returns 0 or -1. The stream is closed after reading, and also
			// when an IOException occurs.
			while((count = contentIS.read(buffer)) > 0) 
			{
				baos.write(buffer, 0, count);
			}
			contentIS.close();
		}
		catch(IOException ios) 
		{
			try 
			{	
				contentIS.close();
			}
			catch(IOException exp) {}
			throw ios;
		}
		return baos.toByteArray();		        
	}
}
