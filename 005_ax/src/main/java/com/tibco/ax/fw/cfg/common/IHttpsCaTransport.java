/*
 * Adds no members, so it carries only the IHttpsTransport contract.
 */
package com.tibco.ax.fw.cfg.common;

public interface IHttpsCaTransport extends IHttpsTransport {

}
