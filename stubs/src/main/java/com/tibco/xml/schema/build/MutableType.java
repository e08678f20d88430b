// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableType: an editable simple or complex type.
package com.tibco.xml.schema.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.schema.SmAttributeGroup;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmTypeFacet;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.schema.impl.AttributeModel;
import com.tibco.xml.schema.impl.ComponentBase;
import com.tibco.xml.schema.impl.EnumerationFacet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class MutableType extends ComponentBase implements SmType {
    public static final int NONE = 0;
    public static final int EXTENSION = 1;
    public static final int RESTRICTION = 2;

    private boolean mSimple;
    private boolean mMixed;
    private SmType mBase;
    private ExpandedName mBaseRef;
    private int mDerivation = NONE;
    private SmModelGroup mContentModel;
    private AttributeModel mAttributeModel;
    private List mFacets = new ArrayList();
    private String mBuiltinValueType;

    public int getComponentType() {
        return TYPE;
    }

    public boolean isSimple() {
        return mSimple;
    }

    public void setSimple(boolean simple) {
        mSimple = simple;
    }

    public boolean isMixed() {
        return mMixed;
    }

    public void setMixed(boolean mixed) {
        mMixed = mixed;
    }

    /** For the built-in types of XSDL: the value kind they hold. */
    public void setBuiltinValueType(String valueType) {
        mBuiltinValueType = valueType;
    }

    public boolean isBuiltin() {
        return mBuiltinValueType != null;
    }

    public SmType getBaseType() {
        if (mBase == null && mBaseRef != null && mSchema instanceof MutableSchema) {
            mBase = (SmType) ((MutableSchema) mSchema).resolve(TYPE, mBaseRef);
        }
        return mBase;
    }

    public void setBaseType(SmType base, int derivation) {
        mBase = base;
        mBaseRef = null;
        mDerivation = derivation;
    }

    public void setBaseTypeRef(ExpandedName base, int derivation) {
        mBase = null;
        mBaseRef = base;
        mDerivation = derivation;
    }

    public int getDerivation() {
        return mDerivation;
    }

    /** The content model this type declares itself, without what it inherits. */
    public SmModelGroup getOwnContentModel() {
        return mContentModel;
    }

    public void setContentModel(SmModelGroup group) {
        mContentModel = group;
    }

    public SmModelGroup getContentModel() {
        if (mSimple) {
            return null;
        }
        SmType base = getBaseType();
        SmModelGroup inherited = (mDerivation == EXTENSION && base != null) ? base.getContentModel() : null;
        if (inherited == null) {
            return mContentModel;
        }
        if (mContentModel == null) {
            return inherited;
        }
        MutableModelGroup all = new MutableModelGroup(SmModelGroup.SEQUENCE);
        all.setSchema(mSchema);
        addFlattened(all, inherited);
        addFlattened(all, mContentModel);
        return all;
    }

    private static void addFlattened(MutableModelGroup to, SmModelGroup g) {
        if (g.getCompositor() == SmModelGroup.SEQUENCE) {
            for (Iterator it = g.getParticles(); it.hasNext();) {
                to.addParticle((SmParticle) it.next());
            }
        } else {
            MutableParticle p = new MutableParticle();
            p.setTerm(g);
            to.addParticle(p);
        }
    }

    public AttributeModel getOwnAttributeModel() {
        return mAttributeModel;
    }

    /** The own attribute uses, made on first call. */
    public AttributeModel ensureAttributeModel() {
        if (mAttributeModel == null) {
            mAttributeModel = new AttributeModel();
            mAttributeModel.setSchema(mSchema);
        }
        return mAttributeModel;
    }

    public SmAttributeGroup getAttributeModel() {
        SmType base = getBaseType();
        SmAttributeGroup inherited = (mDerivation == EXTENSION && base != null && !mSimple) ? base.getAttributeModel() : null;
        if (inherited == null) {
            return mAttributeModel;
        }
        if (mAttributeModel == null) {
            return inherited;
        }
        AttributeModel all = new AttributeModel();
        all.setSchema(mSchema);
        for (Iterator it = inherited.getParticles(); it.hasNext();) {
            all.addParticle((SmParticle) it.next());
        }
        for (Iterator it = mAttributeModel.getParticles(); it.hasNext();) {
            all.addParticle((SmParticle) it.next());
        }
        return all;
    }

    public Iterator getFacets() {
        return mFacets.iterator();
    }

    public void addFacet(SmTypeFacet facet) {
        mFacets.add(facet);
    }

    public SmTypeFacet getFacet(String facetName) {
        for (SmType t = this; t != null; t = t.getBaseType()) {
            for (Iterator it = t.getFacets(); it.hasNext();) {
                SmTypeFacet f = (SmTypeFacet) it.next();
                if (f.getName().equals(facetName)) {
                    return f;
                }
            }
        }
        return null;
    }

    public String getValueType() {
        for (SmType t = this; t != null; t = t.getBaseType()) {
            if (t instanceof MutableType && ((MutableType) t).mBuiltinValueType != null) {
                return ((MutableType) t).mBuiltinValueType;
            }
        }
        return null;
    }

    public void validate(XmlTypedValue value, SerializationContext context) throws SmException {
        // The facets here test the serialized text as it is, and only enumeration also tries it
        // trimmed. XML Schema first applies the type's whiteSpace rule, so in this stub a value of
        // a collapsing type such as token with extra spaces can fail a pattern or length facet
        // that it passes in XML Schema.
        String s = value == null ? "" : value.getSerializedForm(context);
        for (SmType t = this; t != null; t = t.getBaseType()) {
            for (Iterator it = t.getFacets(); it.hasNext();) {
                checkFacet((SmTypeFacet) it.next(), s);
            }
            if (t instanceof MutableType && ((MutableType) t).isBuiltin()) {
                XSDL.checkLexical(t.getName(), s);
                break;
            }
        }
    }

    private void checkFacet(SmTypeFacet f, String s) throws SmException {
        String n = f.getName();
        String v = f.getStringValue();
        // Facets not named below, such as totalDigits, fractionDigits and whiteSpace, leave ok
        // true, so this stub never enforces them, unlike XML Schema.
        boolean ok = true;
        if (f instanceof EnumerationFacet) {
            ok = ((EnumerationFacet) f).getValues().contains(s.trim()) || ((EnumerationFacet) f).getValues().contains(s);
        } else if (SmTypeFacet.FACET_PATTERN_NAME.equals(n)) {
            ok = Pattern.matches(v, s);
        } else if ("length".equals(n)) {
            ok = s.length() == Integer.parseInt(v.trim());
        } else if ("minLength".equals(n)) {
            ok = s.length() >= Integer.parseInt(v.trim());
        } else if ("maxLength".equals(n)) {
            ok = s.length() <= Integer.parseInt(v.trim());
        } else if (n.startsWith("min") || n.startsWith("max")) {
            try {
                int c = new BigDecimal(s.trim()).compareTo(new BigDecimal(v.trim()));
                ok = "minInclusive".equals(n) ? c >= 0 : "minExclusive".equals(n) ? c > 0
                        : "maxInclusive".equals(n) ? c <= 0 : "maxExclusive".equals(n) ? c < 0 : true;
            } catch (NumberFormatException e) {
                ok = true;
            }
        }
        if (!ok) {
            throw new SmException("Value '" + s + "' does not satisfy the " + n + " facet '" + v + "' of type " + getExpandedName());
        }
    }

    protected void copied() {
        mFacets = new ArrayList(mFacets);
    }
}
