package com.tibco.ax.ebxml.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the ebXML runtime, read from the bundle EBXMLMessages. An unknown key is
 * returned as it is, in the form !key!.
 */
public class EBXMLMessages {

    private static final String BUNDLE_NAME = "com.tibco.ax.ebxml.messages.EBXMLMessages";

    private EBXMLMessages() {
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
