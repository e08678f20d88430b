// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.util.ModuleProperty: a property of the application module.
package com.tibco.bw.design.util;

public class ModuleProperty {
    private final String mName;
    private final String mValue;

    public ModuleProperty(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
