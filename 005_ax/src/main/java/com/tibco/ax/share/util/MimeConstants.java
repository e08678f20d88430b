/*
 * Holds MIME header names built by appending suffixes to a shared "Content" prefix, such as
 * "Content-Type" and "Content-Length".
 */
package com.tibco.ax.share.util;

public interface MimeConstants {
	
	public static final String CONTENT = "Content";
	public static final String CONTENT_NAME = CONTENT + "-Name";
	public static final String CONTENT_TYPE = CONTENT + "-Type";
	public static final String CONTENT_LENGTH = CONTENT + "-Length";
	public static final String CONTENT_TRANSFER_ENCODING = CONTENT + "-Transfer-Encoding";
	
}
