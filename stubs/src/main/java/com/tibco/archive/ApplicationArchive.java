// Stand-in for the host class com.tibco.archive.ApplicationArchive.
package com.tibco.archive;

public class ApplicationArchive {
}
