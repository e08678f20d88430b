/*
 * Builds an inbound message payload from attachment data by filling the state inherited from
 * EBMS3MessagePayload. When binary mode is on it first keeps the raw bytes, then it stores either
 * the file's absolute path or the content decoded to text. Failure to read the file or to decode
 * the text surfaces as InternalErrorException. A bad or missing charset only leads to the default
 * encoding.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.runtime.EBMS3MessagePayload;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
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

import org.apache.commons.lang.StringUtils;

public class EBMS3IBMessagePayload extends EBMS3MessagePayload {


	/**
	 * 
	 * @param data
	 */
	public EBMS3IBMessagePayload(BCAttachmentData data) {
		init(data);
	}

	private void init(BCAttachmentData data) {

		// A referenced file is read whole into an array sized by available() at open time.
		// In-memory data comes directly from content().
		if (mBinaryEnabled) {
			if (data.isFileReference()) {
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(data.fileReference());
					mBinaryPayload = new byte[fin.available()];
					new DataInputStream(fin).readFully(mBinaryPayload);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw new InternalErrorException(e);
				} catch (IOException e) {
					e.printStackTrace();
					throw new InternalErrorException(e);
				} finally {
					try {
						if (fin != null) {
							fin.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						throw new InternalErrorException(e);
					}
				}
			} else {
				mBinaryPayload = data.content();
			}
		}

		if (data.isFileReference()) {
			mPayloadFileRef = data.fileReference().getAbsolutePath();
		} else {
			try {
				// For "text/xml; charset=utf-8", the charset parameter yields mEncoding "UTF-8". A
				// missing parameter makes forName throw IllegalArgumentException, which is caught
				// like a parse failure and leaves mEncoding unchanged.
				ContentType ct = new ContentType(data.contentType());
				Charset charset = Charset.forName(ct.getParameter("charset"));
				mEncoding = charset.displayName();
				
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			// no usable charset in the content type: fall back to the default encoding
			if (StringUtils.isEmpty(mEncoding)) {
				mEncoding = getDefaultEncoding();
			}
			try {
				mPayload = new String(data.content(), mEncoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			}
		}
	}
}
