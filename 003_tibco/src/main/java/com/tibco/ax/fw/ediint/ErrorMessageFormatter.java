package com.tibco.ax.fw.ediint;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the EDIINT engine's error messages from the bundle
 * com/tibco/ax/fw/ediint/ErrorMessages.properties. An unknown key is returned as it is.
 */
public class ErrorMessageFormatter
{
    private static final String BUNDLE = "com.tibco.ax.fw.ediint.ErrorMessages";

    public static String format(String key)
    {
        return format(key, null);
    }

    public static String format(String key, Object arg)
    {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return (arg == null) ? pattern : MessageFormat.format(pattern, new Object[] { arg });
    }
}
