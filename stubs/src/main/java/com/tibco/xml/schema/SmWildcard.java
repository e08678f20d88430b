// Stand-in for the maker's XML library class com.tibco.xml.schema.SmWildcard: an xs:any.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmWildcard extends SmParticleTerm {
    int STRICT = 0;
    int LAX = 1;
    int SKIP = 2;

    int getProcessContents();

    /** Namespace URIs allowed; "##any" alone when any namespace is. */
    Iterator getAllowedNamespaces();

    /** Namespace URIs excluded ("##other" of the schema). */
    Iterator getProhibitedNamespaces();
}
