/*
 * Performs one-time, process-wide setup of the security library with a vendor taken from the
 * Config.SecurityVendor property, falling back to a built-in default when that is null or empty,
 * and offers pass-through helpers to KSUtil. Both init overloads are synchronized on the class and
 * share the inited flag, so the setup runs to success at most once however many threads call it.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.KSUtil;
import com.tibco.ax.fw.util.SystemPropertyUtil;
import com.tibco.security.TIBCOSecurity;

public final class InitCiphers {
    /**
     * Set only after the library's init returns normally; a failed attempt leaves it false, so a
     * later call tries again.
     */
    private static boolean inited = false;

    public static synchronized void init() {
        init(false);
    }
    
    public static synchronized void init(boolean silentMode) {
        if(inited)
            return;
        
        String vendor = null;
        try {
            // get the security vendor system property
            vendor = SystemPropertyUtil.getPropertyAsString("Config.SecurityVendor");
            if(vendor == null || vendor.length() < 1) {
                // fall back to the default vendor
                vendor = "entrust61";
            }
            // do the initialization
            TIBCOSecurity.init(vendor);

            // only do this if everything above is successful
            inited = true;
        } catch(Throwable ex) {
            // Silent mode suppresses only the diagnostics; in either mode the Throwable is
            // swallowed, so callers get no exception and must not assume setup succeeded.
            if (!silentMode) {
                String msg = ex.getMessage();
                if (msg == null) {
                    msg = "exception class = " + ex.getClass().getName();
                }
                System.err.println("Error initializing security library: " + msg);
                System.err.println("Verify that you have - ");
                System.err.println("    1. the implementation jar for security vendor " + vendor);
                System.err.println("    2. the appropriate version of local_policy.jar and US_export_policy.jar");
            }
        }
    }
    
    public static String obfuscate(String value) throws Exception {
        return KSUtil.obfuscate(value);
    }
    
    public static String unObfuscate(String obfuscatedString) throws Exception {
        return KSUtil.unObfuscate(obfuscatedString);
    }
}
