// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.util.PropertyTypeQnameConstants: the XML Schema types a field's value can be bound as.
package com.tibco.bw.design.util;

import javax.xml.namespace.QName;

public interface PropertyTypeQnameConstants {
    String XSD = "http://www.w3.org/2001/XMLSchema";

    QName STRING_PRIMITIVE = new QName(XSD, "string");
    QName INTEGER_PRIMITIVE = new QName(XSD, "int");
    QName BOOLEAN_PRIMITIVE = new QName(XSD, "boolean");
    QName PASSWORD_PRIMITIVE = new QName("http://www.tibco.com/xmlns/bw/password", "password");
}
