// Stand-in for the host class com.tibco.ae.processapi.BWUtilities.
package com.tibco.ae.processapi;

public class BWUtilities {
}
