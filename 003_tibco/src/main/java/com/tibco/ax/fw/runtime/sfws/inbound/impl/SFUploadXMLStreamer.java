package com.tibco.ax.fw.runtime.sfws.inbound.impl;

import javax.xml.stream.XMLStreamReader;

/**
 * This class is a wrapper for the upload operation streaming
 */
public class SFUploadXMLStreamer {
	/**
	 * The reader is only held here; this class never advances it.
	 */
	protected XMLStreamReader mReader;

}
