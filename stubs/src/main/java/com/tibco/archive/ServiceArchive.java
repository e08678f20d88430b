// Stand-in for the host class com.tibco.archive.ServiceArchive.
package com.tibco.archive;

public class ServiceArchive {
}
