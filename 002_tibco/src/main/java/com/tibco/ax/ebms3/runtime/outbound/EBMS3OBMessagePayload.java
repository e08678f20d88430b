/*
 * Turns a request or response map into an outbound payload and records the character encoding that
 * the payload's XML prolog declares. The init step picks either the request or the response pair
 * of map entries and requires at least one of the two to hold data. If binary mode is on, it
 * decodes the bytes with the encoding read from their first line. Otherwise it parses the prolog
 * of the string payload. Both paths end in a hand-written prolog scan that sets mEncoding, and
 * getDefaultEncoding fills in when no encoding is found.
 */
package com.tibco.ax.ebms3.runtime.outbound;

import com.tibco.ax.ebms3.runtime.EBMS3MessagePayload;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class EBMS3OBMessagePayload extends EBMS3MessagePayload {

	BCTrace bcTracer = TracerFactory.getTracer();

	public EBMS3OBMessagePayload(boolean isRequest, HashMap data) {

		init(isRequest, data);
	}

	private void init(boolean isRequest, HashMap data) {
		if (isRequest) {
			// Keys are fixed: "binaryRequest"/"request" for requests, "binaryResponse"/"response"
			// for responses. A wrong value type throws ClassCastException.
			mBinaryPayload = (byte[]) data.get("binaryRequest");
			mPayload = (String) data.get("request");

		} else {
			mBinaryPayload = (byte[]) data.get("binaryResponse");
			mPayload = (String) data.get("response");
		}

		// isEmpty treats null and "" alike. A zero-length byte array still passes this check but
		// is never decoded below.
		if (StringUtils.isEmpty(mPayload) && mBinaryPayload == null) {
			throw new InternalErrorException(
					"both request/response and binary correspondent are empty");
		}

		if (isBinaryEnabled()) {
			if (mBinaryPayload != null && mBinaryPayload.length > 0) {
				try {
					// The declared encoding replaces any string payload from the map. If the JVM
					// rejects the name, the default encoding is tried, and only its failure is
					// fatal.
					mPayload = new String(mBinaryPayload, fetchEncoding(mBinaryPayload));
				} catch (java.io.UnsupportedEncodingException e) {
					bcTracer.debug(e.getMessage());
					bcTracer.debug("Using default Encoding instead due to unsupported declared encoding");
					try {
						mPayload = new String(mBinaryPayload, getDefaultEncoding());
					} catch (java.io.UnsupportedEncodingException e2) {
						throw new InternalErrorException(e2.getMessage());
					}
				}
			}
		} else {
			// The returned name is not needed here. The call runs so that inferEncoding stores the
			// declared encoding in mEncoding.
			if (mPayload != null	&& !"".equals(mPayload))
				fetchEncoding(mPayload);
		}
	}

	/**
	 * Fetches the encoding declared in the xml prolog, or the default
	 * encoding if none is declared.
	 * 
	 * @param prolog
	 * @return encoding
	 */
	private String fetchEncoding(String prolog) {
		inferEncoding(prolog);
		return mEncoding == null ? getDefaultEncoding() : mEncoding;
	}

	/**
	 * Fetches the encoding from the first line of the binary data.
	 * 
	 * @return encoding 
	 * @param binaryData
	 */
	private String fetchEncoding(byte[] binaryData) {
		// Copies bytes up to the first LF (10) or CR (13), at most 1024, and drops zero bytes. A
		// UTF-16 prolog with ASCII characters therefore reads as plain text.
		int pos1 = 0;
		int pos2 = 0;
		byte[] d = new byte[1024];
		while (pos1 < binaryData.length
				&& pos2 < d.length
				&& (binaryData[pos1] & 0xFF) != 10
				&& (binaryData[pos1] & 0xFF) != 13){
			if((binaryData[pos1] & 0xFF) != 0)
				d[pos2++] = binaryData[pos1];
			pos1++;
		}

		// Covers empty data and data that starts with a line break.
		if(pos2 == 0)
			return getDefaultEncoding();
		
		String prolog;
		try {
			prolog = new String(d, 0, pos2, getDefaultEncoding());
		} catch (UnsupportedEncodingException e1) {
			bcTracer.debug(e1.getMessage());
			bcTracer.debug("Using default Encoding instead due to failing to get prolog");
			return getDefaultEncoding();
		}

		inferEncoding(prolog);
		return mEncoding == null ? getDefaultEncoding() : mEncoding;
	}

	private void inferEncoding(String prolog) {
		bcTracer.debug("infer Encoding from " + prolog);

		String keyName = null;
		String value = null;
		boolean jumper = false;
		int quotNumber = 0;
		StringBuffer buffer = new StringBuffer();

		// Both markers must appear somewhere in the prolog, otherwise mEncoding is left unchanged.
		if (prolog.indexOf("<?xml") > -1 && prolog.indexOf("encoding") > -1) {// is
																				// xml
			prolog = StringUtils.remove(StringUtils.strip(prolog), "<?xml");

			// Spaces are skipped everywhere, even inside quotes. A key ends at the first '=', and
			// its value ends at the second quote of either kind, without the quotes. For example,
			// ?xml version="1.0" encoding="UTF-8"?> yields the pairs version/1.0 and
			// encoding/UTF-8, and only the second sets mEncoding.
			for (int i = 0; i < prolog.length(); i++) {
				char s = prolog.charAt(i);

				if (s != ' ') {
					buffer.append(s);

					if (s == '=' && !jumper) {
						keyName = buffer.substring(0, buffer.length() - 1);
						jumper = true;
						buffer = new StringBuffer();
					} else if ((s == '\"' || s == '\'') && jumper) {// value ends at the
														// second quote
						if (++quotNumber == 2) {

							value = buffer.substring(1, buffer.length() - 1);
							jumper = false;
							quotNumber = 0;
							buffer = new StringBuffer();
						}
					}
				}

				// Pairs are checked after each character and cleared after each check, so keys
				// other than encoding are discarded. A later encoding pair overwrites an earlier
				// one.
				if (StringUtils.isNotEmpty(keyName)
						&& StringUtils.isNotEmpty(value)) {
					if (keyName.equalsIgnoreCase("encoding"))
						mEncoding = value;

					keyName = null;
					value = null;
				}

			}
		}

		bcTracer.debug("infer Encoding result " + mEncoding);
	}
}
