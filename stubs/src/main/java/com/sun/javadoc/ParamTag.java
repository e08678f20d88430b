// Stand-in for the old doclet API's ParamTag (com.sun.javadoc, removed from the JDK in 13).
package com.sun.javadoc;

public interface ParamTag extends Tag {
    String parameterName();

    String parameterComment();
}
