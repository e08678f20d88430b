// Stand-in for the designer's com.tibco.ae.designerapi.ui.Palette: a palette of resource types that registers itself with the designer.
package com.tibco.ae.designerapi.ui;

import com.tibco.ae.designerapi.DesignerApp;
import com.tibco.ae.designerapi.DesignerDocument;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class Palette {
    /** The type the palette is registered under. */
    public String getResourceType() {
        return getClass().getName();
    }

    /** The palette's name, as projects record its version ("ae.palette.<name>.version"): its package's Implementation-Title. */
    public String getName() {
        String n = attribute("Implementation-Title");
        return n == null ? getClass().getSimpleName() : n;
    }

    /** The version of the palette's jar (its manifest's Implementation-Version), "" when unknown. */
    public String getVersion() {
        String v = attribute("Implementation-Version");
        return v == null ? "" : v;
    }

    public void register(PaletteRegistry registry, DesignerApp app) {
        registry.registerPalette(this);
    }

    /** The designer opened a project saved with another version of the palette. */
    public void versionUpdated(DesignerDocument doc) {
    }

    /** The attribute of the palette's package (else of the whole) in the manifest of its jar or class folder. */
    private String attribute(String name) {
        try {
            URL where = getClass().getProtectionDomain().getCodeSource().getLocation();
            URL mf = where.getPath().endsWith("/") ? new URL(where, "META-INF/MANIFEST.MF")
                    : new URL("jar:" + where + "!/META-INF/MANIFEST.MF");
            Manifest m;
            InputStream in = mf.openStream();
            try {
                m = new Manifest(in);
            } finally {
                in.close();
            }
            Attributes a = m.getAttributes(getClass().getPackage().getName().replace('.', '/') + "/");
            String v = a == null ? null : a.getValue(name);
            return v != null ? v : m.getMainAttributes().getValue(name);
        } catch (Exception e) {
            return null;
        }
    }
}
