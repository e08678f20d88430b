/*
 * Handles inbound ebXML messages after the transport layer receives them. fetchTransactionContext
 * lets the base class find the transaction context, then sets it up according to the message type.
 * A request resolves its operation from configuration, while other types reuse the operation
 * already stored and resurrect it. Both paths copy ack, non-repudiation, duplicate-elimination and
 * sequencing settings into the shared EBXMLTransactionContext, and both run two duplicate lookups.
 * validateAndLogMessageReceived validates the message and writes the received audit entry. It
 * reads the duplicate flags stored earlier, so its description only reflects duplicates after
 * fetchTransactionContext has run. auditLog, the advisory senders and getPrivateSmartRouteInfo all
 * work from the same mMessageContext and its current transaction context.
 */
package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.EBXMLException;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageValidationError;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLAuditTransactionContext;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.ebxml.runtime.exception.BANotFoundException;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.pf.EBXMLPFIBMSH;
import com.tibco.ax.ebxml.status.IStatusAccess;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Inbound handler that every method here drives through the inherited mMessageContext, cast to
 * EBXMLIBMsgContext, and its current transaction context, cast to EBXMLTransactionContext. A
 * context of another type makes these casts throw ClassCastException.
 */
public class EBXMLIBMSHService extends EBXMLPFIBMSH implements EBXMLConstants {
    

	private static final long serialVersionUID = 8171807313619398268L;

	public EBXMLIBMSHService(IBMessageContext context, BCTrace trace) {
        super(context, trace);
    }
    
    /**
     * Creates a new HTTP handler bound to this service on each call; the handler keeps the
     * back-reference.
     */
    protected IBMSH fetchHTTPHandler() {
        return new EBXMLIBHTTPHandler(this);
    }
    
	/**
	 * Cancels through the base class first, then drops the hibernation entry of the current
	 * transaction.
	 */
	@Override
	protected void prepareToCancelTransaction(String opID, int prevHints, BCTrace trace)  
	{
		super.prepareToCancelTransaction(opID, prevHints, trace);
		// Expects a non-null EBXMLTransactionContext to be current when a transaction is
		// cancelled.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
		
		// the hibernation item has to be removed when the transaction is cancelled
		trContext.removeHibernation(trace);
     }
    
    /**
     * Attaches the inbound message to its transaction and fills the transaction context from the
     * operation configuration and the message header. Any lookup or configuration failure ends in
     * BANotFoundException, usually after an EBXMLMessageValidationError has been recorded on the
     * message context.
     */
    @Override
    protected void fetchTransactionContext(String execStateID, int prevHints, BCTrace trace) throws GtwyException 
    {
        EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
        
        // The base lookup runs first; every later step needs the current transaction context it
        // provides.
        try
        {
            super.fetchTransactionContext(execStateID, prevHints, trace);
        }
        catch(GtwyException e)
        {
            // Turns the numeric message type into a readable name for the error text. For example,
            // type 2 gives "Receipt Acknowledgment", and a type with no case here, such as 5,
            // leaves the parameter empty.
            String param = "";
            switch(messageContext.getMessageType())
            {
            case 0: param = "request"; break;
            case 1: param = "MSH Acknowledgment"; break;
            case 2: param = "Receipt Acknowledgment"; break;
            case 3: param = "response"; break;
            case 4: param = "Error List"; break;
            case 6: param = "Exception"; break;
            default: break;
            }
            String [] params = {param};
            // The base GtwyException is not chained; only the error code and the formatted
            // description reach the caller.
            String  errorCode = EBXMLUtil.getErrorCode("EBXML-173607");
            String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173607", params);
            
            throw new BANotFoundException(errorCode, errorMsg);
        }
        
        // For a reply, the operation info stored when the original message was handled is picked
        // up here. For a request it is replaced below by a fresh lookup.
        EBXMLTransactionContext trContext = (EBXMLTransactionContext)messageContext.getCurrentTransactionContext();
        
        EBXMLOperationInfo opInfo = trContext.getOperationInfo();
        
        IConfigReader reader = mMessageContext.getConfigReader();
    	switch(messageContext.getMessageType())
        {
        	case 0:
        		// A non-negative sequence number marks the conversation as sequenced. For example,
        		// 0 sets sequenced and -1 clears it.
        		if(messageContext.getSequenceNo() >= 0)
        			trContext.setSequenced(true);
        		else
        			trContext.setSequenced(false);
        	  
        		try
        		{
        		    // The operation is chosen from the sender, receiver, service type, service,
        		    // action and direction in the header. Both a null result and an EBXMLException
        		    // lead to the same EBXML-173103 failure, with error kinds "ValueNotRecognized"
        		    // and "Unknown" respectively.
        		    opInfo = EBXMLUtil.resolveWhatOperationToUse(reader,messageContext.getFromParticipant(), 
        		    		messageContext.getToParticipant(), messageContext.getServiceType(), messageContext.getService(), 
                            messageContext.getAction(),messageContext.getDirection());
        		  
        		    if(opInfo != null) // set operation info
        		    {
            			trContext.setOperationInfo(opInfo);
            			
            			// set the timer as per action options if it is configured, otherwise default timer
            			int pd = opInfo.getRequestAction().getPersistDuration();
            			if(pd > 0) {
            				trContext.setHibernationTimeout(pd * 60 * 1000L);
            			}
            			else {
            				trContext.setHibernationTimeout(90000L);
            			}
            			
            			// "always" forces an ack, "perMessage" follows the flag in the received
            			// header, and any other value turns acks off.
            			if(opInfo.getRequestAction().getAckRequested().equals("always"))
            			{
            			    trContext.setRequestAckRequested(true);
            			}
            			else if(opInfo.getRequestAction().getAckRequested().equals("perMessage"))
            			{
            			    trContext.setRequestAckRequested(messageContext.isAckRequested());
            			}
            			else
            			{
            			    trContext.setRequestAckRequested(false);
            			}
            			
            			// The constant is on the left, so a null requireNrAck setting simply
            			// counts as not signed.
            			if("always".equals(opInfo.getRequestAction().getRequireNrAck()))
            			    trContext.setAckSigned(true);
            			else if("perMessage".equals(opInfo.getRequestAction().getRequireNrAck()))
            			    trContext.setAckSigned(messageContext.isAckRequireSigned());
            			else
            			    trContext.setAckSigned(false);
                    	
            			
            			if(opInfo.getRequestAction().getAckRequested().equals("always"))
            			{
            			    trContext.setRequestAckRequested(true);
            			}
            			else if(opInfo.getRequestAction().getAckRequested().equals("perMessage"))
            			{
            			    trContext.setRequestAckRequested(messageContext.isAckRequested());
            			}
            			else
            			{
            			    trContext.setRequestAckRequested(false);
            			}
            			
            			// "never" and "always" override the header; any other configured value
            			// defers to the message's own duplicate-elimination flag.
            			if(opInfo.getRequestAction().getDupElimination().equals("never"))
            			{
            			    trContext.setDupElimination(false);
            			}
            			else if(opInfo.getRequestAction().getDupElimination().equals("always"))
        		    	{
        		    	    trContext.setDupElimination(true);
        		    	}
            			else
            			{
            			    // the per-message setting decides
            			    trContext.setDupElimination(messageContext.isDupElimination());
            			}
        		    	
            			// These identifiers and the original timestamp are kept so later replies
            			// and acks in this conversation can be correlated. The request came from
            			// the partner, so the host is not the initiator.
            			trContext.setRequestMessageID(messageContext.getMessageID());
            			trContext.setConversationID(messageContext.getConversationID());
            			trContext.setHostInitiated(false);
            			trContext.setInitiatorSequenceNo(messageContext.getSequenceNo());
            			trContext.setOriginalMessageDateTime(messageContext.getTimeStamp());
                    	
            			// The protocol binding is looked up with the receiving host first and the
            			// sending partner second.
            			trContext.setNrEnabled(
                    			reader.getProtocolBinding(messageContext.getToParticipant(), messageContext.getFromParticipant()).isNREnabled()
                    		);
                    	
            			// The payload is held on the transaction context, so it stays available
            			// after the message object is released during validation.
            			trContext.setPayload(messageContext.getPayload());
        		    }
        		    else // cannot identify incoming operation
        		    {
        		        // Builds text such as "Host 'H' not configured to receive operation 'S/A'
        		        // from partner 'P'". It becomes the single parameter of the EBXML-173103
        		        // description, and the variable is then overwritten with that description.
        		        String errorMsg = new StringBuilder()
        				.append("Host '")
        				.append(messageContext.getToParticipantName())
        				.append("' not configured to receive ")
        				.append("operation '")
        				.append(messageContext.getService())
        				.append("/")
        				.append(messageContext.getAction())
        				.append("' from partner '")
        				.append(messageContext.getFromParticipantName())
        				.append("'")
        				.toString();
        		        
                        String[] params = {errorMsg};
                        String  errorCode = EBXMLUtil.getErrorCode("EBXML-173103");
                        errorMsg = EBXMLUtil.getErrorDescription("EBXML-173103", params);
                        
                        // XPointer that tells the partner which header element caused the error,
                        // here the MessageData block.
                        String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" +
		"xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";
                        
                        // The validation error is recorded on the message context before the
                        // exception leaves, so both carry the same code and parameters.
                        RuntimeError error = new EBXMLMessageValidationError("EBXML-173103",
						                                                     params, "ValueNotRecognized",
						                                                     "Error", errLoc, params[0]);
		          messageContext.addRuntimeError(error);
                        throw new BANotFoundException(errorCode, errorMsg);
        		    }
        		}
        		catch(EBXMLException e)
        		{
          		    String errorMsg = new StringBuilder()
    				.append("Host '")
    				.append(messageContext.getToParticipantName())
    				.append("' not configured to receive ")
    				.append("operation '")
    				.append(messageContext.getService())
    				.append("/")
    				.append(messageContext.getAction())
    				.append("' from partner '")
    				.append(messageContext.getFromParticipantName())
    				.append("'")
    				.toString();
          		    
                    String[] params = {errorMsg};
                    String  errorCode = EBXMLUtil.getErrorCode("EBXML-173103");
                    errorMsg = EBXMLUtil.getErrorDescription("EBXML-173103", params);
                    
                    String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" +
					"xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";
                    
                    RuntimeError error = new EBXMLMessageValidationError("EBXML-173103",
				                                                         params, "Unknown",
				                                                         "Error", errLoc, params[0]);
      		          messageContext.addRuntimeError(error);
                    throw new BANotFoundException(errorCode, errorMsg);
        		}
        		
        		break;
        	// An MSH acknowledgment must belong to a known operation. If none is stored, the error
        	// location points at RefToMessageId, the field that failed to match.
        	case 1:
        		if(opInfo != null)
        		{
        		    opInfo.resurrect();
        		}
        		else
        		{
        		    String[] params = {"MSH Acknowledgment"};
        		    String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" +
    						"xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData" +
    						"/eb:RefToMessageId)";
        		    RuntimeError error = new EBXMLMessageValidationError("EBXML-173607",
				                                                         params, "Unknown",
				                                                         "Error", errLoc, params[0]);
        		    messageContext.addRuntimeError(error);
        		    
                    throw new BANotFoundException(EBXMLUtil.getErrorCode("EBXML-173607"), 
                            EBXMLUtil.getErrorDescription("EBXML-173607", params));
        		}
        		break;
        	// A receipt acknowledgment follows the same rule as an MSH acknowledgment, with its
        	// own label in the error parameters.
        	case 2:
        	    if(opInfo != null)
        	    {
        	        opInfo.resurrect();
        	    }
        	    else
        	    {
        		    String[] params = {"ReceiptAcknowledgment"};
        		    String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" +
    						"xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData" +
    						"/eb:RefToMessageId)";
        		    RuntimeError error = new EBXMLMessageValidationError("EBXML-173607",
				                                                         params, "Unknown",
				                                                         "Error", errLoc, params[0]);
        		    messageContext.addRuntimeError(error);
        		    
                    throw new BANotFoundException(EBXMLUtil.getErrorCode("EBXML-173607"), 
                            EBXMLUtil.getErrorDescription("EBXML-173607", params));
        	    }
        	    break;
        	    
        	// A response must match a stored operation that defines a response action; its ack,
        	// non-repudiation and duplicate settings come from that response action rather than
        	// the request action.
        	case 3:
        	    if(opInfo != null)
        	    {
        	        opInfo.resurrect();

            		// Without a configured response action, none of the response settings below
            		// can be read, so the message is rejected before any of them are touched.
            		if (opInfo.getResponseAction() == null)
            		{
    			String[] params = {"UNKNOWN"};
    			String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";

    			RuntimeError error = new EBXMLMessageValidationError("EBXML-173103",
			    		params, "Unknown",
			    		"Error", errLoc, params[0]);
    			messageContext.addRuntimeError(error);
                throw new BANotFoundException(EBXMLUtil.getErrorCode("EBXML-173103"),
                		EBXMLUtil.getErrorDescription("EBXML-173103", params));
            		}
        	        
               		if(messageContext.getSequenceNo() >= 0)
            			trContext.setSequenced(true);
            		else
            			trContext.setSequenced(false);


            		// The response's own message ID is stored separately from the request message
            		// ID kept when the request arrived.
            		trContext.setConversationID(messageContext.getConversationID());
            		trContext.setResponseMessageID(messageContext.getMessageID());
            		if(opInfo.getResponseAction().getAckRequested().equals("always"))
            		{
            			trContext.setResponseAckRequested(true);
            		}
            		else if(opInfo.getResponseAction().getAckRequested().equals("perMessage"))
            		{
            			trContext.setResponseAckRequested(messageContext.isAckRequested());
            		}
            		else
            		{
            			trContext.setResponseAckRequested(false);
            		}

            		if("always".equals(opInfo.getResponseAction().getRequireNrAck()))
            			trContext.setAckSigned(true);
            		else if("perMessage".equals(opInfo.getResponseAction().getRequireNrAck()))
            			trContext.setAckSigned(messageContext.isAckRequireSigned());
            		else
            			trContext.setAckSigned(false);

            		if(opInfo.getResponseAction().getDupElimination().equals("never"))
            		{
            			trContext.setDupElimination(false);
            		}
            		else if(opInfo.getResponseAction().getDupElimination().equals("always"))
       		    	{
       		    	    trContext.setDupElimination(true);
       		    	}
           			else
           			{
           			    // the per-message setting decides
           			    trContext.setDupElimination(messageContext.isDupElimination());
           			}


            		// check if action name matches that of the consumed message
              		// Checking service type if it is in response opInfo

            		String serviceType = "";
            		// A missing service type is compared as an empty string. For example, a
            		// configured null against a header without service type gives
            		// StringUtils.equals(null, "") == false, so the response is rejected unless
            		// the relaxed check is on.
            		if(messageContext.getServiceType() != null )
            			serviceType = messageContext.getServiceType();
            		
            		// The responder sequence number is only taken when action, service and (unless
            		// relaxed) service type agree with the stored operation; otherwise
            		// EBXML-173103 is raised.
            		if(opInfo.getResponseAction().getActionName().equals(messageContext.getAction()) &&
            			opInfo.getService().equals(messageContext.getService()) && 
            			(EBXMLUtil.sIsIBServiceTypeCheckRelaxed(reader) || StringUtils.equals(opInfo.getServiceType(), serviceType)))
            		{
            			trContext.setResponderSequenceNo(messageContext.getSequenceNo());
            		} 
                	else
            		{
            			String[] params = {"UNKNOWN"};
            			String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" +
            					"xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";

            			RuntimeError error = new EBXMLMessageValidationError("EBXML-173103",
     				                                                         params, "Unknown",
 				                                                         "Error", errLoc, params[0]);
            			messageContext.addRuntimeError(error);
                        throw new BANotFoundException(EBXMLUtil.getErrorCode("EBXML-173103"),
                        		EBXMLUtil.getErrorDescription("EBXML-173103", params));
            		}
            	}
                else
                {
        		    // No stored operation for a response is reported against RefToMessageId with
        		    // the label "RESPONSE".
        		    String[] params = {"RESPONSE"};
        		    String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" +
	    						"xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData" +
	    						"/eb:RefToMessageId)";
        		    RuntimeError error = new EBXMLMessageValidationError("EBXML-173607",
					                                                         params, "Unknown",
					                                                         "Error", errLoc, params[0]);
        		    messageContext.addRuntimeError(error);

        		    throw new BANotFoundException(EBXMLUtil.getErrorCode("EBXML-173607"), 
                            EBXMLUtil.getErrorDescription("EBXML-173607", params));
                    
                }
        		break;
        	// Error lists and exceptions resurrect the operation when one is stored but are
        	// accepted without one, so opInfo may still be null below.
        	case 4:
        		if(opInfo != null)
        		{
        		    opInfo.resurrect();
        		}
        		break;
        	case 6:
        		if(opInfo != null)
        		{
        		    opInfo.resurrect();
        		}
        		break;
        	default:
        		break;
        }
        
        
        // now set the shared part of TransactionContext
        
        trContext.setTpDomain(messageContext.getFromDomain());
        // For an inbound message the sender is the trading partner and the receiver is the host,
        // so the from-fields fill the partner side and the to-fields fill the host side.
        trContext.setTpId(messageContext.getFromID());
        trContext.setHostDomain(messageContext.getToDomain());
        trContext.setHostId(messageContext.getToID());
        trContext.setSpecificationID(messageContext.getCAPId());
        trContext.setReferences(messageContext.getReferences());
        
        // Operation details are copied to the message context only when an operation is known. An
        // error list or exception without one leaves them unset.
        if(opInfo != null) {
        	 messageContext.setOperationID(opInfo.getOpID());
        	 messageContext.setOrgnization(opInfo.getOrgnization());
             messageContext.setBusinessProcess(opInfo.getBusinessProcess());
             messageContext.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
             messageContext.setTransactionName(opInfo.getTransactionName());
        }
    
        
        // The duplicate result is stored on the message context and read later by
        // validateAndLogMessageReceived. Only a new message gets the "Received" status and is
        // added to the transaction's message IDs.
        messageContext.setDuplicated((dupDetect(messageContext.getAuditContext(), messageContext, trace)));
        if (!messageContext.isDuplicated()){
            IStatusAccess isa = StatusDBAccess.getInstance();
            try {
    			isa.storeStatusInfo(messageContext.getMessageId(), "Received");
    			trContext.addMessageID(messageContext.getMessageId());
    		} catch (B2BException e) {
    			// A failure to store the status is traced only, so it never stops the inbound
    			// flow.
    			trace.error(e);
    		}
        }
        
    }
    
    
    /**
     * Performs no check and always accepts; the actual validation runs in
     * validateAndLogMessageReceived.
     */
    public boolean validateMessage(String execStateID, int prevHints, BCTrace trace)
    {
        return true;
    }

    /**
     * The hibernation key is the RefToMessageId of the incoming message, so a reply is matched by
     * the ID of the message it refers to.
     */
    public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace)
    {
    	EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
    	return messageContext.getRefToMessageID();
    }

    
    /**
     * Both participant lookups ignore the profile store and return what the message context
     * already holds.
     */
    public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace)
    {
        return mMessageContext.getFromParticipant();
    }
        
    
    public IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace)
    {
        return mMessageContext.getToParticipant();
    }
    
    
    /**
     * Validates the parsed message, checks that the partner may use this transport, and writes the
     * received audit entry.
     */
    @Override
    protected void validateAndLogMessageReceived(String execStateID, int prevHints, BCTrace trace)
    {
        Object data = mMSHHandler.getMessageReceived(trace);
        EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
        EBXMLTransactionContext trContext = (EBXMLTransactionContext)messageContext.getCurrentTransactionContext();
        
        // Both validation passes need the parsed message, so it is cleared only after
        // postValidate; later code must not expect getMessage to return it.
        messageContext.getMessage().validate(messageContext);
        messageContext.getMessage().postValidate(messageContext);
        messageContext.setMessage(null); // Can release to save memory
        
        
        int messageType = messageContext.getMessageType();
    	// A partner not configured for the transport is audited, traced and given to
    	// sCleanupStream, and then rejected with an InternalErrorException whose code is "500".
    	if (!EBXMLUtil.checkTransport(mMSType, messageContext.getFromParticipant(), messageContext.getToParticipant())){
    		String errorMsg = new StringBuilder()
							.append("Partner '")
							.append(messageContext.getFromParticipant().getName())
							.append("' not configured to send message on transport '")
							.append(mMSTypeFlavor).append("'")
							.toString();
    		this.auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
            trace.error(errorMsg);
            InternalErrorException gre = new InternalErrorException("500", errorMsg);
    		trace.trace(gre);
    		RuntimeUtils.sCleanupStream(data, true);
    		throw gre;
    	}
    	
    	// The description code depends on the message type; see
    	// getIBMessageReceivedStateDescription.
    	String description = EBXMLUtil.getLogDescription(getIBMessageReceivedStateDescription(messageType), null);
    	
    	
        
        // When an asynchronous exception MSH ack is pending, the transaction is flagged as failed
        // and the entry is logged with status "ERROR" instead of "PENDING".
        if (trContext.isNeedASyncExceptionMshAck())
        {
            trContext.setErrorOccur(true);
            auditLog((getIBMessageReceivedState(messageType)),
                "ERROR",
                description, data, trace);
        }
        else
        {
        	// A duplicate is only described as such when duplicate elimination is also on;
        	// otherwise it is logged like a new message.
        	if (messageContext.isDuplicated() && messageContext.isDupElimination()){
        		
        		String msgType = EBXMLUtil.getEBXMLMsgType(((EBXMLIBMsgContext) messageContext));
        		String[] params = {msgType, " received dup message."};
        		description = EBXMLUtil.getInfoDescription("EBXML-171102", params);
        		
        	}
        		
        	 auditLog((getIBMessageReceivedState(messageType)),
                     "PENDING",
                     description, data, trace);
        }
    }
    
    
    /**
     * No DMZ confirmation is needed, so it always reports success.
     */
    public boolean handleDMZConfirmation(String execStateID, int prevHints, BCTrace trace)
    {
    	return true;
    }
    
    /**
     * Builds the reply context for an asynchronous reply through the runtime extension of the
     * message's protocol. A null reply leaves mMsgReplyContext untouched.
     */
    @Override
    protected void createReplyContext(MessageData asyncReply, BCTrace trace){
        if (asyncReply != null){
            String protocolName = mMessageContext.getProtocolName();
            RuntimeExtension ext;
            try {
                ext = RuntimeExtension.sFetchExtension(protocolName);
            } catch (GtwyException e) {
                trace.trace(BCTraceLevel.DEBUG, e);
                String errorMsg = "Could not fetch RuntimeExtension for protocol '" + protocolName + "'";
                try {
                    boolean includeMessage = mMessageContext.getConfigReader().getIncludeMessageIntoLog();
                    LostAndFound.sLogIt(null, "ACK_TO_TP", errorMsg, asyncReply, (IBMessageContext)mMessageContext, includeMessage, trace);
                } catch (B2BException ex) {
                    trace.error(ex.getMessage());
                    trace.trace(BCTraceLevel.DEBUG, ex);
                }
                throw new GtwyRuntimeException(errorMsg, e);
            }
            mMsgReplyContext = ext.createIBMsgReplyContext(asyncReply, (IBMessageContext)mMessageContext);
        }
    }
    
    /**
     * Maps the state and description to their ebXML forms and updates the current audit state and
     * aux fields before writing. It then hands over the message content and sets up
     * non-repudiation logging.
     */
    @Override
    public void auditLog(String state, String status, String description, Object msgData, BCTrace trace){

        
        state = EBXMLUtil.getEBXMLState(state, mMessageContext);
        description = EBXMLUtil.getLogAckDescription(state, description, mMessageContext);      
        
        setCurrentAuditState(state);
        setAuditAuxData();
        
        boolean hostInitiates = false;
        
        // Any missing context counts as partner-initiated.
        if (mMessageContext != null && mMessageContext.getCurrentTransactionContext() != null &&
        		((EBXMLTransactionContext)((IBMessageContext)mMessageContext).getCurrentTransactionContext()).isHostInitiated()){
        	hostInitiates = true;
        }
        
        Object data = null;
        
        // A MessageData that holds a file reference is audited from a stream on that file. If
        // opening the file fails, the bare file name is logged instead so the audit entry is still
        // written.
        if (msgData != null && msgData instanceof MessageData){
            if(((MessageData)msgData).isMsgAReference())
            {
                String fileName = ((MessageData)msgData).getMsgReference();
                try
                {
                    data = new BufferedFileInputStream(fileName, false);
                }
                catch (Exception ex)
                {
                    data = (Object)fileName;
                    String errorMsg = "Error Audit Log in get Message Reference , details: " + ex.getMessage();
                    trace.error(errorMsg);
                    trace.error(ex);
                }
            } else {
            	data = ((MessageData)msgData).getMessage();
            }
        } else {
            data = msgData;
        }
        
        // The sequence number is passed as text, so an unsequenced value of -1 appears as "-1".
        EBXMLUtil.auditLog(mMessageContext, state, status, description, data, null, null, ((EBXMLIBMsgContext)mMessageContext).getSequenceNo() + "",  hostInitiates, trace);
        
        try {
			// NR setup follows the audit write, and its errors are only traced, so a failure here
			// cannot undo the audit entry.
			EBXMLUtil.setupNR(state, status, description, mMessageContext, trace, hostInitiates, null);
		} catch (Exception ex) {
			
			String errorMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}
    }
    
    /**
     * Fills the aux audit fields with the tracking ID, current action, current service and CAP id.
     * It does nothing unless the transaction context, audit context and audit entry all exist.
     */
    private void setAuditAuxData(){
    	if (mMessageContext.getCurrentTransactionContext() == null || mMessageContext.getAuditContext() == null || mMessageContext.getAuditEntry() == null)
    		return;
    	mMessageContext.getAuditContext().setAUX2(((EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext()).getTrackingID());
    	mMessageContext.getAuditEntry().setAux3(((EBXMLIBMsgContext)mMessageContext).getCurrentAction());
		mMessageContext.getAuditEntry().setAux4(((EBXMLIBMsgContext)mMessageContext).getCurrentService());
    	mMessageContext.getAuditContext().setAUX5(((EBXMLIBMsgContext) mMessageContext).getCAPId());
    }
    
	/**
	 * The own-ID check runs first; because of the short-circuit, a hit there skips the
	 * reference-ID check and its entry is never added.
	 */
	protected boolean dupDetect(AuditTransactionContext auditContext, Object msg, BCTrace trace){
		return dupDetectEx1(auditContext, msg, trace) || dupDetectEx2(auditContext, msg, trace);
	}
	
	 /**
	  * Looks for an earlier message with the same RefToMessageId and label, meaning a second reply
	  * to the same original message. Requests return false at once, without a database lookup and
	  * without adding an entry.
	  */
	 protected boolean dupDetectEx2(AuditTransactionContext auditContext, Object msg, BCTrace trace)
	    {
	    	
	    	// Ensures a transaction context exists, since the entry is added to it after the
	    	// lookup.
	    	if (mMessageContext.getCurrentTransactionContext() == null)
	    	{
	    		mMessageContext.createTransactionContext(trace);
	    	}
	        EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)msg;
	        ILogAccess logHandle = mMessageContext.getAuditHandle();
	        String msgType = "";
	        boolean duplicate = false;    
	        
	        try
	        {
	            DupDetectionTransactionEntry dupTransEntry = DbAccessFactory.createDupDetectTransactionEntry();
	            dupTransEntry.setProtocolName("ebXML");
	            dupTransEntry.setProtocolVersion(auditContext.getProtocolVersion());
	            dupTransEntry.setInstallationName(auditContext.getInstallationName());
	            
	            // The current audit context ID goes into aux5 so a later match can lead back to
	            // this transaction.
	            dupTransEntry.setAux5Value(auditContext.getContextID());
	            
	            switch(messageContext.getMessageType())
		        {
		        	case 0:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("Request");
		        		msgType = "Request";
		        		return false; //no dup detection for inbound Request
		        	
		        	case 1:
		        		dupTransEntry.setMsg(messageContext.getRefToMessageID());
		        		dupTransEntry.setAux1("MshAck");
		        		dupTransEntry.setAux1Value("MshAck");
		        		msgType = "MshAck";
		        		break;
		        	case 2:
		        		dupTransEntry.setMsg(messageContext.getRefToMessageID());
		        		dupTransEntry.setAux1("Receipt");
		        		dupTransEntry.setAux1Value("Receipt");
		        		msgType = "Receipt";
		        		break;
		        	case 4:
		        		dupTransEntry.setMsg(messageContext.getRefToMessageID());
		        		dupTransEntry.setAux1("Error");
		        		dupTransEntry.setAux1Value("Error");
		        		break;
		        	case 3:
		        		dupTransEntry.setMsg(messageContext.getRefToMessageID());
		        		dupTransEntry.setAux1("Response");
		        		dupTransEntry.setAux1Value("Response");
		        		msgType = "Response";
		        		break;
		        	case 6:
		        		dupTransEntry.setMsg(messageContext.getRefToMessageID());
		        		dupTransEntry.setAux1("Exception");
		        		dupTransEntry.setAux1Value("Exception");
		        		msgType = "Exception";
		        		break;
		        	default:
		        		break;
		        }
	            
				duplicate = logHandle.dupDetect(dupTransEntry);
				
				EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
				// The entry is kept on the transaction with false, unlike the entry from
				// dupDetectEx1, which is added with true.
				trContext.addDupTransactionEntry(dupTransEntry, false);
				
				if (duplicate){
					
					// On a hit, the audit context is moved to the original transaction's context
					// ID; if none is found, the audit context is left as it is.
					EBXMLDupDetectAccessImpl dupImpl = EBXMLDupDetectAccessImpl.getInstance();
					String contextID = dupImpl.retrieveContextID(auditContext, dupTransEntry, trace);
					   
					if (contextID != null){
						((EBXMLAuditTransactionContext)auditContext).setTransID(contextID);
						((EBXMLAuditTransactionContext)auditContext).changeState();
					}
				}
				
				
	        }
	        catch (B2BException e)
	        {
	        	// Lookup errors are traced only; if dupDetect itself throws, duplicate stays false
	        	// and the message is handled as new.
	        	trace.error(e);
	        }
	        
	        return duplicate;
	    }
	
	 /**
	  * Looks for an earlier message with the same own MessageId, for every message type including
	  * requests. The entry also becomes the message fingerprint.
	  */
	 protected boolean dupDetectEx1(AuditTransactionContext auditContext, Object msg, BCTrace trace)
	    {
	    	if (mMessageContext.getCurrentTransactionContext() == null)
	    	{
	    		// The transaction context is created on demand here too, because dupDetect may
	    		// call this before any context exists.
	    		mMessageContext.createTransactionContext(trace);
	    	}
	        EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)msg;
	        ILogAccess logHandle = mMessageContext.getAuditHandle();
	        String msgType = "";
	        boolean duplicate = false;    
	        
	        try
	        {
	            DupDetectionTransactionEntry dupTransEntry = DbAccessFactory.createDupDetectTransactionEntry();
	            dupTransEntry.setProtocolName("ebXML");
	            dupTransEntry.setProtocolVersion(auditContext.getProtocolVersion());
	            dupTransEntry.setInstallationName(auditContext.getInstallationName());
	            
	            dupTransEntry.setAux5Value(auditContext.getContextID());
	            
	            switch(messageContext.getMessageType())
		        {
		        	case 0:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("Request");
		        		msgType = "Request";
		        		break;
		        	case 1:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("MshAck");
		        		msgType = "MshAck";
		        		break;
		        	case 2:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("Receipt");
		        		msgType = "Receipt";
		        		break;
		        	case 4:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("Error");
		        		break;
		        	case 3:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("Response");
		        		msgType = "Response";
		        		break;
		        	case 6:
		        		dupTransEntry.setMsg(messageContext.getMessageID());
		        		dupTransEntry.setAux1Value("Exception");
		        		msgType = "Exception";
		        		break;
		        	default:
		        		break;
		        }
	            
				duplicate = logHandle.dupDetect(dupTransEntry);
				
				EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
				// The fingerprint is set before the match result is acted on, so it is recorded
				// for new and duplicate messages alike.
				mMessageContext.setFingerPrint(dupTransEntry);
				trContext.addDupTransactionEntry(dupTransEntry, true);
				
				if (duplicate){
					
					EBXMLDupDetectAccessImpl dupImpl = EBXMLDupDetectAccessImpl.getInstance();
					String contextID = dupImpl.retrieveContextID(auditContext, dupTransEntry, trace);
					   
					// A hit moves the audit context to the original transaction when its context
					// ID can be found, as in dupDetectEx2.
					if (contextID != null){
						((EBXMLAuditTransactionContext)auditContext).setTransID(contextID);
						((EBXMLAuditTransactionContext)auditContext).changeState();
					}
				}
				
				
	        }
	        catch (B2BException e)
	        {
	        	trace.error(e);
	        }
	        
	        return duplicate;
	    }
    
    /**
     * Error advisories carry the private smart-route info, which is null when no operation is
     * known.
     */
    @Override
    protected void sendAdvisory(String statusCode, String statusMsg, String details, BCTrace trace) {
        EBXMLUtil.sIBSendErrorAdvisory((IBMessageContext)mMessageContext, statusCode, statusMsg, details, getSmartRouteInformation(null, trace), trace);   
    }    
    
    /**
     * Maps the message type to the audit state; any type without a case, such as 5, keeps the
     * default "REQUEST_FROM_TP".
     */
    @Override
    protected String getIBMessageReceivedState(int msgType) {
        String state = "REQUEST_FROM_TP";
        switch(msgType) {
        case 0:
            state = "REQUEST_FROM_TP";
            break;    
        case 1:
            state = "ACK_FROM_TP";
            break;    
        case 2:
            state = "RECEIPT_FROM_TP";
            break;    
        case 3:
            state = "RESPONSE_FROM_TP";
            break;
        case 6:
            state = "EXCEPTION_FROM_TP";
            break;
        case 4:
            state = "ERROR_FROM_TP";
            break;
        default:
                
        }
        
        return state;            
        
    }
    
    
    /**
     * Maps the message type to the code of its log description; any type without a case gets the
     * request code.
     */
    private String getIBMessageReceivedStateDescription(int msgType) {
        String state = "EBXML-170171";
        switch(msgType) {
        case 0:
            state = "EBXML-170171";
            break;    
        case 1:
            state = "EBXML-170189";
            break;    
        case 2:
            state = "EBXML-170172";
            break;    
        case 3:
            state = "EBXML-170166";
            break;
        case 6:
            state = "EBXML-170173";
            break;
        case 4:
            state = "EBXML-170198";
            break;
        default:
                
        }
        
        return state;    
    }    
    
    /**
     * Sends the formatted message to the private process. A transport failure is traced and
     * swallowed, so advisory delivery never fails the caller.
     */
    private void sendRVtoPP(RequestMsgData formattedBoMsg, String execStateID, int prevHints, BCTrace trace) 
    {
        try
        {
            BoCommunicator.sSendMsg(formattedBoMsg, mMessageContext, null,  trace);
        }
        catch(RuntimeTransportException ex)
        {
            String errorMsg = "Error sending inbound message to private process, details: " + ex.getMessage();
            trace.error(errorMsg);
            trace.error(ex);
        }
    }
 
   
    
    /**
     * Always sends the advisory first, then records the state as the current audit state unless
     * the inbound flow has already reached it.
     */
    @Override
    public void ebXMLAuditLogForError(String state, String errorCode, String errorMsg, BCTrace trace)
	{
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext)mMessageContext;

		sendAdvisory(errorCode, errorMsg, ibMsgContext.getDetails() ,trace);
		
		if(inboundStateReached(state))
			return;
		
		setCurrentAuditState(state);
	}    
    
    /**
     * Sends a status advisory to the private process for signal and fault messages. Requests and
     * responses get no status code, so nothing is sent for them.
     */
    @Override
    public void sendAdvisoryToPP(String execStateID, int prevHints, BCTrace trace)
    {
    	EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
    	String statusCode = null;
    	String statusMsg = null;
    	
        switch(messageContext.getMessageType())
        {
            case 1: 
                // Acks and receipts name the referenced message ID in their info description.
                String[] params = {messageContext.getRefToMessageID()};
                statusCode = EBXMLUtil.getErrorCode("EBXML-171653");
                statusMsg = EBXMLUtil.getInfoDescription("EBXML-171653", params);
	            break;
	        case 2:
	            params = new String[] {messageContext.getRefToMessageID()};
	            statusCode = EBXMLUtil.getErrorCode("EBXML-171651");
	            statusMsg = EBXMLUtil.getInfoDescription("EBXML-171651", params);
	            break;
	        case 4:
	            params = new String[1];
	            // The parameter joins severity and first code, e.g. "Error,First error
	            // Code=ValueNotRecognized".
	            params[0] = messageContext.getErrorList().getSeverity() + ",First error Code=" + messageContext.getErrorList().getFirstErrorCode();
	            statusCode = EBXMLUtil.getErrorCode("EBXML-173613");
	            statusMsg = EBXMLUtil.getErrorDescription("EBXML-173613", params);
	            break;
	        case 5:
	            // Without a SOAP fault the description is formatted with null parameters;
	            // otherwise it takes code, role, actor and fault string in that order.
	            params = null;
	            if (messageContext.getSOAPFault()!=null){
		            params = new String[4];
		            params[0] = messageContext.getSOAPFault().getFaultCode();
		            params[1] = messageContext.getSOAPFault().getFaultRole();
		            params[2] = messageContext.getSOAPFault().getFaultActor();
		            params[3] = messageContext.getSOAPFault().getFaultString();
	            }
	            statusCode = EBXMLUtil.getErrorCode("EBXML-173612");
	            statusMsg = EBXMLUtil.getErrorDescription("EBXML-173612", params);
	            break;
	        case 6: 
	            // The second parameter is the business exception reason, or an empty string if
	            // there is none.
	            params = new String[] {messageContext.getRefToMessageID(), ""};
	            if (messageContext.getBusinessException() != null) {
	                params[1] = messageContext.getBusinessException().getReason();
	            }
	            // A null exception type and "receiptExcepiton" share code EBXML-173651,
	            // "acceptanceException" maps to EBXML-173652, and any other type maps to
	            // EBXML-173650.
	            if (messageContext.getExceptionType() == null) {
	                statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
	                statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", params);
	            }
	            else if (messageContext.getExceptionType().equals("receiptExcepiton")) {
                    statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
                    statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", params);
	            }
	            else if (messageContext.getExceptionType().equals("acceptanceException")) {
                    statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
                    statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", params);
                }
	            else {
	                statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
                    statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", params);
	            }
	            break;
	        default:
	            break;
        }
        
        // The advisory goes out on "ADVISORY.SIGNALS" only when one of the cases above chose a
        // status code.
        if(statusCode != null)
        {
            RequestMsgData advisoryBoMsg = EBXMLUtil.formatAdvisoryBoMsgData(
            	messageContext, messageContext, this,
                statusCode, statusMsg, "ADVISORY.SIGNALS", 
                execStateID, prevHints, trace);
            sendRVtoPP(advisoryBoMsg, execStateID, prevHints, trace);
        }        
                
    }
    
    /**
     * Builds routing info for the private process from the current operation. It returns null when
     * there is no transaction context or operation, for example for an error list without a stored
     * operation.
     */
    protected PrivateRequestInfo getPrivateSmartRouteInfo() {
    	IBMessageContext mc = (IBMessageContext) this.getMessageContext();
    	EBXMLTransactionContext tc = (EBXMLTransactionContext) mc.getCurrentTransactionContext();
    	
    	if(mc == null || tc == null || tc.getOperationInfo() == null) 
    		return null;
    	
    	boolean inited = tc.isHostInitiated();
    	String protocol = tc.getProtocolName();
    	// Names stored on the transaction context take priority; the message context names are
    	// only the fallback.
    	String fromName = tc.getFromPartnerName() == null ? mc.getFromParticipantName() : tc.getFromPartnerName();
    	String toName = tc.getToPartnerName() == null ? mc.getToParticipantName() : tc.getToPartnerName();
    	String opId = tc.getOperationInfo().getOpID();
    	String direction = inited ? "outbound" : "inbound";
    	String host = tc.getHostName();
    	boolean flag = false;
    	
    	// The host is expected on the from side when it initiated and on the to side otherwise;
    	// flag is set when it is not there.
    	if(inited) { // init by host from outbound request
    		if(!fromName.equals(host))
    			flag = true;
    	}
    	else { // init by partner from inbound request
    		if(!toName.equals(host))
    			flag = true;
    	}
    	
    	// swap so that the names are given from the host's point of view
    	if(flag) {
    		String s = null;
    		s = fromName;
    		fromName = toName;
    		toName = s;
    	}
    	
    	PrivateRequestInfo pri = 
    		new PrivateRequestInfo(protocol, fromName, toName, direction, opId);
    	
    	return pri;
    }
    
}
