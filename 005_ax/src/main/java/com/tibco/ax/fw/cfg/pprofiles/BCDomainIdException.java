/*
 * Carries only a message string, handed unchanged to the BCRuntimeException constructor.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.util.BCRuntimeException;

public class BCDomainIdException extends BCRuntimeException {
	public BCDomainIdException(String msg) {
		super(msg);
	}
}
