/*
 * Builds the pollers for this group from the repository that RuntimeBootstrap returns. onInit
 * walks every plugin in the operation store and every grammar of each plugin, adding one FTPPoller
 * per qualifying grammar. The poller is named after the grammar and shares the caller's trace.
 */
package com.tibco.ax.fw.runtime.poller.ftp;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerGroup;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Creates one FTP poller for every bindable protocol grammar that allows
 * inbound FTP.
 */
public class FTPPollerGroup extends PollerGroup {

	public FTPPollerGroup() {
	}

	public Poller[] onInit(BCTrace trace) {
		Vector pollers = new Vector();

		IRepository ra = RuntimeBootstrap.sGetInstance()
				.getConfigHandle();

		// iterate through all available plugins and create the necessary pollers
		Map map = ra.getOperationStore().getPlugins();
		Iterator iter = map.values().iterator();
		IPluginInfo pluginInfo = null;
		IProtocolGrammar grammar = null;
		String grName = null;
	    while (iter.hasNext()) {
	      pluginInfo = (IPluginInfo) iter.next();
	      Collection grammars = pluginInfo.getGrammars().values();
	      Iterator iter2 = grammars.iterator();
	      while (iter2.hasNext()) {
	        grammar = (IProtocolGrammar) iter2.next();
	        grName = grammar.getName();
	        // Non-bindable grammars are skipped before their settings are read, so
	        // getProtocolSettingsMeta is only called on bindable ones.
	        if (!grammar.isBindable()) continue; 
	        if (grammar.getProtocolSettingsMeta().isInboundFTPAllowed()) {
	          // Grammars with the same name in different plugins each yield a poller with that
	          // same name.
	          pollers.addElement(new FTPPoller(grName, trace));
	        }
	      } 
	    }

		// The sized array fixes the Poller[] type; if no grammar qualifies, this returns an empty
		// array, not null.
		return (Poller[]) pollers.toArray(new Poller[pollers.size()]);
	}

	public void cleanup() {
		// nothing to be done
	}

	public boolean handleError() {
		return true;
	}
}
