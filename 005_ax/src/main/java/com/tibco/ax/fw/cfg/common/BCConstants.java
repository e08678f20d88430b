package com.tibco.ax.fw.cfg.common;

/**
 * Constants shared by the configuration objects that implement this interface.
 */
public interface BCConstants {

    /**
     * Signature schemes of the AS1, AS2 and SMTP transports. The stored "signChoice" text is
     * upper-cased and read back with its dashes removed, so "RSA-PSS" gives RSAPSS.
     */
    public enum SignScheme {
        RSA,
        RSAPSS
    }
}
