// Stand-in for the host class com.tibco.archive.helpers.NameValuePairs.
package com.tibco.archive.helpers;

public class NameValuePairs {
}
