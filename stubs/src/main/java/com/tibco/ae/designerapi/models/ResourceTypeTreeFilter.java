// Stand-in for the designer's com.tibco.ae.designerapi.models.ResourceTypeTreeFilter: limits a resource chooser to one resource type.
package com.tibco.ae.designerapi.models;

public class ResourceTypeTreeFilter {
    private final String mType;

    public ResourceTypeTreeFilter(String type) {
        mType = type;
    }

    public String getResourceType() {
        return mType;
    }
}
