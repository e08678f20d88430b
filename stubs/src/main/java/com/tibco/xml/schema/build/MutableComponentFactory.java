// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableComponentFactory: makes components of one schema.
package com.tibco.xml.schema.build;

public class MutableComponentFactory {
    private final MutableSchema mSchema;

    public MutableComponentFactory(MutableSchema schema) {
        mSchema = schema;
    }

    public MutableWildcard createWildcard() {
        MutableWildcard w = new MutableWildcard();
        w.setSchema(mSchema);
        return w;
    }

    public MutableParticle createParticle() {
        return new MutableParticle();
    }

    public MutableElement createElement() {
        MutableElement e = new MutableElement();
        e.setSchema(mSchema);
        return e;
    }

    public MutableType createType() {
        MutableType t = new MutableType();
        t.setSchema(mSchema);
        return t;
    }
}
