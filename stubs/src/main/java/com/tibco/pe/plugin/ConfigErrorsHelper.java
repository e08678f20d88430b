// Stand-in for the integration engine's com.tibco.pe.plugin.ConfigErrorsHelper: builds configuration errors from message codes.
package com.tibco.pe.plugin;

import com.tibco.plugin.PluginException;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ConfigErrorsHelper {
    private static final Map sProperties = new HashMap();

    private ConfigErrorsHelper() {
    }

    /** Registers the message bundle of a code group (the middle part of "BW-GROUP-nnn"). */
    public static void addResourceBundle(String group, String bundleName) {
        PluginException.addResourceBundle(group, bundleName);
    }

    /** Registers the bundle that holds the display names of a resource type's properties. */
    public static synchronized void addPropertiesBundle(String resourceType, String bundleName) {
        sProperties.put(resourceType, bundleName);
    }

    /** The display name of a property, "resourceType.property" in the registered bundle, else the property. */
    public static synchronized String getPropertyDisplayName(String resourceType, String property) {
        String bundle = (String) sProperties.get(resourceType);
        if (bundle != null) {
            try {
                return ResourceBundle.getBundle(bundle).getString(resourceType + "." + property);
            } catch (MissingResourceException e) {
            }
        }
        return property;
    }

    public static ConfigError createConfigError(String code, String param) {
        return new ConfigError(ConfigError.ERROR, PluginException.formatMessage(code, new Object[] {param}));
    }
}
