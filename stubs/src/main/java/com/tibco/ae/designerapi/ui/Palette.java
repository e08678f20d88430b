// Stand-in for the host class com.tibco.ae.designerapi.ui.Palette.
package com.tibco.ae.designerapi.ui;

public class Palette {
}
