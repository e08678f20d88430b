// Stand-in for the maker's XML library: the state every schema component of this stand-in shares.
package com.tibco.xml.schema.impl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmAnnotation;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmSchema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ComponentBase implements SmComponent, Cloneable {
    protected String mName;
    protected String mNamespace;
    protected SmSchema mSchema;
    protected SmAnnotation mAnnotation;
    protected List mForeignAttributes = new ArrayList();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNamespace() {
        if (mNamespace == null && mSchema != null) {
            return mSchema.getNamespace();
        }
        return mNamespace == null || mNamespace.length() == 0 ? null : mNamespace;
    }

    /** null: the namespace of the schema; "": no namespace (an unqualified local declaration). */
    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public ExpandedName getExpandedName() {
        return mName == null ? null : new ExpandedName(getNamespace(), mName);
    }

    public SmSchema getSchema() {
        return mSchema;
    }

    public void setSchema(SmSchema schema) {
        mSchema = schema;
    }

    public SmAnnotation getAnnotation() {
        return mAnnotation;
    }

    public void setAnnotation(SmAnnotation annotation) {
        mAnnotation = annotation;
    }

    public Iterator getMetaForeignAttributes() {
        return mForeignAttributes.iterator();
    }

    public void addMetaForeignAttribute(String namespace, String name, String value) {
        mForeignAttributes.add(new ForeignAttribute(namespace, name, value));
    }

    /** A copy holding the same values; lists are copied, the components they hold are shared. */
    public Object shallowClone() {
        try {
            ComponentBase c = (ComponentBase) super.clone();
            c.mForeignAttributes = new ArrayList(mForeignAttributes);
            c.copied();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Lets a subclass copy its own lists after a shallow clone. */
    protected void copied() {
    }

    public String toString() {
        return getClass().getName() + "[" + getExpandedName() + "]";
    }
}
