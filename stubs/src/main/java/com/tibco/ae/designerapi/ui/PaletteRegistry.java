// Stand-in for the designer's com.tibco.ae.designerapi.ui.PaletteRegistry: the palettes installed in the designer.
package com.tibco.ae.designerapi.ui;

import java.util.HashMap;
import java.util.Map;

public class PaletteRegistry {
    private static final PaletteRegistry sShared = new PaletteRegistry();

    private final Map mPalettes = new HashMap();

    public static PaletteRegistry getSharedInstance() {
        return sShared;
    }

    /** Keeps the palette under "ae.palette.<its name>". */
    public synchronized void registerPalette(Palette p) {
        mPalettes.put("ae.palette." + p.getName(), p);
    }

    public synchronized Palette getRegisteredPalette(String name) {
        return (Palette) mPalettes.get(name);
    }
}
