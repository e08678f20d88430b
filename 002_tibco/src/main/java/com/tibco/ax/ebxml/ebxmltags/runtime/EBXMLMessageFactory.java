/*
 * Builds the runtime message objects for ebXML message service traffic. Each create method wraps a
 * MessageContext in one AbstractMessage subclass for sending. The three named exception variants
 * are built by ExceptionMSMessage's own factory methods. getInstatancFromInputStream works in the
 * other direction. It parses a SOAP stream through EBXMLSoapEnv and picks the subclass from the
 * parsed message's type flags, then rewinds the same stream to store its raw bytes and signed flag
 * on the result, or hands back a SOAPFault unchanged.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.soap.BCSOAPException;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.B2BException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

import javax.xml.soap.SOAPFault;

public class EBXMLMessageFactory {
	public EBXMLMessageFactory(){
		
	}
	
	/**
	 * create a PongMessage
	 * @param messageContext
	 * @return
	 */
	public static AbstractMessage createPongMessage(MessageContext messageContext) throws EBXMLBuildException {
		return new PongMSMessage(messageContext);
	}
	public static AbstractMessage createStatusResponseMessage(
			MessageContext messageContext, String status, Timestamp ts, String refMessageId) throws EBXMLBuildException {
		// A null timestamp is passed on as 0 milliseconds instead of failing; otherwise
		// ts.getTime() supplies the epoch milliseconds.
		return new StatusResponseMSMessage(messageContext, status, ts != null ? ts.getTime() : 0, refMessageId);
	}
	public static AbstractMessage createStatusRequestMessage(
			MessageContext messageContext) throws EBXMLBuildException {
		return new StatusRequestMSMessage(messageContext);
	}
	public static AbstractMessage createErrorMessage(MessageContext messageContext) throws EBXMLBuildException {
		return new ErrorListMSMessage(messageContext);
	}
	public static AbstractMessage createRequestMessage(MessageContext messageContext) throws EBXMLBuildException {
		return new RequestMSMessage(messageContext);
	}

	public static AbstractMessage createResponseMessage(
			MessageContext messageContext) throws EBXMLBuildException {
		return new ResponseMSMessage(messageContext);
	}

	public static AbstractMessage createGeneralException(
			MessageContext messageContext) throws EBXMLBuildException {
		return ExceptionMSMessage.createGeneralException(messageContext);
	}
	public static AbstractMessage createRecieptException(
			MessageContext messageContext) throws EBXMLBuildException {
		return ExceptionMSMessage.createRecieptException(messageContext);
	}

	public static AbstractMessage createAcceptanceException(
			MessageContext messageContext) throws EBXMLBuildException {
		return ExceptionMSMessage.createAcceptanceException(messageContext);
	}
	public static AbstractMessage createException(
			MessageContext messageContext) throws EBXMLBuildException {
		return new ExceptionMSMessage(messageContext);
	}


	public static AbstractMessage createReciept(MessageContext messageContext) throws EBXMLBuildException {
		return new ReceiptMSMessage(messageContext);
	}

	public static AbstractMessage createMSHAckMessage(
			MessageContext messageContext) throws EBXMLBuildException {
		return new MSHACKMSMessage(messageContext);
	}

	/**
	 * get an msMessage or SOAPFault
	 * @param instream
	 * @return
	 * @throws BCSOAPException
	 * @throws EBXMLParseException
	 */
	public static Object getInstatancFromInputStream(InputStream instream)
			throws B2BException, BCSOAPException, EBXMLParseException {
		// The parser yields either an EBXMLMSMessage or a SOAPFault; any other object reaches the
		// final else branch and is rejected.
		Object o = EBXMLSoapEnv.parseMessage(instream);
		AbstractMessage ret ;
		if(o instanceof EBXMLMSMessage){
			EBXMLMSMessage message = (EBXMLMSMessage)o;
			
			// The checks run in this order and the first true flag wins, so a message reporting
			// several types is built from the earliest matching test; a ping is wrapped as a
			// RequestMSMessage.
			if(message.isPing()) ret = new RequestMSMessage(message);
			else if(message.isPong()) ret = new PongMSMessage(message);
			else if(message.isMshAckOnly()) ret = new MSHACKMSMessage(message);
			else if(message.isException()) ret = new ExceptionMSMessage(message);
			else if(message.isErrorMessage()) ret = new ErrorListMSMessage(message);
			else if(message.isStatusRequest()) ret = new StatusRequestMSMessage(message);
			else if(message.isRequest()) ret = new RequestMSMessage(message);
			else if(message.isStatusResponse()) ret = new StatusResponseMSMessage(message);
			else if(message.isRecieptOnly()) ret = new ReceiptMSMessage(message);
			else if(message.isResponse()) ret = new ResponseMSMessage(message);
			else throw new EBXMLParseException("message type not supported");
			try {
				// Parsing has already consumed the stream, so reset rewinds it to read the full
				// SOAP bytes again; a stream that cannot be reset throws IOException, which
				// surfaces as EBXMLParseException.
				instream.reset();
				ret.setSoapAsByteArray(EBXMLUtil.getStreamAsByteArray(instream));
				ret.setSiged(message.isSigned());
			} catch (IOException e) {
				e.printStackTrace();
				throw new EBXMLParseException(e);
			}
			return ret;
		}else if(o instanceof SOAPFault){
			// A fault is returned as it is, with no raw bytes or signed flag attached, so callers
			// must test the type of the returned object.
			SOAPFault soapFault = (SOAPFault)o;
			return soapFault;
		}else{
			throw new EBXMLParseException("message is neither soapfault or MS message");
		}		
	}
}
