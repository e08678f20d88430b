/*
 * Wraps one SAAJ SOAPMessage, held in mMessage, and exposes envelope, header, body, fault and
 * attachment operations over it. The DOM or StAX subclasses that SOAPFactory picks supply element
 * insertion, fault building and the string form. The concrete methods here reach the envelope
 * through getSOAPPart().getEnvelope() or the body through getSOAPBody(), and they rethrow most
 * SAAJ SOAPExceptions as BCSOAPException. The message accessors dereference mMessage directly, so
 * setSOAPMessage or a subclass constructor must set it first. A separate list of SOAPTag objects
 * builds up through addTag for subclasses to read through getTags.
 */
package com.tibco.ax.fw.soap;

import com.tibco.ax.fw.runtime.bcws.impl.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This abstract class represents a SOAP message and contains all of
 * the methods for creating and modifying all types of SOAP messages.
 * It should not be instantiated. Use the <code>SOAPFactory.createSOAP()</code>
 * static method instead.
 *
 */
public abstract class SOAP {
    /**
     * The wrapped message, shared by every accessor here and by subclasses; setSOAPMessage
     * replaces it as a whole.
     */
    protected SOAPMessage mMessage;
    /**
     * Created lazily by addTag, so it stays null until the first tag is added.
     */
    protected Vector mTags;
    
    public SOAPMessage getSOAPMessage() {
        return this.mMessage;
    }
    
    public void setSOAPMessage(SOAPMessage message) {
        this.mMessage = message;
    }

    /**
     * The caller's QName carries the namespace and prefix, and a SAAJ failure is rethrown wrapped
     * with its cause.
     */
    public void addEnvelopeAttribute(QName name,String value) throws BCSOAPException{
        try{
            this.mMessage.getSOAPPart().getEnvelope().addAttribute(name,value);
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }
    
    public abstract void addEnvelopeAttribute(String attributeName, String attributeNamespace,
            String attributeValue, String namespacePrefix) throws BCSOAPException;

    public Iterator getEnvelopeAttributes() throws BCSOAPException{
        try{
            return this.mMessage.getSOAPPart().getEnvelope().getAllAttributes();
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }

    /**
     * A null or empty namespace selects a no-namespace QName. For example, ("id", "") looks up
     * plain id, while ("id", "urn:x") looks up {urn:x}id. SAAJ returns null when the attribute is
     * absent.
     */
    public String getEnvelopeAttribute(String attributeName, String attributeNamespace) throws BCSOAPException {
        try{
            QName attribute = null;
            if((attributeNamespace == null) || (attributeNamespace.length() == 0)){
                attribute = new QName(attributeName);
            } else {
                attribute = new QName(attributeNamespace,attributeName);
            }
            return this.mMessage.getSOAPPart().getEnvelope().getAttributeValue(attribute);
        }catch(SOAPException e){
            throw new BCSOAPException("Error retrieving attribute from soap message", e);
        }
    }
    
    public void addEnvelopeNamespace(String namespacePrefix,String namespaceURI) throws BCSOAPException{
        try{
            this.mMessage.getSOAPPart().getEnvelope().addNamespaceDeclaration(namespacePrefix,namespaceURI);
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }

    /**
     * Passes on SAAJ's result, which is true only when a declaration for that prefix existed on
     * the envelope and was removed.
     */
    public boolean removeEnvelopeNamespace(String namespacePrefix) throws BCSOAPException{
        try{
            return this.mMessage.getSOAPPart().getEnvelope().removeNamespaceDeclaration(namespacePrefix);
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }

    public Iterator getEnvelopeNamespacePrefixes() throws BCSOAPException{
        try{
            return this.mMessage.getSOAPPart().getEnvelope().getNamespacePrefixes();
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }
    
    public String getEnvelopeNamespaceURI(String prefix) throws BCSOAPException{
        try{
            return this.mMessage.getSOAPPart().getEnvelope().getNamespaceURI(prefix);
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }
    
    /**
     * In SAAJ, SOAPPart implements org.w3c.dom.Document, so the message's own part object is
     * returned as the document.
     */
    public Document getEnvelopeAsDocument(){
        return this.mMessage.getSOAPPart();
    }
    
    /**
     * Unlike its neighbours, this throws the raw SOAPException, which createSoapFault catches.
     */
    public SOAPEnvelope getSOAPEnvelope() throws SOAPException {
        return mMessage.getSOAPPart().getEnvelope();
    }    

    /**
     * On failure, prints the trace and throws a BCSOAPException. Its fault code is looked up from
     * the key and its fault string is the description, with the SAAJ message as the only
     * parameter. It passes no exception argument, so the exception carries only this text.
     */
    public SOAPHeader getSOAPHeader() throws BCSOAPException {
        SOAPHeader header=null;
        try{
            header = mMessage.getSOAPHeader();
        } catch (SOAPException e) {
            e.printStackTrace();
            String errorCode= Utils.getErrorCode("BCWS-193410");
            String[] params = {e.getMessage()};
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
            throw new BCSOAPException(errorCode, errorMsg, null, errorMsg,null);
        }
        return header;
    }
    
    public abstract void addHeaderElement(String elementXML) throws BCSOAPException;

    public abstract void addHeaderElement(InputStream elementStream) throws BCSOAPException;

    public abstract void addHeaderElement(Document element) throws BCSOAPException;

    public abstract void addHeaderElement(Element element) throws BCSOAPException;    

    public abstract void addHeaderAttribute(String attributeName,
            String attributeNamespace, String attributeValue, String namespacePrefix) throws BCSOAPException;

    public abstract Iterator getHeaderElements() throws BCSOAPException;
    
    public abstract String getHeaderElementsAsXML() throws BCSOAPException;

    public abstract void addBodyElement(String elementXML) throws BCSOAPException;    

    public abstract void addBodyElement(InputStream elementStream) throws BCSOAPException;

    public abstract void addBodyElement(Document element) throws BCSOAPException;    

    public abstract void addBodyElement(Element element) throws BCSOAPException;
    
    /**
     * Catches any Exception, not just SOAPException, and maps it to the same error key and fields
     * as getSOAPHeader.
     */
    public SOAPBody getSOAPBody() throws BCSOAPException {
        SOAPBody body=null;
        try{
            body = mMessage.getSOAPBody();
        }
        catch (Exception e) {
            e.printStackTrace();
            String errorCode= Utils.getErrorCode("BCWS-193410");
            String[] params = {e.getMessage()};
			String errorMsg = Utils.getErrorDescription("BCWS-193410", params);
            throw new BCSOAPException(errorCode, errorMsg, null, errorMsg,null);
        }
        return body;
    }    
        
    public abstract void addBodyAttribute(String attributeName,
            String attributeNamespace, String attributeValue, String namespacePrefix) throws BCSOAPException;

    public abstract Iterator getBodyElements() throws BCSOAPException;
    
    public abstract String getBodyElementsAsXML() throws BCSOAPException;
    
    /**
     * Declares the namespace on the Body element rather than on the envelope, so it is in scope
     * only inside the body.
     */
    public void addBodyNamespace(String namespacePrefix,String namespaceURI) throws BCSOAPException{
        try{
            this.mMessage.getSOAPBody().addNamespaceDeclaration(namespacePrefix,namespaceURI);
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }
    
    public Iterator getBodyNamespacePrefixes() throws BCSOAPException{
        try{
            return this.mMessage.getSOAPBody().getNamespacePrefixes();
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }
    
    public String getBodyNamespaceURI(String prefix) throws BCSOAPException{
        try{
            return this.mMessage.getSOAPBody().getNamespaceURI(prefix);
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }

    /**
     * Starts from fault code Client and a generic message, and replaces each one only with a
     * non-null value from e. For example, an exception with fault code Server and no fault string
     * yields Server plus the generic message, and a null e keeps both defaults.
     */
    public void createSoapFault(BCSOAPException e) throws BCSOAPException{
        try{
            String faultCode = "Client"; //If there is no exception object specified, Client is assumed
            String faultMsg = "Message could not be processed."; //generic error message
            
            if(e != null){
                if(e.getFaultCode() != null){
                    faultCode = e.getFaultCode();
                }
                if(e.getFaultString() != null){
                    faultMsg = e.getFaultString();
                }
            }
            
            //create the fault
            SOAPEnvelope se = this.getSOAPEnvelope();
            SOAPBody body = se.getBody();
            // The fault is added under the existing body, and any SOAPException from here or from
            // getSOAPEnvelope is wrapped together with its cause.
            SOAPFault sf = body.addFault();
            sf.setFaultCode(faultCode);
            sf.setFaultString(faultMsg);
            
        }catch(SOAPException se){
            throw new BCSOAPException("Failed to create SOAP Fault.",se);
        }
    }

    /**
     * Shortcut with fault code Server and no actor; the text becomes the fault string of the
     * abstract three-argument form.
     */
    public void addSoapFault(String detailErrorMessage){
        this.addSoapFault("Server",
                detailErrorMessage,
                (java.lang.String) null);
    }

    public abstract void addSoapFault(String faultCode,
            String faultString,
            String faultActor);

    /**
     * Shortcut that fixes fault code Server and fault string "Server Error" around the given
     * detail element.
     */
    public void addSoapFault(Element detailElement){
        this.addSoapFault(detailElement,
                "Server",
                "Server Error");
    }
    
    public abstract void addSoapFault(Element detailElement,
            String faultCode,
            String faultString);

    public abstract void addFaultDetailElement(String detailXML) throws BCSOAPException;
    
    public abstract void addFaultDetailElement(InputStream detailStream) throws BCSOAPException;
    
    public abstract void addFaultDetailElement(Document detail) throws BCSOAPException;
    
    public abstract void addAttachment (Attachment attachment);
    
    /**
     * Copies each attachment part into a new Attachment, in the message's order. A failure reading
     * any content aborts the whole listing. A null content ID leaves the Attachment's empty-string
     * default, and MIME headers are not copied. With no parts, it returns an empty enumeration.
     */
    public Enumeration getAttachments() throws BCSOAPException {
        Iterator attachmentItr = this.mMessage.getAttachments();
        Vector attachmentList = new Vector();
        while(attachmentItr.hasNext()){
            AttachmentPart attachmentPart = (AttachmentPart)attachmentItr.next();
            Attachment attachment = new Attachment();
            try {
                attachment.setContent(attachmentPart.getContent());
            } catch (SOAPException e) {
                e.printStackTrace();
                throw new BCSOAPException(e);
            }
            if (attachmentPart.getContentId() != null) {
                attachment.setContentID(attachmentPart.getContentId());
            }
            attachment.setContentType(attachmentPart.getContentType());
            attachmentList.add(attachment);
        }
        return attachmentList.elements();
    }

    /**
     * Returns the first part whose content ID equals contentId exactly, or null when none matches.
     * Parts without an ID never match, so a null contentId always yields null.
     */
    public Attachment getAttachment(String contentId) throws BCSOAPException {

        Iterator attachmentItr = this.mMessage.getAttachments();
        Attachment attachment = null;
        while(attachmentItr.hasNext()){
            AttachmentPart attachmentPart = (AttachmentPart)attachmentItr.next();
            try {
                if (attachmentPart.getContentId() != null && attachmentPart.getContentId().equals(contentId)) {
                    attachment = new Attachment();
                    attachment.setContent(attachmentPart.getContent());
                    attachment.setContentID(attachmentPart.getContentId());
                    attachment.setContentType(attachmentPart.getContentType());
                    return attachment;
                }
            } catch (SOAPException e) {
                e.printStackTrace();
                throw new BCSOAPException(e);
            }
        }
        return null;
    }
        
    /**
     * Appends even if an equal tag is already present, since a Vector keeps duplicates.
     */
    public void addTag(SOAPTag soapTag) {
        if (this.mTags == null) {
            this.mTags = new Vector();
        }
        this.mTags.add(soapTag);
    }
    
    /**
     * Returns null, not an empty iterator, when addTag was never called.
     */
    protected Iterator getTags() {
        return (mTags!=null)?mTags.iterator():null;    	
    }

    /**
     * saveChanges runs before writeTo so that pending edits reach the serialized form. A
     * SOAPException from either call is printed and passed on to the caller.
     */
    public void writeTo(OutputStream os) throws IOException, SOAPException {
        try {
            this.mMessage.saveChanges();
            mMessage.writeTo(os);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public MimeHeaders getMimeHeaders() {
        return this.mMessage.getMimeHeaders();
    }
    
    /**
     * Builds the QName of the Body element itself from its namespace URI, local name and prefix,
     * and returns null instead of throwing when SAAJ fails.
     */
    public QName getSOAPBodyQName() {
        QName qname;
		try {
			SOAPBody bod = this.mMessage.getSOAPBody();
			qname = new QName(bod.getNamespaceURI(), bod.getLocalName(), bod.getPrefix());
		} catch (SOAPException e) {
			return null;
		}
        return qname;
    }
    
    /**
     * This overload takes no prefix and returns the namespace URI of the envelope element itself,
     * or null on failure.
     */
    public String getEnvelopeNamespaceURI(){
        try {
            return this.mMessage.getSOAPPart().getEnvelope().getNamespaceURI();
        } catch (SOAPException e) {
            return null;
        }
    }
    
    public SOAPFault getSOAPFault() throws BCSOAPException{
        try{
            return this.mMessage.getSOAPBody().getFault();
        }catch(SOAPException e){
            throw new BCSOAPException(e);
        }
    }

    /**
     * Creates a Name in the SOAP 1.1 envelope namespace with no prefix. For example, "Server"
     * gives local name Server in that namespace. It returns null on failure.
     */
    public Name getFaultCode(String faultCode)
    {
        Name qname;
        try {
            qname = this.mMessage.getSOAPPart().getEnvelope ().createName(faultCode, null, "http://schemas.xmlsoap.org/soap/envelope/");
            return qname;
        } catch (SOAPException e) {
			return null;
		}
    }
    
    /**
     * Same as getFaultCode(String) with the local name fixed to Client.
     */
    public Name getFaultCodeClient()
    {
        Name qname;
        try {
            qname = this.mMessage.getSOAPPart().getEnvelope ().createName("Client", null, "http://schemas.xmlsoap.org/soap/envelope/");
            return qname;
        } catch (SOAPException e) {
			return null;
		}
    }
    
    
	/**
	 * The catch only rethrows, so any SOAPException reaches the caller unchanged.
	 */
	public boolean hasFault() throws SOAPException {
		try {
			return this.mMessage.getSOAPBody().hasFault();
		} catch (SOAPException ex ) {
			throw ex;
		}
	}
	
	/**
	 * Returns null when the body has no fault or SAAJ fails. The fault string and actor getters
	 * below follow the same hasFault-then-getFault pattern.
	 */
	public String getFaultCode() {
		String faultCode = null;
		try {
			if (hasFault())
				faultCode = getFault().getFaultCode();
		} catch (SOAPException ex) {
			
		}
		return faultCode;
	}
	
	public String getFaultString() {
		String faultString = null;
		try {
			if (hasFault())
				faultString = getFault().getFaultString();
		} catch (SOAPException ex) {
			
		}
		return faultString;
	}
	
	public String getFaultActor() {
		String faultActor = null;
		try {
			if (hasFault())
				faultActor = getFault().getFaultActor();
		} catch (SOAPException ex) {
			
		}
		return faultActor;
	}
	
	public abstract String getFaultDetailAsString();
	
	/**
	 * Prints the trace and returns null on failure instead of throwing. The three getters above
	 * call it only after hasFault returns true.
	 */
	protected SOAPFault getFault() {
		SOAPFault fault = null;
		try {
			fault = this.mMessage.getSOAPBody().getFault();
		} catch (SOAPException e) {
			e.printStackTrace();
			fault = null;
		}
		
		return fault;
	}
	
	/**
	 * Redeclared as abstract so that each subclass must supply its own string form.
	 */
	@Override
	public abstract String toString();
	
}
