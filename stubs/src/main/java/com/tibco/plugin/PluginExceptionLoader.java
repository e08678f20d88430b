// Stand-in for the integration engine's com.tibco.plugin.PluginExceptionLoader: loads the schema that types a plug-in's errors.
package com.tibco.plugin;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.parse.SmParseSupport;

import java.io.InputStream;

import org.xml.sax.InputSource;

public abstract class PluginExceptionLoader {
    public abstract ClassLoader getClassLoader();

    /** Reads the schema resource through the plug-in's class loader; null when it cannot be read. */
    protected SmSchema loadSchema(String resource, String id) {
        InputStream in = getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            InputSource src = new InputSource(in);
            src.setSystemId(String.valueOf(getClassLoader().getResource(resource)));
            return SmParseSupport.parseSchema(src);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
