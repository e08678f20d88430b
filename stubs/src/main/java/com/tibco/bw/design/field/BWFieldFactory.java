// Stand-in for the host class com.tibco.bw.design.field.BWFieldFactory.
package com.tibco.bw.design.field;

public class BWFieldFactory {
}
