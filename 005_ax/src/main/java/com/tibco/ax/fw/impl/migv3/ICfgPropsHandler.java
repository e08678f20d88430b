/*
 * Declares a source of several property maps that also accepts a profile store; every method may
 * throw a checked Exception.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

import java.util.Map;

public interface ICfgPropsHandler {
	Map getProperties() throws Exception;

	Map getProps2TPplugin() throws Exception;

	Map getProps2TP() throws Exception;

	Map getObsoleteProps() throws Exception;

	void setProfileHandler(IPProfileStore pProfileStore) throws Exception;

	Map getProps2TPpluginAsList() throws Exception;

}
