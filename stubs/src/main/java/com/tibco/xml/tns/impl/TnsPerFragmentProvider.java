// Stand-in for the maker's XML library class com.tibco.xml.tns.impl.TnsPerFragmentProvider.
package com.tibco.xml.tns.impl;

public class TnsPerFragmentProvider {
}
