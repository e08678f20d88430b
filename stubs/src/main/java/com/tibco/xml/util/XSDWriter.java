// Stand-in for the maker's XML library class: writes a schema model as XML Schema text, handing on to the schema writer.
package com.tibco.xml.util;

import com.tibco.xml.data.primitive.MutableNamespaceContext;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaFragment;
import com.tibco.xml.schema.impl.SchemaWriter;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XSDWriter {
    private static final String PREFIX = "com.tibco.xml.util.XSDWriter.";

    /** Says whether an import is written and where the imported schema is found. */
    public interface DeclareImports {
        boolean declareImport(String namespaceURI);

        String getLocation(String namespaceURI);
    }

    /** As DeclareImports, also given the location the import had where it was read. */
    public interface DeclareImportsTns extends DeclareImports {
        String getLocation(String namespaceURI, String existingLocation);
    }

    /** Gives the location to write for an include read from a location. */
    public interface DeclareIncludes {
        String getLocation(String originalLocation);
    }

    private final Map<String, Object> mProperties = new HashMap<String, Object>();

    public XSDWriter() {
    }

    /**
     * Known names (after "com.tibco.xml.util.XSDWriter."): PreferredNamespaceContext and NamespaceContext
     * (a MutableNamespaceContext of prefixes to use), DeclareImports (a DeclareImports) and IncludeLocs
     * (a DeclareIncludes).
     */
    public void setProperty(String name, Object value) {
        mProperties.put(name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name, value);
    }

    public void writeXmlHeader(Writer out, String encoding) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding) + "\"?>\n");
    }

    public void write(SmSchemaFragment fragment, Writer out) throws IOException {
        write((SmSchema) fragment, out, null);
    }

    /** Writes the schema; imports are declared for every namespace it refers to, so importedNamespaces adds nothing. */
    public void write(SmSchema schema, Writer out, Collection importedNamespaces) throws IOException {
        SchemaWriter w = new SchemaWriter(schema);
        prefer(w, mProperties.get("PreferredNamespaceContext"));
        prefer(w, mProperties.get("NamespaceContext"));
        Object imports = mProperties.get("DeclareImports");
        if (imports instanceof DeclareImports && schema instanceof SmSchemaFragment) {
            Map<String, String> locations = new HashMap<String, String>();
            DeclareImports d = (DeclareImports) imports;
            for (Iterator it = ((SmSchemaFragment) schema).getImports(); it.hasNext();) {
                TnsImport imp = (TnsImport) it.next();
                String ns = imp.getNamespaceURI();
                if (!d.declareImport(ns)) {
                    continue;
                }
                String loc = d instanceof DeclareImportsTns ? ((DeclareImportsTns) d).getLocation(ns, imp.getLocation())
                    : d.getLocation(ns);
                if (loc != null) {
                    locations.put(ns == null ? "" : ns, loc);
                }
            }
            w.setImportLocations(locations);
        }
        Object includes = mProperties.get("IncludeLocs");
        if (includes instanceof DeclareIncludes && schema instanceof SmSchemaFragment) {
            Map<String, String> locations = new HashMap<String, String>();
            for (Iterator it = ((SmSchemaFragment) schema).getIncludes(); it.hasNext();) {
                String loc = ((TnsInclude) it.next()).getLocation();
                if (loc != null) {
                    String mapped = ((DeclareIncludes) includes).getLocation(loc);
                    if (mapped != null) {
                        locations.put(loc, mapped);
                    }
                }
            }
            w.setIncludeLocations(locations);
        }
        w.write(out, false);
    }

    private static void prefer(SchemaWriter w, Object context) {
        if (context instanceof MutableNamespaceContext) {
            MutableNamespaceContext ctx = (MutableNamespaceContext) context;
            for (Iterator it = ctx.getPrefixes(); it.hasNext();) {
                String prefix = (String) it.next();
                w.preferPrefix(prefix, ctx.getNamespaceURI(prefix));
            }
        }
    }
}
