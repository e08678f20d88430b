// Stand-in for the maker's XML library class: turns any text into a valid XML NCName.
package com.tibco.xml.util;

public final class NameMangler {
    private NameMangler() {
    }

    /** Each character not allowed in an NCName becomes '_'; a name that cannot start as it is gets a leading '_'. */
    public static String mangle(String name) {
        if (name == null || name.length() == 0) {
            return "_";
        }
        StringBuilder sb = new StringBuilder(name.length() + 1);
        char first = name.charAt(0);
        if (!(Character.isLetter(first) || first == '_')) {
            sb.append('_');
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return sb.toString();
    }
}
