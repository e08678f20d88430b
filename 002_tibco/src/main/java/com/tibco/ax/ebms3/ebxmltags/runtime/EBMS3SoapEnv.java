/*
 * Converts between raw SOAP 1.2 bytes and EBMS3Message objects, and builds SOAP fault payloads.
 * parseMessage first validates the buffered input against the ebMS 3 header schema held in a
 * shared static field. It then rewinds the buffer and parses it: Messaging headers are
 * unmarshalled into the message, and the first body element is attached directly or, when large,
 * saved to a shared folder under the sending partner's name. buildMessage goes the other way, then
 * reparses the envelope into DOM to force the S12 prefix and add schema locations before
 * pretty-printing. The fault builders write a fault envelope and pass it through
 * EBMS3MessagesUtil.SOAPEnvNormalizing.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Tag;
import com.tibco.ax.ebms3.ebxmltags.PartyId;
import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.soap.BCSOAPException;
import com.tibco.ax.ebms3.soap.SOAP;
import com.tibco.ax.ebms3.soap.SOAPFactory;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.axiom.om.impl.dom.AttrImpl;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EBMS3SoapEnv {
	
	/**
	 * Compiled ebMS 3 header schema shared by all callers. init sets it when the class loads, and
	 * it stays null if schema building threw, in which case parseMessage calls init again.
	 */
	private static Schema ebms3HeaderSchema;
	
    static {
    	init();
    }
	
	/**
	 * Builds the schema from the XSD on the system class path, using EBMS3LocalXSDResourceResolver
	 * to resolve the documents it references. A SAXException is only printed, which leaves the
	 * field unchanged.
	 */
	private static void init() {
         try {    	
	        	SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema"); 
	
	        	sf.setResourceResolver(new EBMS3LocalXSDResourceResolver());
	        	StreamSource streamSource = new StreamSource(ClassLoader.getSystemClassLoader().getResourceAsStream("com/tibco/ax/ebms3/resource/ebms-header-3_0-200704.xsd"));
	        	ebms3HeaderSchema = sf.newSchema(streamSource);
	        	
	        } catch (SAXException e) {
	        	e.printStackTrace();
	        }
	}	

	public EBMS3SoapEnv() {
	}
	
    /**
     * Returns an EBMS3Message when the envelope has no fault, otherwise the SOAP fault object
     * itself, so callers must test the returned type. Only a ByteArrayInputStream is accepted,
     * because the same stream is read twice: once for schema validation and once for SOAP parsing.
     * Validation failures and I/O errors become EBMS3ParseException.
     */
    public static Object parseMessage(String contentType, InputStream instream)
            throws B2BException, BCSOAPException, EBMS3ParseException {

		//expect  instream instanceof ByteArrayInputStream
		ByteArrayInputStream tmpIn = null;
		if(instream instanceof ByteArrayInputStream) {
			tmpIn = (ByteArrayInputStream)instream;
	        //validation
	        try {
	        	if(ebms3HeaderSchema == null) {
	        		init();
	        	}
	        	EBMS3MessagesUtil.schemaValidation(ebms3HeaderSchema, tmpIn);
	
	        } catch (SAXException e) {
	        	e.printStackTrace();
	        	throw new EBMS3ParseException(e.getMessage(), e);
	        }
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	throw new EBMS3ParseException(ioe.getMessage(), ioe);
	        }
	        
	        // Rewinds the buffer to its mark, which is the start unless mark was called. parseSOAP
	        // reads instream, the same object, so it sees the whole message again after validation
	        // consumed it.
	        tmpIn.reset();		        
		} else {
			throw new EBMS3ParseException("can't take other inputstream than ByteArrayInputStream");
		}
		
        // parse the soap
		SOAP inSOAP = null;
		MimeHeaders mhs = new MimeHeaders();
		
		if(StringUtils.isNotBlank(contentType)) {			
			try {
				// For a multipart content type the SOAP part's type comes from the type parameter,
				// e.g. multipart/related; type="application/soap+xml" gives application/soap+xml.
				// Any other value is passed on whole, parameters included. An unparsable header is
				// only printed and no content-type header is set.
				ContentType ct = new ContentType(contentType);
				String primaryType = ct.getPrimaryType();
				String type= null;
				if(StringUtils.equalsIgnoreCase(primaryType, "multipart")) {
					type = ct.getParameter("type");
				} else {
					type = contentType;
				}
				mhs.setHeader("content-type", type);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
		}
		else {
			// A blank content type falls back to the SOAP 1.2 media type.
			mhs.addHeader("content-type", "application/soap+xml");
		}
		
		inSOAP = SOAPFactory.parseSOAP(mhs,
				                        instream,
				                        "SOAP 1.2 Protocol");

        if (inSOAP.getSOAPFault() == null) {
			EBMS3Message message = new EBMS3MessageImpl();
			
			// loading the header xml -> ebms objects
			Iterator headerItr = inSOAP.getHeaderElements();
			while (headerItr.hasNext()) {
				Object headerObj = headerItr.next();
				if (headerObj instanceof SOAPHeaderElement) {
					SOAPHeaderElement header = (SOAPHeaderElement) headerObj;
					String localName = header.getElementName().getLocalName();
					
					// Every header element's local name is recorded, but only those named
					// Messaging (compared case-insensitively) are unmarshalled. If several are
					// present, each is unmarshalled into the same message in document order.
					message.addSOAPHeaderElementName(localName);

					if (StringUtils.equalsIgnoreCase(localName, "Messaging")) {
						ByteArrayInputStream bain =null;
						// The header is re-serialized through toString and encoded with the
						// platform default charset before unmarshalling.
						bain = new ByteArrayInputStream(header.toString().getBytes());
						
						message.unMarshal(bain);						
					}
				}
			}
			
			//handle soap:body
			String idInSoapBody = inSOAP.getIdInSOAPBody();
			message.setIdInSoapBody(idInSoapBody);
			Element bodyElement = inSOAP.getFirstBodyElement();
			
			String bodyElementStr = null;
			
			if (bodyElement != null) {
				bodyElementStr = EBMS3Util.w3cElement2String(bodyElement);
			}
			
			// The body is handled only when the first body element exists and serializes to a
			// non-empty string; otherwise no body element is set.
			if(bodyElementStr != null && bodyElementStr.length() > 0 ) {
				byte[] bodyElementBytes = bodyElementStr.getBytes();
				String tpName= ""; 
				// Without a user message, tpName stays empty. With one, the first PartyId of From
				// selects the participant from the ebMS3 configuration, and a blank type is looked
				// up as NULL. No match raises EBMS3ParseException.
				if(message.hasUserMessage()) {
					String type= ((PartyId)message.getUserMessage().getPartyInfo().getFrom().getPartyId().get(0)).getType();
					String id = ((PartyId)message.getUserMessage().getPartyInfo().getFrom().getPartyId().get(0)).getValue();
					
					if(StringUtils.isBlank(type)){
						type = "NULL";
					}
					
			        IConfigReader rdr = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebMS3");
		            IParticipant fromParticipaint = rdr.getParticipantByDomainId(type, id);	            
		            
		            if (fromParticipaint == null) {
		            	String errorMsg = "Cannot find Participant by Domain Id: " + id;
		            	throw new EBMS3ParseException(errorMsg);
		            }
		            tpName = fromParticipaint.getName();
				}
				
				//for big attchment; just save to shared folder
				if(bodyElementBytes.length > EBMS3Util.fileSizeThresHold) {
					// A body bigger than EBMS3Util.fileSizeThresHold bytes is written to the
					// shared folder for the partner. The message then keeps the returned file name
					// instead of the DOM element, so the body element can hold either a String or
					// an Element.
					String fileName = EBMS3Util.saveToSharedFolder(bodyElementBytes, tpName);	            	
					message.setBodyElement(fileName);	            	
				} else {
					message.setBodyElement(bodyElement);
				}
	        }
			
			return message;
        	
        } else {
        	return inSOAP.getSOAPFault();
        }

    }

    /**
     * Writes the message to ostream as a SOAP 1.2 envelope. When receipt bytes are set, they
     * replace the generated envelope and no body element is appended; otherwise each header tag is
     * marshalled and added in array order. Both paths then go through the same DOM rewrite.
     */
    public static void buildMessage(OutputStream ostream, EBMS3Message message)
            throws B2BException, EBMS3BuildException, BCSOAPException, IOException {
		SOAP soap = SOAPFactory.createSOAP("SOAP 1.2 Protocol");

        byte[] soapBytes = null;

        Element bodyElement = null;

		// use the receipt bytes as is when present
		byte[] receiptBytes = message.getReceiptBytes();
		if(receiptBytes != null) {
			soapBytes = receiptBytes;
		} else {
		
	        EBMS3Tag[] tags = message.getHeaderElements();
			for (int i = 0; i < tags.length; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            //marshal soap header 
				message.marshal(baos, tags[i]);
				String msMessage = new String(baos.toByteArray());
				soap.addHeaderElement(msMessage);
			}
			
	        if (message.getBodyElement() != null) {
	            bodyElement = (Element) message.getBodyElement();
	        }
	        
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
	        soap.writeTo(baos2);
	
	        soapBytes = baos2.toByteArray();
		}//else
		
        try {
            // Reparsing into a DOM lets the envelope's prefixes be changed. The code assumes a
            // first Envelope element in the SOAP 1.2 namespace exists.
            Document doc = XMLUtils.newDocument(new ByteArrayInputStream(soapBytes));
			
            Element soapEnv = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Envelope").item(0);
			NamedNodeMap nodeMap = soapEnv.getAttributes();
			
			boolean xsiFound = false;
			
			// Scans every envelope attribute. The declaration bound to the SOAP 1.2 namespace is
			// renamed to xmlns:S12, and an existing XML Schema instance declaration stops
			// xmlns:xsi from being added below, which the xsi:schemaLocation attributes rely on.
			if (nodeMap.getLength() > 0) {
				for (int j = 0; j < nodeMap.getLength(); j++) {
					Node currentNode = nodeMap.item(j);
					
					String av = currentNode.getNodeValue();
					
					// get the "http://www.w3.org/2003/05/soap-envelope" namespace
					if (av.equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope")) {
						// replace the "xmlns:env" with "xmlns:S12"
						doc.renameNode(currentNode,
								"http://www.w3.org/2000/xmlns/",
								"xmlns:S12");
					}
					
					if (av.equalsIgnoreCase("http://www.w3.org/2001/XMLSchema-instance")) {
						xsiFound = true;
					}
				}//-end of for
			}//-end of if

			if (!xsiFound) {
				soapEnv.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			}
			
			//update the envelop prefix to S12 
			doc.renameNode(soapEnv,	
						   "http://www.w3.org/2003/05/soap-envelope", 
			   			   "S12:Envelope");
			
			soapEnv.setAttribute("xsi:schemaLocation", 		
					 			 "http://www.w3.org/2003/05/soap-envelope http://www.w3.org/2003/05/soap-envelope/");
            
			Node node = soapEnv.getFirstChild();
			while (node != null) {
				if (node instanceof Element) {
					Element soapExt = (Element) node;

					String nodeName = soapExt.getNodeName();
					// Strips any prefix, e.g. env:Header becomes Header. A name without a colon is
					// kept whole, because indexOf gives -1 and the substring starts at 0.
					nodeName = nodeName.substring(nodeName.indexOf(":") + 1);
					
					doc.renameNode(soapExt,	
								   "http://www.w3.org/2003/05/soap-envelope", 
								   "S12:" + nodeName);
					
					// Every element child of the envelope, normally Header and Body, gets the eb
					// namespace declaration and the ebMS header schema location.
					soapExt.setAttribute("xmlns:eb", 
										 "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
					
					soapExt.setAttribute("xsi:schemaLocation", 
										 "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/ http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/core/ebms-header-3_0-200704.xsd");
				}
				
				node = node.getNextSibling();
			}
			
			if (bodyElement != null) {
				//append the body element to S12:Body
				NodeList bodys = doc.getElementsByTagName("S12:Body");
				Node body = bodys.item(0);
			
				// The body element belongs to another document, so it needs a deep import before
				// it can be appended.
				Node importedNode = doc.importNode(bodyElement, true);

				if (importedNode != null) {
					body.appendChild(importedNode);
				}
			}

			// Pretty-prints with a four-space indent, the platform line separator and UTF-8
			// encoding.
			OutputFormat format = new OutputFormat(doc);
			format.setLineSeparator(System.getProperty("line.separator"));
			format.setIndenting(true);
			format.setIndent(4);
			format.setEncoding("UTF-8");
			
			XMLSerializer serializer = new XMLSerializer(ostream, format);
			serializer.serialize(doc);

			doc = null;
            serializer = null;
		}
		catch (ParserConfigurationException e) {
			// Parser configuration and parse failures are rethrown as IOException, with the
			// original exception as the cause.
			e.printStackTrace();
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} catch (SAXException e) {
			e.printStackTrace();
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
    }
    
    /**
     * Moves namespace declarations from node1 onto soapEnv. The XML signature declaration is never
     * copied and is dropped only when node1 holds no signature Reference element. Every other
     * declaration is removed from node1 and copied, unless soapEnv already has an attribute of
     * that name or the value is one of the four namespaces listed in the condition. Attributes
     * outside the xmlns namespace are left alone.
     */
    public static void moveUpSchema(Element node1, Element soapEnv) {
		NamedNodeMap nodeMap = node1.getAttributes();
		
		if (nodeMap.getLength() > 0) {
			for (int j = 0; j < nodeMap.getLength(); j++) {
				Node currentNode = nodeMap.item(j);
				String ns = currentNode.getNamespaceURI();
				String an = currentNode.getNodeName();
				String av = currentNode.getNodeValue();
				
				// get the namespace of "xmlns"
				if ("http://www.w3.org/2000/xmlns/".equalsIgnoreCase(ns)) {
					// drop the "http://www.w3.org/2000/09/xmldsig#" namespace only when
					// there is no Reference element
					if ("http://www.w3.org/2000/09/xmldsig#".equalsIgnoreCase(av)) {
						if (node1.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference").getLength() == 0) {
							// Removal shrinks the live attribute map, so the index steps back and
							// the loop revisits the same position, which now holds the next
							// attribute. From 0 it goes to -1, and the increment brings it back to
							// 0.
							node1.removeAttribute(an);
							
							//since the count is reduced
							j = j > 0? (j - 1) : -1;
						}
					} else {
						// remove the "xmlns" attribute
						node1.removeAttribute(an);
						
						//since the count is reduced
						j = j > 0? (j - 1) : -1;
						
						// add the new attribute to soapEnv if not duplicated  
						if (!soapEnv.hasAttribute(an) 
							&& !av.equalsIgnoreCase("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
							&& !av.equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope")
							&& !av.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#")
							&& !av.equalsIgnoreCase("http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")) {
							soapEnv.setAttribute(an, av);
						}						
					}
				}
			}//-end of for
		}//-end of if
    }

    /**
     * Builds a Receiver fault with the given reason and no actor or details, through the private
     * builder.
     */
    public static byte[] createSoapServerFaultAsByteArray (String faultSting) throws B2BException, SOAPException, IOException {
    	
		QName recFaultQname = new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver", "S12");
		return createSoapFaultAsByteArray("Receiver", faultSting, null, null);
    }

    /**
     * Creates the fault with the factory's default protocol, then rewrites the xml:lang of each
     * element under Reason, replacing underscores with hyphens, e.g. en_US becomes en-US. The cast
     * to AttrImpl ties this to the Axiom DOM returned by the SOAP layer. The written envelope is
     * then normalized into the returned bytes.
     */
    private static byte[] createSoapFaultAsByteArray(String faultCode, String faultString, String faultActor, String details) 
       throws B2BException, SOAPException, IOException {
		SOAP soap = SOAPFactory.createSOAP();
		soap.setSOAPFault(faultCode, faultString, faultActor, details);
		
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        //get the soap:Fault
        NodeList nodes = soap.getSOAPFault().getChildNodes();
        
        //find the soap:reason node
        if(nodes.getLength() > 0){
        	int len = nodes.getLength();
        	for(int i=0;i< len; i++){
        		 Node n = nodes.item(i);
        		 String nName = n.getLocalName();
        		 if("Reason".equalsIgnoreCase(nName)){
        			 //find soap:Text
        			 NodeList txtNodes = n.getChildNodes();
        			 int s = txtNodes.getLength();
        			 //find the xml:lang
        			 for(int j=0;j<s;j++){
        				 Node txtNode = txtNodes.item(j);
        				 // Text nodes, such as whitespace between elements, are skipped;
        				 // attributes are read only from the other child nodes.
        				 if(Node.TEXT_NODE != txtNode.getNodeType()){
        					 NamedNodeMap attris = txtNode.getAttributes();
        					 Node attriNode = attris.getNamedItemNS("http://www.w3.org/XML/1998/namespace","lang");
        					 if(attriNode != null){
        						 String locale = attriNode.getNodeValue();
        						 locale = locale.replaceAll("\\_", "-");
        						 ((AttrImpl)attriNode).setAttributeValue(locale);
        					 }//end of if(attriNode != null){
        				 }//if	
        			 }//end of for
        		 }//end if
        	}//end of for
        }

        soap.writeTo(baos);

        ByteArrayInputStream bain2 = new ByteArrayInputStream(baos.toByteArray());
        baos = new ByteArrayOutputStream();

        // Normalization reads the first serialization and writes a second buffer, and that second
        // buffer is what the caller receives.
        EBMS3MessagesUtil.SOAPEnvNormalizing(bain2, baos);
 
        return baos.toByteArray();
    }
    
    /**
     * Same as the private builder, but it takes the fault code as a QName and leaves xml:lang
     * values unchanged.
     */
    @Deprecated
    public static byte[] createSoapFaultAsByteArray(javax.xml.namespace.QName faultCodeQName, String faultString, String faultActor, String details) throws B2BException, SOAPException, IOException {
		SOAP soap = SOAPFactory.createSOAP();
		soap.setSOAPFault(faultCodeQName, faultString, faultActor, details);
		
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        soap.writeTo(baos);

        ByteArrayInputStream bain2 = new ByteArrayInputStream(baos.toByteArray());
        baos = new ByteArrayOutputStream();

        EBMS3MessagesUtil.SOAPEnvNormalizing(bain2, baos);
        return baos.toByteArray();
    }    

    /**
     * Only the first runtime error is packed. An S11Error gives a fault built with the default
     * protocol from faultcode, faultstring, actor and details. An S12Error gives a SOAP 1.2 fault
     * with code, reason, node, role and detail, plus the same xml:lang rewrite as the private
     * builder. Any other error type, an empty list or a null list throws InternalErrorException.
     */
    public static byte[] createSoapFaultAsByteArray(EBMS3IBMsgContext messageContext) throws B2BException, SOAPException, IOException {
		SOAP soap = null;
		
		if (messageContext.getRuntimeError() != null
	            && messageContext.getRuntimeError().size() > 0) {
			RuntimeError error = (RuntimeError) messageContext.getRuntimeError().get(0);
			
			if (error instanceof S11Error) {
				
				soap = SOAPFactory.createSOAP();
				S11Error soapError = (S11Error)error;
				soap.setSOAPFault(soapError.getFaultcode(), soapError.getFaultstring(), soapError.getActor(), soapError.getDetails());
					
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        soap.writeTo(baos);

		        ByteArrayInputStream bain2 = new ByteArrayInputStream(baos.toByteArray());
		        baos = new ByteArrayOutputStream();

		        EBMS3MessagesUtil.SOAPEnvNormalizing(bain2, baos);
		        return baos.toByteArray();
			} else if (error instanceof S12Error) {
	            soap = SOAPFactory.createSOAP("SOAP 1.2 Protocol");
	            
	            S12Error soapError = (S12Error) error;
	            soap.setSOAPFault(soapError.getCode(), 
	            		          soapError.getReason(), 
	            		          soapError.getNode(),
	            		          soapError.getRole(), 
	            		          soapError.getDetail());
	            
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
	            //get the soap:Fault
	            NodeList nodes = soap.getSOAPFault().getChildNodes();
	            
	            //find the soap:reason node
	            if(nodes.getLength() > 0){
	            	int len = nodes.getLength();
	            	for(int i=0;i< len; i++){
	            		 Node n = nodes.item(i);
	            		 String nName = n.getLocalName();
	            		 if("Reason".equalsIgnoreCase(nName)){
	            			 //find soap:Text
	            			 NodeList txtNodes = n.getChildNodes();
	            			 int s = txtNodes.getLength();
	            			 //find the xml:lang
	            			 for(int j=0;j<s;j++){
	            				 Node txtNode = txtNodes.item(j);
	            				 if(Node.TEXT_NODE != txtNode.getNodeType()){
	            					 NamedNodeMap attris = txtNode.getAttributes();
	            					 Node attriNode = attris.getNamedItemNS("http://www.w3.org/XML/1998/namespace","lang");
	            					 if(attriNode != null){
	            						 String locale = attriNode.getNodeValue();
	            						 locale = locale.replaceAll("\\_", "-");
	            						 ((AttrImpl)attriNode).setAttributeValue(locale);
	            					 }//end of if(attriNode != null){
	            				 }//if	
	            			 }//end of for
	            		 }//end if
	            	}//end of for
	            }

	            soap.writeTo(baos);

	            ByteArrayInputStream bain2 = new ByteArrayInputStream(baos.toByteArray());
	            baos = new ByteArrayOutputStream();

		        EBMS3MessagesUtil.SOAPEnvNormalizing(bain2, baos);
		 
		        return baos.toByteArray();
	            
			} else {
	        	throw new InternalErrorException("no soap error to pack");
	        }
		} else {
        	throw new InternalErrorException("no soap error to pack");
        }    	
    }    
}
