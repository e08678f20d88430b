package com.tibco.ax.fw.caqh.mime.util;

/**
 * Each code's value equals its own name, so the same string serves as the reported code and as the
 * key into CAQHErrorMessage. A new code needs a matching entry there, or the bundle lookup throws
 * MissingResourceException.
 */
public interface CAQHCode
{
    // CAQH Error Code
    public static final String EEDM100 = "EEDM100";              // Missing SenderID value
    public static final String EEDM101 = "EEDM101";              // Missing ReceiverID value
    public static final String EEDM102 = "EEDM102";              // Missing input format
    public static final String EEDM103 = "EEDM103";              // Missing data file
    public static final String EEDM104 = "EEDM104";              // Missing transaction set
    public static final String EEDM105 = "EEDM105";              // Invalid SenderID value
    public static final String EEDM106 = "EEDM106";              // Invalid ReceiverID value
    public static final String EEDM107 = "EEDM107";              // Invalid input format
    public static final String EEDM108 = "EEDM108";              // Invalid transaction set
    public static final String EEDM109 = "EEDM109";              // No parameters supplied
    public static final String EEDM110 = "EEDM110";              // Invalid version
    public static final String EEDM111 = "EEDM111";              // Missing version
    public static final String EEDM112 = "EEDM112";              // receipt-security-selection not mutually agreed
    public static final String EEDM113 = "EEDM113";              // Invalid receipt-security-selection
    public static final String EEDM114 = "EEDM114";              // Missing receipt-disposition-to
    public static final String EEDM115 = "EEDM115";              // Invalid receipt-disposition-to
    public static final String EEDM116 = "EEDM116";              // Missing receipt-report-type
    public static final String EEDM117 = "EEDM117";              // Invalid receipt-report-type
    public static final String EEDM118 = "EEDM118";              // Missing receipt-security-selection
    public static final String EEDM119 = "EEDM119";              // Mutually agreed element, refnum, not present

	
	/**
	 * The 6xx codes cover decryption and signature checks on the payload. EEDM699 is the general
	 * decryption failure in this group.
	 */
	public static final String EEDM601 = "EEDM601";              // Public Key Invalid
	public static final String EEDM602 = "EEDM602";              // File Not Encrypted
	public static final String EEDM603 = "EEDM603";              // Encrypted File Truncated
	public static final String EEDM604 = "EEDM604";              // Encrypted File Not Signed Or Signature Not Matched
	public static final String EEDM699 = "EEDM699";              // Decryption Error

	/**
	 * The 7xx codes cover the trading-partner setup between the sending and receiving party.
	 */
	public static final String EEDM701 = "EEDM701";              // Sending Party Not Associated With Receiving Party
	public static final String EEDM702 = "EEDM702";              // Package File Format Not Recognized by Receiving Party
	public static final String EEDM703 = "EEDM703";              // Data Set Exchange Not Established for Trading Partner
	
	public static final String EEDM999 = "EEDM999";              // System Error

	/**
	 * W-prefixed codes are warnings. WEDM102 and WEDM103 share their wording with EEDM112 and
	 * EEDM118 but are separate keys with their own texts.
	 */
	public static final String WEDM100 = "WEDM100";              // Transaction Set Sent Not Mutually Agreed
	public static final String WEDM102 = "WEDM102";              // receipt-security-selection not mutually agreed
	public static final String WEDM103 = "WEDM103";              // Missing receipt-security-selection
	public static final String WEDM104 = "WEDM104";              // Element refnum Received, Not Mutually Agreed; Ignored
}
