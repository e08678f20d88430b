// Stand-in for the host class com.tibco.ae.designerapi.DesignerResourceStore.
package com.tibco.ae.designerapi;

public class DesignerResourceStore {
}
