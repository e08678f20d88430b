// Stand-in for the designer's com.tibco.ae.tools.palettes.processpalette.ProcessDefinition: a process of the project, its activities, namespace prefixes and schema imports.
package com.tibco.ae.tools.palettes.processpalette;

import com.tibco.ae.designerapi.DesignerFolder;
import com.tibco.xml.nsutils.ImportRegistryEntry;
import com.tibco.xml.nsutils.NamespaceImporter;

public class ProcessDefinition extends DesignerFolder {
    /** The schemas the process imports. */
    public static class SchemaImportRegistry {
        private ImportRegistryEntry[] mImports = new ImportRegistryEntry[0];

        public ImportRegistryEntry[] getImports() {
            return mImports.clone();
        }

        public void setImports(ImportRegistryEntry[] imports) {
            mImports = imports.clone();
        }
    }

    private NamespaceImporter mNamespaces;
    private final SchemaImportRegistry mImports = new SchemaImportRegistry();

    public NamespaceImporter getNamespaceMapper() {
        return mNamespaces;
    }

    public void setNamespaceMapper(NamespaceImporter mapper) {
        mNamespaces = mapper;
    }

    public SchemaImportRegistry getSchemaImportRegistry() {
        return mImports;
    }
}
