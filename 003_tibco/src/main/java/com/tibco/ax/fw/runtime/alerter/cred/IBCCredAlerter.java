package com.tibco.ax.fw.runtime.alerter.cred;

/**
 * Constants shared by the credential alerter classes.
 *
 */
public interface IBCCredAlerter {
    /**
     * Default warning days prior to expiration
     */
    public static final int DEFAULTDAYS = 30;

    /**
     * Alerter mode: nothing to do
     */
    public static final int NONE = 0x0000;
    /**
     * Alerter mode: CA certificates
     */
    public static final int POLLCA = 0x0001;
    /**
     * Alerter mode: leaf certificates
     */
    public static final int POLLLEAF = 0x0002;
    /**
     * Alerter mode: private keys
     */
    public static final int POLLKEY = 0x0004;
    /**
     * Alerter mode: CSRs
     */
    public static final int POLLCSR = 0x0008;

    /**
     * Alert severity: high
     */
    public static final int HIGHSEVERITY = 1;
    /**
     * Alert severity: normal
     */
    public static final int NORMALSEVERITY = 2;
}
