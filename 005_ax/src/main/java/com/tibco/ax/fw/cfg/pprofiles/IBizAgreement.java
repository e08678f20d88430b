package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

import java.util.Date;
import java.util.Map;

// Business Agreement - describes a relationship between two or more
// Participant Profiles -- i.e. Companies; a binding will bind each with a
// protocol grammar and protocol parameters in order to facilitate
// transactions.
public interface IBizAgreement extends IContextItem {
	/**
	 * The valid flag and the start and end dates are set independently through the setters below.
	 */
	boolean isValid();
	Date getValidStart();
	Date getValidEnd();
	
	void setValid(boolean flag);
	void setValidStart(Date d);
	void setValidEnd(Date d);

	boolean isTransactWindowOpen();
	/**
	 * Takes one party of the agreement and gives the other one.
	 */
	IParticipant getCounterParty(IParticipant company);
	
	IParticipant getCompanyA();
	IParticipant getCompanyB();

	Map getBindings();

	IProtocolBinding getBindingByName(java.lang.String name );
	/**
	 * Creates a binding for the given grammar and returns it.
	 */
	IProtocolBinding addBinding(IProtocolGrammar pg);

	void removeBindings();
	void removeBindingByName(java.lang.String bindingName);
	void removeBinding(IProtocolBinding b);
}
