// Stand-in for the maker's XML library class: writes atomic values as XPath 1.0 strings (numbers with no exponent).
package com.tibco.xml.xpath.serialization;

import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.data.primitive.XmlAtomicValueSerializer;

import java.math.BigDecimal;

public class XPath10Serializer implements XmlAtomicValueSerializer {
    private static final XPath10Serializer sInstance = new XPath10Serializer();

    protected XPath10Serializer() {
    }

    public static XPath10Serializer getInstance() {
        return sInstance;
    }

    public String getSerializedForm(XmlAtomicValue atom, SerializationContext context) {
        return atom == null ? "" : atom.getSerializedForm(context);
    }

    public String formatDecimal(BigDecimal number) {
        if (number == null) {
            return "";
        }
        String s = number.stripTrailingZeros().toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    public String formatDouble(double number) {
        if (Double.isNaN(number)) {
            return "NaN";
        }
        if (Double.isInfinite(number)) {
            return number > 0 ? "Infinity" : "-Infinity";
        }
        if (number == Math.rint(number) && Math.abs(number) < 1e15) {
            return String.valueOf((long) number);
        }
        return formatDecimal(new BigDecimal(Double.toString(number)));
    }

    public String formatFloat(float number) {
        if (Float.isNaN(number) || Float.isInfinite(number)) {
            return formatDouble(number);
        }
        return formatDecimal(new BigDecimal(Float.toString(number)));
    }
}
