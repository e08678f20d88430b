// Stand-in for the host class com.tibco.pof.administrator.model.impl.ConsoleDescriptorImpl.
package com.tibco.pof.administrator.model.impl;

public class ConsoleDescriptorImpl {
}
