package com.tibco.ax.fw.caqh.mime.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the CAQH error messages of the bundle {@link CAQHErrorMessage}. An unknown key is
 * returned as it is.
 */
public class ErrorMessageFormatter {

    private static final String BUNDLE = "com.tibco.ax.fw.caqh.mime.util.CAQHErrorMessage";

    private ErrorMessageFormatter() {
    }

    public static String format(String key, Object... args) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
    }
}
