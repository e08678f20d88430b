/*
 * Key names for entries in the HTTP inbound parameter set, covering request line parts, headers,
 * body content, transfer outcome and payload details.
 */
package com.tibco.ax.fw.webengine.app;

//holds constants used in HTTP inbound parameterset

public interface HttpInboundConstants {
    public static final String PARAM_PROTOCOL = "Protocol";
    public static final String PARAM_REQUEST_URI = "RequestURI";
    public static final String PARAM_HTTP_VERSION = "HTTPVersion";
    /**
     * The header map is stored under this key; WebListener.as2HandlingRequired reads Content-Type
     * from the map found here.
     */
    public static final String PARAM_HEADER = "Header";
    public static final String PARAM_BINARY_CONTENT = "BinaryContent";
    public static final String PARAM_FILE_NAME = "FileName";
    public static final String PARAM_METHOD = "Method";
    public static final String PARAM_BUSINESS_PROTOCOL = "BusinessProtocol";
    /**
     * These three keys are spelled exactly like the HTTP header names Content-Length,
     * Transfer-Encoding and Content-Encoding.
     */
    public static final String PARAM_CONTENT_LENGTH = "Content-Length";
    public static final String PARAM_TRANSFER_ENC = "Transfer-Encoding";
    public static final String PARAM_CONTENT_ENC = "Content-Encoding";
	public static final String NOTATION_QUESTION_MARK = "?";
	public static final String PARAM_TRANSFER_SUCCEEDS = "IsTransferSucceeds";
	public static final String PARAM_PAYLOAD_SIZE = "PayloadSize";
	public static final String PARAM_PAYLOAD_DIGEST = "PayloadDigest";
	public static final String PARAM_DISPOSE_FILE_PATH = "DispositionFilePath";
    public static final String PARAM_SOCKET_RECEIVE_START_TIME = "SocketReceiveStartTime";
}
