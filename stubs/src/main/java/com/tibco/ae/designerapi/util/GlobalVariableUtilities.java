// Stand-in for the designer's com.tibco.ae.designerapi.util.GlobalVariableUtilities: replaces %%name%% by the project's global variables.
package com.tibco.ae.designerapi.util;

import com.tibco.ae.designerapi.DesignerDocument;

public final class GlobalVariableUtilities {
    private GlobalVariableUtilities() {
    }

    public static String expand(DesignerDocument doc, String value) {
        return doc.getRepoAgent().getObjectProvider().substitute(value);
    }
}
