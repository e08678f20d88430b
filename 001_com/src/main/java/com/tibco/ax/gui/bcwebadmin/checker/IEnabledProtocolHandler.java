/*
 * Callback contract that receives a participant and a protocol grammar for an add-protocol event.
 */
package com.tibco.ax.gui.bcwebadmin.checker;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

public interface IEnabledProtocolHandler {

	public void handleAddProtocolEvent(IParticipant participant,
			IProtocolGrammar protocol);
}
