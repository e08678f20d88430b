/*
 * Wraps one SAAJ SOAPMessage, built by the Axis message factory, for reading body and header
 * children as XML text, appending body content and adding SOAP faults. The message comes from one
 * of three constructors: empty, parsed from bytes or text, or parsed from a string. Every other
 * method works on that shared soapMessage field. Failures while parsing the incoming message or
 * reading its body or header are wrapped as BCWS-193410, and failures while creating, adding to or
 * serializing it as BCWS-193420. Only the Object constructor lets SOAPException and IOException
 * propagate unchanged.
 */
package com.tibco.ax.fw.runtime.bcws.message;

import com.tibco.ax.fw.runtime.bcws.impl.BCWsException;
import com.tibco.ax.fw.runtime.bcws.impl.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang.StringUtils;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.DocumentBuilderImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The default SoapMessageHandler implementation which comes with the tibco runtime framework
 * 
 */
public class SoapMessageHandler implements ISoapMessageHandler{
	
	private String mMessage;
	/**
	 * Set by a constructor and changed in place by the add methods; it stays null when the String
	 * constructor gets a blank message.
	 */
	private SOAPMessage soapMessage;
	
	// Use the Axis SOAP message factory implementation
	static{
		// Runs once at class load and sets a JVM-wide property, so every later
		// MessageFactory.newInstance in the process yields the Axis factory, not only this class's
		// calls. The casts to MessageElement below rely on its messages being Axis ones.
		System.setProperty("javax.xml.soap.MessageFactory", "org.apache.axis.soap.MessageFactoryImpl");
	}
	
	/**
	 * Starts an empty envelope for an outgoing message; a factory or creation failure becomes
	 * BCWS-193420.
	 */
	public SoapMessageHandler()
	{
		try {
			MessageFactory mf = MessageFactory.newInstance();
			soapMessage = mf.createMessage();
		} 
		catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
	}
	
	/**
	 * Parses a whole SOAP envelope from raw input. A byte array is used as is, a String is encoded
	 * as UTF-8, and anything else goes through toString and the platform default charset. A call
	 * with a String-typed argument picks the String constructor instead, since it is more
	 * specific, so this path sees a String only when the argument's static type is Object.
	 */
	public SoapMessageHandler(Object in) throws SOAPException, IOException {
		// Obtain a byte array
		byte[] data = null;
		if(in instanceof byte[]){
			data = (byte[])in;			
		}else if(in instanceof String){
			data = ((String)in).getBytes("UTF-8");
		} else {
			data = in.toString().getBytes();
		} 
		
		MessageFactory mf = MessageFactory.newInstance();
		soapMessage = mf.createMessage(null, new ByteArrayInputStream(data));
	}
	
	public SOAPMessage getSOAPMessage() {
		
		return soapMessage;
	}

	/**
	 * Parses the envelope from the string's bytes in the platform default charset, unlike the
	 * UTF-8 used by the Object constructor. A null, empty or whitespace-only string skips parsing
	 * and leaves soapMessage null, so this handler then has no message to read or extend.
	 */
	public SoapMessageHandler(String message) {
		mMessage = message;
		
		try {
			MessageFactory mf  = MessageFactory.newInstance();
			if(StringUtils.isNotBlank(message)){
				ByteArrayInputStream bio = new ByteArrayInputStream(mMessage.getBytes());
				soapMessage = mf.createMessage(null, bio);				
			}
			
		} catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		} catch (IOException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}

	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#getSOAPBody()
	 */
	public SOAPBody getSOAPBody() {
		SOAPBody body  = null;
		try {
			body = soapMessage.getSOAPBody();
		} catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
		return body;
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#getSOAPBodyElementAsString(int)
	 */
	public String getSOAPBodyElementAsString(int index) {
		SOAPBody body = getSOAPBody();
		if (body == null)
			return null;
		
		try {
			// The body's DOM children are indexed from 0 in document order. An index past the end
			// gives null from item, and a child that is not an Axis MessageElement fails the cast;
			// both end in the catch below as BCWS-193410.
			MessageElement elem = (MessageElement) body.getChildNodes().item(index);
			// getAsString serializes the element and its subtree as XML text.
			return elem.getAsString();
		} catch (Exception e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#getSOAPHeader()
	 */
	public SOAPHeader getSOAPHeader() {
		SOAPHeader header  = null;
		try {
			header = soapMessage.getSOAPHeader();
		} catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
		return header;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#getSOAPHeaderElementAsString(int)
	 */
	public String getSOAPHeaderElementAsString(int index) {
		SOAPHeader header = getSOAPHeader();
		if (header == null)
			return null;
		
		try {

			// Same indexing and failure rules as the body variant, applied to the header's
			// children.
			MessageElement elem = (MessageElement) header.getChildNodes().item(index);
			return elem.getAsString();
			
		} catch (Exception e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#isSoapBodyEmpty()
	 */
	public boolean isSoapBodyEmpty() {
		SOAPBody body = getSOAPBody();
		// A null body counts as not empty. Only a body with zero child nodes is reported empty,
		// and text nodes count, so a body holding only whitespace text is not empty.
		if (body == null) return false;
		
		return (body.getChildNodes().getLength() < 1);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#isSoapHeaderEmpty()
	 */
	public boolean isSoapHeaderEmpty() {
		SOAPHeader header = getSOAPHeader();
		// Same rule as the body: null is not empty, and any child node, even whitespace text,
		// makes the header non-empty.
		if (header == null) return false;
		
		return (header.getChildNodes().getLength() < 1);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#addSoapBodyElement(org.w3c.dom.Element)
	 */
	public void addSoapBodyElement(Element node) {	
		try {
			// Adds the owner document of node, so its root element, not node itself, goes into the
			// body; passing a nested element inserts the whole tree it belongs to.
			soapMessage.getSOAPBody().addDocument(node.getOwnerDocument());
		} catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#addSoapBodyElement(java.lang.String)
	 */
	public void addSoapBodyElement(String message) {	
		try {			
			// The text must be one well-formed XML document, and its root becomes the new body
			// child. A parse failure is reported as BCWS-193420, the same as a SOAP failure.
			soapMessage.getSOAPBody().addDocument(genDomFromString(message));
		} catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);						
		} catch (SAXException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);						
		} catch (IOException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);						
		}
	}
	
	public String toString(){
		
	
			try {
				// Serializes the whole envelope, header and body included, through the Axis
				// element it is cast to. Any failure, including a null soapMessage, becomes
				// BCWS-193420.
				return ((MessageElement) soapMessage.getSOAPPart().getEnvelope()).getAsString();
			} catch (Exception e) {
				
				String errorCode = Utils.getErrorCode("BCWS-193420");
				String[] params = { e.getMessage() };
				String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
				throw new BCWsException(errorCode, errorMsg, null,
						errorMsg, null);
			}
	}
	
	/**
	 * Defaults to fault code "Client" and a generic message when the exception or either of its
	 * fields is null. A SOAPException while building the fault becomes BCWS-193420, with the SOAP
	 * error text as the only parameter.
	 */
	public void createSoapFault(BCWsException exception)
	{ 
        try
        {

			String faultCode = "Client";
			String faultMsg = "Message could not be processed.";
			if (exception != null)
			{
				if (exception.getFaultCode() != null)
				{
					faultCode = exception.getFaultCode();
				}

				if (exception.getFaultString() != null)
				{
					faultMsg = exception.getFaultString();
				}
				
			}         
			 SOAPEnvelope se = soapMessage.getSOAPPart().getEnvelope();
			 SOAPBody body = se.getBody();
			 SOAPFault sf = body.addFault();
			 sf.setFaultCode(faultCode);
			 sf.setFaultString(faultMsg);        
        } 
        catch (SOAPException soapMessageError)
        {
			soapMessageError.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { soapMessageError.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
        }
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#addSoapFault(java.lang.String)
	 */
	public void addSoapFault(String message) {
		// default server error
		addSoapFault("Server", message, null);
	}
	
	/**
	 * errorMessage is parsed as XML, not used as plain fault text: its root element goes into the
	 * fault detail, faultCode becomes the fault code and detailString the fault string. For
	 * example, addSoapFault("<err>x</err>") arrives here with code Server and a null string and
	 * yields a Server fault whose detail holds the err element. Plain text that is not XML fails
	 * the parse and becomes BCWS-193420.
	 */
	public void addSoapFault(
			String faultCode, String errorMessage, String detailString) {
		try {
			addSoapFault(
					genDomFromString(
							errorMessage).
									getDocumentElement(),
									faultCode, detailString);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);								
		} catch (SAXException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);								
		} catch (IOException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);								
		}		
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageHandler#addSoapFault(org.w3c.dom.Element)
	 */
	public void addSoapFault(Element element) {
		// default a server error
		addSoapFault(element, "Server", "Server Error");
	}
	
	private void addSoapFault(
			Element element,
			String faultCode, String detailString) {
		try {
			SOAPEnvelope se = soapMessage.getSOAPPart().getEnvelope();
			// The code is qualified by the SOAP 1.1 envelope namespace with no prefix given, so
			// "Server" and "Client" map to the standard SOAP 1.1 fault codes.
			Name faultCodeName = se.createName(faultCode, null, "http://schemas.xmlsoap.org/soap/envelope/");
			// The second argument of addFault is the fault string, so detailString ends up there
			// while element fills the detail.
			SOAPFault soapFault = se.getBody().addFault(faultCodeName, detailString);

			// Wraps the DOM element in an Axis MessageElement so it can be added as a SAAJ child
			// of the detail.
			MessageElement messageElemen = new MessageElement(element);
			soapFault.addDetail().addChildElement(messageElemen);
		} catch (SOAPException e) {
			e.printStackTrace();
			
			String errorCode = Utils.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);								
		}		
	}
	
	private Document genDomFromString(String message) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
		// Namespace awareness gives the parsed nodes their namespace URIs; without it, qualified
		// names would be plain strings when added to the SOAP body.
		factory.setNamespaceAware(true);
		// Do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		Document doc=null;
		DocumentBuilderImpl documentBuilder = (DocumentBuilderImpl)factory.newDocumentBuilder();
	    
		// The text is turned into bytes with the platform default charset before parsing, so
		// non-ASCII content relies on that charset matching the encoding the parser detects.
		doc = documentBuilder.parse(new ByteArrayInputStream(
				message.getBytes()));
		
		return doc;
	}
}
