// Stand-in for the designer's com.tibco.plugin.DesignerUtil: helpers for palette editors.
package com.tibco.plugin;

import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.processapi.BWResource;

public final class DesignerUtil {
    private DesignerUtil() {
    }

    /** True for an event that no user made: one without a property or a source. */
    public static boolean ignoreEvent(FieldChangeEvent evt) {
        return evt == null || evt.getPropertyName() == null || evt.getSource() == null;
    }

    /** The name of the resource's view with the suffix, unique per resource. */
    public static String getViewName(BWResource res, String suffix) {
        return res.getPath() + "#" + suffix;
    }
}
