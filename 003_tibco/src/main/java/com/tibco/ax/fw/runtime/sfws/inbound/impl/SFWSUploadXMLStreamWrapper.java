/*
 * Copies an upload request from an XMLStreamReader into the inherited writer mStrWriter. On the
 * way it captures the messageID, correlationID, operationID and operationType text, and the
 * payload's compression, encoding, filename and size attributes. pointToFirstContentElement copies
 * events up to and including the start tag of the first named content element, then steps the
 * reader past that tag and stops. getBCWSStreamBodyNoContent then ends the document, returns the
 * copied text and resets the writer. The getters hold values only once that scan has passed the
 * relevant elements.
 */
package com.tibco.ax.fw.runtime.sfws.inbound.impl;

import com.tibco.ax.fw.runtime.bcws.impl.BCWSXMLStreamWrapper;
import com.tibco.ax.fw.soap.stax.BCSOAPStreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis.utils.StringUtils;

public class SFWSUploadXMLStreamWrapper extends BCWSXMLStreamWrapper implements ISFWSConstants {

	/**
	 * Content element names in expected order; pos indexes the next one still to be reached.
	 */
	protected String[] mContentElementNames;
	protected String mOperationID;
	protected String mMessageID;
	protected String mCorrelationID;
	protected String mOperationType;
	protected String mCompressionEnabled;
	protected String mEncoding;
	protected String mFileName;
	protected String mPayloadSize;
	protected int pos;

	public SFWSUploadXMLStreamWrapper(XMLStreamReader rdr, String startElement, String[] contentElemName){
		this(rdr, startElement);
		this.mContentElementNames = contentElemName;
		pos = 0;
	}

	public SFWSUploadXMLStreamWrapper(XMLStreamReader rdr, String startElement) {
		super(rdr, startElement);
	}

	public String getOperationID() {
		return this.mOperationID;
	}

	public String getOperationType() {
		return this.mOperationType;
	}

	public String getCorrelationID() {
		return this.mCorrelationID;
	}

	public String getMessageID() {
		return this.mMessageID;
	}

	public boolean isCompressionEnabled() {
		// Only the exact, case-sensitive string "true" enables compression; null, empty or "TRUE"
		// all give false.
		return StringUtils.isEmpty(mCompressionEnabled)?false : "true".equals(mCompressionEnabled);
	}

	public String getPayloadEncoding() {
		return this.mEncoding;
	}

	public String getPayloadFileName() {
		return this.mFileName;
	}

	public String getPayloadSize() {
		return this.mPayloadSize;
	}

	public boolean hasMoreContentElement() {
		boolean hasMore = false;
		
		// For example, with two names, pos 1 gives true and pos 2 gives false; a null array always
		// gives false.
		if(mContentElementNames != null && mContentElementNames.length > pos) {
			hasMore = true;
		}
		
		return hasMore;
	}
	
	public void pointToFirstContentElement() throws XMLStreamException {
		if(hasMoreContentElement()) {
			// start stays -1 until the target start tag is met; that match is what ends the copy
			// loop.
			start = -1;
			stop = -1;
		
			int i = 0;
			int count = 0;
			String v = null;
			
			String value = "";
			String localName = null;
			
			QName nm;
	
		    // Each event is handled before next() is called, so the event the reader is on at
		    // entry is copied too.
		    while(mReader.hasNext()) {
		    	int eventType = mReader.getEventType();
		        switch(eventType) {
		        case XMLStreamConstants.START_ELEMENT:
		        	localName = mReader.getLocalName();

		        	/*
		        	 * Only stop if the processing is for the first Content element.
		        	 * Then we are not going to touch the rest
		        	 */
		        	if(localName.equals(mContentElementNames[pos])) {
		        		start = XMLStreamConstants.START_ELEMENT;
		        	}
		    
		        	
		        	// pos moves past the matched name at once, so hasMoreContentElement reports
		        	// only the names still ahead.
		        	if (start == XMLStreamConstants.START_ELEMENT) {
		        		pos++;	
		        	}
		        	
		        	mStrWriter.writeStartElement(mReader.getPrefix(), localName, mReader.getNamespaceURI());
		        	
		        	count = mReader.getAttributeCount();
					for (i = 0; i < count; i++) {
						nm = mReader.getAttributeName(i);
						v = mReader.getAttributeValue(i);
						mStrWriter.writeAttribute(nm.getPrefix(), nm.getNamespaceURI(), nm.getLocalPart(), v);
						// Attributes are checked on every element, not only the payload; a later
						// element carrying the same attribute name overwrites the earlier value.
						if (nm.getLocalPart().equals(SFWS_UPLOAD_PAYLOAD_COMPRESS_ATTR)){
							this.mCompressionEnabled = v;
						} else if (nm.getLocalPart().equals(SFWS_UPLOAD_PAYLOAD_ENCODING_ATTR)){
							this.mEncoding = v;							
						} else if (nm.getLocalPart().equals(SFWS_UPLOAD_PAYLOAD_FILENAME_ATTR)){
							this.mFileName = v;
						} else if (nm.getLocalPart().equals(SFWS_UPLOAD_PAYLOAD_SIZE_ATTR)){
							this.mPayloadSize = v;
						}
					}
	
					break;
	
		        case XMLStreamConstants.END_ELEMENT:
		        	mStrWriter.writeEndElement();
		        	// Clearing localName keeps text after an end tag, such as whitespace between
		        	// elements, from being taken as an ID value.
		        	localName = null;
		        	
		        	break;
		        	
		        case XMLStreamConstants.CHARACTERS:
		        case XMLStreamConstants.SPACE:
		        case XMLStreamConstants.CDATA:
					{
						try {
							value = mReader.getText();

							mStrWriter.writeCharacters(value);
							
							// Text is matched against the most recent start tag; if the parser
							// splits one value into several text events, only the last piece is
							// kept.
							if (SFWS_CORRELATION_ID_ELM.equals(localName)) {
								this.mCorrelationID = value;														
							} else if (SFWS_MESSAGE_ID_ELM.equals(localName)) {
								this.mMessageID = value;														
							} else if (SFWS_OPERATION_ID_ELM.equals(localName)) {
								this.mOperationID = value;														
							} else if (SFWS_OPERATION_TYPE_ELM.equals(localName)) {
								this.mOperationType = value;														
							}
						} catch (XMLStreamException e) {
							e.printStackTrace();
						}
					}
		        	break;
		        default:
		        	break;
		        }
	
		        
		        if (start == XMLStreamConstants.START_ELEMENT) {
		        	// The reader is moved one event past the content start tag and left inside the
		        	// content element, with none of its content copied.
		        	mReader.next();
			        break;
		        }
		        
		        eventType = mReader.next();
		    }
		    
		}
	}

	@Override
	public void pointToNextContentElement() throws XMLStreamException {
		if(hasMoreContentElement()){
			
		}
	}

	@Override
	public String getBCWSStreamBodyNoContent() throws IOException {
		// writeEndDocument closes any start tags still open, including the content element. The
		// result is a complete document whose content element is empty.
		mOut.flush();
		try {
			mStrWriter.writeEndDocument();
			mStrWriter.flush();
			mStrWriter.close();
			mOut.close();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		// The bytes are turned into a string with the platform default charset.
		String str = mOut.toString();
		// A fresh buffer and writer replace the closed ones, so later copying starts a new
		// document.
		mOut = new ByteArrayOutputStream();
		mStrWriter = BCSOAPStreamFactory.getInstance().getStreamWriter(mOut);
		return str;
	}
	
	/**
	 * Lets another wrapper fill this one through its copyTo, then returns this for chaining.
	 */
	public SFWSUploadXMLStreamWrapper copy(BCWSXMLStreamWrapper copyFrom) {
		copyFrom.copyTo(this);
		return this;
	}

}
