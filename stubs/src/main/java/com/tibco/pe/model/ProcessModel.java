// Stand-in for the integration engine's com.tibco.pe.model.ProcessModel: a loaded process definition.
package com.tibco.pe.model;

public class ProcessModel {
    private final ProcessStarterDefinition mStarter;

    public ProcessModel(ProcessStarterDefinition starter) {
        mStarter = starter;
    }

    public ProcessStarterDefinition getProcessStarter() {
        return mStarter;
    }
}
