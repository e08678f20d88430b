// Stand-in for the host class com.tibco.sdk.MTree.
package com.tibco.sdk;

public class MTree {
}
