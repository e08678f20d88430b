// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableParticle: an editable particle.
package com.tibco.xml.schema.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;

public class MutableParticle implements SmParticle {
    private SmParticleTerm mTerm;
    private int mMin = 1;
    private int mMax = 1;
    private MutableSchema mRefSchema;
    private int mRefKind;
    private ExpandedName mRef;

    public SmParticleTerm getTerm() {
        if (mTerm == null && mRef != null) {
            mTerm = (SmParticleTerm) mRefSchema.resolve(mRefKind, mRef);
        }
        return mTerm;
    }

    public void setTerm(SmParticleTerm term) {
        mTerm = term;
        mRef = null;
    }

    /** The term is the top-level component of that kind and name, looked up when first asked for. */
    public void setTermRef(MutableSchema schema, int kind, ExpandedName name) {
        mTerm = null;
        mRefSchema = schema;
        mRefKind = kind;
        mRef = name;
    }

    public ExpandedName getTermRef() {
        return mRef;
    }

    public int getMinOccurrence() {
        return mMin;
    }

    public void setMinOccurrence(int min) {
        mMin = min;
    }

    public int getMaxOccurrence() {
        return mMax;
    }

    public void setMaxOccurrence(int max) {
        mMax = max;
    }
}
