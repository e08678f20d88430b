/*
 * JAXB-bound ErrorList header element holding nested Error entries plus version, mustUnderstand
 * and highestSeverity attributes. Callers build entries with the four-argument constructor, add
 * them through getError and set the severity themselves. Readers use getSeverity and
 * getFirstErrorCode.
 */
package com.tibco.ax.ebxml.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 ErrorList: the errors a receiving MSH reports, with the highest severity among them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "error" })
@XmlRootElement(name = "ErrorList", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class ErrorList implements EBXMLTag {

    // Error here means the nested ErrorList.Error, not java.lang.Error.
    @XmlElement(name = "Error", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected List<Error> error;

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    @XmlAttribute(name = "mustUnderstand", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected Boolean mustUnderstand;

    // Set by the caller. Nothing in this class derives it from the severities of the entries.
    @XmlAttribute(name = "highestSeverity", required = true)
    protected String highestSeverity;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setMustUnderstand(Boolean value) {
        this.mustUnderstand = value;
    }

    public void setHighestSeverity(String value) {
        this.highestSeverity = value;
    }

    // Creates the list on the first call, so additions always land in the list that is marshalled.
    public List<Error> getError() {
        if (error == null) {
            error = new ArrayList<Error>();
        }
        return error;
    }

    /**
     * The highest severity of the list, Error or Warning.
     */
    public String getSeverity() {
        return highestSeverity;
    }

    /**
     * The errorCode of the first Error, or null when the list holds none.
     */
    public String getFirstErrorCode() {
        // Unlike getError, this does not create the list, so reading does not change the object.
        // Example: if the first entry was built as new Error("ValueNotRecognized", "Error", null,
        // "Unknown CPAId"), this returns "ValueNotRecognized".
        if (error == null || error.isEmpty()) {
            return null;
        }
        return error.get(0).errorCode;
    }

    /**
     * One ebXML Error of the list.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Error implements java.io.Serializable {

        @XmlElement(name = "Description", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
        protected String description;

        @XmlAttribute(name = "codeContext")
        protected String codeContext;

        @XmlAttribute(name = "errorCode", required = true)
        protected String errorCode;

        @XmlAttribute(name = "severity")
        protected String severity;

        @XmlAttribute(name = "location")
        protected String location;

        /**
         * No-argument constructor that JAXB needs to create entries while unmarshalling. It leaves
         * codeContext null.
         */
        public Error() {
        }

        public Error(String errorCode, String severity, String location, String description) {
            // Every entry built through this constructor carries the same fixed ebXML error code
            // context URN.
            this.codeContext = "urn:oasis:names:tc:ebxml-msg:service:errors";
            this.errorCode = errorCode;
            this.severity = severity;
            this.location = location;
            this.description = description;
        }
    }

}
