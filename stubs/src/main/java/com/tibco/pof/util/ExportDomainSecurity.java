// Stand-in for the host class com.tibco.pof.util.ExportDomainSecurity.
package com.tibco.pof.util;

public class ExportDomainSecurity {
}
