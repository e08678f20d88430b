package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * This interface defines Database mapping
 */

public interface IDBMapping extends IStoreItem {

    @Override
    public String getName();

    public IJdbcInfo getJdbcInfo();
}
