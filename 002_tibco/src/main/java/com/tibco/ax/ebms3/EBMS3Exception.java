package com.tibco.ax.ebms3;

import com.tibco.ax.ebxml.messages.EBXMLMessages;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Carries an error code, message, type (one of the *_ERROR constants), actor, detail and SOAP
 * fault code, plus an optional wrapped exception.
 */
public class EBMS3Exception extends Exception implements Serializable
{
	/**
	 * serialVersionUID that will not recomputed when this class is
	 * recompile. Remember to change this value anytime the structure
	 * of the class has really changed, in this case, this class
	 * attribute.
	 */
	private static final long serialVersionUID = 1L;

	protected Exception		mSub;

	protected String 	mErrorCode;

	protected String 	mErrorMsg;

	// 0: soapError; 1: digitalError; 2: MIMEError; 3: GeneralError
	protected int mErrorType;

	protected String 	mActor;
	protected String 	mDetail;

	protected String mSoapFaultCode;

	public static final int SOAP_ERROR = 0;

	public static final int DIGITAL_ERROR = 1;

	public static final int MIME_ERROR = 2;

	public static final int GENERAL_ERROR = 3;

	/**
	*	Constructor, with error code as first argument, error message
	*	as second argument and sub exception as third argument.
	*/
	public EBMS3Exception(String errorCode, StringBuffer errorMsg,
			Exception subexception)
	{
		// A null buffer becomes a null message, not the text "null".
		this(errorCode, (errorMsg == null) ? null : errorMsg.toString(), subexception);

	}

	public EBMS3Exception(String errorCode, String errorMsg,
			Exception subexception)
	{
		// The type defaults to GENERAL_ERROR; the SOAP fault code, actor and detail stay null.
		this(errorCode, errorMsg, null, null, null, GENERAL_ERROR, subexception);
	}

	public EBMS3Exception(String errorCode, String errorMsg,
			String actor,
			String detail,
			int messageType,
			Exception subexception)
	{
		this(errorCode, errorMsg, null, actor, detail, messageType, subexception);
	}

	public EBMS3Exception(String errorCode, String errorMsg,
			int errType,
			Exception subexception)
	{
		this(errorCode, errorMsg, null, null, null, errType, subexception);
	}

	public EBMS3Exception(String errorCode, String errorMsg,
			String MSoapFaultCode,
			String actor,
			String detail,
			int errType,
			Exception subexception)
	{
		// The message is errorMsg + ": " + the cause's message, or the cause's toString() when
		// that message is null. "Bad header" with cause "boom" gives "Bad header: boom". A null
		// errorMsg gives " boom", or just " " when there is no cause.
		super(((errorMsg == null) ? " " : (errorMsg + ": "))
				+ ( subexception == null ? ""
						: 	( subexception.getMessage() == null ?
								subexception.toString() : subexception.getMessage() ) ) );
		mSub = subexception;
		mErrorCode = errorCode;
		mErrorMsg = errorMsg;
		mErrorType = errType;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = MSoapFaultCode;
	}

	public EBMS3Exception(String errorCode, String errorMsg,
			String MSoapFaultCode,
			String actor, String detail,
			int errType)
	{
		this(errorCode, errorMsg, MSoapFaultCode, actor, detail, errType, null);
	}

	public EBMS3Exception(Exception subexception)
	{
		this(null, (String) null, subexception);

	}

	/**
	 *	Constructor, with the error message as the only argument.
	 */

	public EBMS3Exception(String message)
	{
		// Only the message is set here. The error code stays null and mErrorType stays 0, which
		// equals SOAP_ERROR, not GENERAL_ERROR.
		super(message);
		mSub = null;

	}

	/**
	 *	Constructor, with the error message as the only argument.
	 */

	public EBMS3Exception(StringBuffer message)
	{
		// message must not be null.
		super(message.toString());
		mSub = null;

	}

	/**
	 *  Print out the stack trace.  Given that we have a sub-exception
	 *  print the stack for that also.
	 */

	public void printStackTrace()
	{
		super.printStackTrace(System.err);
		// The wrapped exception's trace is printed after this one's, following a localized
		// separator line. The overloads below use the same order.
		if (mSub != null)
		{
			System.err.println(EBXMLMessages.getString("Message.EBXMLException.SubexceptionStack"));
			mSub.printStackTrace();

		}

	}

	/**
	 *  Print out the stack trace.  Given that we have a sub-exception
	 *  print the stack for that also.
	 *
	 *  @param  s   PrintStream object to send the stack trace to.
	 */

	public void printStackTrace(PrintStream s)
	{
		super.printStackTrace(s);
		if (mSub != null)
		{
			s.println(EBXMLMessages.getString("Message.EBXMLException.SubexceptionStack"));
			mSub.printStackTrace(s);

		}

	}

	/**
	 *  Print out the stack trace.  Given that we have a sub-exception
	 *  print the stack for that also.
	 *
	 *  @param  s   PrintWriter object to send the stack trace to.
	 */

	public void printStackTrace(PrintWriter s)
	{
		super.printStackTrace(s);
		if (mSub != null)
		{
			s.println(EBXMLMessages.getString("Message.EBXMLException.SubexceptionStack"));
			mSub.printStackTrace(s);

		}

	}

	/**
	 *  Get the sub-exception.
	 *
	 *  @return A reference to the sub exception that was saved, or null.
	 */

	public Exception getSubException()
	{
		return (mSub);

	}

	/**
	 * Gets the ErrorCode. The errorCode attribute for the ErrorList element.
	 * @return Returns a String
	 */
	public String getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Gets the ErrorMessage. The errorMessage attribute for the ErrorList element.
	 * @return Returns a String
	 */
	public String getErrorMsg() {
		return mErrorMsg;
	}

	/**
	 * For digitalError
	 * @return Returns whethet it is a DigitalError .
	 */

	public boolean isDigitalError() {
		// 1 is DIGITAL_ERROR.
		return mErrorType == 1;
	}


	public void setDigitalError(boolean digitalError) {
		if (digitalError)
			mErrorType = DIGITAL_ERROR;
		else if (mErrorType == DIGITAL_ERROR)
			mErrorType = GENERAL_ERROR;
	}


	public int getErrorType() {
		return mErrorType;
	}

	/**
	 * Gets the actor
	 * @return Returns a String
	 */
	public String getActor() {
		return mActor;
	}

	/**
	 * Sets the Actor
	 * @param actor The actor to set, it specifies the Party that has detect the error condition
	 */
	public void setActor(String actor) {
		mActor = actor;
	}

	/**
	 * Gets the detail
	 * @return Returns a String
	 */
	public String getDetail() {
		return mDetail;
	}

	/**
	 * Sets the detail.
	 * @param detail The detail to set.Specifies additional details for this message.
	 */
	public void setDetail(String detail) {
		this.mDetail = detail;
	}

	public String getMSoapFaultCode() {
		return mSoapFaultCode;
	}

	public void setMSoapFaultCode(String soapFaultCode) {
		mSoapFaultCode = soapFaultCode;
	}
}
