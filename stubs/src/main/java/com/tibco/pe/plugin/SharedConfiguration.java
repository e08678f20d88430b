// Stand-in for the integration engine's com.tibco.pe.plugin.SharedConfiguration: the base of a shared resource's configuration type.
package com.tibco.pe.plugin;

import com.tibco.xml.schema.SmElement;

public abstract class SharedConfiguration {
    protected SharedConfiguration() {
    }

    public abstract SmElement getConfigClass();
}
