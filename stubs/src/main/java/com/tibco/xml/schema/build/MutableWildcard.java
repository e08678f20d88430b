// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableWildcard: an editable xs:any.
package com.tibco.xml.schema.build;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.schema.impl.ComponentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MutableWildcard extends ComponentBase implements SmWildcard {
    private int mProcessContents = STRICT;
    private List mAllowed = new ArrayList();
    private List mProhibited = new ArrayList();

    public int getComponentType() {
        return WILDCARD;
    }

    public int getProcessContents() {
        return mProcessContents;
    }

    public void setProcessContents(int processContents) {
        mProcessContents = processContents;
    }

    public Iterator getAllowedNamespaces() {
        return mAllowed.iterator();
    }

    public void addAllowedNamespace(String namespace) {
        mAllowed.add(namespace);
    }

    public Iterator getProhibitedNamespaces() {
        return mProhibited.iterator();
    }

    public void addProhibitedNamespace(String namespace) {
        mProhibited.add(namespace);
    }

    public void setSchema(SmSchema schema) {
        super.setSchema(schema);
    }

    protected void copied() {
        mAllowed = new ArrayList(mAllowed);
        mProhibited = new ArrayList(mProhibited);
    }
}
