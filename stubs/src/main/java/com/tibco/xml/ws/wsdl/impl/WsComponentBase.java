// Stand-in for the maker's XML library: what every WSDL component of this stand-in holds.
package com.tibco.xml.ws.wsdl.impl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsComponent;
import com.tibco.xml.ws.wsdl.WsWsdl;
import com.tibco.xml.ws.wsdl.build.WsMutableDocumentation;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.build.WsMutableWsdl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WsComponentBase implements WsComponent {
    public static final int MESSAGE = 10;
    public static final int PORT_TYPE = 11;
    public static final int BINDING = 12;
    public static final int SERVICE = 13;
    public static final int PART = 14;

    protected final WsMutableWsdl mWsdl;
    protected final String mLocalName;
    private final List mExtensions = new ArrayList();
    private WsMutableDocumentation mDocumentation;

    protected WsComponentBase(WsMutableWsdl wsdl, String localName) {
        mWsdl = wsdl;
        mLocalName = localName;
    }

    public WsWsdl getWsdl() {
        return mWsdl;
    }

    public String getLocalName() {
        return mLocalName;
    }

    public String getName() {
        return mLocalName;
    }

    public String getNamespace() {
        return mWsdl == null ? null : mWsdl.getTargetNamespace();
    }

    public ExpandedName getExpandedName() {
        return new ExpandedName(getNamespace(), mLocalName);
    }

    public int getComponentType() {
        return PART;
    }

    public void addExtensionElement(WsMutableExtensionElement element) {
        mExtensions.add(element);
    }

    public Iterator getExtensionElements() {
        return mExtensions.iterator();
    }

    public WsMutableDocumentation getDocumentation() {
        return mDocumentation;
    }

    public void setDocumentation(WsMutableDocumentation documentation) {
        mDocumentation = documentation;
    }

    /** The first extension element of that class, or null. */
    public static Object findExtension(Object component, Class kind) {
        if (!(component instanceof WsComponent)) {
            return null;
        }
        for (Iterator it = ((WsComponent) component).getExtensionElements(); it.hasNext();) {
            Object e = it.next();
            if (kind.isInstance(e)) {
                return e;
            }
        }
        return null;
    }

    public String toString() {
        return getClass().getName() + "[" + getExpandedName() + "]";
    }
}
