package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.ErrorList;
import com.tibco.ax.ebxml.ebxmltags.Service;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.util.List;

/**
 * ebXML ErrorList message: reports the errors found in the message held in the context, one
 * Error per runtime error of the context, with action MessageError of the message service.
 */
public class ErrorListMSMessage extends DefaultMessage {

	public ErrorListMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	public ErrorListMSMessage(MessageContext messageContext) throws EBXMLBuildException {
		super(messageContext);
	}

	/**
	 * The highest severity is Error when any error is not a warning, else Warning.
	 */
	protected void init() throws EBXMLBuildException {
		message.getMessageHeader().getMessageData().setMessageId(BCMimeMessage.getRFC2822MsgID());
		message.getMessageHeader().getMessageData().setRefToMessageId(m_MessageContext.getMessageID());
		message.setMessageType("Error");
		Service service = new Service();
		service.setValue("urn:oasis:names:tc:ebxml-msg:service");
		message.getMessageHeader().setService(service);
		message.getMessageHeader().setAction("MessageError");

		ErrorList errorList = new ErrorList();
		errorList.setVersion("2.0");
		errorList.setMustUnderstand(Boolean.TRUE);
		String highest = "Warning";
		if (m_MessageContext instanceof EBXMLInboundMsgInterface) {
			List<RuntimeError> errors = ((EBXMLInboundMsgInterface) m_MessageContext).getRuntimeError();
			for (int i = 0; errors != null && i < errors.size(); i++) {
				RuntimeError error = errors.get(i);
				String severity = "Error";
				String location = null;
				String code = error.getErrorCode();
				if (error instanceof EBXMLMessageValidationError) {
					EBXMLMessageValidationError ve = (EBXMLMessageValidationError) error;
					if (ve.getSeverity() != null) {
						severity = ve.getSeverity();
					}
					location = ve.getLocation();
					if (ve.getMessageErrorCode() != null) {
						code = ve.getMessageErrorCode();
					}
				}
				if (!"Warning".equals(severity)) {
					highest = "Error";
				}
				errorList.getError().add(new ErrorList.Error(code, severity, location, error.getErrorMsg()));
			}
		}
		errorList.setHighestSeverity(highest);
		message.setErrorList(errorList);
	}

	/**
	 * Hands the received ErrorList to the context.
	 */
	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
		mc.setErrorList(message.getErrorList());
	}

	public String getMessageType() {
		return "Error";
	}

	/**
	 * An error list asks for no acknowledgment, signed acknowledgment or sync reply itself.
	 */
	public boolean isAckNeeded() {
		return false;
	}

	public boolean isAckSignedNeeded() {
		return false;
	}

	public boolean isSyncReplyNeeded() {
		return false;
	}
}
