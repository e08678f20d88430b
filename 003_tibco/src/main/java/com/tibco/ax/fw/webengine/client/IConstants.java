package com.tibco.ax.fw.webengine.client;

/**
 * Constants for the HTTP transport
 *
 */
public interface IConstants {
	/**
	 * Code outside this package can use only these shared instances, since the Operation
	 * constructor is package-private.
	 */
	public final static Operation GET = new Operation("GET");
	public final static Operation GET_TUNNEL = new Operation("GETTUNEL");
	public final static Operation POST = new Operation("POST");
	public final static Operation POST_TUNNEL = new Operation("POSTTUNNEL");
	
	public final static String AGENT_NAME = "TIBCO BusinessConnect";
	public final static String TUNNEL_SOCKET_SLOT = "bc.socket";
	
	/**
	 * Gets whether to include a Date header
	 */
	public static final String REQUEST_HEADER_DATE = "bc.http.request.useDateHeader";
}
