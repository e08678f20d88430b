// Stand-in for the administration server's OS process of a container binding (what getOSProcess returns): the machine it runs on.
package com.tibco.pof.admindomain;

public class OSProcess {
    private final Machine mMachine;

    public OSProcess(Machine machine) {
        mMachine = machine;
    }

    public Machine getMachine() {
        return mMachine;
    }
}
