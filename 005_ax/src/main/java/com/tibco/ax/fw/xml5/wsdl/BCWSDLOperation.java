package com.tibco.ax.fw.xml5.wsdl;

import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.WsOperation;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.WsOperationReference;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation;

/**
 * This class encapsulates the BC Operation and internally holds the 'WsOperation', 'WsOperationReference' and 'WsSoapOperation' instances.
 *  
 *
 */
public class BCWSDLOperation {
	
	/**
	 * These are set only by the protected constructor. With the public no-arg constructor the
	 * getters below that read them have nothing to work on.
	 */
	BCWSDL							 mBCWSDL;
	WsOperation						 mOperation;
	WsOperationReference			 mOperationReference;
	WsSoapOperation					 mSoapOperation;
	
	// BCWSDL properties.
	String							 mSoapAction;
	String							 mOperationType;
	BCWSDLAction					 mRequestAction;
	BCWSDLAction					 mResponseAction;

	// constructor.
	public BCWSDLOperation()
	{
		
	}
	
	protected BCWSDLOperation(BCWSDL bcwsdl, WsOperation operation, WsOperationReference operationReference, WsSoapOperation soapOperation)
	{
		mBCWSDL = bcwsdl;
		mOperation = operation;
		mOperationReference = operationReference;
		mSoapOperation = soapOperation;
	}
	
	// constants for identifying the operation type
	static final String				BCSOAP_HEADER_OPERATION_TYPE_NOTIFY			= "notify";
	static final String				BCSOAP_HEADER_OPERATION_TYPE_SYNC_RR		= "syncRequestReply";	
	
	/** Retrieves the operation name. * */
	public String getName() {
		return mOperation.getLocalName();
	}
	
	/** Retrieves the SOAP Action. **/
	public String getSOAPAction() {
		return mSoapOperation.getSoapAction();
	}
	
    /** Sets the SOAP Action. **/
    public void setSOAPAction(String soapAction) {
        mSoapAction = soapAction;
    }

	/**
	 * Retrieves the operation type.
	 * Supported values for operation type are notify and syncRequestReply 
	 */
	public String getOperationType() {
		// The type is derived from the WSDL itself: any output message means syncRequestReply, and
		// none means notify.
		WsOperationMessage[] outputMessages = mOperation.getMessages(WsMessageKind.OUTPUT);
		if (outputMessages.length>0)
		{
			return BCSOAP_HEADER_OPERATION_TYPE_SYNC_RR;
		}
		return BCSOAP_HEADER_OPERATION_TYPE_NOTIFY;
	}

	/** Sets the operation type. * */
	public void setOperationType(String type) {
		mOperationType = type;
	}

	/** Retrieves the supported doc and header format. Always XML. **/
	public String getDocAndHeaderFormat() {
		return "XML";
	}
	
    /** Retrieves the BCWSDLAction for the Request Action/Message. **/
	public BCWSDLAction getRequestAction() {

		// Despite the variable name, these are the input messages. Only the first is used, and an
		// operation with none throws ArrayIndexOutOfBoundsException.
		WsOperationMessage[] outputMessages = mOperation.getMessages(WsMessageKind.INPUT);
		BCWSDLAction wsdlAction = new BCWSDLAction(mBCWSDL, outputMessages[0], mOperationReference);
		return wsdlAction;
	}

    /** Sets the BCWSDLAction for the Request Action/Message. **/
	public void setRequestAction(BCWSDLAction requestAction) {
		mRequestAction = requestAction;
	}

    /** Retrieves the BCWSDLAction for the Response Action/Message. **/
	public BCWSDLAction getResponseAction() {
		WsOperationMessage[] outputMessages = mOperation.getMessages(WsMessageKind.OUTPUT);
		// A notify operation has no output message, so it has no response action and null is
		// returned.
		if (outputMessages.length==0)
		{
			return null;
		}
		BCWSDLAction wsdlAction = new BCWSDLAction(mBCWSDL, outputMessages[0], mOperationReference);
		return wsdlAction;
	}

    /** Sets the BCWSDLAction for the Response Action/Message. **/
	public void setResponseAction(BCWSDLAction responseAction) {
		mResponseAction = responseAction;
	}
}
