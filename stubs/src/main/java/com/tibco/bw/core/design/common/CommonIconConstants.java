// Stand-in for the host class com.tibco.bw.core.design.common.CommonIconConstants.
package com.tibco.bw.core.design.common;

public class CommonIconConstants {
}
