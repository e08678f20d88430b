package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;

/**
 * HTTP configuration for plain DDTP. Every constructor except the no-argument one passes its
 * arguments straight to HttpConfigWrapper.
 */
public class PlainDdtpWrapper extends HttpConfigWrapper 
{

	public PlainDdtpWrapper()
	{
		super("");
		// The no-argument form has an empty URL and a timeout of 300, in the units
		// HttpConfigWrapper uses.
		setTimeout(300L);
	}

	/**
	 * @param url url string
	 * @param trInfo transport type
	 */
	public PlainDdtpWrapper(String url, BCTransportType trInfo)
	{
		super(url, trInfo);
	}
	
	/**
	 * @param url url string 
	 */
	public PlainDdtpWrapper(String url) 
	{
		super (url);
	}
	
	/**
	 * @param url url string
	 * @param trInfo transport information
	 */
	public PlainDdtpWrapper(String url, String trInfo) 
	{
		super(url, trInfo);
	}
	
	/**
	 * 
	 * @param mc message context
	 * @param trInfo handle transport information
	 */
	public PlainDdtpWrapper(MessageContext mc, IHttpTransport trInfo)
	{
		super (mc, trInfo);
	}	
	

}
