package com.tibco.ax.fw.xml5.wsdl;

/**
 * This class encapsulates the operation entity.
 *  
 *
 */
public class BCWSDLMutableOperation {
	
	/** BCWSDL properties. * */
	protected String			mOperationName;
	/**
	 * The exporter compares this only with TYPE_NOTIFY. Any other value makes it build a response,
	 * which then needs a response action.
	 */
	protected int				mOperationType;
	
	protected BCWSDLMutableAction	mRequestAction;
	protected BCWSDLMutableAction	mResponseAction;
	protected String			mSoapAction;
	

	public BCWSDLMutableOperation(String operationName, int operationType) {
		mOperationName = operationName;
		mOperationType = operationType;
	}

	/** Retrieves the operation name. * */
	public String getName() {
		return mOperationName;
	}

    /** Sets the SOAP Action. **/
    public void setSoapAction(String action) {
        mSoapAction = action;
    }

    /** Retrieves the SOAP Action. **/
    public String getSoapAction() {
    	return  mSoapAction;
    }
	
    /** Sets the BCWSDLMutableAction for the Request Action/Message. **/
    public void setRequestAction(BCWSDLMutableAction requestAction) {
    	// Changes the given action: an unnamed action is named "request". That name becomes part
    	// of the generated message name. A null argument throws NullPointerException.
    	if(requestAction.getName() == null){
    		requestAction.setName("request");
    	}
        mRequestAction = requestAction;
    }
    
	/** Retrieves the BCWSDLMutableAction for the Request Action/Message. * */
	public BCWSDLMutableAction getRequestAction() {
		return mRequestAction;
	}

	/**
	 * Sets the BCWSDLMutableAction for the Response Action/Message.
	 * @param responseAction 
	 */
	public void setResponseAction(BCWSDLMutableAction responseAction) {
    	// An unnamed response action is named "response", with the same effects as in
    	// setRequestAction.
    	if(responseAction.getName() == null){
    		responseAction.setName("response");
    	}
		mResponseAction = responseAction;
	}

	/** Retrieves the BCWSDLMutableAction for the Response Action/Message. * */
	public BCWSDLMutableAction getResponseAction() {
		return mResponseAction;
	}
		
	// constants for specifying the operation type
	public static final int		TYPE_NOTIFY					= 0;
	/**
	 * Only TYPE_NOTIFY changes behaviour in the exporter: it suppresses the response message.
	 */
	public static final int		TYPE_SYNC_RR				= 1;
}
