// Stand-in for the host class com.tibco.ae.designerapi.AEResource.
package com.tibco.ae.designerapi;

public class AEResource {
}
