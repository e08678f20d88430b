package com.tibco.ax.fw.naesb.util;

/**
 * Constants only. NAESB_CONTENT_TYPE is the same base type that MimeMessageExtention checks before
 * setting a boundary.
 */
public class NaesbConstants {

    /** Content type of NAESB messages */
    public static final String NAESB_CONTENT_TYPE = "multipart/form-data";
    /** Accept Header of incoming message */
    public static final String NAESB_ACCEPT_HEADER = "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*";

    public static final String NAESB_MESSAGE_REQUEST = "request_message";
    public static final String NAESB_SYNC_RECEIPT = "sync_receipt";
    public static final String NAESB_MESSAGE_ERRORNOTIFICATION = "error_notification";

    /** MessageObject attribute identifier */
    public static final String NAESB_MESSAGEOBJECT_KEY = "MessageObject";

}
