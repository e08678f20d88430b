// Stand-in for the maker's XML library class: an xs:string value.
package com.tibco.xml.data.primitive.values;

public class XsString extends AtomicValueBase {
    public XsString(String value) {
        super(value);
    }
}
