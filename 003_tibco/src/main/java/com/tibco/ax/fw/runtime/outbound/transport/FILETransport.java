/*
 * Extends BoTransport with getters and setters for the parts of a file path and the content size,
 * plus infer methods that derive routing and content details; implementing classes hold the state
 * behind them.
 */
package com.tibco.ax.fw.runtime.outbound.transport;

import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

/**
 * File transport
 * 
 */
public interface FILETransport 
extends BoTransport, Serializable {

	
	public static final long serialVersionUID = -1166759640447380896L;

	
	/**
	 * Only a setter is declared for the original root; there is no matching getter here.
	 */
	public void setOrigConfiguredRoot(String name);
	
	public String getConfiguredRoot();
	
	public void setConfiguredRoot(String name);
	
	public String getFileFullName();
	
	public void setFileFullName(String s);
	
	public String getFileLocation();
	
	public void setFileLocation(String s);
	
	public String getFileName();

	public void setFileName(String s);
	
	public int getContentSize();
	
	public void setContentSize(int size);
	
	/**
	 * Redeclared with the same throws clause as BoTransport.
	 */
	public String inferBusinessProtocol()
	throws BoTransportException;

	public String inferToParticipant();
	
	/**
	 * Unlike the other infer methods, this one and inferEncoding take a trace, so callers must
	 * supply one.
	 */
	public String inferContentType(BCTrace trace);
	
	public String inferEncoding(BCTrace trace);
	
	public String inferOperationID();
	
	
}
