// Stand-in for the host class com.tibco.pof.admindomain.Machine.
package com.tibco.pof.admindomain;

public class Machine {
}
