// Stand-in for the integration engine's com.tibco.pe.plugin.EngineContext: facts about the running engine.
package com.tibco.pe.plugin;

public class EngineContext {
    private final String mEngineName;
    private final boolean mTestMode;

    public EngineContext(String engineName, boolean testMode) {
        mEngineName = engineName;
        mTestMode = testMode;
    }

    public String getEngineName() {
        return mEngineName;
    }

    public boolean isTestMode() {
        return mTestMode;
    }
}
