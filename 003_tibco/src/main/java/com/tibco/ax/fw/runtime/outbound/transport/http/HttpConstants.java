package com.tibco.ax.fw.runtime.outbound.transport.http;

/**
 * Generic HTTP constants interface.  Include this interface in implementations
 * that reference one or more of these fields.
 */
public interface HttpConstants extends MimeConstants {

    /** Line feed character, U+000A */
    public static final int LF = 0x0a;
    /** Carriage return character, U+000D */
    public static final int CR = 0x0d;
    /** Default HTTP port */
    public static final int HTTP_PORT = 80;
    /** Default HTTPS port */
    public static final int HTTPS_PORT = 443;
    /** Default HTTP proxy port */
    public static final int HTTP_PROXY_PORT = 8080;
    /** HTTP return code from a successful request */
    public static final Integer OK_CODE = new Integer(200);
    /** HTTP message from a successful request */
    public static final String OK_MSG = "OK";
    /** Default time out for request execution. */
    public static final int DEFAULT_TIME_OUT = 60;
    /** Default socket timeout for request execution. */
    public static final int DEFAULT_SOCKET_TIMEOUT = 300;
    /** Default error code. */
    public static final Integer DEFAULT_ERROR_CODE = new Integer(300);
    /** Internal HTTP code for timeout errors */
    public static final Integer TIME_OUT_ERR_CODE = new Integer(620);
    /** HTTP text status message for socket timeout */
    public static final String TIME_OUT_ERR_MSG = "Timed out waiting for response";
    /** Internal HTTP code for errors when no code is available from http response */
    public static final Integer INTERNAL_ERR_CODE = new Integer(500);
    /** Default error message if no status message could be found in HTTP response. */
    public static final String INTERNAL_NO_ERR_MSG = "(no status msg)";

    /** Message used when no data follows the header from the server. */
    public static final String STREAM_EMPTY_ERR_MSG =
        "Http response returning no data";
    /** Internal HTTP code for custom errors. */
    public static final Integer INTERNAL_CUSTOM_ERR_CODE = new Integer(699);

    /** HTTP header name-value separator */
    public static final byte[] HEADER_SEPARATOR_BYTES =
        HttpUtilities.getAsciiBytes( ": " );
    /** HTTP line separator */
    public static final byte[] NLCR_BYTES =
        HttpUtilities.getAsciiBytes( "\r\n" );
    /** HTTP content-length header name, lower case */
    public static final String CONTENT_LENGTH_LOWER_CASE = CONTENT_LENGTH.toLowerCase();
    /** HTTP content-length header name, preferred case */
    public static final byte[] CONTENT_LENGTH_BYTES =
        HttpUtilities.getAsciiBytes( CONTENT_LENGTH );
    /** HTTP content type, lower case */
    public static final byte[] CONTENT_TYPE_BYTES =
        HttpUtilities.getAsciiBytes( CONTENT_TYPE );
    /** Start CONNECT for tunneling into HTTP proxy */
    public static final byte[] CONNECT_BYTES =
        HttpUtilities.getAsciiBytes( "CONNECT ");
    /** End CONNECT for tunneling into HTTP proxy */
    public static final byte[] HTTP10_BYTES =
        HttpUtilities.getAsciiBytes( " HTTP/1.0\r\n");
    /** Start GET to send an HTTP/1.0 request */
    public static final byte[] HTTP_GET_BYTES =
        HttpUtilities.getAsciiBytes( "GET ");
    /** Start POST to send an HTTP/1.0 request */
    public static final byte[] HTTP_POST_BYTES =
        HttpUtilities.getAsciiBytes( "POST ");
    /** Top-level document path */
    public static final byte[] HTTP_TOP_DOC =
        HttpUtilities.getAsciiBytes( "/");
    /** Start of the Host header */
    public static final byte[] HOST_HEADER_BYTES =
        HttpUtilities.getAsciiBytes("Host: ");
    /** Content-type for a plain text data */
    public static final byte[] TYPE_TEXT_PLAIN_BYTES=
        HttpUtilities.getAsciiBytes("content-type: text/plain\r\n");

    /** HTTP header name for encryption */
    public static final String HEADER_ENC = "MFTEncHeader";
    /** HTTP header name for signing */
    public static final String HEADER_SIG = "MFTSigHeader";
    /** HTTP header name for encryption and signing */
    public static final String HEADER_ENC_SIG = "MFTEncSigHeader";
    /** HTTP header name for compression encoding */
    public static final String CONTENT_ENCODING = "Content-Encoding";
    /** HTTP header name for transfer encoding */
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";

    /** Push request path */
    public static final String PUSH_REQUEST = "/PUSH_REQUEST";
    /** Bounce listener name */
    public static final String BOUNCE_LISTENER = "Bounce-Listener";

    /** HTTP header name for acknowledgement */
    public static final String HEADER_ACK = "TcmAckHeader";


}
