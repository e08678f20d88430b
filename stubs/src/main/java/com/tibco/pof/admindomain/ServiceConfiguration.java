// Stand-in for the host class com.tibco.pof.admindomain.ServiceConfiguration.
package com.tibco.pof.admindomain;

public class ServiceConfiguration {
}
