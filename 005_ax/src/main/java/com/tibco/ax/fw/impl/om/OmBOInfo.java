/*
 * Models a business-object entry owned by a server-info item. It holds one optional outbound
 * channel under the "ci" relation and a boType attribute. Adding a channel also sets boType from
 * the transport type, so the two stay in step. Removing the channel leaves boType as it was.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.systems.IBOInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.store.SOStore;

public class OmBOInfo extends OmContextItem implements IBOInfo 
{
    public static final String MONIKER	= "BOInfo";
    
    public static String getGlobalMoniker()
    {
        return "BOInfo";
    }

    protected String getMoniker()
    {
        return "BOInfo";
    }
    
    public OmBOInfo()
    {
        super(getGlobalMoniker());
    }
    
    public OmBOInfo(OmServerInfo parent, String alias)
    {
        super(parent, getGlobalMoniker(), alias);
    }
    
    static final String ATTR_BOTYPE = "boType";
    private static final String R_CI = "ci";

    public IServerInfo getServerInfo()
    {
        return (OmServerInfo) getParent();
    }
    
    public IChannelInfo getChannelInfo() 
    {
        return (IChannelInfo) geti(R_CI);  
    }

    /**
     * Sets boType to transportType.toString() before the channel is created, then seti stores the
     * new outbound channel in the single ci slot and replaces anything already there.
     */
    public IChannelInfo addChannelInfo(String name, BCTransportType transportType) 
    {
        setBOType(transportType.toString());
        OmChannelInfo ci = OmUtil.createCI(this, name, transportType, BCFlowDirection.OUTBOUND);
        seti(R_CI, ci);
        return ci;
    }

    /**
     * Does nothing when no channel is attached. Otherwise the constraint test is built on the
     * store and the channel, and then deli removes the channel from ci by its name.
     */
    public void removeChannelInfo() 
    {
        IChannelInfo ci = getChannelInfo();
        if (ci != null) {
            new OmItemConstraintTest((SOStore)getItemStore(), (OmStoreItem)ci);
            deli(R_CI, ci.getName());
        }
    }

    public String getBOType()
    {
        return getValueAsString(ATTR_BOTYPE);
    }
    
    public void setBOType(String type)
    {
        setValue(ATTR_BOTYPE, type);
    }
}
