// Stand-in for the maker's XML library class: a namespace-qualified name.
package com.tibco.xml.data.primitive;

public final class ExpandedName {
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

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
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

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (namespaceURI == null ? 0 : namespaceURI.hashCode() * 31) + (localName == null ? 0 : localName.hashCode());
    }

    public String toString() {
        return namespaceURI == null ? String.valueOf(localName) : "{" + namespaceURI + "}" + localName;
    }
}
