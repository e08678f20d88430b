// Stand-in for the old doclet API's ExecutableMemberDoc (com.sun.javadoc, removed from the JDK in 13).
package com.sun.javadoc;

public interface ExecutableMemberDoc {
    String name();

    String commentText();

    ParamTag[] paramTags();

    Tag[] tags(String tagname);
}
