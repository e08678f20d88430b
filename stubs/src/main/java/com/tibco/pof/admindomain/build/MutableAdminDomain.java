// Stand-in for the host class com.tibco.pof.admindomain.build.MutableAdminDomain.
package com.tibco.pof.admindomain.build;

public class MutableAdminDomain {
}
