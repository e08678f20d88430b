/*
 * Wraps an optional action definition. When the action is null, the name is "notify" and the root
 * element and schema are null instead of causing a failure.
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IActionInfo;

class ActionDescriptor {
    IActionInfo ai;

    ActionDescriptor(IActionInfo ai) {
        this.ai = ai;
    }

    String getName() {
        if (ai != null)
            return ai.getName();
        return "notify";
    }

    String getRootElement() {
        if (ai != null)
            return ai.getXMLDocType();
        return null;
    }

    IUploadedFile getSchema() {
        if (ai != null)
            return ai.getXMLSchema();
        return null;
    }

}
