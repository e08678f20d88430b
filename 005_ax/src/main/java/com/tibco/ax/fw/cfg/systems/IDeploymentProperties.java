/*
 * Declares a named-property bag for deployment settings of one IServerInfo: properties are added
 * with a data type, value and description, then read, changed or removed by name.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;

import java.util.Map;

/**
 * This interface accesses configuration for deployment
 */
public interface IDeploymentProperties {

    public void resetProperties();

    public IServerInfo getServerInfo();

    public Object getPropertyValue(String name);

    public void setPropertyValueByName(String pName, Object pValue);

    public void addProperty(String name,
            BCPropertyDataType type,
            Object value,
            String desc);

    public void removePropertyByName(String name);

    public Map getProperties();
}
