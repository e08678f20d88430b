// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.util.XSDUtility: builds schemas with the Eclipse XSD model.
package com.tibco.bw.design.util;

import java.util.Iterator;

import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;
import org.eclipse.xsd.util.XSDUtil;

public final class XSDUtility {
    private static final XSDFactory F = XSDFactory.eINSTANCE;

    private XSDUtility() {
    }

    /** An empty schema with the target namespace; "xsd" is bound to XML Schema. */
    public static XSDSchema createSchema(String ns) {
        XSDSchema s = F.createXSDSchema();
        s.setTargetNamespace(ns);
        s.setSchemaForSchemaQNamePrefix("xsd");
        s.getQNamePrefixToNamespaceMap().put("xsd", XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
        if (ns != null) {
            s.getQNamePrefixToNamespaceMap().put("tns", ns);
        }
        return s;
    }

    private static XSDModelGroup complexType(XSDElementDeclaration e, String typeName, XSDCompositor compositor) {
        XSDComplexTypeDefinition t = F.createXSDComplexTypeDefinition();
        t.setName(typeName);
        XSDModelGroup g = F.createXSDModelGroup();
        g.setCompositor(compositor);
        XSDParticle p = F.createXSDParticle();
        p.setContent(g);
        t.setContent(p);
        e.setAnonymousTypeDefinition(t);
        return g;
    }

    /** A global element with a complex type; returns the type's model group. */
    public static XSDModelGroup addComplexTypeElement(XSDSchema schema, String name, String typeName, XSDCompositor compositor) {
        XSDElementDeclaration e = F.createXSDElementDeclaration();
        e.setName(name);
        XSDModelGroup g = complexType(e, typeName, compositor);
        schema.getContents().add(e);
        return g;
    }

    /** A local element with a complex type in the group; returns the type's model group. */
    public static XSDModelGroup addComplexTypeElement(XSDModelGroup group, String name, String typeName, int min, int max,
            XSDCompositor compositor) {
        XSDElementDeclaration e = F.createXSDElementDeclaration();
        e.setName(name);
        XSDModelGroup g = complexType(e, typeName, compositor);
        group.getContents().add(particle(e, min, max));
        return g;
    }

    /** A local element of a built-in simple type ("string", "int", ...). */
    public static void addSimpleTypeElement(XSDModelGroup group, String name, String typeName, int min, int max) {
        XSDElementDeclaration e = F.createXSDElementDeclaration();
        e.setName(name);
        XSDSchema sfs = XSDUtil.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
        e.setTypeDefinition(sfs.resolveSimpleTypeDefinition(typeName));
        group.getContents().add(particle(e, min, max));
    }

    private static XSDParticle particle(XSDElementDeclaration e, int min, int max) {
        XSDParticle p = F.createXSDParticle();
        p.setContent(e);
        p.setMinOccurs(min);
        p.setMaxOccurs(max);
        return p;
    }

    /** The child element of the name in the element's complex type, or null. */
    public static XSDElementDeclaration getChildElement(XSDElementDeclaration parent, String name) {
        XSDTypeDefinition t = parent.getResolvedElementDeclaration().getTypeDefinition();
        if (!(t instanceof XSDComplexTypeDefinition)) {
            return null;
        }
        XSDParticle content = (XSDParticle) ((XSDComplexTypeDefinition) t).getContent();
        if (content == null || !(content.getTerm() instanceof XSDModelGroup)) {
            return null;
        }
        for (Iterator it = ((XSDModelGroup) content.getTerm()).getContents().iterator(); it.hasNext();) {
            XSDParticle p = (XSDParticle) it.next();
            if (p.getTerm() instanceof XSDElementDeclaration) {
                XSDElementDeclaration e = ((XSDElementDeclaration) p.getTerm()).getResolvedElementDeclaration();
                if (name.equals(e.getName())) {
                    return e;
                }
            }
        }
        return null;
    }
}
