// Stand-in for the integration engine's com.tibco.pe.core.RepoAgentImpl: the engine's repository agent, with its cache of parsed project documents.
package com.tibco.pe.core;

import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.tns.cache.TnsCache;

import java.io.File;
import java.util.Properties;

public class RepoAgentImpl extends RepoAgent {
    private final TnsCache mDocuments;

    public RepoAgentImpl(File root, String projectName, boolean runtime, Properties globalVars,
            SmNamespaceProvider schemas, TnsCache documents) {
        super(root, projectName, runtime, globalVars, schemas);
        mDocuments = documents;
    }

    public TnsCache getTnsDocumentProvider() {
        return mDocuments;
    }
}
