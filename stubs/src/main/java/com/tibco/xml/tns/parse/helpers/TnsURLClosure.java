// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.helpers.TnsURLClosure.
package com.tibco.xml.tns.parse.helpers;

public class TnsURLClosure {
}
