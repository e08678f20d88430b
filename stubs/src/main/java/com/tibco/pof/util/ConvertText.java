// Stand-in for the administration server's com.tibco.pof.util.ConvertText: reads a stored password; one marked "#!" is obfuscated and is read through the security stand-in's ObfuscationEngine.
package com.tibco.pof.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

public final class ConvertText {
    private ConvertText() {
    }

    public static char[] convertFrom(String text) {
        if (text == null || !text.startsWith("#!")) {
            return text == null ? null : text.toCharArray();
        }
        try {
            return ObfuscationEngine.decrypt("#" + text.substring(2));
        } catch (AXSecurityException e) {
            throw new IllegalArgumentException("Not a readable obfuscated password: " + e.getMessage());
        }
    }
}
