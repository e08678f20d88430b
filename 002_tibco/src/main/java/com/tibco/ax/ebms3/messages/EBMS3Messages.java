package com.tibco.ax.ebms3.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the ebMS3 runtime, read from the bundle EBMS3Messages. An unknown key is
 * returned as it is, in the form !key!.
 */
public class EBMS3Messages {

    private static final String BUNDLE_NAME = "com.tibco.ax.ebms3.messages.EBMS3Messages";

    private EBMS3Messages() {
    }

    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * The text of key with its {0} replaced by arg.
     */
    public static String getString(String key, String arg) {
        return MessageFormat.format(getString(key), new Object[] { arg });
    }
}
