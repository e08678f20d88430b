// Stand-in for the administration server's com.tibco.pof.admindomain.ServiceContainerBinding: a service deployed into a container on a machine, with its properties.
package com.tibco.pof.admindomain;

import java.util.Properties;

public class ServiceContainerBinding {
    private final String mName;
    private final String mApplicationInfo;
    private final Properties mProps;
    private String mPrepend = "";
    private String mAppend = "";

    public ServiceContainerBinding(String name, String applicationInfo, Properties props) {
        mName = name;
        mApplicationInfo = applicationInfo;
        mProps = props != null ? props : new Properties();
    }

    public String getName() {
        return mName;
    }

    public String getExtendedName() {
        return mApplicationInfo == null ? mName : mName + " (" + mApplicationInfo + ")";
    }

    public String getApplicationInfo() {
        return mApplicationInfo;
    }

    public String getProperty(String name) {
        return mProps.getProperty(name);
    }

    public String getPrependToClassPath() {
        return mPrepend;
    }

    public String getAppendToClassPath() {
        return mAppend;
    }

    public void setClassPath(String prepend, String append) {
        mPrepend = prepend;
        mAppend = append;
    }
}
