// Stand-in for the administration server's com.tibco.pof.admindomain.DeploymentConfiguration: one deployment of an application: its archive, services, containers, machines and status.
package com.tibco.pof.admindomain;

import com.tibco.archive.ApplicationArchive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class DeploymentConfiguration {
    private static final String[] STATUS = {"created", "deployed", "undeployed", "asynchronous", "failed", "stopped",
            "needs configuration", "synchronous", "running", "deploying", "undeploying", "service requires deployment",
            "unknown", "service requires configuration"};

    private final String mName;
    private final ApplicationArchive mArchive;
    private final Properties mProps;
    private final List mServices = new ArrayList();
    private final List mBindings = new ArrayList();
    private final Map mContainers = new HashMap();
    private final List mMachines = new ArrayList();
    private int mStatus;

    public DeploymentConfiguration(String name, ApplicationArchive archive, Properties props) {
        mName = name;
        mArchive = archive;
        mProps = props != null ? props : new Properties();
    }

    public String getName() {
        return mName;
    }

    public ApplicationArchive getConfiguredApplicationArchive() {
        return mArchive;
    }

    public String getProperty(String name) {
        return mProps.getProperty(name);
    }

    public List getServiceConfigurations() {
        return mServices;
    }

    public ServiceConfiguration getServiceConfigurationByName(String name) {
        for (Iterator it = mServices.iterator(); it.hasNext();) {
            ServiceConfiguration sc = (ServiceConfiguration) it.next();
            if (sc.getName().equals(name)) {
                return sc;
            }
        }
        return null;
    }

    public List getServiceContainerBindings() {
        return mBindings;
    }

    public ContainerConfiguration getContainerConfigurationByName(String name) {
        return (ContainerConfiguration) mContainers.get(name);
    }

    public void putContainerConfiguration(String name, ContainerConfiguration cc) {
        mContainers.put(name, cc);
    }

    public Collection getMachines() {
        return mMachines;
    }

    public int getLastDeploymentStatus() {
        return mStatus;
    }

    public void setLastDeploymentStatus(int status) {
        mStatus = status;
    }

    public String getDisplayableDeployedStatus(int status, Locale locale) {
        return status >= 0 && status < STATUS.length ? STATUS[status] : "unknown";
    }
}
