package com.tibco.ax.fw.webengine.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Defines the interfaces for an HTTP transport client response handler.
 */
public interface IResponseHandler extends Serializable {

	/**
	 * Processes the response.
	 * 
	 * @param is	Stream containing the response data.
	 * @throws IOException
	 */
	public void receiveResponse(InputStream is) throws IOException;

	/**
	 * Processes the response.
	 * 
	 * @param headers	Contains the headers of the response.
	 * @param is	    Stream containing the response data.
	 * @throws IOException
	 */
	public void receiveResponse(String headers, InputStream is) throws IOException;
	
	/**
	 * Returns all the bytes of the response.
	 * This method can only be called if the response has not been consumed.
	 * 
	 * @return	Bytes of the response.
	 * @throws IOException
	 */
	public byte[] getResponseAsBytes() throws IOException;

	/**
	 * Returns all the data as an InputStream.
	 * This method can only be called if the response has not been consumed.
	 * 
	 * @return	Stream containing the response.
	 */
	public InputStream getResponseAsStream();
}
