// Stand-in for the host class com.tibco.pof.admindomain.ServiceContainerBinding.
package com.tibco.pof.admindomain;

public class ServiceContainerBinding {
}
