/*
 * Builds an outbound ebXML payload from a data map and works out its character encoding from the
 * XML prolog. The constructor calls init, which picks the request or response entries, rejects
 * data with neither text nor bytes, and in binary mode decodes the bytes using the encoding found
 * in their first line. inferEncoding writes the inherited mEncoding field, and both fetchEncoding
 * overloads fall back to getDefaultEncoding when it is still null.
 */
package com.tibco.ax.ebxml.runtime.outbound;

import com.tibco.ax.ebxml.runtime.EBXMLMessagePayload;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * EBXMLOBMessagePayload is the payload created during outbound message
 * processing from the request or response data.
 */
public class EBXMLOBMessagePayload extends EBXMLMessagePayload {
    BCTrace bcTracer = TracerFactory.getTracer();

    /**
     * Constructor.
     * 
     * @param isRequest
     *            whether the request or the response payload is used
     * @param data
     *            payload data
     * @throws InternalErrorException
     */
    public EBXMLOBMessagePayload(boolean isRequest, HashMap data) {
        super();
        init(isRequest, data);
    }

    /**
     * Reads "binaryRequest"/"request" or "binaryResponse"/"response". An empty text with null
     * bytes throws InternalErrorException, but an empty byte array passes this check.
     */
    private void init(boolean isRequest, HashMap data) {
        if (isRequest) {
            mBinaryPayload = (byte[]) data.get("binaryRequest");
            mPayload = (String) data.get("request");
        } else {
            mBinaryPayload = (byte[]) data.get("binaryResponse");
            mPayload = (String) data.get("response");
        }

        if (StringUtils.isEmpty(mPayload) && mBinaryPayload == null) {
            throw new InternalErrorException("both request/response and binary correspondent are empty");
        }

        // In binary mode the text is replaced by the decoded bytes; if the bytes are null or
        // empty, mPayload keeps the text entry from the map.
        boolean isbinary = isBinaryEnabled();
        if (isbinary) {
            if (mBinaryPayload != null && mBinaryPayload.length > 0) {
                try {
                    mPayload = new String(mBinaryPayload, fetchEncoding(mBinaryPayload));
                } catch (UnsupportedEncodingException uee) {
                    throw new InternalErrorException("unsupported payload encoding: " + uee.getMessage());
                }
            }
        } else {
            if (mPayload != null) {
                // The returned name is discarded; the call is made only so that mEncoding gets
                // set.
                fetchEncoding(mPayload);
            }
        }
    }
    
    
    private String fetchEncoding(String prolog) {
    	inferEncoding(prolog);
    	return (mEncoding == null) ? getDefaultEncoding() :  mEncoding;
    }

    /**
     * Copies at most 1024 bytes of the first line, stopping at LF or CR and dropping NUL bytes.
     * For example, the bytes '<',0,'?',0,'x',0 become "<?x", so a prolog whose ASCII characters
     * are interleaved with zero bytes can still be read.
     */
    private String fetchEncoding(byte[] binaryData) {
        byte[] buf = new byte[1024];

        // copy the first line without NUL bytes
        int dstIndex = 0;
        for (int srcIndex = 0; srcIndex < binaryData.length && dstIndex < buf.length; srcIndex++) {
            if ((binaryData[srcIndex] & 0xFF) == 0x0a || (binaryData[srcIndex] & 0xFF) == 0x0d) {
                break;
            }

            if ((binaryData[srcIndex] & 0xFF) != 0x00) {
                buf[dstIndex++] = binaryData[srcIndex];
            }
        }

        // Data that starts with a newline, or whose first line is all NULs, yields the default
        // encoding and leaves mEncoding unchanged.
        if (dstIndex == 0) {
            return getDefaultEncoding();
        } else {

            String prolog = null;
            try {
                prolog = new String(buf, 0, dstIndex, getDefaultEncoding());
            } catch (UnsupportedEncodingException e) {
                bcTracer.debug(e.getMessage());
                bcTracer.debug("Using default Encoding instead due to failing to get prolog");
                return getDefaultEncoding();
            }
            
            inferEncoding(prolog);
            return (mEncoding == null) ? getDefaultEncoding() :  mEncoding;
        }

    }
    
    /**
     * Runs only if the prolog has both "<?xml" and "encoding". It skips spaces; an '=' outside a
     * value closes a key, and the second double quote closes the value. Trace of <?xml
     * version="1.0" encoding="UTF-8"?>: key "version" with value "1.0" is dropped, then key
     * "encoding" with value "UTF-8" sets mEncoding. Only double-quoted values are recognised.
     */
    private void inferEncoding(String prolog) {
        bcTracer.debug("infer Encoding from " + prolog);
        String keyName = null;
        String value = null;
        boolean jumper = false;
        int quotNumber = 0;
        StringBuffer buffer = new StringBuffer();
        if (prolog.indexOf("<?xml") > -1 && prolog.indexOf("encoding") > -1) {
           prolog = StringUtils.remove(StringUtils.strip(prolog), "<?xml");
            for (int i = 0; i < prolog.length(); i++) {
                char c = prolog.charAt(i);
                if (c != ' ') {
                    buffer.append(c);

                    if (c == '=' && jumper == false) {
                        keyName = buffer.substring(0, buffer.length() - 1);
                        jumper = true;
                        buffer = new StringBuffer();
                    } else if (c == '\"' && jumper == true) {
                        quotNumber++;
                        if (quotNumber == 2) {
                            // The buffer holds the quotes too, so the first and last characters
                            // are cut off.
                            value = buffer.substring(1, buffer.length() - 1);
                            jumper = false;
                            quotNumber = 0;
                            buffer = new StringBuffer();
                        }
                    }
                }

                // Checked after every character, so each pair is applied and cleared as soon as
                // its value closes.
                if (StringUtils.isNotEmpty(keyName) && StringUtils.isNotEmpty(value)) {
                    if (keyName.equalsIgnoreCase("encoding")) {
                        mEncoding = value;
                    }
                    keyName = null;
                    value = null;
                }
            }

        }
        
        bcTracer.debug("infer Encoding result " + mEncoding);    	
    }
}
