// Stand-in for the host class com.tibco.sdk.MNode.
package com.tibco.sdk;

public class MNode {
}
