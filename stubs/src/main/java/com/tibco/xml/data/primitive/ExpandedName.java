// Stand-in for the maker's XML library class: a namespace-qualified name.
package com.tibco.xml.data.primitive;

public final class ExpandedName implements Comparable {
    public final String namespaceURI;
    public final String localName;

    public ExpandedName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI;
        this.localName = localName;
    }

    public ExpandedName(String localName) {
        this(null, localName);
    }

    public static ExpandedName makeName(String namespaceURI, String localName) {
        return new ExpandedName(namespaceURI, localName);
    }

    public static ExpandedName makeName(String localName) {
        return new ExpandedName(null, localName);
    }

    /** Reads the "{uri}local" form written by toString, or a plain local name. */
    public static ExpandedName parse(String s) {
        if (s != null && s.startsWith("{")) {
            int end = s.indexOf('}');
            if (end > 0) {
                return new ExpandedName(s.substring(1, end), s.substring(end + 1));
            }
        }
        return new ExpandedName(null, s);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public boolean hasNamespace() {
        return namespaceURI != null;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpandedName)) {
            return false;
        }
        ExpandedName en = (ExpandedName) o;
        return eq(namespaceURI, en.namespaceURI) && eq(localName, en.localName);
    }

    public boolean equals(String namespaceURI, String localName) {
        return equals(new ExpandedName(namespaceURI, localName));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (namespaceURI == null ? 0 : namespaceURI.hashCode() * 31) + (localName == null ? 0 : localName.hashCode());
    }

    public int compareTo(Object o) {
        return toString().compareTo(String.valueOf(o));
    }

    public String toString() {
        return namespaceURI == null ? String.valueOf(localName) : "{" + namespaceURI + "}" + localName;
    }
}
