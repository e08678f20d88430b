/*
 * Builds ebMS3 runtime message objects for an outbound MessageContext, and turns an inbound SOAP
 * stream back into one. Each create method pairs a MessageContext, optionally with an int type
 * code, with one AbstractMessage subclass. The three named exception helpers hand off to static
 * builders on ExceptionMSMessage. The parse path runs the stream through EBMS3SoapEnv.parseMessage
 * and picks a subclass from the parsed EBMS3Message's type checks. It then rewinds the same stream
 * to attach the raw SOAP bytes and copies the signed flag.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.soap.BCSOAPException;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.B2BException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

import javax.xml.soap.SOAPFault;

/**
 * Holds no fields and every method is static, so nothing is shared between calls made through this
 * class.
 */
public class EBMS3MessageFactory {

    public static AbstractMessage createPongMessage(MessageContext context) throws EBMS3BuildException {
        return null;
    }

    public static AbstractMessage createStatusResponseMessage(
            MessageContext context, String messageIDStatus,
            Timestamp timestampStatus, String messageID)
            throws EBMS3BuildException {
        return null;
    }

    public static AbstractMessage createStatusRequestMessage(
            MessageContext context) throws EBMS3BuildException {
        return null;
    }
    
    public static AbstractMessage createErrorMessage(MessageContext context) throws EBMS3BuildException {
    	return new ErrorMessage(context);
    }
    
    /**
     * The int overloads pass the type code straight to the matching constructor, which decides
     * what values it accepts; the overloads without it leave the type choice to that constructor.
     */
    public static AbstractMessage createErrorMessage(MessageContext context, int messageType) throws EBMS3BuildException {
        return new ErrorMessage(context, messageType);
    }

    public static AbstractMessage createRequestMessage(MessageContext context) throws EBMS3BuildException {
        return new RequestMessage(context);
    }

    public static AbstractMessage createRequestMessage(MessageContext context, int messageType) throws EBMS3BuildException {
        return new RequestMessage(context, messageType);
    }
    
    public static AbstractMessage createPullRequestMessage(MessageContext context) throws EBMS3BuildException {
        return new PullRequestMessage(context);
    }

    public static AbstractMessage createPullRequestMessage(MessageContext context, int messageType) throws EBMS3BuildException {
        return new PullRequestMessage(context, messageType);
    }
    
    public static AbstractMessage createResponseMessage(MessageContext context) throws EBMS3BuildException {
        return new ResponseMessage(context);
    }

    public static AbstractMessage createResponseMessage(MessageContext context, int messagingType) throws EBMS3BuildException {
        return new ResponseMessage(context, messagingType);
    }

    /**
     * Unlike createException, which wraps the context directly, the three named exception helpers
     * get their message from static builders on ExceptionMSMessage.
     */
    public static AbstractMessage createGeneralException(MessageContext context) throws EBMS3BuildException {
        return ExceptionMSMessage.createGeneralException(context);
    }
    
    public static AbstractMessage createRecieptException(MessageContext context) throws EBMS3BuildException {
        return ExceptionMSMessage.createRecieptException(context);
    }

    public static AbstractMessage createAcceptanceException(MessageContext context) throws EBMS3BuildException {
        return ExceptionMSMessage.createAcceptanceException(context);
    }

    public static AbstractMessage createException(MessageContext context) throws EBMS3BuildException {
        return new ExceptionMSMessage(context);
    }
    
    public static AbstractMessage createMSHReceipt(MessageContext context) throws EBMS3BuildException {
        return new MSHReceiptMessage(context);
    }

    public static AbstractMessage createMSHReceipt(MessageContext context, int messagingType) throws EBMS3BuildException {
        return new MSHReceiptMessage(context, messagingType);
    }

    /**
     * Business receipts have only the typed overload, so callers must always supply a messaging
     * type.
     */
    public static AbstractMessage createBizReceipt(MessageContext context, int messagingType) throws EBMS3BuildException {
        return new BizReceiptMessage(context, messagingType);
    }

    public static AbstractMessage createMSHAckMessage(MessageContext context) throws EBMS3BuildException {
        return new MSHACKMessage(context);
    }

    public static AbstractMessage createMSHAckMessage(MessageContext context, int messagingType) throws EBMS3BuildException {
        return new MSHACKMessage(context, messagingType);
    }

    /**
     * Returns either an AbstractMessage subclass or the parsed SOAPFault itself, so callers must
     * check the result's type. Any other parse result raises EBMS3ParseException, as does an
     * EBMS3Message that passes none of the type checks.
     */
    public static Object getInstatancFromInputStream(String contentType, InputStream instream) throws B2BException,
            BCSOAPException, EBMS3ParseException {
        Object o = EBMS3SoapEnv.parseMessage(contentType, instream);
        if (o instanceof EBMS3Message) {
            EBMS3Message message = (EBMS3Message) o;
            AbstractMessage ret;
            // The checks run in this fixed order and the first true one wins. For example, a
            // message for which both isRequest and isResponse held would become a RequestMessage,
            // so reordering changes which subclass such messages get.
            if (message.isRequest()) {
                ret = new RequestMessage(message);
            } else if(message.isMshAckOnly()) {
                ret = new MSHReceiptMessage(message);
            } else if(message.isErrorMessage()) {
                ret = new ErrorMessage(message);
            } else if(message.isResponse()) {
                ret = new ResponseMessage(message);
            } else if(message.isPullRequest()) {
                ret = new PullRequestMessage(message);
            } else if(message.isRecieptOnly()) {
                ret = new BizReceiptMessage(message);
            } else if (message.isException()) {
                ret = new ExceptionMSMessage(message);
            } else {
                throw new EBMS3ParseException("message type not supported");
            }

            // reset needs a stream that supports mark/reset and whose mark still covers the bytes
            // parsing consumed. Otherwise the IOException is rethrown as EBMS3ParseException and
            // the already built message is discarded.
            try {
                // rewind the stream to keep the raw SOAP bytes on the message
                instream.reset();
                ret.setSoapAsByteArray(EBMS3Util.getStreamAsByteArray(instream));
                ret.setSigned(message.isSigned());
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
                throw new EBMS3ParseException(e);
            }

        }
        // A fault is returned unwrapped, without the raw SOAP bytes or signed flag that message
        // results receive.
        if (o instanceof SOAPFault) {
            SOAPFault soapFault = (SOAPFault) o;
            return soapFault;
        }
        throw new EBMS3ParseException("message is neither soapfault or MS message");
    }
}
