package com.tibco.ax.fw.runtime.outbound.transport.http;

/**
 * The partner answered the request headers with an error status before the content was sent. The
 * status code and text go into the error reply in place of the generic transport error.
 */
public class HeaderAckException extends Exception {

	private static final long serialVersionUID = 5069130211720861517L;

	private Integer mCode;
	private String mText;

	public HeaderAckException(int code, String text) {
		super(code + " " + text);
		mCode = Integer.valueOf(code);
		mText = text;
	}

	public Integer getCode() {
		return mCode;
	}

	public String getText() {
		return mText;
	}
}
