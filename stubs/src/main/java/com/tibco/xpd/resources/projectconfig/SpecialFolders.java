// Stand-in for the host class com.tibco.xpd.resources.projectconfig.SpecialFolders.
package com.tibco.xpd.resources.projectconfig;

public class SpecialFolders {
}
