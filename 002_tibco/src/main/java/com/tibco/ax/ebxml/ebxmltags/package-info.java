/**
 * Makes the XML-signature namespace this package's qualified default, so elements declared without
 * a namespace, such as Reference and Signature, bind to it.
 */
@XmlSchema(namespace = "http://www.w3.org/2000/09/xmldsig#", elementFormDefault = XmlNsForm.QUALIFIED)
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
