// Stand-in for the host class com.tibco.ae.designerapi.AEResourceOperations.
package com.tibco.ae.designerapi;

public class AEResourceOperations {
}
