// Stand-in for the designer's com.tibco.ae.designerapi.ui.Palette: a palette of resource types that registers itself with the designer.
package com.tibco.ae.designerapi.ui;

import com.tibco.ae.designerapi.DesignerApp;

public abstract class Palette {
    /** The type the palette is registered under. */
    public String getResourceType() {
        return getClass().getName();
    }

    /** The version of the palette's jar (its manifest's Implementation-Version), "" when unknown. */
    public String getVersion() {
        Package p = getClass().getPackage();
        String v = p == null ? null : p.getImplementationVersion();
        return v == null ? "" : v;
    }

    public void register(PaletteRegistry registry, DesignerApp app) {
        registry.registerPalette(this);
    }
}
