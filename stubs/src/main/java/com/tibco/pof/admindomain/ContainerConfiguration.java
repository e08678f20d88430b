// Stand-in for the host class com.tibco.pof.admindomain.ContainerConfiguration.
package com.tibco.pof.admindomain;

public class ContainerConfiguration {
}
