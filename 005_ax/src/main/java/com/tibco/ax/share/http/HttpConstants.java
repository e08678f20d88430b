/*
 * Gathers shared HTTP values: line-ending characters, default ports, status codes with their
 * messages, a default timeout, and the byte forms of text used to write request lines and headers.
 */
package com.tibco.ax.share.http;

public interface HttpConstants {
	
	public static final int LF = 10;  //'\n'
	public static final int CR = 13;  //'\r'
	
	public static final int HTTP_PORT         = 80;
	public static final int HTTPS_PORT        = 443;
	public static final int HTTP_PROXY_PORT   = 8080;
	
	public static final Integer OK_CODE = new Integer(200);
	public static final String OK_MSG = "OK";
	
	public static final int DEFAULT_TIME_OUT = 60;
	
    public static final Integer TIME_OUT_ERR_CODE = new Integer(620);
    public static final String TIME_OUT_ERR_MSG = "Timed out waiting for response";
    public static final Integer INTERNAL_ERR_CODE = new Integer(500);
    public static final String INTERNAL_NO_ERR_MSG = "(no status msg)";
    public static final String STREAM_EMPTY_ERR_MSG = "Http response returning no data";
	
	public static final byte[] HEADER_SEPARATOR_BYTES = ": ".getBytes();
	public static final byte[] NLCR_BYTES = "\r\n".getBytes();
	public static final byte[] CONNECT_BYTES = "CONNECT ".getBytes();
	/**
	 * Begins with a space and ends in CR LF, so it can follow a request target directly and close
	 * the request line.
	 */
	public static final byte[] HTTP10_BYTES = " HTTP/1.0\r\n".getBytes();
}
