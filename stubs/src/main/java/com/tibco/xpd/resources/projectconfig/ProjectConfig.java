// Stand-in for the host class com.tibco.xpd.resources.projectconfig.ProjectConfig.
package com.tibco.xpd.resources.projectconfig;

public class ProjectConfig {
}
