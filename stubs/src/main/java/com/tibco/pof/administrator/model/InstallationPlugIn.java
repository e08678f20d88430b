// Stand-in for the host class com.tibco.pof.administrator.model.InstallationPlugIn.
package com.tibco.pof.administrator.model;

public interface InstallationPlugIn {
}
