// Stand-in for the host class com.tibco.neo.svar.svarmodel.SubstitutableObject.
package com.tibco.neo.svar.svarmodel;

public class SubstitutableObject {
}
