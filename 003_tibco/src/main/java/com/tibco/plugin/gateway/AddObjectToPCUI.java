/*
 * Design-time resource type binding for the add-object-to-process-context activity.
 */
package com.tibco.plugin.gateway;

public class AddObjectToPCUI extends GWActivityResourceUI {
  public static final String RESOURCE_TYPE = "ae.activities.AddObjectToPCActivity";

  public String getResourceType() {
    return RESOURCE_TYPE;
  }
}
