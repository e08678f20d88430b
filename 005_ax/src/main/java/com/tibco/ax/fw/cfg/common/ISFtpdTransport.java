/*
 * Adds no members to IChannelInfo, so its only use is to give this transport kind a type of its
 * own.
 */
package com.tibco.ax.fw.cfg.common;

public interface ISFtpdTransport extends IChannelInfo {

}
