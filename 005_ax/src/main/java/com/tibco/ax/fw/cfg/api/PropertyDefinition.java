package com.tibco.ax.fw.cfg.api;

/**
 * Plain data holder for one protocol property definition: name, display name, data type and default value.
 */
public class PropertyDefinition {

    String name;
    String displayName;
    String type;
    String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
