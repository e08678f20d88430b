// Stand-in for the administration server's com.tibco.pof.admindomain.build.MutableServiceContainerBinding: a container binding with the OS process it runs as.
package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBinding;

import java.util.Properties;

public class MutableServiceContainerBinding extends ServiceContainerBinding {
    private final OSProcess mProcess;

    public MutableServiceContainerBinding(String name, String applicationInfo, Properties props, OSProcess process) {
        super(name, applicationInfo, props);
        mProcess = process;
    }

    public OSProcess getOSProcess() {
        return mProcess;
    }
}
