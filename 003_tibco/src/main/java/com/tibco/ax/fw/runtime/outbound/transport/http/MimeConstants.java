/*
 * Shared MIME header names; content-type is stored in lower case, the others in their usual mixed
 * case.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

/**
 * MIME strings and constants.
 */
public interface MimeConstants {

    public final static String CONTENT = "Content";
    public final static String CONTENT_NAME = "Content-Name";
    public final static String CONTENT_TYPE = "content-type";
    public final static String CONTENT_LENGTH = "Content-Length";
    public final static String CONTENT_TRANSFER_ENCODING =
        "Content-Transfer-Encoding";
}
