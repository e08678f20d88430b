// Stand-in for the designer's com.tibco.ae.designerapi.util.GlobalVariableUtilities: replaces %%name%% by the project's global variables.
package com.tibco.ae.designerapi.util;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.objectrepo.NotFoundException;

public final class GlobalVariableUtilities {
    private GlobalVariableUtilities() {
    }

    /** Refuses a value that names a variable the project does not define. */
    public static String expand(DesignerDocument doc, String value) throws NotFoundException {
        String expanded = doc.getRepoAgent().getObjectProvider().substitute(value);
        if (expanded != null && expanded.matches("(?s).*%%[^%]+%%.*")) {
            throw new NotFoundException("Global variable not defined: " + value);
        }
        return expanded;
    }
}
