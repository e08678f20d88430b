package com.tibco.ax.ebms3.ebxmltags;

/**
 * Severity of an ebMS3 error: failure or warning, as the Error severity attribute spells it.
 */
public enum SeverityType {

    WARNING("warning"),
    FAILURE("failure");

    private final String value;

    SeverityType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static SeverityType fromValue(String v) {
        for (SeverityType c : SeverityType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
