/*
 * Holds one ebXML message payload as text, as bytes or as both, and converts between them lazily
 * with one encoding. getPayload decodes the bytes when the text is null or empty, and
 * getPayloadAsBytes encodes the text when no bytes are held. Each method caches its result in the
 * field, so later calls skip the conversion. The constructor reads the binary flag from the
 * "ebXML" configuration reader once, when the object is built.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class EBXMLMessagePayload implements EBXMLConstants{
	
	BCTrace bcTracer = TracerFactory.getTracer();
	
    protected String mPayload;
	protected byte [] mBinaryPayload;
	protected String mEncoding = null;
	protected boolean mBinaryEnabled;
	
	public EBXMLMessagePayload(){
		try {
			IConfigReader configReader = RuntimeBootstrap
					.sGetInstance().getConfigHandle().getReader("ebXML");
			// If the configuration lookup throws, the flag keeps its default of false and the
			// error is only traced.
			mBinaryEnabled = EBXMLUtil.sIsBinaryEnabledToUseBytesSequence(configReader); 
		} catch (Exception e) {
			bcTracer.error("EBXMLMessagePayload() - Error in setting mBinaryEnabled boolean value.");
			bcTracer.error(e);
		}
		bcTracer.debug("bc.protocol.ebxml.binaryEnabled is set to " + mBinaryEnabled);
	}
	
	public String getEncoding(){
		// A null or empty mEncoding falls back to the platform default from getDefaultEncoding.
		if (StringUtils.isEmpty(mEncoding)){
			return getDefaultEncoding();
		}
		else{
			return mEncoding;
		}
	}
	
	public String getPayload(){
		if (StringUtils.isEmpty(mPayload) && mBinaryPayload != null) {
			try {
				// On an unsupported encoding the stack trace is printed and mPayload keeps its old
				// value, so the result may be null or empty.
				mPayload = new String (mBinaryPayload, getEncoding()) ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}				
		}  
		return mPayload;
	}
	
	public byte [] getPayloadAsBytes(){
		
		if (mBinaryPayload == null && getPayload() != null){
			try {
				// The encoded bytes are cached, so a later change to mPayload is not reflected in
				// what this method returns.
				mBinaryPayload = getPayload().getBytes(this.getEncoding());
			} catch (UnsupportedEncodingException e) {
                e.printStackTrace();
			}
		}
		return mBinaryPayload;
	}
	
	public boolean isBinaryEnabled(){
		return mBinaryEnabled;
	}
	
    public String getDefaultEncoding(){
    	String defaultJavaCharset;
    		try {
    			defaultJavaCharset = System.getProperty("file.encoding", "UTF-8");
    		} catch (SecurityException sex) {
    			// Fall back to the encoding an InputStreamReader picks by default
    			class NullInputStream extends InputStream {
    				@Override
    				public int read() {
    					return 0;
    				}
    			}
    			// The stream is never read: the reader is built only so it reports its default
    			// charset.
    			InputStreamReader reader = new InputStreamReader(new NullInputStream());
    			defaultJavaCharset = reader.getEncoding();
    			if (defaultJavaCharset == null) {
    				defaultJavaCharset = "UTF-8";
    			}
    		}
    	return defaultJavaCharset;
    }
}
