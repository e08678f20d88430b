// Stand-in for the administration server's com.tibco.pof.admindomain.ApplicationConfiguration: an application of the domain and its active deployment.
package com.tibco.pof.admindomain;

public class ApplicationConfiguration {
    private final String mName;
    private final String mDescription;
    private final String mContact;
    private DeploymentConfiguration mActive;

    public ApplicationConfiguration(String name, String description, String contact) {
        mName = name;
        mDescription = description;
        mContact = contact;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getContact() {
        return mContact;
    }

    public DeploymentConfiguration getActiveDeploymentConfiguration() {
        return mActive;
    }

    public void setActiveDeploymentConfiguration(DeploymentConfiguration dc) {
        mActive = dc;
    }
}
