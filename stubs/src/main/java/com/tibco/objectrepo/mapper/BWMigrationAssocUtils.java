// Stand-in for the design-time repository's com.tibco.objectrepo.mapper.BWMigrationAssocUtils: renames the root of an activity's input mapping.
package com.tibco.objectrepo.mapper;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.nsutils.NamespaceImporter;
import com.tibco.xml.xdata.bind.Binding;
import com.tibco.xml.xdata.bind.ElementBinding;
import com.tibco.xml.xdata.bind.TemplateBinding;

public final class BWMigrationAssocUtils {
    private BWMigrationAssocUtils() {
    }

    /** Gives the mapping's root element (its first child) the new name; the prefixes of the process stay as they are. */
    public static void renameInputRootElement(TemplateBinding binding, ExpandedName name, NamespaceImporter prefixes) {
        Binding root = binding.getChildCount() > 0 ? binding.getChild(0) : null;
        if (root instanceof ElementBinding) {
            ((ElementBinding) root).setLiteralName(name);
        }
    }
}
