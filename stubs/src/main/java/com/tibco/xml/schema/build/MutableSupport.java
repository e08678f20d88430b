// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableSupport: short-hands to build schemas by hand.
package com.tibco.xml.schema.build;

import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmType;

public final class MutableSupport {
    private MutableSupport() {
    }

    /** A complex type holding a sequence; it becomes a top-level type of the schema unless one has that name already. */
    public static MutableType createType(MutableSchema schema, String name) {
        return createType(schema, name, SmModelGroup.SEQUENCE);
    }

    /** As createType, with the compositor of the content (SmModelGroup.SEQUENCE, CHOICE or ALL). */
    public static MutableType createType(MutableSchema schema, String name, int compositor) {
        MutableType t = new MutableType();
        t.setName(name);
        t.setSchema(schema);
        MutableModelGroup g = new MutableModelGroup(compositor);
        g.setSchema(schema);
        t.setContentModel(g);
        schema.addIfAbsent(t);
        return t;
    }

    /** An element of that type; it becomes a top-level element of the schema unless one has that name already. */
    public static MutableElement createElement(MutableSchema schema, String name, SmType type) {
        MutableElement e = new MutableElement();
        e.setName(name);
        e.setSchema(schema);
        e.setType(type);
        schema.addIfAbsent(e);
        return e;
    }

    public static MutableParticle addElement(MutableType type, SmElement element, int min, int max) {
        return addParticleTerm(type, element, min, max);
    }

    public static MutableParticle addRequiredElement(MutableType type, SmElement element) {
        return addParticleTerm(type, element, 1, 1);
    }

    public static MutableParticle addOptionalElement(MutableType type, SmElement element) {
        return addParticleTerm(type, element, 0, 1);
    }

    public static MutableParticle addRepeatingElement(MutableType type, SmElement element) {
        return addParticleTerm(type, element, 0, Integer.MAX_VALUE);
    }

    /** Adds a new local element (one not added to the schema) of that name and type. */
    public static MutableElement addRequiredLocalElement(MutableType type, String name, SmType elementType) {
        return addLocalElement(type, name, elementType, 1);
    }

    public static MutableElement addOptionalLocalElement(MutableType type, String name, SmType elementType) {
        return addLocalElement(type, name, elementType, 0);
    }

    private static MutableElement addLocalElement(MutableType type, String name, SmType elementType, int min) {
        MutableElement e = new MutableElement();
        e.setName(name);
        e.setSchema(type.getSchema());
        e.setType(elementType);
        addParticleTerm(type, e, min, 1);
        return e;
    }

    /** Appends a particle to the type's content, making a sequence first if it has none. */
    public static MutableParticle addParticleTerm(MutableType type, SmParticleTerm term, int min, int max) {
        SmModelGroup g = type.getOwnContentModel();
        if (!(g instanceof MutableModelGroup)) {
            MutableModelGroup ng = new MutableModelGroup(SmModelGroup.SEQUENCE);
            ng.setSchema(type.getSchema());
            type.setContentModel(ng);
            g = ng;
        }
        MutableParticle p = new MutableParticle();
        p.setTerm(term);
        p.setMinOccurrence(min);
        p.setMaxOccurrence(max);
        ((MutableModelGroup) g).addParticle(p);
        return p;
    }
}
