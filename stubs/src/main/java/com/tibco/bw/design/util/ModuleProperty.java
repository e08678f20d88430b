// Stand-in for the host class com.tibco.bw.design.util.ModuleProperty.
package com.tibco.bw.design.util;

public class ModuleProperty {
}
