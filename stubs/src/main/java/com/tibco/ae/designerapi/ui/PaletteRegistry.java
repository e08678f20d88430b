// Stand-in for the host class com.tibco.ae.designerapi.ui.PaletteRegistry.
package com.tibco.ae.designerapi.ui;

public class PaletteRegistry {
}
