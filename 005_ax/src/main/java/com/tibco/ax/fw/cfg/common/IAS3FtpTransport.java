/*
 * An FTP transport for AS3 that adds no members to IFtpTransport.
 */
package com.tibco.ax.fw.cfg.common;

public interface IAS3FtpTransport extends IFtpTransport {

}
