/*
 * Generates Java source text for encoders that turn a map of field values into an XML message
 * string, with one encoder per schema element. genJava emits a dispatch method, encodeJms, and one
 * public jms_encode method per element. Each of those methods calls a private helper built by
 * fmtOneElement, which recurses through fmtOneComplexType into nested types and, for sequences,
 * into fmtOneSeq and fmtOneSeqElement. Every helper body is appended to the shared mFuncs list and
 * written out after the public methods. Helper names come from the static counter sIDX. The
 * generated text refers to Map, Iterator, XmlParserUtil and Base64, so these must resolve wherever
 * it is compiled.
 */
package com.tibco.ax.fw.tools;

import com.tibco.ax.fw.util.aemeta.AESchemaConstants;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.ax.fw.util.aemeta.ComplexType;
import com.tibco.ax.fw.util.aemeta.SimpleType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CodeGenJmsBO implements AESchemaConstants {
    /**
     * Each entry of elements is a key into metaData whose value is cast to ComplexElemData. A
     * missing key fails with a NullPointerException at getMsgName. mFuncs is never cleared, so a
     * second call on the same instance also emits the helpers from the first call.
     */
    public StringBuffer genJava(String[] elements, Map metaData) throws Exception {
        StringBuffer code = new StringBuffer(10240);
        code.append(
                "public static String encodeJms(String reqType, Map values) throws Exception\n");
        code.append("{\n");

        for (int j = 0; j < elements.length; j++) {
            String elem = elements[j];
            ComplexElemData elemData = (ComplexElemData) metaData.get(elem);
            // The dispatch test uses the message name, but the method it calls is named from the
            // element key: key "Order" with message name "OrderMsg" gives if
            // ("OrderMsg".equals(reqType)) return jms_encodeOrder(values);.
            elem = elemData.getMsgName();

            code.append("if (\"").append(elem).append("\"").append(
                    ".equals(reqType)) return jms_encode").append(elements[j]).append(
                    "(values);\n");
            // Each branch ends in a bare else, which the final return null closes, so an unknown
            // reqType or an empty elements array makes the generated method return null.
            code.append("else\n");
        }
        code.append("return null;\n");
        code.append("}\n");

        for (int j = 0; j < elements.length; j++) {
            String elem = elements[j];
            ComplexElemData elemData = (ComplexElemData) metaData.get(elem);
            code.append(format(elem, elemData));
        }

        // Nested helpers are added to mFuncs before the helpers that call them, because each
        // builder recurses before it adds its own body.
        for (int i = 0; i < mFuncs.size(); i++)
            code.append(mFuncs.get(i));

        return code;
    }

    /**
     * Wraps the helper output in a prefixed root tag that declares the namespace: root "Order" and
     * namespace "urn:x" give <ns0:Order xmlns:ns0="urn:x"> … </ns0:Order>.
     */
    private StringBuffer format(String ID, ComplexElemData elemData) throws Exception {
        StringBuffer code = new StringBuffer(10240);

        String nsp = elemData.getNamespace();
        String root = elemData.getAEClassName();
        String var = getNextMsgVar();

        code.append("public static String " + "jms_encode").append(ID).append(
                "(Map values").append(") throws Exception\n");
        code.append("{\n");

        code.append("StringBuffer ").append(var).append(
                "=new StringBuffer(10240);\n");
        code.append(var).append(".append(\"<\").append(\"").append(NS_PFXC).append(root).append(
                " \");\n");
        code.append(var).append(".append(\"xmlns:").append(NS_PFX).append("=\\\"").append(nsp).append(
                "\\\">\");\n");

        // The root passed is null, so the helper writes no tags of its own and the root element is
        // not written twice.
        String func = fmtOneElement(null, elemData, null);

        code.append(var).append(".append(").append(func).append("(values));\n");
        code.append(var).append(".append(\"</").append(NS_PFXC).append(root).append(
                ">\");\n");
        code.append("return ").append(var).append(".toString();\n");

        code.append("}\n");
        return code;
    }

    private String fmtOneElement(String root, ComplexElemData elemData, ComplexType cpx)
            throws Exception {
        String aeLocal = elemData.getAEClassName();
        String dir = elemData.getAEClassDir();
        Map cs = elemData.getChildren();
        String aeClass = aeLocal;

        StringBuffer code = new StringBuffer(10240);
        // The function and variable names take consecutive counter values: if sIDX is 4, they
        // become jmsFunc5 and jmsVar6.
        String func = getNextFuncVar();
        String msg = getNextMsgVar();
        code.append("private static StringBuffer ").append(func).append(
                "(Map values)  throws Exception\n");
        code.append("{\n");

        code.append("StringBuffer ").append(msg).append(
                "=new StringBuffer(512);\n");
        code.append("Object obj;\n");

        if (root != null)
            code.append(msg).append(".append(\"<").append(NS_PFXC).append(root).append(
                    ">\");\n");

        // Child elements appear in the output in the iteration order of the children map.
        for (Iterator it = cs.keySet().iterator(); it.hasNext(); ) {
            String fld = (String) it.next();
            Object obj = cs.get(fld);

            // The nested helper is generated before this call to it. The generated code calls it
            // only when the value is a Map; any other value, including null, leaves the element
            // out.
            if (obj instanceof ComplexType) {
                String f = fmtOneComplexType(fld, (ComplexType) obj);
                code.append("obj=values.get(\"").append(fld).append("\");\n");
                code.append("if (obj instanceof Map)\n");
                code.append(msg).append(".append(").append(f).append(
                        "((Map)obj));\n");
            } else if (obj instanceof SimpleType) {
                SimpleType sim = (SimpleType) obj;
                String type = sim.getValueType();
                StringBuffer xml = new StringBuffer(1024);

                code.append("obj=values.get(\"").append(fld).append("\");\n");

                // Binary fields are written only when the value is a byte[], encoded with Base64.
                // Other simple fields are written from toString with entity escaping, and null
                // values are skipped.
                if ("binary".equals(type)) {
                    code.append("if (obj instanceof byte[])\n");
                    code.append("{\n");
                    code.append(xmlOneBinaryElement(msg, fld));
                    code.append("}\n");
                } else {
                    code.append("if (obj != null)\n");
                    code.append("{\n");
                    code.append(xmlOneElement(msg, fld));
                    code.append("}\n");
                }
            } else {
                // A child that is neither a ComplexType nor a SimpleType stops generation with an
                // Exception naming its class.
                throw new Exception("Unexpected Type: " + obj.getClass().getName());
            }
        }

        if (root != null)
            code.append(msg).append(".append(\"</").append(NS_PFXC).append(root).append(
                    ">\");\n");
        code.append("return ").append(msg).append(";\n");

        code.append("}\n");

        // The helper is registered only once its body is complete, after any nested helpers it
        // created.
        mFuncs.add(code);

        return func;
    }

    /**
     * Builds the same kind of helper as fmtOneElement, but always wraps the output in the root
     * tag, so each sequence item gets its own element.
     */
    private String fmtOneSeqElement(String root, ComplexElemData elemData,
                                    ComplexType cpx) throws Exception {
        String aeLocal = elemData.getAEClassName();
        String dir = elemData.getAEClassDir();
        Map cs = elemData.getChildren();
        String aeClass = aeLocal;

        StringBuffer code = new StringBuffer(10240);
        String func = getNextFuncVar();
        String msg = getNextMsgVar();
        code.append("private static StringBuffer ").append(func).append(
                "(Map values)  throws Exception\n");
        code.append("{\n");

        code.append("StringBuffer ").append(msg).append(
                "=new StringBuffer(512);\n");
        code.append("Object obj;\n");

        code.append(msg).append(".append(\"<").append(NS_PFXC).append(root).append(
                ">\");\n");

        for (Iterator it = cs.keySet().iterator(); it.hasNext(); ) {
            String fld = (String) it.next();
            Object obj = cs.get(fld);

            if (obj instanceof ComplexType) {
                String f = fmtOneComplexType(fld, (ComplexType) obj);
                code.append("obj=values.get(\"").append(fld).append("\");\n");
                code.append("if (obj instanceof Map)\n");
                code.append(msg).append(".append(").append(f).append(
                        "((Map)obj));\n");
            } else if (obj instanceof SimpleType) {
                SimpleType sim = (SimpleType) obj;
                String type = sim.getValueType();
                StringBuffer xml = new StringBuffer(1024);

                code.append("obj=values.get(\"").append(fld).append("\");\n");

                if ("binary".equals(type)) {
                    code.append("if (obj instanceof byte[])\n");
                    code.append("{\n");
                    code.append(xmlOneBinaryElement(msg, fld));
                    code.append("}\n");
                } else {
                    code.append("if (obj != null)\n");
                    code.append("{\n");
                    code.append(xmlOneElement(msg, fld));
                    code.append("}\n");
                }
            } else {
                throw new Exception("Unexpected Type: " + obj.getClass().getName());
            }
        }

        code.append(msg).append(".append(\"</").append(NS_PFXC).append(root).append(
                ">\");\n");
        code.append("return ").append(msg).append(";\n");

        code.append("}\n");

        mFuncs.add(code);

        return func;
    }

    /**
     * Emits a helper that walks every value of the map given for the sequence field and encodes
     * each Map value with the item helper, skipping other values. For field "Item" holding
     * {"0":{a=1},"1":{a=2}}, the output is
     * <ns0:Item><ns0:a>1</ns0:a></ns0:Item><ns0:Item><ns0:a>2</ns0:a></ns0:Item>, with no
     * enclosing tag of its own.
     */
    private String fmtOneSeq(String root, ComplexElemData elemData, ComplexType cpx)
            throws Exception {
        StringBuffer code = new StringBuffer(1024);
        String func = getNextFuncVar();
        String var = getNextMsgVar();

        // Names for this wrapper are taken before the item helper's names: starting from 0 gives
        // jmsFunc1 and jmsVar2 here, and jmsFunc3 and jmsVar4 for the item helper.
        String seq = fmtOneSeqElement(root, elemData, cpx);

        code.append("private static StringBuffer ").append(func).append(
                "(Map values)  throws Exception\n");
        code.append("{\n");
        code.append("StringBuffer ").append(var).append(
                "=new StringBuffer();\n");
        code.append("Object obj;\n");

        code.append("for (Iterator it=values.values().iterator(); it.hasNext();)\n");
        code.append("{\n");
        code.append("obj=it.next();\n");
        code.append("if (obj instanceof Map)\n");
        code.append("{\n");
        code.append(var).append(".append(").append(seq).append(
                "((Map)obj));\n");
        code.append("}\n");
        code.append("}\n");

        code.append("return ").append(var).append(";\n");

        code.append("}\n");
        mFuncs.add(code);

        return func;
    }

    /**
     * The field name becomes the tag name. Sequence types get the repeating wrapper; other types
     * get a single wrapped element.
     */
    private String fmtOneComplexType(String fld, ComplexType cpx) throws Exception {
        ComplexElemData celem = cpx.getDataRef();

        String func = cpx.isSequence() ? fmtOneSeq(fld, celem, cpx) :
                fmtOneElement(fld, celem, cpx);

        return func;
    }

    /**
     * Emits one statement that relies on a variable named obj in the generated scope. With var
     * "jmsVar6" and field "id", it writes
     * jmsVar6.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");.
     */
    private StringBuffer xmlOneElement(String var, String fld) {
        StringBuffer buf = new StringBuffer(512);
        buf.append(var).append(".append(\"<").append(NS_PFXC).append(fld).append(
                ">\").append(");
        buf.append("XmlParserUtil.entityEscape(obj.toString())).append(\"</").append(
                NS_PFXC).append(fld).append(">\");\n");
        return buf;
    }

    /**
     * Has the same shape as xmlOneElement, but casts obj to byte[] and writes it through
     * Base64.encode.
     */
    private StringBuffer xmlOneBinaryElement(String var, String fld) {
        StringBuffer buf = new StringBuffer(512);
        buf.append(var).append(".append(\"<").append(NS_PFXC).append(fld).append(
                ">\").append(");
        buf.append("Base64.encode((byte[])obj)).append(\"</").append(NS_PFXC).append(
                fld).append(">\");\n");
        return buf;
    }

    /**
     * Function and variable names share one static counter that is never reset, so numbers
     * continue across calls and instances and a name is never repeated.
     */
    private String getNextFuncVar() {
        int n = ++sIDX;
        return "jmsFunc" + n;
    }

    private String getNextMsgVar() {
        int n = ++sIDX;
        return "jmsVar" + n;
    }

    /**
     * The bare prefix appears in the xmlns declaration. NS_PFXC adds the colon used in every tag
     * name.
     */
    private static String NS_PFX = "ns0";
    private static String NS_PFXC = NS_PFX + ":";

    private static int sIDX = 0;

    /**
     * Holds the source of every helper method this instance has generated, in the order they were
     * completed.
     */
    private List mFuncs = new ArrayList();
}
