package com.tibco.ax.fw.soap;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Lets schema validation of SOAP content pass over errors about the mustUnderstand or actor
 * attributes; other errors and all fatal errors are thrown, and warnings are ignored.
 */
public class MustUnderstandErrorHandler implements ErrorHandler {

	public void error(SAXParseException exception) throws SAXException {
		String msg = exception.getMessage();
		if (msg == null || (!msg.contains("mustUnderstand") && !msg.contains("actor"))) {
			throw exception;
		}
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}

	public void warning(SAXParseException exception) throws SAXException {
	}
}
