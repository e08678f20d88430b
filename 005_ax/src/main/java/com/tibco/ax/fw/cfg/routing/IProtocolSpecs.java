/*
 * Declares a map of protocol settings with String-typed put and get overloads and a cloning
 * method.
 */
package com.tibco.ax.fw.cfg.routing;

import java.util.HashMap;
import java.util.Map;

/**
 * IProtocolSpecs
 * A small HashMap.
 * 
 *
 */
public interface IProtocolSpecs extends Map {

    public String put(String k, String v);

    /**
     * Takes a whole HashMap and returns nothing.
     */
    public void put(java.util.HashMap h);

    public String get(String k);

    /**
     * Publish
     */
    public IProtocolSpecs cloneSpecs();
}
