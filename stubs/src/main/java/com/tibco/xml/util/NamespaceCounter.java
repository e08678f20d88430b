// Stand-in for the maker's XML library class: gathers the other namespaces a schema's components refer to.
package com.tibco.xml.util;

import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;

import java.util.LinkedHashSet;
import java.util.Set;

public class NamespaceCounter {
    private final Set<String> mNamespaces = new LinkedHashSet<String>();

    public NamespaceCounter() {
    }

    /** Notes the namespaces of the component, of its type and of its base type, other than its schema's own. */
    public void visit(SmComponent component) {
        String own = component.getSchema() == null ? null : component.getSchema().getNamespace();
        note(component.getNamespace(), own);
        SmType t = component instanceof SmElement ? ((SmElement) component).getType()
            : component instanceof SmType ? ((SmType) component).getBaseType() : null;
        if (t != null) {
            note(t.getNamespace(), own);
        }
    }

    private void note(String ns, String own) {
        if (ns != null && !ns.equals(own)) {
            mNamespaces.add(ns);
        }
    }

    public Set getImportedNamespaces() {
        return mNamespaces;
    }
}
