// Stand-in for the old doclet API's Tag (com.sun.javadoc, removed from the JDK in 13).
package com.sun.javadoc;

public interface Tag {
    String text();
}
