package com.tibco.ax.fw.runtime.bcws.impl;

import java.io.InputStream;

/**
 * It is a web service message data wrapper which holds a data stream
 * together with an {@link IBCWSXMLStreamWrapper Stream Wrapper}.
 * @see IBCWSXMLStreamWrapper 
 */
public class BCWSDataWrapper implements IBCWSDataWrapper {

	// <attributes>
	
	// Data stream held by this wrapper.
	protected transient InputStream mIs;
	
	// If wrapper has been instantiated for this operation.
	protected transient IBCWSXMLStreamWrapper mXMLStreamWrapper;

	// </attributes>

	// <operations>

	/**
	 * Constructor to create a data wrapper. Hold on an
	 * IS and IBCWSXMLStreamWrapper for a service handler.
	 * 
	 * @param is Meaningful data to service handler.
	 * @param xmlwrapper An instance of xmlwrapper to initiate this wrapper.
	 */
	public BCWSDataWrapper(InputStream is, IBCWSXMLStreamWrapper xmlwrapper) {
		// Stores the stream as given; this class never reads or closes it. Both fields are
		// transient, so they are not written if this object is serialized.
		mIs = is;
		mXMLStreamWrapper = xmlwrapper;
	}

	/**
	 * Returns input stream associated with this wrapper.
	 * 
	 * @return stream associated with this wrapper.
	 */
	public InputStream getDataStream() {
		return mIs;
	}

	/**Returns wrapper associated with this data wrapper.
	 * @return wrapper associated with this data wrapper. 
	 **/
	public IBCWSXMLStreamWrapper getXMLStreamWrapper() {
		return mXMLStreamWrapper;
	}

	/**
	 * Override wrapper associated with this data wrapper.
	 * 
	 * @param override Same instance of wrapper of different instance.
	 */
	public void setXMLStreamWrapper(IBCWSXMLStreamWrapper override) {
		// Replaces only the stream wrapper; the data stream stays the same.
		mXMLStreamWrapper = override;
	}

	// </operations>
}
