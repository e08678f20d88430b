// Stand-in for the host class com.tibco.plugin.ui.TimeFormField.
package com.tibco.plugin.ui;

public class TimeFormField {
}
