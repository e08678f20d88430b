package com.tibco.ax.fw.ediint.util;

/**
 * Callback through which the EDIINT engine reads the program's system properties.
 */
public interface EDIINTProperties
{
    public String getPropertyAsString(String key);

    public String getPropertyAsString(String key, String defVal);

    public boolean getPropertyAsBoolean(String key, boolean defaultValue);

    public int getPropertyAsInteger(String key, int defaultValue);

    public long getPropertyAsLong(String key, long defaultValue);

    public String getSharedTempDir();

    public boolean getInsituEnabled();
}
