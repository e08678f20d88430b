/*
 * Joins the AS3 FTP contract with the FTPS contract, adding nothing.
 */
package com.tibco.ax.fw.cfg.common;

public interface IAS3FtpsTransport
		extends IAS3FtpTransport, IFtpsTransport {

}
