/*
 * Carries one relay payload as bytes, together with its protocol name and the reply wait that
 * sendInterCompRequest passes to Rendezvous. The payload is either given directly as bytes or
 * produced by Java serialisation of an object.
 */
package com.tibco.ax.fw.runtime.transport.interComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RelayRequest implements java.io.Serializable
{
	
static final long serialVersionUID = 5695539066811019882L;

	private String mProtocol;
	/**
	 * Reply timeout in seconds, passed unchanged by sendInterCompRequest to sendRequest.
	 */
	private double mDuration ;
	private byte[] mData;
	
	public RelayRequest (byte [] data, String protocol, double duration) {
		// The array is stored as given, not copied, so later changes by the caller show up in the
		// request.
		mData = data ;
		mProtocol = protocol ;
		mDuration = duration ;
	}

	public RelayRequest (Serializable data, String protocol, double duration) throws InterComponentException {
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream () ;
			ObjectOutputStream oos = new ObjectOutputStream (bos) ;
		
			// Java serialisation; closing the stream flushes it, so toByteArray holds the whole
			// object.
			oos.writeObject (data) ;
			oos.close () ;
		
			mData = bos.toByteArray () ;		
		} catch (IOException ex) {
			throw new InterComponentException ("Error serializing data to object stream", ex) ; 
		}
		
		mProtocol = protocol ;
		mDuration = duration ;
	}		
	
	public String getRelayProtocol ()
	{
		return mProtocol ;
	}
	
	public double getResponseDuration ()
	{
		return mDuration ;
	}
	
	public byte [] getRelayByteData () {
		return mData ;		
	}
}
