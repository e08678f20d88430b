// Stand-in for the maker's XML library class com.tibco.xml.schema.SmParticleTerm: what a particle holds.
package com.tibco.xml.schema;

public interface SmParticleTerm extends SmComponent {
}
