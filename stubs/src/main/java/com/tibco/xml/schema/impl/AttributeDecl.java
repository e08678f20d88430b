// Stand-in for the maker's XML library: an attribute declaration.
package com.tibco.xml.schema.impl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.values.XsString;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.flavor.XSDL;

public class AttributeDecl extends ComponentBase implements SmAttribute {
    private SmType mType;
    private ExpandedName mTypeRef;
    private String mDefault;
    private String mFixed;

    public int getComponentType() {
        return ATTRIBUTE;
    }

    public SmType getType() {
        if (mType == null && mTypeRef != null && mSchema instanceof MutableSchema) {
            mType = (SmType) ((MutableSchema) mSchema).resolve(TYPE, mTypeRef);
        }
        return mType == null ? XSDL.ANY_SIMPLE_TYPE : mType;
    }

    public void setType(SmType type) {
        mType = type;
    }

    public void setTypeRef(ExpandedName typeName) {
        mTypeRef = typeName;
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
