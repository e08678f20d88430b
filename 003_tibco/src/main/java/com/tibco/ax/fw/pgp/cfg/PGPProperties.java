package com.tibco.ax.fw.pgp.cfg;

/**
 * Settings source for PGP processing; the hosting product supplies the implementation
 * through {@link PGPSystemPropertiesFactory}.
 */
public interface PGPProperties {

    public String getPropertyAsString(String key);

    public String getPropertyAsString(String key, String defVal);

    public boolean getPropertyAsBoolean(String key, boolean defaultValue);

    public int getPropertyAsInteger(String key, int defaultValue);

    public long getPropertyAsLong(String key, long defaultValue);

    public String getSharedTempDir();
}
