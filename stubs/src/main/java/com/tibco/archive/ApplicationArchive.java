// Stand-in for the administration server's com.tibco.archive.ApplicationArchive: a deployed application archive, its facts, service archives and deployment descriptors.
package com.tibco.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationArchive {
    private final String mName;
    private final String mVersion;
    private final String mDescription;
    private final String mOwner;
    private final Date mCreated;
    private final List mServices = new ArrayList();
    private final Map mDescriptors = new HashMap();

    public ApplicationArchive(String name, String version, String description, String owner, Date created) {
        mName = name;
        mVersion = version;
        mDescription = description;
        mOwner = owner;
        mCreated = created;
    }

    public String getName() {
        return mName;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOwner() {
        return mOwner;
    }

    public Date getCreationDate() {
        return mCreated;
    }

    public List getServiceArchives() {
        return mServices;
    }

    /** The descriptor of the type and name, e.g. NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE, "Global Variables". */
    public Object getDeploymentDescriptorByName(String type, String name) {
        return mDescriptors.get(type + "/" + name);
    }

    public void putDeploymentDescriptor(String type, String name, Object descriptor) {
        mDescriptors.put(type + "/" + name, descriptor);
    }
}
