/*
 * Marks a channel type that adds nothing beyond IChannelInfo.
 */
package com.tibco.ax.fw.cfg.common;

public interface IFtpdTransport extends IChannelInfo {

}
