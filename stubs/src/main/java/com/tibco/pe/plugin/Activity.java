// Stand-in for the integration engine's com.tibco.pe.plugin.Activity: the base of an activity; the engine configures it, then calls eval for each job.
package com.tibco.pe.plugin;

import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmElement;

import java.io.Serializable;

public abstract class Activity {
    protected ActivityContext context;
    protected RepoAgent repoAgent;
    private XiNode mConfigParms;
    private String mName;
    private String mURI;

    /** Engine side: the activity's name in its process and the URI of its process definition. */
    public void setName(String name, String uri) {
        mName = name;
        mURI = uri;
    }

    public String getName() {
        return mName;
    }

    public String getURI() {
        return mURI;
    }

    public void init(ActivityContext ctx) throws ActivityException {
        context = ctx;
    }

    public void setConfigParms(XiNode config, RepoAgent agent) throws ActivityException {
        mConfigParms = config;
        repoAgent = agent;
    }

    public XiNode getConfigParms() {
        return mConfigParms;
    }

    public ConfigError[] getConfigErrors() {
        return new ConfigError[0];
    }

    public SmElement getInputClass() {
        return null;
    }

    public SmElement getOutputClass() {
        return null;
    }

    public abstract XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException;

    /** Called when a pending job is made ready, with the closure handed to setReady. */
    public XiNode postEval(ProcessContext pc, Object closure) throws ActivityException {
        return null;
    }

    public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException {
        return false;
    }

    public boolean timedOut(ProcessContext pc, XiNode inputData) throws ActivityException, Exception {
        return false;
    }

    public void onRestart(ProcessContext pc, Serializable saved) throws ActivityException {
    }

    public void destroy() throws Exception {
    }
}
