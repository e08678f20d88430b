// Stand-in for the host class com.tibco.pof.administrator.model.AdministratorPlugInFile.
package com.tibco.pof.administrator.model;

public class AdministratorPlugInFile {
}
