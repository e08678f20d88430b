// Stand-in for the host class com.tibco.pof.admindomain.build.MutableServiceContainerBinding.
package com.tibco.pof.admindomain.build;

public class MutableServiceContainerBinding {
}
