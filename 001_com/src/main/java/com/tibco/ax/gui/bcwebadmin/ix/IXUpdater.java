/*
 * Contract for updating a protocol in a repository from an IX file given by location and name.
 * importType takes one of the five constants declared here, and a Logger is passed in.
 */
package com.tibco.ax.gui.bcwebadmin.ix;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.cfgix.Logger;

public interface IXUpdater {

	public static final int COMPLETE_IMPORT = 1;
	public static final int INTERFACE_3x_IMPORT = 2;
	public static final int INTERFACE_5x_IMPORT = 3;

	public static final int PARTICIPANT_3x_IMPORT = 4;
	public static final int PARTICIPANT_5x_IMPORT = 5;

	void updateProtocol(int importType, String ixFileLocation,
			String ixFileName, String newProtocolName, IRepository store,
			Logger logger)
			throws Exception;
}
