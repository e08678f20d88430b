// Stand-in for MindTerm's SSH2Preferences (not on Maven Central): algorithm choices of a transport, defaulting to those of the JSch library it hands on to.
package com.mindbright.ssh2;

import com.jcraft.jsch.JSch;

import java.util.Properties;

public class SSH2Preferences {
    private static Properties sDefaults;

    private final Properties mPrefs;

    public SSH2Preferences() {
        mPrefs = new Properties();
        mPrefs.putAll(getDefaultProperties());
    }

    public static synchronized Properties getDefaultProperties() {
        if (sDefaults == null) {
            Properties p = new Properties();
            p.setProperty("server-host-key-algorithms", "ssh-rsa,ssh-dss");
            p.setProperty("enc-algorithms-cli2srv", JSch.getConfig("cipher.c2s"));
            p.setProperty("enc-algorithms-srv2cli", JSch.getConfig("cipher.s2c"));
            p.setProperty("mac-algorithms-cli2srv", JSch.getConfig("mac.c2s"));
            p.setProperty("mac-algorithms-srv2cli", JSch.getConfig("mac.s2c"));
            p.setProperty("comp-algorithms-cli2srv", "none");
            p.setProperty("comp-algorithms-srv2cli", "none");
            sDefaults = p;
        }
        return sDefaults;
    }

    /**
     * Key length in bytes of a cipher, read from its name: "aes256-ctr" gives 32, "3des-cbc" 24.
     */
    public static int getCipherKeyLen(String cipher) {
        String c = cipher.toLowerCase();
        if (c.contains("3des") || c.contains("des3") || c.contains("192")) {
            return 24;
        }
        if (c.contains("256") || c.startsWith("chacha20")) {
            return 32;
        }
        return 16;
    }

    public void setPreference(String key, String value) {
        mPrefs.setProperty(key, value);
    }

    public String getPreference(String key) {
        return mPrefs.getProperty(key);
    }
}
