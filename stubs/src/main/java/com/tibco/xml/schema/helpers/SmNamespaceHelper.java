// Stand-in for the maker's XML library class com.tibco.xml.schema.helpers.SmNamespaceHelper.
package com.tibco.xml.schema.helpers;

public class SmNamespaceHelper {
}
