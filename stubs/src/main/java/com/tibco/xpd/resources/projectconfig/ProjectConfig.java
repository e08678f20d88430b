// Stand-in for the process designer's (Eclipse) com.tibco.xpd.resources.projectconfig.ProjectConfig: the configuration of a project.
package com.tibco.xpd.resources.projectconfig;

public class ProjectConfig {
    private final SpecialFolders mFolders = new SpecialFolders();

    public SpecialFolders getSpecialFolders() {
        return mFolders;
    }
}
