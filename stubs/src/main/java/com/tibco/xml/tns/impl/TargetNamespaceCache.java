// Stand-in for the maker's XML library class com.tibco.xml.tns.impl.TargetNamespaceCache.
package com.tibco.xml.tns.impl;

public class TargetNamespaceCache {
}
