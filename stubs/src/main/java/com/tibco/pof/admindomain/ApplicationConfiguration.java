// Stand-in for the host class com.tibco.pof.admindomain.ApplicationConfiguration.
package com.tibco.pof.admindomain;

public class ApplicationConfiguration {
}
