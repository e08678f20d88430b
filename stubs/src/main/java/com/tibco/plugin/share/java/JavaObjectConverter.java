// Stand-in for the integration engine's com.tibco.plugin.share.java.JavaObjectConverter: turns an activity's input element into the Java object a method takes.
package com.tibco.plugin.share.java;

import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.conversion.ConversionException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmNamespaceProvider;

public final class JavaObjectConverter {
    private JavaObjectConverter() {
    }

    /**
     * A Java object reference element holds the token under which the object is checked into the
     * job; strings, primitives and their wrappers are read from the element's text.
     */
    public static Object xiNode2Object(XiNode node, Class type, ProcessContext pc, SmNamespaceProvider schemas,
            Object options) throws ConversionException {
        String text = node.getStringValue();
        if (pc != null && text != null) {
            Object o;
            try {
                o = pc.getCheckedObject(text);
            } catch (ActivityException e) {
                throw new ConversionException(e.getMessage(), e);
            }
            if (o != null) {
                if (type != null && !type.isInstance(o)) {
                    throw new ConversionException("Object of " + o.getClass().getName() + " is no " + type.getName());
                }
                return o;
            }
        }
        if (type == null || type == String.class || type == Object.class) {
            return text;
        }
        try {
            if (type == Integer.class || type == Integer.TYPE) {
                return Integer.valueOf(text.trim());
            }
            if (type == Long.class || type == Long.TYPE) {
                return Long.valueOf(text.trim());
            }
            if (type == Boolean.class || type == Boolean.TYPE) {
                return Boolean.valueOf(text.trim());
            }
            if (type == Double.class || type == Double.TYPE) {
                return Double.valueOf(text.trim());
            }
            if (type == Short.class || type == Short.TYPE) {
                return Short.valueOf(text.trim());
            }
        } catch (RuntimeException e) {
            throw new ConversionException("Cannot read '" + text + "' as " + type.getName(), e);
        }
        if (type == byte[].class) {
            return text.getBytes();
        }
        throw new ConversionException("Cannot convert " + node.getName() + " to " + type.getName());
    }
}
