// Stand-in for the host class com.tibco.neo.svar.svarmodel.SubstitutionBinding.
package com.tibco.neo.svar.svarmodel;

public class SubstitutionBinding {
}
