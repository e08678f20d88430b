package com.tibco.ax.fw.cfg.api;

/**
 * Plain data holder naming one transport of a participant and its type.
 */
public class Transport {

    String name;
    String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
