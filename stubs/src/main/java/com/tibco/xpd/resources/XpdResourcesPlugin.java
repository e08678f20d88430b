// Stand-in for the process designer's (Eclipse) com.tibco.xpd.resources.XpdResourcesPlugin: the project configurations of the workspace.
package com.tibco.xpd.resources;

import com.tibco.xpd.resources.projectconfig.ProjectConfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class XpdResourcesPlugin {
    private static final XpdResourcesPlugin sDefault = new XpdResourcesPlugin();

    private final Map mConfigs = new HashMap();

    public static XpdResourcesPlugin getDefault() {
        return sDefault;
    }

    public synchronized ProjectConfig getProjectConfig(IProject project) {
        ProjectConfig c = (ProjectConfig) mConfigs.get(project);
        if (c == null) {
            c = new ProjectConfig();
            mConfigs.put(project, c);
        }
        return c;
    }
}
