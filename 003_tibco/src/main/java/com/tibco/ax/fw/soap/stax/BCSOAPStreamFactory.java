package com.tibco.ax.fw.soap.stax;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Creates the StAX readers and writers of the streamed SOAP messages. The factories are made
 * once and shared; they are safe for concurrent use once configured.
 */
public class BCSOAPStreamFactory {

	private static final BCSOAPStreamFactory sInstance = new BCSOAPStreamFactory();

	private final XMLInputFactory mInputFactory;
	private final XMLOutputFactory mOutputFactory;

	private BCSOAPStreamFactory() {
		mInputFactory = XMLInputFactory.newInstance();
		mInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		mInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		mInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		mOutputFactory = XMLOutputFactory.newInstance();
		// the writers give elements by prefix and namespace and declare none themselves
		mOutputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
	}

	public static BCSOAPStreamFactory getInstance() {
		return sInstance;
	}

	public XMLStreamReader getStreamReader(InputStream is) throws XMLStreamException {
		return mInputFactory.createXMLStreamReader(is);
	}

	/**
	 * @return a UTF-8 writer over the stream
	 */
	public XMLStreamWriter getStreamWriter(OutputStream os) {
		try {
			return mOutputFactory.createXMLStreamWriter(os, "UTF-8");
		} catch (XMLStreamException e) {
			throw new GtwyRuntimeException(e);
		}
	}
}
