// Stand-in for the administration server's com.tibco.pof.admindomain.ServiceConfiguration: a service of a deployment, its properties and container bindings.
package com.tibco.pof.admindomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ServiceConfiguration {
    private final String mName;
    private final Properties mProps;
    private final List mBindings = new ArrayList();

    public ServiceConfiguration(String name, Properties props) {
        mName = name;
        mProps = props != null ? props : new Properties();
    }

    public String getName() {
        return mName;
    }

    public String getProperty(String name) {
        return mProps.getProperty(name);
    }

    public List getServiceContainerBindings() {
        return mBindings;
    }
}
