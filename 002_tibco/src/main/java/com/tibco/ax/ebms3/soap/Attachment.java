package com.tibco.ax.ebms3.soap;

/**
 * One attachment of a SOAP message: its content, content type and Content-ID.
 */
public class Attachment {

	private Object mContent;

	private String mContentType;

	private String mContentID;

	public Object getContent() {
		return mContent;
	}

	public void setContent(Object content) {
		mContent = content;
	}

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public String getContentID() {
		return mContentID;
	}

	public void setContentID(String contentID) {
		mContentID = contentID;
	}
}
