/*
 * Maps the five messageStatus strings of the schema to constants and back.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 messageStatus of a StatusResponse.
 */
@XmlType(name = "messageStatus.type", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
@XmlEnum
public enum MessageStatusType {

    @XmlEnumValue("UnAuthorized")
    UN_AUTHORIZED("UnAuthorized"),
    @XmlEnumValue("NotRecognized")
    NOT_RECOGNIZED("NotRecognized"),
    @XmlEnumValue("Received")
    RECEIVED("Received"),
    @XmlEnumValue("Processed")
    PROCESSED("Processed"),
    @XmlEnumValue("Forwarded")
    FORWARDED("Forwarded");

    /**
     * The exact string written to and read from XML.
     */
    private final String value;

    MessageStatusType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact schema string, case-sensitively: fromValue("Received") gives RECEIVED,
     * while "received" or null throws IllegalArgumentException with the input as its message.
     */
    public static MessageStatusType fromValue(String v) {
        for (MessageStatusType c : MessageStatusType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
