// Stand-in for the old doclet API's MethodDoc (com.sun.javadoc, removed from the JDK in 13).
package com.sun.javadoc;

public interface MethodDoc extends ExecutableMemberDoc {
}
