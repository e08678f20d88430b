// Stand-in for the host class com.tibco.pof.administrator.model.AdministratorModel.
package com.tibco.pof.administrator.model;

public class AdministratorModel {
}
