/*
 * Builds the two forms of an inbound attachment that the base payload class holds: raw bytes, and
 * text decoded with the charset named in the attachment's Content-Type. The constructor hands all
 * the work to init, which first settles mEncoding, then loads the bytes, then decodes them. Read
 * and decode failures surface as InternalErrorException.
 */
package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.runtime.EBXMLMessagePayload;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.turbine.util.StringUtils;

/**
 * Inbound ebXML message payload, built from the attachment data as raw
 * bytes and as a string in the attachment's charset.
 */

public class EBXMLIBMessagePayload extends EBXMLMessagePayload {

	public EBXMLIBMessagePayload(BCAttachmentData attachment) {
		init(attachment);
	}
	
	private void init(BCAttachmentData attachment) {
		try {
			ContentType ct = new ContentType(attachment.contentType());
			String cs = ct.getParameter("charset");
			Charset charset = (cs != null? Charset.forName(cs) : null);
			// For "text/xml; charset=utf-8", Charset.forName yields UTF-8, whose display name
			// "UTF-8" becomes mEncoding; with no charset parameter the default encoding is used.
			mEncoding = (charset != null? charset.displayName() : getDefaultEncoding());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Parse and charset errors above are only printed and leave mEncoding unset, so this check
		// applies the default encoding in those cases.
		if(StringUtils.isEmpty(mEncoding)) {
			mEncoding = getDefaultEncoding();
		}
		FileInputStream fin = null;
		if (attachment.isFileReference()) {
	          try {
				fin = new FileInputStream(attachment.fileReference());
				// The array is sized from available(), and readFully throws if the stream ends
				// before filling it.
				mBinaryPayload = new byte[fin.available()];	
				new DataInputStream(fin).readFully(mBinaryPayload);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			}
	          finally {
	            	  // The file is closed on both the success and the failure path; a failed
	            	  // close is also rethrown as InternalErrorException.
	            	  try {
						if(fin != null) fin.close();
					} catch (IOException e) {
						e.printStackTrace();
						throw new InternalErrorException(e);
					}
	          }
	        }
		else {
	            mBinaryPayload = attachment.content();
	        }
		try {
			mPayload = new String(mBinaryPayload, mEncoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new InternalErrorException(e);
		}
	}
	
}
