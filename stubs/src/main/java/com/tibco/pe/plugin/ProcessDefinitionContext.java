// Stand-in for the integration engine's com.tibco.pe.plugin.ProcessDefinitionContext: the process definition an activity is configured in.
package com.tibco.pe.plugin;

public class ProcessDefinitionContext {
    private final String mName;

    public ProcessDefinitionContext(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
