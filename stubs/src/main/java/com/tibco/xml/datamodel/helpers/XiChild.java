// Stand-in for the maker's XML library class: reads and writes named child elements of a node.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.values.XsBase64Binary;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

public final class XiChild {
    private XiChild() {
    }

    /** The first element child with the name, or null. */
    public static XiNode getChild(XiNode node, ExpandedName name) {
        return node == null ? null : next(node.getFirstChild(), name);
    }

    /** The next element child with the name after the given child (the first when it is null). */
    public static XiNode getChildAfter(XiNode node, XiNode after, ExpandedName name) {
        if (after == null) {
            return getChild(node, name);
        }
        return next(after.getNextSibling(), name);
    }

    private static XiNode next(XiNode n, ExpandedName name) {
        while (n != null && !(n.getNodeKind() == XmlNodeKind.ELEMENT && name.equals(n.getName()))) {
            n = n.getNextSibling();
        }
        return n;
    }

    /** The first element child, whatever its name, or null. */
    public static XiNode getFirstChild(XiNode node) {
        XiNode n = node == null ? null : node.getFirstChild();
        while (n != null && n.getNodeKind() != XmlNodeKind.ELEMENT) {
            n = n.getNextSibling();
        }
        return n;
    }

    public static int getChildCount(XiNode node, ExpandedName name) {
        int count = 0;
        for (XiNode n = getChild(node, name); n != null; n = getChildAfter(node, n, name)) {
            count++;
        }
        return count;
    }

    public static Iterator getIterator(XiNode node, ExpandedName name) {
        return node.getChildren(name);
    }

    /** The string value of the named child, or null when there is none. */
    public static String getString(XiNode node, ExpandedName name) {
        XiNode c = getChild(node, name);
        return c == null ? null : c.getStringValue();
    }

    /** The named child as a boolean; false when there is none. */
    public static boolean getBoolean(XiNode node, ExpandedName name) {
        XiNode c = getChild(node, name);
        return c != null && c.getAtomicValue().castAsBoolean();
    }

    /** The named child as a boolean; the default when there is none. */
    public static boolean getBoolean(XiNode node, ExpandedName name, boolean defaultValue) {
        XiNode c = getChild(node, name);
        return c == null ? defaultValue : c.getAtomicValue().castAsBoolean();
    }

    public static int getInt(XiNode node, ExpandedName name) {
        XiNode c = getChild(node, name);
        return c == null ? 0 : (int) number(c, false);
    }

    public static long getLong(XiNode node, ExpandedName name) {
        XiNode c = getChild(node, name);
        return c == null ? 0L : (long) number(c, false);
    }

    public static double getDouble(XiNode node, ExpandedName name) {
        XiNode c = getChild(node, name);
        return c == null ? 0d : number(c, true);
    }

    private static double number(XiNode node, boolean fraction) {
        String s = node.getStringValue().trim();
        try {
            if (fraction) {
                return "INF".equals(s) ? Double.POSITIVE_INFINITY : "-INF".equals(s) ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
            }
            return Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            throw new XmlAtomicValueCastException("Not a number: '" + s + "' in " + node.getName(), e);
        }
    }

    /** The named child's base64 content decoded, or null when there is none. */
    public static byte[] getBytes(XiNode node, ExpandedName name) {
        XiNode c = getChild(node, name);
        return c == null ? null : c.getAtomicValue().castAsBase64Binary();
    }

    public static XiNode appendString(XiNode node, ExpandedName name, String value) {
        return node.appendElement(name, value);
    }

    public static XiNode appendBoolean(XiNode node, ExpandedName name, boolean value) {
        return node.appendElement(name, String.valueOf(value));
    }

    public static XiNode appendInt(XiNode node, ExpandedName name, int value) {
        return node.appendElement(name, String.valueOf(value));
    }

    public static XiNode appendLong(XiNode node, ExpandedName name, long value) {
        return node.appendElement(name, String.valueOf(value));
    }

    public static XiNode appendBytes(XiNode node, ExpandedName name, byte[] value) {
        XiNode c = node.appendElement(name);
        c.setTypedValue(new XsBase64Binary(value));
        return c;
    }

    /** Sets the named child's text, adding the child when there is none. */
    public static XiNode setString(XiNode node, ExpandedName name, String value) {
        XiNode c = getChild(node, name);
        if (c == null) {
            return appendString(node, name, value);
        }
        c.setStringValue(value);
        return c;
    }

    public static XiNode setBytes(XiNode node, ExpandedName name, byte[] value) {
        XiNode c = getChild(node, name);
        if (c == null) {
            return appendBytes(node, name, value);
        }
        c.setTypedValue(new XsBase64Binary(value));
        return c;
    }
}
