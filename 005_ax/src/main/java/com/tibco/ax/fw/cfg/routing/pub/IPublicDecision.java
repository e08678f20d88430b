package com.tibco.ax.fw.cfg.routing.pub;

import com.tibco.ax.fw.cfg.routing.IGenDecision;

/** decision object returned
 *  by the pub-side getRoute api
 *
 */

public interface IPublicDecision extends IGenDecision {
	
	
}
