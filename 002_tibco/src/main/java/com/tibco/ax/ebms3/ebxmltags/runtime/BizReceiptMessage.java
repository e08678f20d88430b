/*
 * Builds and checks business receipt signals on top of DefaultMessage. Both constructors mark the
 * message as a signal. The duplicate-elimination element is left out when the message is built.
 * After attachments are set, the first attachment's text is copied into the inbound context.
 * Validation adds a duplicate-elimination consistency check unless the context waives it.
 * Non-repudiation and username authentication are switched off.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.util.ComposedObjectValidator;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

public class BizReceiptMessage extends DefaultMessage {
    private static final long serialVersionUID = -492941345099106762L;

    public BizReceiptMessage(EBMS3Message message) {
		super(message);
        // Set after super() so the flag holds whichever constructor built the object.
        isSignal = true;
	}
	public BizReceiptMessage(MessageContext messageContext, int messagingType) 
			throws EBMS3BuildException {
		super(messageContext, messagingType);
        isSignal = true;
	}

	protected void init() throws EBMS3BuildException {
		setExtensionElement();
	}
	
	/**
	 * Left empty so a receipt never gets a duplicate-elimination element.
	 */
	@Override
	protected void setDupEliminationElem() {
	}

	public String getMessageType(){
		return "Receipt";
	}
	public void afterSetAttachment(MessageContext mc){
		// Only the first attachment is read, as the receipt payload; its string form becomes the
		// context's extra info.
		BCAttachmentData payLoadsData = (BCAttachmentData) message.getAttachements().get(0);
		((EBMS3InboundMsgInterface)mc).setExtraInfo(EBMS3MessagesUtil.readBCAttachmentDataAsString(payLoadsData));;
	}
	
	public void addDupEliminationValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc)
	{
		// The check is added only when inbound acknowledgement duplicate elimination is not waived
		// for this context.
		if (!EBMS3Util.sIsIBAckDupElimWaived(mc)) {
			logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4DuplicateElimination((EBMS3InboundMsgInterface) mc));
		}
	}

	public boolean postValidate(MessageContext mc) {		
		return true;
	}
	
	public void setValuesToMessageContext(EBMS3InboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
	}
	@Override
	public boolean isNRNeeded() {
		return false;
	}
	@Override
	public boolean isUsernameAuthenNeeded() {
		return false;
	}
	

}
