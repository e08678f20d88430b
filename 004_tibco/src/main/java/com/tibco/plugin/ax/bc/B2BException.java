/*
 * An exception identified by a message code. Loading the class registers the common and plugin
 * message bundles under the keys COMMON and BCPLUGIN. The exception renders itself as an XML
 * document whose element type comes from the B2BExceptionsLoader singleton.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.errors.CommonCode;
import com.tibco.plugin.PluginException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmElement;

public class B2BException extends PluginException implements B2BPluginConstants {
    static {
        PluginException.addResourceBundle("COMMON",
                CommonCode.COMMON_MESSAGE_PACKAGE);
        PluginException.addResourceBundle("BCPLUGIN",
                "com.tibco.plugin.ax.bc.MessageCode");
    }

    public B2BException(String code) {
        super(code);
    }

    public B2BException(String code, Throwable t) {
        super(t, code);
    }

    public B2BException(String code, XiNode node, Throwable t) {
        super(t, code, node);
    }

	public B2BException(String code, String msg) {
		super(code, msg);

	}

	/**
	 * The error element is wrapped in its own document, so callers receive a standalone tree.
	 */
	public XiNode createErrorMessage() {
		XiNode exceptionMsg = createErrorMessageElement();
		XiNode exceptionDoc = wrappInADocument(exceptionMsg);
		return exceptionDoc;
	}

    public SmElement getExceptionType() {
        return B2BExceptionsLoader.getInstance().getElement();
    }

    protected SmElement getExceptionElement() {
        return getExceptionType();
    }

}
