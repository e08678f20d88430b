// Stand-in for the integration engine's com.tibco.plugin.EngineUtil: names, ids and schemas for plug-ins.
package com.tibco.plugin;

import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.parse.SmParseSupport;

import java.io.StringReader;
import java.util.UUID;

import org.xml.sax.InputSource;

public final class EngineUtil {
    private EngineUtil() {
    }

    /** The name with each character that may not stand in a file or XML name replaced by '_'. */
    public static String getNormalizedName(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return sb.toString();
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }

    /** Parses the schema text; the location, if given, is its system id. */
    public static SmSchema createSchema(String location, String schema, SmNamespaceProvider provider) throws Exception {
        InputSource in = new InputSource(new StringReader(schema));
        if (location != null) {
            in.setSystemId(location);
        }
        return SmParseSupport.parseSchema(in, null, null, provider, null, SmParseSupport.NO_EXTENDED_CHECKS);
    }
}
