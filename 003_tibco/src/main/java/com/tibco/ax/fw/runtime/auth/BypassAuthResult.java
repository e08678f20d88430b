package com.tibco.ax.fw.runtime.auth;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Result used when the authentication or the group membership check is bypassed by
 * configuration: the user is authenticated and holds every right the protocol allows.
 */
public class BypassAuthResult extends LdapAuthResult {

	public BypassAuthResult() {
		super(true, null);
	}

	public List<String> getRightsEnabled(String protocol) {
		List<String> list = new ArrayList<String>();
		IProtocolGrammar pg = RuntimeBootstrap.sGetInstance().getConfigHandle()
				.getOperationStore().getGrammarByName(protocol);
		if (pg != null) {
			list.addAll(Arrays.asList(pg.getProtocolSettingsMeta().getAllowedAccessRights()));
		}
		return list;
	}
}
