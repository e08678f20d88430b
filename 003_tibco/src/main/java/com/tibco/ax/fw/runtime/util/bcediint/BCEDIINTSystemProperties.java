package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.ediint.util.EDIINTProperties;
import com.tibco.ax.fw.runtime.util.PropertyUtil;

/**
 * Base EDIINT callback class for getting system properties.
 */
public class BCEDIINTSystemProperties
    implements EDIINTProperties
{

    /**
     * Get system property as String.
     * @param   key		The property name.
     * @return          The property value, null if not registered.
     */
    public String getPropertyAsString(String key)
    {
        // Implements the EDIINT properties callback by delegating every lookup to the BC property
        // store in PropertyUtil. Returns null if the key is not registered.
        return PropertyUtil.sGetBCPropertyAsString(key);
    }

    /**
     * Get system property as String.
     * @param   key		The property name.
     * @param   defVal	The default value if property not registered.
     * @return          The configured value or default value.
     */
    public String getPropertyAsString(final String key, String defVal)
    {
        // Falls back to defVal only when the key is not registered.
        return PropertyUtil.sGetBCPropertyAsString(key, defVal);
    }

    /**
     * Get system property as Boolean.
     * @param   key		The property name.
     * @param   defaultValue	The default value.
     * @return          The property value (or default value).
     */
    public boolean getPropertyAsBoolean(String key, boolean defaultValue)
    {
        return PropertyUtil.sGetBCPropertyAsBoolean(key, defaultValue);
    }

    /**
     * Get system property as int.
     * @param   key		The property name.
     * @param   defaultValue	The default value.
     * @return          The property value (or default value).
     */
    public int getPropertyAsInteger(String key, int defaultValue)
    {
        // Returns defaultValue when the key is not registered.
        return PropertyUtil.sGetBCPropertyAsInteger(key, defaultValue);
    }

    /**
     * Get system property as long.
     * @param   key		The property name.
     * @param   defaultValue	The default value.
     * @return          The property value (or default value).
     */
    public long getPropertyAsLong(String key, long defaultValue)
    {
        return PropertyUtil.sGetBCPropertyAsLong(key, defaultValue);
    }

    /**
     * Get the shared temp directory.
     *
     * @return		The shared temp directory location.
     */
    public String getSharedTempDir()
    {
        return PropertyUtil.sGetBCSharedTempDir();
    }

    /**
     * Is insitu processing enabled?
     *
     * @return		True if enabled.
     */
    public boolean getInsituEnabled()
    {
        return PropertyUtil.sGetBCInsituEnabled();
    }

}
