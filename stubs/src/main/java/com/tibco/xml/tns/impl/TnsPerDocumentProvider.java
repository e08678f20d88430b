// Stand-in for the maker's XML library class com.tibco.xml.tns.impl.TnsPerDocumentProvider.
package com.tibco.xml.tns.impl;

public class TnsPerDocumentProvider {
}
