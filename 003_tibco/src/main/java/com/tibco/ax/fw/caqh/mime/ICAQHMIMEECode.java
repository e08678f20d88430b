/*
 * Holds the error and warning codes for CAQH MIME messages as string constants, each equal to its
 * own name. Of these, only EEDM100 is used in the shown code. CAQHMimeRequest passes it through
 * ErrorMessageFormatter.format for every validation and authentication failure it records.
 */
package com.tibco.ax.fw.caqh.mime;

/**
 * Error and warning codes used for CAQH MIME messages.
 */
public interface ICAQHMIMEECode {

    /**
     * Shared by every failure in CAQHMimeRequest: missing or unknown sender or receiver, missing
     * or wrong rule version, and failed LDAP authentication.
     */
    public static final String EEDM100 = "EEDM100";

    public static final String EEDM101 = "EEDM101";

    public static final String EEDM102 = "EEDM102";

    public static final String EEDM103 = "EEDM103";

    public static final String EEDM104 = "EEDM104";

    public static final String EEDM105 = "EEDM105";

    public static final String EEDM106 = "EEDM106";

    public static final String EEDM107 = "EEDM107";

    public static final String EEDM108 = "EEDM108";

    public static final String EEDM109 = "EEDM109";

    public static final String EEDM110 = "EEDM110";

    public static final String EEDM111 = "EEDM111";

    public static final String EEDM112 = "EEDM112";

    public static final String EEDM113 = "EEDM113";

    public static final String EEDM114 = "EEDM114";

    public static final String EEDM115 = "EEDM115";

    public static final String EEDM116 = "EEDM116";

    public static final String EEDM117 = "EEDM117";

    public static final String EEDM118 = "EEDM118";

    public static final String EEDM119 = "EEDM119";

    public static final String EEDM601 = "EEDM601";

    public static final String EEDM602 = "EEDM602";

    public static final String EEDM603 = "EEDM603";

    public static final String EEDM604 = "EEDM604";

    public static final String EEDM699 = "EEDM699";

    public static final String EEDM701 = "EEDM701";

    public static final String EEDM702 = "EEDM702";

    public static final String EEDM703 = "EEDM703";

    public static final String EEDM999 = "EEDM999";

    /**
     * The W-prefixed constants hold values of the same form as the E-prefixed ones.
     */
    public static final String WEDM100 = "WEDM100";

    public static final String WEDM102 = "WEDM102";

    public static final String WEDM103 = "WEDM103";

    public static final String WEDM104 = "WEDM104";
}
