/*
 * Module tagged TYPE_PROFILE that holds a participant array, which is null when built with no
 * argument.
 */
package com.tibco.ax.fw.util.cfgix.modules;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

public class Profile extends IXModule {
	private IParticipant[] parties = null;

	public Profile() {
		this(null);
	}

	public Profile(final IParticipant[] infos) {
		setType(IXModule.TYPE_PROFILE);
		this.parties = infos;
	}

	public IParticipant[] getParticipants() {
		return this.parties;
	}
}
