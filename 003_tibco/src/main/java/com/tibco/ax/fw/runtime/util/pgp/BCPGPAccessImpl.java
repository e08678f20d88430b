/*
 * Sets up PGP support once per JVM, and only when the PGP configuration class can be loaded. The
 * first successful call initializes the system property and tracer factories, then registers the
 * Bouncy Castle JCE provider under the name "BC" if it is not already registered. Calls are
 * synchronized on the class, so concurrent callers run the setup only once.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.util.TracerFactory;

import java.security.Provider;
import java.security.Security;

public class BCPGPAccessImpl {

    /**
     * Guarded by the class lock through the synchronized init; it stays false while PGP is absent,
     * so each later call repeats the class check.
     */
    private static boolean mInit = false;

    public static synchronized void init()
    {
        // The probe runs before the init flag is checked, so init is a no-op whenever the PGP
        // configuration class is not on the classpath.
        if(isPGPInstalled()!=true)
        {
            return;
        }
        if(!mInit)
        {

            /*
             * for system properties
             */
            BCPGPSystemPropertiesFactory.init();


            /*
             * for tracer
             */
            BCPGPTracerFactory.init();

            /*
             * for security provider
             */
            String provider = "BC";
            if(Security.getProvider(provider)==null) {
                try {
                    // The provider is loaded by reflection, so the Bouncy Castle jar is needed
                    // only when registration actually happens; any load or instantiation failure
                    // is traced and not rethrown.
                    Class providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                    Provider providerObject = (Provider)providerClass.newInstance();
                    Security.addProvider(providerObject);
                } catch (Exception e) {
                    TracerFactory.dft().error("Failed to load the security provider for PGP: "+e.getMessage());
                }
            }

            // Set even when provider loading failed, so a failed registration is not retried by
            // later calls.
            mInit = true;
        }
    }

    /**
     * Returns true only when the named class loads; a ClassNotFoundException means PGP is not
     * installed.
     */
    static boolean isPGPInstalled() {
        final String className = "com.tibco.ax.fw.pgp.cfg.PGPConfigInfo";
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }
}
