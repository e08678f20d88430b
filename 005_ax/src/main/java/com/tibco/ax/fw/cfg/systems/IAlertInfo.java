package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * This interface represents alerts configured for a system
 * <p>
 */
public interface IAlertInfo extends IStoreItem {

    /**
     * The threshold is a plain int. This interface sets no unit or range for it.
     */
    public int getExpiryThreshold();

    public void setExpiryThreshold(int nthreshold);

    public String getGroup();

    public void setGroup(String group);
}
