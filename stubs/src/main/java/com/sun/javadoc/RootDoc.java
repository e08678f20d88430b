// Stand-in for the old doclet API's RootDoc (com.sun.javadoc, removed from the JDK in 13).
package com.sun.javadoc;

public interface RootDoc {
    ClassDoc[] specifiedClasses();
}
