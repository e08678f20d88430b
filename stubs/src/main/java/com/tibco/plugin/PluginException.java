// Stand-in for the integration engine's com.tibco.plugin.PluginException: an activity error with a message code ("BW-GROUP-nnnnnn") looked up in the group's registered bundle.
package com.tibco.plugin;

import com.tibco.pe.plugin.ActivityException;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmElement;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PluginException extends ActivityException {
    private static final Map sBundles = new HashMap();

    private final Throwable mCause;
    private final XiNode mData;
    private final Object[] mParams;

    public static synchronized void addResourceBundle(String group, String bundleName) {
        sBundles.put(group, bundleName);
    }

    /** The message of the code from its group's bundle, with the parameters filled in; the code and parameters when there is none. */
    public static String formatMessage(String code, Object[] params) {
        String pattern = null;
        if (code != null) {
            String[] parts = code.split("-");
            String bundle;
            synchronized (PluginException.class) {
                bundle = parts.length > 2 ? (String) sBundles.get(parts[1]) : null;
            }
            if (bundle != null) {
                try {
                    pattern = ResourceBundle.getBundle(bundle).getString(code);
                } catch (MissingResourceException e) {
                }
            }
        }
        if (pattern != null) {
            return MessageFormat.format(pattern, params == null ? new Object[0] : params);
        }
        StringBuffer sb = new StringBuffer(String.valueOf(code));
        for (int i = 0; params != null && i < params.length; i++) {
            sb.append(i == 0 ? ": " : ", ").append(params[i]);
        }
        return sb.toString();
    }

    public PluginException(String code, Object... params) {
        this(null, null, code, params);
    }

    public PluginException(Throwable cause, String code, Object... params) {
        this(cause, null, code, params);
    }

    public PluginException(XiNode data, String code, Object... params) {
        this(null, data, code, params);
    }

    private PluginException(Throwable cause, XiNode data, String code, Object[] params) {
        super(formatMessage(code, params), code, cause);
        mCause = cause;
        mData = data;
        mParams = params;
    }

    public Throwable getExceptionCause() {
        return mCause;
    }

    public XiNode getData() {
        return mData;
    }

    /** The schema element of the error output; subclasses name their own. */
    protected SmElement getExceptionElement() {
        return null;
    }

    /** The error element: msg and msgCode, and the data when there is some. */
    protected XiNode createErrorMessageElement() {
        SmElement se = getExceptionElement();
        ExpandedName name = se != null ? se.getExpandedName() : ExpandedName.makeName("PluginException");
        XiNode el = XiFactoryFactory.newInstance().createElement(name);
        el.appendElement(ExpandedName.makeName("msg"), getMessage());
        el.appendElement(ExpandedName.makeName("msgCode"), getErrorCode());
        if (mData != null) {
            el.appendChild(mData.copy());
        }
        return el;
    }

    protected XiNode wrappInADocument(XiNode element) {
        XiNode doc = XiFactoryFactory.newInstance().createDocument();
        doc.appendChild(element);
        return doc;
    }
}
