package com.tibco.ax.fw.ediint.cfg;

import com.tibco.ax.fw.ediint.util.EDIINTSystemPropertiesFactory;

/**
 * Reads settings of the EDIINT engine from the program's properties.
 */
public class ConfigUtils
{
    public static boolean getPropertyAsBoolean(String key, boolean defaultValue)
    {
        return EDIINTSystemPropertiesFactory.dft().getPropertyAsBoolean(key, defaultValue);
    }
}
