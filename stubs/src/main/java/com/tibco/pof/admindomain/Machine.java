// Stand-in for the administration server's com.tibco.pof.admindomain.Machine: a machine of the domain.
package com.tibco.pof.admindomain;

public class Machine {
    private final String mName;

    public Machine(String name) {
        mName = name;
    }

    public String getMachineName() {
        return mName;
    }
}
