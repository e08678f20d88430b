// Stand-in for the host class com.tibco.bw.design.field.viewer.CustomComboViewer.
package com.tibco.bw.design.field.viewer;

public class CustomComboViewer {
}
