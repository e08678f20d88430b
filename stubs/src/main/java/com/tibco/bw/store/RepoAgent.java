// Stand-in for the integration engine's com.tibco.bw.store.RepoAgent: the project repository an engine or designer runs on, here a project directory.
package com.tibco.bw.store;

import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmNamespaceProvider;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public class RepoAgent {
    private final File mRoot;
    private final String mProjectName;
    private final boolean mRuntime;
    private final Properties mVars;
    private final ObjectProvider mObjects;
    private final VFileFactory mFiles;
    private final SmNamespaceProvider mSchemas;

    public RepoAgent(File root, String projectName, boolean runtime, Properties globalVars, SmNamespaceProvider schemas) {
        mRoot = root;
        mProjectName = projectName;
        mRuntime = runtime;
        mVars = globalVars != null ? globalVars : new Properties();
        mObjects = new ObjectProvider(root, mVars);
        mFiles = new VFileFactory(root);
        mSchemas = schemas;
    }

    public boolean isRuntime() {
        return mRuntime;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public ObjectProvider getObjectProvider() {
        return mObjects;
    }

    public VFileFactory getVFileFactory() {
        return mFiles;
    }

    public SmNamespaceProvider getSmNamespaceProvider() {
        return mSchemas;
    }

    /** A project URI of the path: always from the project root. */
    public String getRepoURI(String path) {
        if (path == null) {
            return null;
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    public String getAbsoluteURIFromProjectRelativeURI(String uri) {
        return new File(mRoot, getRepoURI(uri).substring(1)).toURI().toString();
    }

    /** The global variables, as a document whose root holds one element per variable. */
    public XiNode getDeployedVars(String project) {
        XiNode doc = XiFactoryFactory.newInstance().createDocument();
        XiNode root = doc.appendElement(ExpandedName.makeName("globalVariables"));
        for (Iterator it = mVars.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            root.appendElement(ExpandedName.makeName(name), mVars.getProperty(name));
        }
        return doc;
    }
}
