/*
 * Adds no members, so any IFtpsdTransport works wherever an IFtpdTransport does.
 */
package com.tibco.ax.fw.cfg.common;

public interface IFtpsdTransport extends IFtpdTransport {	

}
