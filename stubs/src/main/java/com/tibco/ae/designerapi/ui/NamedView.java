// Stand-in for the host class com.tibco.ae.designerapi.ui.NamedView.
package com.tibco.ae.designerapi.ui;

public class NamedView {
}
