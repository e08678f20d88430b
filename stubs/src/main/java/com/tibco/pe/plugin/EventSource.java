// Stand-in for the integration engine's com.tibco.pe.plugin.EventSource: the base of a process starter; each event it hands on starts a job.
package com.tibco.pe.plugin;

import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmElement;

public abstract class EventSource {
    protected EventSourceContext context;
    protected RepoAgent repoAgent;
    private XiNode mConfigParms;
    private String mName;
    private String mURI;

    /** Engine side: the starter's name and the URI of its process definition. */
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

    public void init(EventSourceContext ctx) throws ActivityException {
        context = ctx;
    }

    public void setConfigParms(XiNode config, RepoAgent agent) throws ActivityException {
        mConfigParms = config;
        repoAgent = agent;
    }

    public XiNode getConfigParms() {
        return mConfigParms;
    }

    public SmElement getOutputClass() {
        return null;
    }

    public abstract void activate() throws ActivityException;

    public abstract void deactivate();

    public abstract void destroy();
}
