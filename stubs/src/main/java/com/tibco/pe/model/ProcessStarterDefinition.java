// Stand-in for the integration engine's com.tibco.pe.model.ProcessStarterDefinition: the starter of a process and its configuration.
package com.tibco.pe.model;

import com.tibco.xml.datamodel.XiNode;

public class ProcessStarterDefinition {
    private final String mResourceType;
    private final XiNode mProperties;

    public ProcessStarterDefinition(String resourceType, XiNode properties) {
        mResourceType = resourceType;
        mProperties = properties;
    }

    public String getResourceType() {
        return mResourceType;
    }

    public XiNode getProperties() {
        return mProperties;
    }
}
