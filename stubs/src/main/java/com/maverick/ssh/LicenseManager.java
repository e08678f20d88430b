// Stand-in for the Maverick SSH library's LicenseManager (commercial, not on Maven Central); JSch, which does the SSH work here, takes no licence.
package com.maverick.ssh;

public class LicenseManager {
    private static String sLicense;

    public static void addLicense(String license) {
        sLicense = license;
    }
}
