// Stand-in for the maker's XML library class: writes an atomic value as text.
package com.tibco.xml.data.primitive;

import java.math.BigDecimal;

public interface XmlAtomicValueSerializer {
    String getSerializedForm(XmlAtomicValue atom, SerializationContext context);

    String formatDecimal(BigDecimal number);

    String formatDouble(double number);

    String formatFloat(float number);
}
