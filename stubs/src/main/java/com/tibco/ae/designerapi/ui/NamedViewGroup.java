// Stand-in for the host class com.tibco.ae.designerapi.ui.NamedViewGroup.
package com.tibco.ae.designerapi.ui;

public class NamedViewGroup {
}
