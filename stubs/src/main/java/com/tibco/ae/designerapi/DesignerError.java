// Stand-in for the designer's com.tibco.ae.designerapi.DesignerError: a validation error shown for a resource, by message code and parameters.
package com.tibco.ae.designerapi;

import com.tibco.plugin.PluginException;

public class DesignerError {
    private final String mCode;
    private final Object[] mParams;

    public DesignerError(String code, Object[] params) {
        mCode = code;
        mParams = params;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return PluginException.formatMessage(mCode, mParams);
    }

    public String toString() {
        return getMessage();
    }
}
