package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IContextItem;

/**
 * This interface defines B2B servers in the network
 * <p>
 * It has name and description properties
 * <p>
 */
public interface IBOInfo extends IContextItem {

    public IServerInfo getServerInfo();

    public IChannelInfo getChannelInfo();

    /**
     * Creates a channel of the given transport type under the given name and returns it.
     */
    public IChannelInfo addChannelInfo(String name, BCTransportType t);

    /**
     * There is no name parameter, so this acts on the single channel that getChannelInfo exposes.
     */
    public void removeChannelInfo();
}
