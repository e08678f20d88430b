// Stand-in for the maker's XML library: the xs:annotation of a component, its entries as in-memory elements.
package com.tibco.xml.schema.impl;

import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Annotation implements SmAnnotation {
    private final List mAppInfo = new ArrayList();
    private final List mDocumentation = new ArrayList();

    public void addAppInfo(XiNode element) {
        mAppInfo.add(element);
    }

    public void addDocumentation(XiNode element) {
        mDocumentation.add(element);
    }

    public Iterator getAppInfo() {
        return mAppInfo.iterator();
    }

    public Iterator getDocumentation() {
        return mDocumentation.iterator();
    }
}
