// Stand-in for the host class com.tibco.ae.processapi.ui.javachooser.MethodItem.
package com.tibco.ae.processapi.ui.javachooser;

public class MethodItem {
}
