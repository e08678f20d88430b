// Stand-in for the host class com.tibco.pof.util.ImportDomainSecurity.
package com.tibco.pof.util;

public class ImportDomainSecurity {
}
