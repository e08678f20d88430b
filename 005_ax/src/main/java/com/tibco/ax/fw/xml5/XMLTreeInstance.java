/*
 * A tree node holding a name, a parent link and an ordered vector of children, with helpers that
 * climb parent links up to the root.
 */
package com.tibco.ax.fw.xml5;

import java.util.Vector;

public class XMLTreeInstance {
    protected Vector m_children = new Vector();
    protected XMLTreeInstance m_parent;
    public String p_name;

    public XMLTreeInstance(String name) {
        p_name = name;
    }

    public void append(Object obj) {
        m_children.addElement(obj);
    }

    public void remove(Object obj) {
        m_children.removeElement(obj);
    }

    /**
     * Removes this node from its old parent's children but does not add it to the new parent, so
     * callers must also call append on the new parent.
     */
    public void setParent(XMLTreeInstance parent) {
        if (m_parent != null) {
            m_parent.remove(this);
        }
        m_parent = parent;
    }
    public XMLTreeInstance getParent() {
        return  m_parent;
    }
    public XMLTreeInstance getRoot() {
        XMLTreeInstance root = this;
        while (root.getParent()!= null)
            root = root.getParent();
        return  root;
    }

    public String getRootName() {
        XMLTreeInstance root = this;
        while (root.getParent()!= null)
            root = root.getParent();
        return  root.p_name;
    }

    /**
     * Returns the name of the ancestor just below the root, or this node's own name when it is the
     * root.
     */
    public String getPenultimateName() {
        XMLTreeInstance penultimateRoot = this;
        XMLTreeInstance root = this;

        while (root.getParent()!= null) {
            penultimateRoot = root;
            root = root.getParent();
        }
        return  penultimateRoot.p_name;
    }
    /**
     * Names run from this node up to the root, joined by dots: c under b under a gives "c.b.a".
     */
    public String getElementTree() {
        XMLTreeInstance root = this;
        String s = root.p_name;
        while (root.getParent()!= null) {
            root = root.getParent();
            s = s +"."+root.p_name;
        }
        return s;
    }
    public boolean containsChildElements() {
        if (m_children.isEmpty())
            return false;
        return true;
    }
}
