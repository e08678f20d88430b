package com.tibco.ax.fw.naesb;

import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParseException;

/**
 * Holds the actual request data of the message you are communicating with NAESB server.
 */
public class NaesbRequestInputData implements INaesbInputDataObject{
	String filename;
	boolean encrypted;
	String encryptionProtocol, encryptionVersion;
	transient ContentType contentType;
	/**
	 * Holds either the bytes read from a stream or the byte[] returned by the part as-is. It is
	 * transient, so it is not serialized.
	 */
	transient Object octetContent;

	/**
	 * Constructor triggers validation of ContentType
	 * @param bodyPart
	 * @throws Exception
	 */
	public NaesbRequestInputData(MimeBodyPart bodyPart) throws Exception {
	    String cType = bodyPart.getContentType();
	    contentType = new ContentType(cType);
	    String baseType = contentType.getBaseType().toLowerCase();
	    // Only multipart/encrypted is accepted, so every instance built here has encrypted set to
	    // true.
	    if(baseType.equals("multipart/encrypted")) {
	      encrypted = true;
	      String value = contentType.getParameter("protocol");
	      // The protocol value is matched case-insensitively and stored as received.
	      if(value == null || !value.equalsIgnoreCase("application/pgp-encrypted")) throw new ParseException(ErrorMessageFormatter.format("NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_REQUEST", cType)); 
	      encryptionProtocol = value;
	    } 
	    else 
	    {
	    	throw new ParseException(ErrorMessageFormatter.format("NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_REQUEST", cType));
	    }
	}

	@Override
	public void setDataElement(MimeBodyPart bodyPart) throws Exception {
	    Object content = bodyPart.getContent();
	    String cType = bodyPart.getContentType();
	    // Matched on the primary and sub type only, so parameters in the header are ignored by
	    // both branches.
	    if(new ContentType("application/pgp-encrypted").match(cType)) {
	      // Only stream content sets encryptionVersion. Content of any other class leaves it null.
	      if(content instanceof InputStream) {
	    	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        InputStream contentIS = (InputStream)content;
	        byte[] buffer = new byte[32];
	        int count = 0;
	        while ((count = contentIS.read(buffer)) > 0) 
	        {
	          baos.write(buffer, 0, count); 
            }
	        contentIS.close();
	        // Decoded with the platform default charset and trimmed of surrounding whitespace and
	        // line breaks.
	        encryptionVersion = new String(baos.toByteArray()).trim();
	      }
	    } 
	    else if(new ContentType("application/octet-stream").match(cType)) {
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      if(content instanceof InputStream) {
	        byte[] buffer = new byte[2048];
	        int cnt = 0;
	        // Reads until end of stream (-1), then closes the stream.
	        while ((cnt = ((InputStream)content).read(buffer)) >= 0) 
	        {
	          baos.write(buffer, 0, cnt); 
	        }
	        ((InputStream)content).close();
	        octetContent = baos.toByteArray();
	      } else if(content instanceof byte[]) {
	        // The byte[] is kept as the same array the part returned, not a copy.
	        octetContent = content;
	      }
	    }
	}

	@Override
	public Object getPgpMessage() {
	    return octetContent;
	}

	@Override
	public String getFilename() {
	    return filename;
	}

	public void setFilename(String filename) {
	    this.filename = filename;
	}
	/**
	 * True if the message represented by NaesbRequestInpuData was encrypted
	 * @return encrypted
	 */
	public boolean isEncrypted() {
	    return encrypted;
	}
	/**
	 * Set true if sending encrypted msg
	 * @param encrypted
	 */
	public void setEncrypted(boolean encrypted) {
	    this.encrypted = encrypted;
	}
	/**
	 * Encryption version read from the application/pgp-encrypted part
	 * @return
	 */
	public String getEncryptionVersion() {
	    return encryptionVersion;
	}
	/**
	 * Sets EncryptionVersion as MIME part
	 * @param encryptionVersion
	 */
	public void setEncryptionVersion(String encryptionVersion) {
	    this.encryptionVersion = encryptionVersion;
	}
	/**
	 * Returns encryption protocol taken from the ContentType
	 * @return encryptionProtocol
	 */
	public String getEncryptionProtocol() {
	    return encryptionProtocol;
	}
	/**
	 * Set encryption protocol for Mime part 
	 * @param encryptionProtocol
	 */
	public void setEncryptionProtocol(String encryptionProtocol) {
	    this.encryptionProtocol = encryptionProtocol;
	}

	public ContentType getContentType() {
	    return contentType;
	}

	public void setContentType(ContentType contentType) {
	    this.contentType = contentType;
	}

	public Object getContent() {
	    return octetContent;
	}

	public void setContent(Object content) {
	    this.octetContent = content;
	}
	
	/**
	 * No checks are made here. Content type checks happen in the constructor.
	 */
	@Override
	public void validate() throws Exception {}
}
