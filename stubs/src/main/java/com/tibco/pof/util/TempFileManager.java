// Stand-in for the host class com.tibco.pof.util.TempFileManager.
package com.tibco.pof.util;

public class TempFileManager {
}
