package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITransportsContainer;

/**
 * This interface defines actions with System Private Processor objects.
 */

public interface IPrivProcInfo extends IStoreItem, ITransportsContainer {

    public IServerInfo getServerInfo();

    /**
     * The primary channel is an IChannelInfo, so it is not tied to any one transport type.
     */
    public IChannelInfo getPrimary();

    public void setPrimary(IChannelInfo ntprimary);
}
