/*
 * Editable name-value properties of a plugin's protocol; each property gets a data type and a
 * display name when added, and can be hidden, changed, removed or reset.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;

import java.util.Map;

public interface IProtocolProperties {
    public IPluginInfo getPlugin();

    public Object getPropertyValue(String name);

    public void setPropertyValueByName(String name, Object value);

    public void setPropertyHiddenByName(String name, boolean hiddenInd);

    public void addProperty(String name, BCPropertyDataType type, Object value,
        String displayName);

    public void removePropertyByName(String name);

    public void resetProperties();

    public Map getProperties();
}
