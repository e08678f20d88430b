// Stand-in for the maker's XML library class com.tibco.xml.schema.helpers.SmNamespaceProviderLocationSifted.
package com.tibco.xml.schema.helpers;

public class SmNamespaceProviderLocationSifted {
}
