// Stand-in for the host class com.tibco.pof.admindomain.AdministrationDomain.
package com.tibco.pof.admindomain;

public class AdministrationDomain {
}
