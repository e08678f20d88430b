/*
 * Parses and writes ebXML business signals, meaning receipt acknowledgements and exception
 * signals, as XML through JAXB. Every parse and write uses the JAXB context from
 * EBMS3MessagesUtil. The receipt builder takes parties from the inbound message context, and roles
 * and process details from the transaction context's operation info. The exception builders all
 * start from createDefaultException, which fills the common header from the transaction context.
 * packageReceiptException and packageAcceptanceException then set the exception type, reason and
 * message. The class has no fields, so calls share no state beyond the JAXB context.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.Exception;
import com.tibco.ax.ebms3.ebxmltags.MessagePartNRInformation;
import com.tibco.ax.ebms3.ebxmltags.NonRepudiationInformation;
import com.tibco.ax.ebms3.ebxmltags.PartyInfoType;
import com.tibco.ax.ebms3.ebxmltags.ProcessSpecificationInfoType;
import com.tibco.ax.ebms3.ebxmltags.ReceiptAcknowledgement;
import com.tibco.ax.ebms3.ebxmltags.ReferenceType;
import com.tibco.ax.ebms3.ebxmltags.RoleType;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * The class is for parsing and packaging the business signals, including EBMS3
 * Exception signal and Receipt Acknowledgement
 */
public class EBMS3BusinessSignals {

    /**
     * Parses a Receipt Acknowledgement
     * @param source The InputStream containing a Receipt Acknowledgement
     * @return a ReceiptAcknowledgement object
     * @throws EBMS3ParseException
     */
    public ReceiptAcknowledgement parseReceiptAcknowledgement(
            InputStream source) throws EBMS3ParseException {
    	// The cast assumes the document's root maps to ReceiptAcknowledgement; any other root type
    	// fails with a ClassCastException, not an EBMS3ParseException.
    	ReceiptAcknowledgement ack = (ReceiptAcknowledgement) jaxbUnMarshal(source);
    	return ack;
    }

    /**
     * Packages a Receipt Acknowledgement
     * @param os The outputStream where the Receipt Acknowledgement message 
     * is written
     * @param receiptAcknowledgment
     * @throws EBMS3BuildException
     */
    public void packageReceiptAcknowledgement(
            OutputStream os, ReceiptAcknowledgement receiptAcknowledgment)
            throws EBMS3BuildException {
        jaxbMarshal(os, receiptAcknowledgment);
    }
    
    /**
     * The context must be both an EBMS3IBMsgContext and an EBMS3InboundMsgInterface. The inbound
     * sender becomes the receipt's To party with the responding role, and the inbound receiver
     * becomes the From party with the initiating role.
     */
    public void packageReceiptAcknowledgement(
            OutputStream os, MessageContext messageContext, boolean needSigned) throws EBMS3BuildException{
        EBMS3IBMsgContext ebXMLIBMsgContext = (EBMS3IBMsgContext)messageContext;
        
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)ebXMLIBMsgContext.getCurrentTransactionContext();
        EBMS3OperationInfo opInfo = trContext.getOperationInfo();
        
        ReceiptAcknowledgement receiptAcknowledgment = new ReceiptAcknowledgement();
        
        PartyInfoType partyInfo = new PartyInfoType();
        partyInfo.setValue(ebXMLIBMsgContext.getFromID());
        partyInfo.setType(ebXMLIBMsgContext.getFromDomain());
        
        RoleType roleType = new RoleType();
        roleType.setName(opInfo.getRespondingRole());
        // For example, service "urn:svc" and role "Buyer" give the href "urn:svc#Buyer".
        roleType.setHref(opInfo.getService() + "#"+ opInfo.getRespondingRole());
        
        receiptAcknowledgment.setToRole(roleType);
        receiptAcknowledgment.setToPartyInfo(partyInfo);
        
        // A new object is needed because the first one is already attached as the To party;
        // setting values on it would change that party.
        partyInfo = new PartyInfoType();
        partyInfo.setValue(ebXMLIBMsgContext.getToID());
        partyInfo.setType(ebXMLIBMsgContext.getToDomain());
        
        roleType = new RoleType();
        roleType.setName(opInfo.getInitiatingRole());
        roleType.setHref(opInfo.getService() + "#"+ opInfo.getInitiatingRole());
        
        receiptAcknowledgment.setFromRole(roleType);
        receiptAcknowledgment.setFromPartyInfo(partyInfo);
        
        receiptAcknowledgment.setThisMessageDateTime(EBMS3MessagesUtil.getCurentTime(new Date()));
        receiptAcknowledgment.setOriginalMessageIdentifier(ebXMLIBMsgContext.getMessageID());
        // The receipt time is the current time, while the original time comes from the inbound
        // context's timestamp, read as epoch milliseconds.
        receiptAcknowledgment.setOriginalMessageDateTime(EBMS3MessagesUtil.getCurentTime(new Date(((EBMS3InboundMsgInterface)messageContext).getTimeStamp())));

        NonRepudiationInformation nonRepudiationInformation = new NonRepudiationInformation();
        EBMS3InboundMsgInterface ebXMLInboundMsgInterface  = (EBMS3InboundMsgInterface)messageContext;
        // For a signed message, each signature reference that has a URI becomes one
        // non-repudiation entry. For an unsigned message, each message part identifier becomes one
        // entry instead.
        if(ebXMLInboundMsgInterface.isSigned())
        {
            List<ReferenceType> list = ((EBMS3InboundMsgInterface)messageContext).getReferences();
            Iterator<ReferenceType> i = list.iterator();
            while (i.hasNext()) 
            {
            	ReferenceType referenceType = (ReferenceType) i.next();
            	// References with a null or empty URI are skipped.
            	if(referenceType.getURI()!=null&&referenceType.getURI().length()>0)
            	{
            		MessagePartNRInformation messagePartNRInformation = new MessagePartNRInformation();
            		messagePartNRInformation.setReference(referenceType);
            		nonRepudiationInformation.getMessagePartNRInformation().add(messagePartNRInformation);
            	}
            }
        }
        else
        {
            String[] messagePartIdentifier = ebXMLInboundMsgInterface.getMessagePartIdentifier();
            if (messagePartIdentifier != null && messagePartIdentifier.length > 0) 
            {
                for(int i = 0; i < messagePartIdentifier.length; i++)
                {
                    MessagePartNRInformation messagePartNRInformation = new MessagePartNRInformation();
                    // EBMS3AttachementID adds the "cid:" prefix only when the id lacks it: "part1"
                    // becomes "cid:part1", while "cid:part1" stays as it is.
                    messagePartNRInformation.setMessagePartIdentifier(new EBMS3AttachementID(messagePartIdentifier[i]).toString());
                    nonRepudiationInformation.getMessagePartNRInformation().add(messagePartNRInformation);
                }
            }
        }
        // The element is set only when at least one entry exists. If the signed references all
        // lack URIs, or an unsigned message has no part identifiers, the receipt carries no
        // NonRepudiationInformation.
        if(!nonRepudiationInformation.getMessagePartNRInformation().isEmpty()){
        	receiptAcknowledgment.setNonRepudiationInformation(nonRepudiationInformation);
        }
        
        ProcessSpecificationInfoType processSpecificationInfo = new ProcessSpecificationInfoType();
        processSpecificationInfo.setName(opInfo.getBusinessProcess());
        // The service value serves as both the href and the uuid, and the type is the literal
        // "simple"; createDefaultException builds the same block.
        processSpecificationInfo.setHref(opInfo.getService());
        processSpecificationInfo.setInstanceVersion(opInfo.getBusinessProcessVersion());
        processSpecificationInfo.setType("simple");
        processSpecificationInfo.setUuid(opInfo.getService());
        receiptAcknowledgment.setProcessSpecificationInfo(processSpecificationInfo);
        jaxbMarshal(os, receiptAcknowledgment);
	}
    /**
     * Parses an Exception
     * @param source The InputStream which contains an Exception message
     * @return an Exception object
     * @throws EBMS3ParseException
     */
    public Exception parseException(InputStream source) throws EBMS3ParseException {
    	// As with receipts, a root of any other type fails the cast with a ClassCastException.
    	Exception exception = (Exception)jaxbUnMarshal(source);
        return exception;
    }    

    /**
     * Packages an Exception
     * @param os The outputStream where the Exception is written
     * @param exception
     * @throws EBMS3BuildException
     */
    public void packageException(OutputStream os, 
    		Exception exception)
            throws EBMS3BuildException {
        jaxbMarshal(os, exception);
    }
    
    /**
     * A new Unmarshaller is made on each call, so calls share only the JAXBContext.
     */
    private Object jaxbUnMarshal(InputStream source) throws EBMS3ParseException
    {
    	try{
            JAXBContext jc = EBMS3MessagesUtil.getJAXBContext();
            Unmarshaller u = jc.createUnmarshaller();
            // no DTDs or external entities in incoming signals
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // Reading through the XMLStreamReader makes the factory's DTD and external-entity
            // settings apply to the parse.
            return  u.unmarshal(xif.createXMLStreamReader(source));
        }catch(JAXBException e){
        	e.printStackTrace();
        	// Both failure kinds are printed and then wrapped as EBMS3ParseException; stream
        	// errors are first wrapped in a JAXBException, so callers see one exception shape.
        	throw new EBMS3ParseException(e);
        }catch(XMLStreamException e){
        	e.printStackTrace();
        	throw new EBMS3ParseException(new JAXBException(e));
        }
    }
    
    private void jaxbMarshal(OutputStream os, Object obj) throws EBMS3BuildException
    {
    	try{
            JAXBContext jc = EBMS3MessagesUtil.getJAXBContext();
            Marshaller marshaller = jc.createMarshaller();
            // This property is specific to the JAXB reference implementation; a provider that
            // rejects it throws PropertyException, a JAXBException, which surfaces as
            // EBMS3BuildException.
            marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new EBMS3NamespacePrefixMapper());
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(obj, os);
        }catch(JAXBException e){
           throw new EBMS3BuildException(e);
        }
    }	

	/**
	 * Builds the header shared by all exception signals: the trading partner is the To party with
	 * the responding role, and the host is the From party with the initiating role. The original
	 * message identifier and time come from the transaction's request, not from the current
	 * message.
	 */
	private Exception createDefaultException(MessageContext messageContext) throws EBMS3BuildException{
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)messageContext.getCurrentTransactionContext();
        EBMS3OperationInfo opInfo = trContext.getOperationInfo();
    	Exception exception = new Exception();
    	PartyInfoType partyInfo = new PartyInfoType();
    	partyInfo.setValue(trContext.getTpId());
    	// A stored domain of "NULL" becomes an empty type; for example, "NULL" gives "" and "DUNS"
    	// gives "DUNS".
    	partyInfo.setType("NULL".equals(trContext.getTpDomain())?"":trContext.getTpDomain());
    	RoleType roleType = new RoleType();
    	roleType.setName(opInfo.getRespondingRole());
    	roleType.setHref(opInfo.getService() + "#"+ opInfo.getRespondingRole());
    	exception.setToRole(roleType);
    	exception.setToPartyInfo(partyInfo);
    	partyInfo = new PartyInfoType();
    	partyInfo.setValue(trContext.getHostId());
    	partyInfo.setType("NULL".equals(trContext.getHostDomain())?"":trContext.getHostDomain());
    	roleType = new RoleType();
    	roleType.setName(opInfo.getInitiatingRole());
    	roleType.setHref(opInfo.getService() + "#"+ opInfo.getInitiatingRole());
    	exception.setFromRole(roleType);
    	exception.setFromPartyInfo(partyInfo);
    	exception.setThisMessageDateTime(EBMS3MessagesUtil.getCurentTime(new Date()));
    	exception.setOriginalMessageIdentifier(trContext.getRequestMessageID());
    	exception.setOriginalMessageDateTime(EBMS3MessagesUtil.getCurentTime(new Date(trContext.getOriginalMessageDateTime())));
    	
        ProcessSpecificationInfoType processSpecificationInfo = new ProcessSpecificationInfoType();
        processSpecificationInfo.setName(opInfo.getBusinessProcess());
        processSpecificationInfo.setHref(opInfo.getService());
        processSpecificationInfo.setInstanceVersion(opInfo.getBusinessProcessVersion());
        processSpecificationInfo.setType("simple");
        processSpecificationInfo.setUuid(opInfo.getService());
        exception.setProcessSpecificationInfo(processSpecificationInfo);
    	return exception;
	}

	public void packageGeneralException(OutputStream os, MessageContext messageContext) throws EBMS3BuildException{
		// The context must therefore be an EBMS3OBMsgContext, as the acceptance path requires.
		packageAcceptanceException(os,messageContext);
	}
	
	public void packageReceiptException(
			OutputStream os, MessageContext messageContext) throws EBMS3BuildException{
		EBMS3InboundMsgInterface ebXMLIBMsgContext = null;
		// Only inbound and sync-reply contexts are accepted; both branches perform the same cast,
		// and any other context throws before the exception is built.
		if(messageContext instanceof IBMessageContext)
		{
			ebXMLIBMsgContext = (EBMS3InboundMsgInterface) messageContext;;
		}else if(messageContext instanceof EBMS3SyncReplyContext)
		{
			ebXMLIBMsgContext = (EBMS3InboundMsgInterface) messageContext;;
		}else{
			throw new EBMS3BuildException("unsupported message context when creating ReceiptExcetption");
		}
		Exception exception = createDefaultException(messageContext);
		// With no runtime errors, the signal keeps only the default header and has no type, reason
		// or message.
		if(ebXMLIBMsgContext.getRuntimeError() != null && ebXMLIBMsgContext.getRuntimeError().size() > 0)
		{
            Iterator<RuntimeError> i = ebXMLIBMsgContext.getRuntimeError().iterator();
            while (i.hasNext()) 
            {	
            	// Each error is cast to EBMS3BusinesssError, so any other RuntimeError in the list
            	// throws a ClassCastException. Each pass overwrites the fields, so the last
            	// error's reason and message win, and the type is always the receipt type
            	// "Syntax".
            	EBMS3BusinesssError ebXMLBusinesssError = (EBMS3BusinesssError) i.next();
            	exception.setExceptionMessage(ebXMLBusinesssError.getExceptionMessage());
            	exception.setReason(ebXMLBusinesssError.getReason());
            	Exception.ExceptionType exceptionType = new Exception.ExceptionType();
            	exceptionType.setReceiptException("Syntax");
            	exception.setExceptionType(exceptionType);
            }
		}
		jaxbMarshal(os, exception);		
	}

	public void packageAcceptanceException(
			OutputStream os, MessageContext messageContext) throws EBMS3BuildException{
		Exception exception = createDefaultException(messageContext);
		EBMS3OBMsgContext ebXMLOBMsgContext = (EBMS3OBMsgContext)messageContext;
		// The status code is compared without regard to case against the code looked up for
		// "EBMS3-173652". A match gives acceptance type "Business"; any other code gives a general
		// exception with an empty value. Both branches take the reason from the status message and
		// the exception message from the response.
		if(ebXMLOBMsgContext.getStatusCode().equalsIgnoreCase(EBMS3Util.getErrorCode("EBMS3-173652")))
		{
        	Exception.ExceptionType exceptionType = new Exception.ExceptionType();
        	exceptionType.setAcceptanceException("Business");
        	exception.setExceptionType(exceptionType);
        	exception.setReason(ebXMLOBMsgContext.getStatusMsg());
        	exception.setExceptionMessage(ebXMLOBMsgContext.getResponse());
		}else{
        	Exception.ExceptionType exceptionType = new Exception.ExceptionType();
			exceptionType.setGeneralException("");
			exception.setExceptionType(exceptionType);
        	exception.setReason(ebXMLOBMsgContext.getStatusMsg());
        	exception.setExceptionMessage(ebXMLOBMsgContext.getResponse());
		}
		jaxbMarshal(os, exception);		
	}


}
