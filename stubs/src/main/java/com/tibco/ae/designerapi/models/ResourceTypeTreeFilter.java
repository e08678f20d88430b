// Stand-in for the host class com.tibco.ae.designerapi.models.ResourceTypeTreeFilter.
package com.tibco.ae.designerapi.models;

public class ResourceTypeTreeFilter {
}
