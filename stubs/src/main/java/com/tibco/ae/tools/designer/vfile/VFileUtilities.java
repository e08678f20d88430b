// Stand-in for the host class com.tibco.ae.tools.designer.vfile.VFileUtilities.
package com.tibco.ae.tools.designer.vfile;

public class VFileUtilities {
}
