// Stand-in for the integration engine's com.tibco.pe.core.Groupable: marks an activity that may run inside a group.
package com.tibco.pe.core;

public interface Groupable {
}
