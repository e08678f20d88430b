// Stand-in for the maker's XML library class com.tibco.xml.schema.SmModelGroup: a sequence, choice or all of particles.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmModelGroup extends SmParticleTerm {
    int SEQUENCE = 0;
    int CHOICE = 1;
    int ALL = 2;

    int getCompositor();

    /** The SmParticles in order. */
    Iterator getParticles();
}
