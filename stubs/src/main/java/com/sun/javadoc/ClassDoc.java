// Stand-in for the old doclet API's ClassDoc (com.sun.javadoc, removed from the JDK in 13).
package com.sun.javadoc;

public interface ClassDoc {
    String name();

    MethodDoc[] methods(boolean filter);
}
