// Stand-in for the host class com.tibco.ae.tools.palettes.processpalette.ProcessDefinition.
package com.tibco.ae.tools.palettes.processpalette;

public class ProcessDefinition {
}
