// Stand-in for the host class com.tibco.pof.util.ConvertText.
package com.tibco.pof.util;

public class ConvertText {
}
