package com.tibco.ax.fw.caqh.mime.outbound;

import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;

/**
 * CAQH configuration information content
 */
public class CAQHConfigInfo extends MIMEConfigInfo {
	
	String caqhVersion;
	/**
	 * Set by CAQHOBMimeMessage to the multipart entity's length after packaging. It is 0 until
	 * then.
	 */
	long contentLength;
	/**
	 * Both envelope flags default to false. CAQHConfigHelper sets at most one of them.
	 */
	boolean mimeEnvelop = false;
	boolean soapEnvelop = false;
	/**
	 * Creates the configuration with the default CAQH version.
	 */
	public CAQHConfigInfo() {
		initVersion();
	}

	
	/**
	 * Sets the default CAQH version, "2.2.0".
	 *
	 */
	protected void initVersion() {
		caqhVersion = "2.2.0";
	}

	/**
	 * Get the CAQH version of this object.
	 */
	public String getCaqhVersion() {
		return caqhVersion;
	}

	/**
	 * Replaces the "2.2.0" default. The value is not checked.
	 */
	public void setCaqhVersion(String s) {
		caqhVersion = s;
	}

	/**
	 * @return Returns the contentLength.
	 */
	public long getContentLength() {
		return contentLength;
	}
	
	/**
	 * @param len The contentLength to set.
	 */
	public void setContentLength(long len) {
		contentLength = len;
	}
	public void setMimeEnvelop(boolean m){
		mimeEnvelop = m;
	}
	public boolean getMimeEnvelop(){
		return mimeEnvelop;
	}
	public void setSoapEnvelop(boolean s){
		soapEnvelop = s;
	}
	public boolean getSoapEnvelop(){
		return soapEnvelop;
	}
}
