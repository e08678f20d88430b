// Stand-in for the host class com.tibco.pof.admindomain.DeploymentConfiguration.
package com.tibco.pof.admindomain;

public class DeploymentConfiguration {
}
