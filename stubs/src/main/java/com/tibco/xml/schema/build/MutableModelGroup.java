// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableModelGroup: an editable model group.
package com.tibco.xml.schema.build;

import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.impl.ComponentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MutableModelGroup extends ComponentBase implements SmModelGroup {
    private int mCompositor;
    private List mParticles = new ArrayList();

    public MutableModelGroup(int compositor) {
        mCompositor = compositor;
    }

    public int getComponentType() {
        return MODEL_GROUP;
    }

    public int getCompositor() {
        return mCompositor;
    }

    public void setCompositor(int compositor) {
        mCompositor = compositor;
    }

    public Iterator getParticles() {
        return mParticles.iterator();
    }

    public int getParticleCount() {
        return mParticles.size();
    }

    public void addParticle(SmParticle particle) {
        mParticles.add(particle);
    }

    protected void copied() {
        mParticles = new ArrayList(mParticles);
    }
}
