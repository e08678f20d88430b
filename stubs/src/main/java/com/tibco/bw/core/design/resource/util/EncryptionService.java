// Stand-in for the process designer's (Eclipse) com.tibco.bw.core.design.resource.util.EncryptionService: encodes stored passwords, through the security stand-in's ObfuscationEngine.
package com.tibco.bw.core.design.resource.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

public final class EncryptionService {
    public static final EncryptionService INSTANCE = new EncryptionService();

    /** Encodes and decodes passwords. */
    public static final class Encryptor {
        public String encrypt(String clear) {
            if (clear == null || clear.length() == 0 || clear.startsWith("#")) {
                return clear;
            }
            try {
                return ObfuscationEngine.encrypt(clear.toCharArray());
            } catch (AXSecurityException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }

        /** The clear text of an encoded password; other text is returned as it is. */
        public String decrypt(String text) {
            if (text == null || !text.startsWith("#")) {
                return text;
            }
            try {
                return new String(ObfuscationEngine.decrypt(text));
            } catch (AXSecurityException e) {
                return text;
            }
        }
    }

    private final Encryptor mEncryptor = new Encryptor();

    private EncryptionService() {
    }

    public Encryptor getEncryptor() {
        return mEncryptor;
    }
}
