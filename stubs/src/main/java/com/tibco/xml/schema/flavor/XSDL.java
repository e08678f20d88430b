// Stand-in for the maker's XML library class com.tibco.xml.schema.flavor.XSDL: the W3C XML Schema flavor and its built-in types.
package com.tibco.xml.schema.flavor;

import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.build.MutableType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class XSDL {
    public static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    public static final XSDL INSTANCE = new XSDL();

    private static final Map sBuiltins = new HashMap();

    public static final SmType ANY_TYPE = builtin("anyType", null, false);
    public static final SmType ANY_SIMPLE_TYPE = builtin("anySimpleType", ANY_TYPE, true);
    public static final SmType STRING = builtin("string", ANY_SIMPLE_TYPE, true);
    public static final SmType BOOLEAN = builtin("boolean", ANY_SIMPLE_TYPE, true);
    public static final SmType DECIMAL = builtin("decimal", ANY_SIMPLE_TYPE, true);
    public static final SmType INTEGER = builtin("integer", DECIMAL, true);
    public static final SmType LONG = builtin("long", INTEGER, true);
    public static final SmType INT = builtin("int", LONG, true);
    public static final SmType SHORT = builtin("short", INT, true);
    public static final SmType BYTE = builtin("byte", SHORT, true);
    public static final SmType FLOAT = builtin("float", ANY_SIMPLE_TYPE, true);
    public static final SmType DOUBLE = builtin("double", ANY_SIMPLE_TYPE, true);
    public static final SmType BASE64_BINARY = builtin("base64Binary", ANY_SIMPLE_TYPE, true);
    public static final SmType HEX_BINARY = builtin("hexBinary", ANY_SIMPLE_TYPE, true);
    public static final SmType DATE_TIME = builtin("dateTime", ANY_SIMPLE_TYPE, true);
    public static final SmType DATE = builtin("date", ANY_SIMPLE_TYPE, true);
    public static final SmType TIME = builtin("time", ANY_SIMPLE_TYPE, true);
    public static final SmType ANY_URI = builtin("anyURI", ANY_SIMPLE_TYPE, true);
    public static final SmType QNAME = builtin("QName", ANY_SIMPLE_TYPE, true);

    static {
        SmType ns = builtin("normalizedString", STRING, true);
        SmType token = builtin("token", ns, true);
        builtin("language", token, true);
        SmType name = builtin("Name", token, true);
        SmType ncname = builtin("NCName", name, true);
        builtin("ID", ncname, true);
        builtin("IDREF", ncname, true);
        builtin("IDREFS", ANY_SIMPLE_TYPE, true);
        builtin("ENTITY", ncname, true);
        builtin("ENTITIES", ANY_SIMPLE_TYPE, true);
        builtin("NMTOKEN", token, true);
        builtin("NMTOKENS", ANY_SIMPLE_TYPE, true);
        SmType npi = builtin("nonPositiveInteger", INTEGER, true);
        builtin("negativeInteger", npi, true);
        SmType nni = builtin("nonNegativeInteger", INTEGER, true);
        SmType ul = builtin("unsignedLong", nni, true);
        SmType ui = builtin("unsignedInt", ul, true);
        SmType us = builtin("unsignedShort", ui, true);
        builtin("unsignedByte", us, true);
        builtin("positiveInteger", nni, true);
        builtin("duration", ANY_SIMPLE_TYPE, true);
        builtin("gYearMonth", ANY_SIMPLE_TYPE, true);
        builtin("gYear", ANY_SIMPLE_TYPE, true);
        builtin("gMonthDay", ANY_SIMPLE_TYPE, true);
        builtin("gDay", ANY_SIMPLE_TYPE, true);
        builtin("gMonth", ANY_SIMPLE_TYPE, true);
        builtin("NOTATION", ANY_SIMPLE_TYPE, true);
    }

    private static SmType builtin(String name, SmType base, boolean simple) {
        MutableType t = new MutableType();
        t.setName(name);
        t.setNamespace(NAMESPACE);
        t.setSimple(simple);
        if (base != null) {
            t.setBaseType(base, MutableType.RESTRICTION);
        }
        t.setBuiltinValueType(name.endsWith("Binary") ? "binary" : name);
        sBuiltins.put(name, t);
        return t;
    }

    /** The built-in type of that local name in the XML Schema namespace, or null. */
    public static SmType getBuiltinType(String localName) {
        return (SmType) sBuiltins.get(localName);
    }

    /** Checks the lexical form of a value of the built-in type of that name. */
    public static void checkLexical(String builtin, String s) throws SmException {
        // In this stub only boolean, decimal, float, double, base64Binary and the integer types
        // get a lexical check. hexBinary, anyURI, QName, the date, time and duration types and
        // string types such as NCName or language accept any text, unlike XML Schema, which gives
        // each of them a lexical form.
        String v = s.trim();
        try {
            if ("boolean".equals(builtin)) {
                if (!("true".equals(v) || "false".equals(v) || "1".equals(v) || "0".equals(v))) {
                    throw new SmException("Not a boolean: '" + s + "'");
                }
            } else if ("decimal".equals(builtin)) {
                new BigDecimal(v.startsWith("+") ? v.substring(1) : v);
            } else if ("float".equals(builtin) || "double".equals(builtin)) {
                if (!("INF".equals(v) || "-INF".equals(v) || "NaN".equals(v))) {
                    Double.parseDouble(v);
                }
            } else if ("base64Binary".equals(builtin)) {
                Base64.getMimeDecoder().decode(v);
            } else if (isIntegerType(builtin)) {
                BigInteger i = new BigInteger(v.startsWith("+") ? v.substring(1) : v);
                long min = Long.MIN_VALUE;
                long max = Long.MAX_VALUE;
                if ("int".equals(builtin)) {
                    min = Integer.MIN_VALUE;
                    max = Integer.MAX_VALUE;
                } else if ("short".equals(builtin)) {
                    min = Short.MIN_VALUE;
                    max = Short.MAX_VALUE;
                } else if ("byte".equals(builtin)) {
                    min = Byte.MIN_VALUE;
                    max = Byte.MAX_VALUE;
                }
                boolean bounded = "long".equals(builtin) || "int".equals(builtin) || "short".equals(builtin) || "byte".equals(builtin);
                if (bounded && (i.compareTo(BigInteger.valueOf(min)) < 0 || i.compareTo(BigInteger.valueOf(max)) > 0)) {
                    throw new SmException("Value out of range for " + builtin + ": '" + s + "'");
                }
                // The unsigned types are checked here only for sign, so 300 passes as an
                // unsignedByte and 70000 as an unsignedShort, though XML Schema caps them at 255
                // and 65535.
                if ((builtin.startsWith("unsigned") || "nonNegativeInteger".equals(builtin)) && i.signum() < 0
                        || "positiveInteger".equals(builtin) && i.signum() <= 0
                        || "negativeInteger".equals(builtin) && i.signum() >= 0
                        || "nonPositiveInteger".equals(builtin) && i.signum() > 0) {
                    throw new SmException("Value out of range for " + builtin + ": '" + s + "'");
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SmException("Not a valid " + builtin + ": '" + s + "'");
        }
    }

    private static boolean isIntegerType(String n) {
        return "integer".equals(n) || "long".equals(n) || "int".equals(n) || "short".equals(n) || "byte".equals(n)
                || n.endsWith("Integer") || n.startsWith("unsigned");
    }

    private XSDL() {
    }

    public String getName() {
        return "XSDL";
    }

    /** The file suffix of schemas of this flavor. */
    public String getSuffix() {
        return ".xsd";
    }

    public String toString() {
        return getName();
    }
}
