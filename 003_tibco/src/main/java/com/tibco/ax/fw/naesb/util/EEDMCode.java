package com.tibco.ax.fw.naesb.util;

/**
 * Each constant's value equals its own name, so one value serves as the code and as the key into
 * ErrorMessage. The first letter sets severity: NaesbErrorObject.createError marks "EEDM" codes as
 * ERROR and "WEDM" codes as WARNING. A new code must keep one of these prefixes or it gets no
 * severity.
 */
public interface EEDMCode {
    // errors
    public static final String EEDM100 = "EEDM100";  // Missing "from" Common Code Identifier code
    public static final String EEDM101 = "EEDM101";  // Missing "to" Common Code Identifier
    public static final String EEDM102 = "EEDM102";  // Missing input format
    public static final String EEDM103 = "EEDM103";  // Missing data file
    public static final String EEDM104 = "EEDM104";  // Missing transaction set
    public static final String EEDM105 = "EEDM105";  // Invalid "from" Common Code Identifier
    public static final String EEDM106 = "EEDM106";  // Invalid "to" Common Code Identifier
    public static final String EEDM107 = "EEDM107";  // Invalid input format
    public static final String EEDM108 = "EEDM108";  // Invalide transaction set
    public static final String EEDM109 = "EEDM109";  // No parameters supplied
    public static final String EEDM110 = "EEDM110";  // Invalide "version"
    public static final String EEDM111 = "EEDM111";  // Missing "version"
    public static final String EEDM112 = "EEDM112";  // "receipt-security-selection" not mutually agreed
    public static final String EEDM113 = "EEDM113";  // Invalid "receipt-security-selection"
    public static final String EEDM114 = "EEDM114";  // Missing "receipt-disposition-to"
    public static final String EEDM115 = "EEDM115";  // Invalid "receipt-disposition-to"
    public static final String EEDM116 = "EEDM116";  // Missing "receipt-report-type"
    public static final String EEDM117 = "EEDM117";  // Invalid "receipt-report-type"
    public static final String EEDM118 = "EEDM118";  // Missing "receipt-security-selection"
    public static final String EEDM119 = "EEDM119";  // Mutually agreed element, refnum, not present
    public static final String EEDM601 = "EEDM601";  // Public key invalid
    public static final String EEDM602 = "EEDM602";  // File not encrypted
    public static final String EEDM603 = "EEDM603";  // Encrypted file truncated
    public static final String EEDM604 = "EEDM604";  // Encrypted file not signed or signature not matched
    public static final String EEDM699 = "EEDM699";  // Decryption Error
    public static final String EEDM701 = "EEDM701";  // Sending party not associated with Receiving party
    public static final String EEDM702 = "EEDM702";  // Package file format not recognized by Receiving party
    public static final String EEDM703 = "EEDM703";  // Dataq set exchange not established for Trading Partner
    public static final String EEDM999 = "EEDM999";  // System Error

    // warnings
    public static final String WEDM100 = "WEDM100";  // Transaction set sent not mutually agreed
    /**
     * WEDM102 and WEDM103 share their text with EEDM112 and EEDM118. The prefix alone decides
     * whether the same condition is reported as an error or as a warning.
     */
    public static final String WEDM102 = "WEDM102";  // "receipt-security-selection" not mutually agreed
    public static final String WEDM103 = "WEDM103";  // Missing "receipt-security-selection"
    public static final String WEDM104 = "WEDM104";  // Element refnum received, not mutually agreed; ignored
}
