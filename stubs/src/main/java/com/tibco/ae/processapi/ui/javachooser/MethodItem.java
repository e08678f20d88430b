// Stand-in for the designer's com.tibco.ae.processapi.ui.javachooser.MethodItem: a Java method shown in the method chooser.
package com.tibco.ae.processapi.ui.javachooser;

import java.lang.reflect.Method;

public class MethodItem {
    private final Method mMethod;

    public MethodItem(Method m) {
        mMethod = m;
    }

    public Method getMethod() {
        return mMethod;
    }

    /** "name(type1,type2)", with the parameter types' class names. */
    public String toString() {
        StringBuffer sb = new StringBuffer(mMethod.getName()).append('(');
        Class[] p = mMethod.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
            sb.append(i == 0 ? "" : ",").append(p[i].getName());
        }
        return sb.append(')').toString();
    }
}
