/*
 * Builds the pull-request signal for outbound pull operations. init acts only for an outbound
 * context and reads the operation type from its transaction context. For pull or push-and-pull
 * operations it attaches a PullRequest carrying the context's MPC and, when available, a reference
 * message id. Any other operation type leaves the signal without a pull request.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.PullRequest;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;

public class PullRequestMessage extends DefaultMessage {
	
	private static final long serialVersionUID = -3503129629461827379L;

	public PullRequestMessage(MessageContext messageContext)
			throws EBMS3BuildException {
		super(messageContext);
		isSignal = true;

		
	}
	
	
	public PullRequestMessage(MessageContext messageContext, int messageType)
			throws EBMS3BuildException {
		super(messageContext, messageType);
		isSignal = true;
		
	}


	public PullRequestMessage(EBMS3Message message) {
		super(message);
		isSignal =true;
		
	}

	/**
	 * Operation types are compared case-insensitively. A plain pull takes its reference from the
	 * selective id, while push-and-pull takes it from the transaction id. Either reference is set
	 * only when it is non-null.
	 */
	@Override
	protected void init() throws EBMS3BuildException {
		if (m_MessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext obMsgContext = (EBMS3OBMsgContext)m_MessageContext;
			
			EBMS3TransactionContext txContext = (EBMS3TransactionContext)obMsgContext.getCurrentTransactionContext();
			String msgType = txContext.getOperationInfo().getOperationType();
		
			if ("pullTransaction".equalsIgnoreCase(msgType)) {
				
				String mpc = obMsgContext.getMpc();
				PullRequest pr = new PullRequest();
				if (obMsgContext.getSelectiveID() != null) {
					pr.setRefMsgId(obMsgContext.getSelectiveID());
				}
				pr.setMpc(mpc);
				message.getSignalMessage().setPullRequest(pr);
			
			}else if ("pushAndPullTransaction".equalsIgnoreCase(msgType)) {
				String mpc = obMsgContext.getMpc();
				PullRequest pr = new PullRequest();
				
				pr.setMpc(mpc);
				if (obMsgContext.getTrxtionID()!= null) {
					pr.setRefMsgId(obMsgContext.getTrxtionID());
				}
				message.getSignalMessage().setPullRequest(pr);
			}
		}

	}
	


	/**
	 * Reports the same type string as a user-message request.
	 */
	@Override
	public String getMessageType() {
		return "Request";
	}

}
