/*
 * Client-package name for private process message info, adding no members.
 */
package com.tibco.plugin.ax.client;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;

public interface BCMessageInfo extends IPrivProcMessageInfo
{
}
