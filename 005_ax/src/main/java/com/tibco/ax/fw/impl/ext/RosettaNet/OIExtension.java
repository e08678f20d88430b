/*
 * Exposes the operation id held by an OmOInfo's operation info.
 */
package com.tibco.ax.fw.impl.ext.RosettaNet;

import com.tibco.ax.fw.impl.om.OmOInfo;

public class OIExtension {
    
    public static String getOperationId(OmOInfo op) {
        return op.getOI().getOperationId();
    }
}
