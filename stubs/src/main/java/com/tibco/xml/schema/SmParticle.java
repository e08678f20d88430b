// Stand-in for the maker's XML library class com.tibco.xml.schema.SmParticle: a term with its occurrence range.
package com.tibco.xml.schema;

public interface SmParticle {
    SmParticleTerm getTerm();

    int getMinOccurrence();

    /** Integer.MAX_VALUE when unbounded. */
    int getMaxOccurrence();
}
