/*
 * Defines the checked exception used by the ebXML code. It carries an error code, a message, one
 * of four error-type constants, and an optional SOAP fault code, actor and detail. Most
 * constructors chain into the seven-argument one, which builds the Exception message from the
 * error text and the wrapped exception and then stores every field. The wrapped exception is kept
 * separately so that each printStackTrace overload can print its trace after this one's. Setters
 * let callers change the actor, detail, fault code and digital flag after construction.
 */
package com.tibco.ax.ebxml;

import com.tibco.ax.ebxml.messages.EBXMLMessages;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Exception carrying an ebXML error code, error message, error type and
 * optional SOAP fault details (fault code, actor, detail).
 */
public class EBXMLException extends Exception implements Serializable
{

	private static final long serialVersionUID = 1L;
	/**
	 * Wrapped cause, printed after this exception's own trace; null when nothing was wrapped.
	 */
	protected Exception mSub;
    protected String mErrorCode;
    protected String mErrorMsg;
    /**
     * Holds one of the four constants below. The one-argument String and StringBuffer constructors
     * leave it at 0, which equals SOAP_ERROR, while the other constructors that take no type set
     * GENERAL_ERROR.
     */
    protected int mErrorType;
    protected String mActor;
    protected String mDetail;
    protected String mSoapFaultCode;
    public static final int SOAP_ERROR = 0;
    public static final int DIGITAL_ERROR = 1;
    public static final int MIME_ERROR = 2;
    public static final int GENERAL_ERROR = 3;

    /**
     * A null buffer is passed on as a null message instead of being dereferenced.
     */
    public EBXMLException(String errcode, StringBuffer errstr, Exception sub) {
        this(errcode, errstr == null ? null : errstr.toString(),sub);
    }

    public EBXMLException(String errcode, String errstr, Exception sub) {
        this(errcode, errstr, null, null, null, GENERAL_ERROR, sub);
    }
    
    public EBXMLException(String errcode, String errstr, String actor, String detail,
	                  int errortype, Exception sub) {
	this(errcode, errstr, null, actor, detail, errortype, sub);
    }
    
    public EBXMLException(String errcode, String errstr, int errortype, Exception sub) {
	this(errcode, errstr, null, null, null, errortype, sub);
    }

    /**
     * The message is the error text plus ": " followed by the cause's message, or by its toString
     * when that message is null. For example, errstr "Bad header" with a cause whose message is
     * "EOF" gives "Bad header: EOF". With a null errstr the text starts with one space, and with
     * both null the message is a single space.
     */
    public EBXMLException(String errcode, String errstr, String soapFaultCode, String actor, String detail,
	    int errortype, Exception sub) {
super((errstr == null ? " " : errstr + ": ") + (sub == null ? "" : 
        (sub.getMessage() == null ? sub.toString() : sub.getMessage())));
mSub = sub;
mErrorCode = errcode;
mErrorMsg = errstr;
mErrorType = errortype;
mDetail = detail;
mActor = actor;
mSoapFaultCode = soapFaultCode;
}


    public EBXMLException(String errcode, String errstr, String soapFaultCode, String actor, String detail,
	    int errortype) {
        this(errcode, errstr, soapFaultCode, actor, detail, errortype, null);
    }

    /**
     * Wraps a cause with no code or text, so the message is a space followed by the cause's
     * message.
     */
    public EBXMLException(Exception sub) {
        this(null, (String)null, sub);
    }

    public EBXMLException(String a) { super(a); mSub = null; }
    /**
     * Unlike the buffer constructor that takes a code, a null buffer here throws
     * NullPointerException when toString is called.
     */
    public EBXMLException(StringBuffer a) { super(a.toString()); mSub = null; }

    /**
     * Prints this trace to System.err. If a cause was wrapped, it then prints a heading fetched
     * from EBXMLMessages and the cause's trace, which Throwable's no-argument printStackTrace also
     * sends to standard error.
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);
        if (mSub != null) {
            System.err.println(EBXMLMessages.getString("Message.EBXMLException.SubexceptionStack"));
            mSub.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (mSub != null) {
            s.println(EBXMLMessages.getString("Message.EBXMLException.SubexceptionStack"));
            mSub.printStackTrace(s);
        }
    }

    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (mSub != null) {
            s.println(EBXMLMessages.getString("Message.EBXMLException.SubexceptionStack"));
            mSub.printStackTrace(s);
        }
    }

    public Exception getSubException() {
        return mSub;
    }

    public String getErrorCode() { 
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public boolean isDigitalError() {
        return (mErrorType==DIGITAL_ERROR);
    }

    /**
     * Setting true forces DIGITAL_ERROR. Setting false resets only a DIGITAL_ERROR to
     * GENERAL_ERROR and leaves SOAP, MIME or GENERAL types unchanged.
     */
    public void setDigitalError(boolean digitalError) {
	if (digitalError)
	    this.mErrorType=DIGITAL_ERROR;
	else if (this.mErrorType==DIGITAL_ERROR)
	    this.mErrorType=GENERAL_ERROR;
    }

    public int getErrorType() {
        return mErrorType;
    }

	public String getActor() {
		return mActor;
	}

	public void setActor(String actor) {
		this.mActor = actor;
	}
	
	
	public String getDetail() {
		return mDetail;
	}

	public void setDetail(String detail) {
		this.mDetail = detail;
	}
	
	
	public String getMSoapFaultCode() {
		return mSoapFaultCode;
	}

	public void setMSoapFaultCode(String soapFaultCode) {
		this.mSoapFaultCode = soapFaultCode;
	}

}
