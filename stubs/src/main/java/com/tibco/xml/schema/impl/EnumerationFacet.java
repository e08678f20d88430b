// Stand-in for the maker's XML library: the enumeration facet, holding every value of the restriction.
package com.tibco.xml.schema.impl;

import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.values.XsString;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmTypeFacetEnumeration;

import java.util.ArrayList;
import java.util.List;

public class EnumerationFacet implements SmTypeFacetEnumeration {
    private final List mValues = new ArrayList();
    private final List mComponents = new ArrayList();

    public void addValue(String value, SmComponent annotated) {
        mValues.add(value);
        mComponents.add(annotated);
    }

    public List getValues() {
        return mValues;
    }

    public String getName() {
        return FACET_ENUMERATION_NAME;
    }

    public String getStringValue() {
        return mValues.isEmpty() ? null : (String) mValues.get(0);
    }

    public XmlTypedValue[] getEnumerationValues() {
        XmlTypedValue[] r = new XmlTypedValue[mValues.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = new XsString((String) mValues.get(i));
        }
        return r;
    }

    public SmComponent[] getSmComponentValues() {
        return (SmComponent[]) mComponents.toArray(new SmComponent[mComponents.size()]);
    }
}
