// Stand-in for the host class com.tibco.ae.designerapi.PaletteHelper.
package com.tibco.ae.designerapi;

public class PaletteHelper {
}
