// Stand-in for the palette's design model constants (com.tibco.bw.sharedresource.bc.model.helper.BCConstants): the type of the connection shared resource.
package com.tibco.bw.sharedresource.bc.model.helper;

import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage;

import javax.xml.namespace.QName;

public interface BCConstants {
    QName BC_QNAME = new QName(BcsrPackage.eNS_URI, "BCConnection");

    String FIRST_PAGE_DESCRIPTION = "Create a gateway connection shared resource";
}
