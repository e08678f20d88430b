// Stand-in for the host class com.tibco.wfc.DefaultContainer.
package com.tibco.wfc;

public class DefaultContainer {
}
