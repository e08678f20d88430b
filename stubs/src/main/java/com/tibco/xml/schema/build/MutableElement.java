// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableElement: an editable element declaration.
package com.tibco.xml.schema.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.values.XsString;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.schema.impl.ComponentBase;
import com.tibco.xml.schema.impl.EmptyValue;

public class MutableElement extends ComponentBase implements SmElement {
    private SmType mType;
    private ExpandedName mTypeRef;
    private boolean mNillable;
    private String mDefault;
    private String mFixed;

    public int getComponentType() {
        return ELEMENT;
    }

    public SmType getType() {
        if (mType == null && mTypeRef != null && mSchema instanceof MutableSchema) {
            mType = (SmType) ((MutableSchema) mSchema).resolve(TYPE, mTypeRef);
        }
        return mType == null ? XSDL.ANY_TYPE : mType;
    }

    /** Whether the type is named but names nothing known. */
    public boolean isTypeUnresolved() {
        getType();
        return mType == null && mTypeRef != null;
    }

    public void setType(SmType type) {
        mType = type;
        mTypeRef = null;
    }

    /** The type is looked up by name in the schema when first asked for. */
    public void setTypeRef(ExpandedName typeName) {
        mType = null;
        mTypeRef = typeName;
    }

    public boolean isNillable() {
        return mNillable;
    }

    public void setNillable(boolean nillable) {
        mNillable = nillable;
    }

    public String getDefaultValue() {
        return mDefault;
    }

    public void setDefaultValue(String value) {
        mDefault = value;
    }

    public String getFixedValue() {
        return mFixed;
    }

    public void setFixedValue(String value) {
        mFixed = value;
    }

    public XmlTypedValue getDefaultTypedValue() {
        String v = mDefault != null ? mDefault : mFixed;
        return v == null ? (XmlTypedValue) EmptyValue.INSTANCE : new XsString(v);
    }
}
