// Stand-in for the maker's XML library class: writes an in-memory XML tree as text.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.serialization.DefaultXmlContentSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

public final class XiSerializer {
    private XiSerializer() {
    }

    /** The node as XML text, with no XML declaration. */
    public static String serialize(XiNode node) {
        StringWriter sw = new StringWriter();
        serialize(node, sw);
        return sw.toString();
    }

    public static void serialize(XiNode node, Writer writer) {
        serialize(node, writer, null, false);
    }

    public static void serialize(XiNode node, Writer writer, boolean indent) {
        serialize(node, writer, null, indent);
    }

    public static void serialize(XiNode node, OutputStream out, boolean indent) {
        serialize(node, out, null, indent);
    }

    /** Writes the node to the stream in the encoding (UTF-8 when null), led by an XML declaration. */
    public static void serialize(XiNode node, OutputStream out, String encoding, boolean indent) {
        String enc = encoding == null ? "UTF-8" : encoding;
        Writer w;
        try {
            w = new OutputStreamWriter(out, enc);
            w.write("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>");
            if (indent) {
                w.write('\n');
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        serialize(node, w, enc, indent);
    }

    /** Errors of the tree or the writer come back unchecked, as the callers expect none. */
    private static void serialize(XiNode node, Writer writer, String encoding, boolean indent) {
        DefaultXmlContentSerializer ser = new DefaultXmlContentSerializer(writer, encoding);
        ser.setIndent(Boolean.valueOf(indent));
        ser.setOmitXmlDeclaration(Boolean.TRUE);
        try {
            node.serialize(ser);
            writer.flush();
        } catch (SAXException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
