/*
 * A named XML tree node that stores a type code, a key, text, a value, a default value and a table
 * of extended attributes, and finds or places child elements by name or by slash-separated path.
 * Children live in the inherited m_children vector and are cast to XMLElement wherever they are
 * read, so every child added must be one. appendChildAt adds a child under a chosen node and then
 * calls setParent, which unhooks the child from any earlier parent. getChildAt walks a path one
 * segment at a time, using getTag to split it.
 */
package com.tibco.ax.fw.xml5;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class XMLElement extends XMLTreeInstance  implements Serializable {
    /**
     * Codes stored in m_type; within this class they are only stored and returned, never branched
     * on.
     */
    public static final int ROOT = 0;
    public static final int TOP_LEVEL = 1;
    public static final int CHILD = 2;
    public static final int ATTRIBUTE = 3;

    protected int m_type;
    protected Object m_key;
    protected String m_text;
    protected Hashtable m_extendedAttributes = new Hashtable();
    private String m_value;
    private String m_defaultValue;

    /**
     * The key is cast to String for the inherited name, so a non-String key throws
     * ClassCastException; the same object is also kept uncast as m_key.
     */
    public XMLElement(int type, Object key) {
        super((String)key);
        m_type = type;
        m_key = key;
    }

    public int getType() {
        return m_type;
    }

    public Object getKey() {
        return m_key;
    }

    public String getText() {
        return m_text;
    }

    public String getValue() {
        return m_value;
    }

    public String getDefaultValue() {
        return m_defaultValue;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public void setDefaultValue(String value) {
        m_defaultValue = value;
    }

    public void setText(String text) {
        m_text = text;
    }

    /**
     * Null values are ignored. Values whose text contains double quotes are stored as a String
     * with each quote replaced by &quot; (a"b becomes a&quot;b). Other values are stored as the
     * original object. The loop ends because the replacement text holds no quote.
     */
    public void setExtendedAttribute(Object key, Object value) {
        if(value != null) {
            String sValue = value.toString();
            if(sValue.indexOf("\"") == -1) {
                m_extendedAttributes.put(key, value);
            }
            else {
                while(sValue.indexOf("\"") != -1) {
                    int i = sValue.indexOf("\"");
                    String temp = sValue.substring(0, i);
                    temp = temp + "&quot;" + sValue.substring(i + 1);
                    sValue = null;
                    sValue = temp;
                }
                m_extendedAttributes.put(key, sValue);
            }
        }
    }

    public Object getExtendedAttribute(Object key) {
        return m_extendedAttributes.get(key);
    }

    public Object getExtendedAttribute(Object key, Object defaultValue) {
        Object o = m_extendedAttributes.get(key);
        if(o == null) {
            o = defaultValue;
        }
        return o;
    }

    public Hashtable getExtendedAttributes() {
        return m_extendedAttributes;
    }

    /**
     * Returns the first child whose key equals name, or null; a child whose key is null throws
     * NullPointerException here.
     */
    public XMLElement getChild(String name) throws Exception {
        for (Enumeration e = m_children.elements(); e.hasMoreElements();  ) {
            XMLElement e1 = (XMLElement)e.nextElement();

            if (e1.getKey().equals(name))
                return e1;
        }

        return null;
    }

    public Enumeration getChildren(String name) throws Exception {
        Vector result = new Vector();
        for (Enumeration e = m_children.elements(); e.hasMoreElements();  ) {
            XMLElement e1 = (XMLElement)e.nextElement();

            if (e1.getKey().equals(name))
                result.addElement(e1);
        }
        // Returns null rather than an empty enumeration when nothing matches; getCount treats that
        // null as zero.
        if (result.isEmpty()) return null;
        return result.elements();
    }

    /**
     * Counts by draining e, so the enumeration passed in is used up afterwards.
     */
    public int getCount(Enumeration e) throws Exception {
        int count = 0;
        if (e == null) return 0;
        while (e.hasMoreElements()) {
            e.nextElement();
            count++;
        }
        return count;
    }

    /**
     * Walks the direct children with position j. At j == i, a child keyed name receives the new
     * child; otherwise the first later sibling keyed name receives it, or the child at j does when
     * no siblings remain. Children before position i get a recursive call with i-1. Any exception
     * is swallowed.
     */
    public void appendChildAt(String name, int i, XMLElement child) throws Exception {
        try {
            int j = 0;

            XMLElement el= this;

            for (Enumeration e = m_children.elements(); e.hasMoreElements();  ) {

                el= (XMLElement)e.nextElement();

                String key = (String)el.getKey();

                if (key.equals(name)&&j==i) {

                    m_children.removeElement(el);

                    el.append(child);

                    child.setParent(el);

                    // After removal, a receiving node from position 0 is re-added at the end of
                    // the vector, while one from any other position goes back to j.
                    if (j!=0)
                        m_children.insertElementAt(el, j);

                    if (j==0)
                        m_children.addElement(el);
                }


                else if(!key.equals(name)&&j==i) {

                    boolean searchingTree = true;

                    int children = 0;

                    // This loop drains the same enumeration as the outer loop, so the outer loop
                    // ends once this branch has run.
                    while(searchingTree) {
                        if (e.hasMoreElements()) {
                            XMLElement eNext = (XMLElement)e.nextElement();
                            if (eNext==null) {
                                searchingTree = false;
                                continue;
                            }
                            ++children;
                            String keyNext = (String)eNext.getKey();

                            if (keyNext.equals(name)) {
                                searchingTree = false;
                                m_children.removeElement(eNext);
                                eNext.append(child);
                                child.setParent(eNext);
                                if (j!=0)
                                    m_children.insertElementAt(eNext, j);
                                if (j==0)
                                    m_children.addElement(eNext);
                            }
                        }
                        else {
                            searchingTree = false;
                        }
                    }

                    // No new branch found, so appending to previous
                    if (children==0) {

                        m_children.removeElement(el);

                        el.append(child);

                        child.setParent(el);

                        if (j!=0)
                            m_children.insertElementAt(el, j);

                        if (j==0)
                            m_children.addElement(el);
                    }

                }

                else
                    el.appendChildAt(name, i-1, child);

                j++;
            }

            // With no children the loop never ran and el is still this, so the child becomes a
            // direct child of this node.
            if (m_children.isEmpty()) {
                el.append(child);
                child.setParent(el);
            }

        }
        catch (Exception e) {
        }
    }


    /**
     * With ignoreFirst, text up to the first slash is dropped, then the i-th slash-separated token
     * is returned: for "root/a/b", i=1 gives "b". Null means i is past the last token. A string
     * with no tokens, such as "/", comes back as it stands after stripping, here "".
     */
    public String getTag(String tagArray, int i, boolean ignoreFirst) throws Exception {

        try {

            int j = 0;

            if (ignoreFirst&&tagArray.indexOf("/")!=-1)
                tagArray=tagArray.substring(tagArray.indexOf("/")+1);

            StringTokenizer st = new StringTokenizer(tagArray, "/");

            if (st.countTokens()==0) {
                return tagArray;
            }

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (i==j)
                    return token;
                j++;
            }
        }

        catch (Exception e) {
        }
        return null;

    }

    /**
     * Follows path segments from this node: for "root/a/b" and i=1 it moves to the last child
     * keyed "a", then returns that node, not its child, if it has a child keyed "b". Returns null
     * if a segment is missing, a node on the way has no children, or an exception occurs.
     */
    public XMLElement getChildAt(String name, int i) throws Exception {
        try {
            XMLElement x = this;

            int j = 0;

            Enumeration e = null;

            boolean bIndexReached = false;

            while (!bIndexReached) {

                String tag = getTag(name, j, true);

                if (tag==null)
                    return null;

                e=x.getChildren();

                if (!e.hasMoreElements()) {
                    return null;
                }

                if (j==i) {
                    bIndexReached = true;
                    while (e.hasMoreElements()) {
                        Object o2 = e.nextElement();
                        if (o2 instanceof XMLElement) {
                            XMLElement x2 = (XMLElement)o2;
                            if (tag.equals((String)x2.getKey())) {
                                return x;
                            }
                        }
                    }
                    return null;
                }

                // When several children share the tag, the last one wins because each match
                // overwrites x.
                x = null;
                while (e.hasMoreElements()) {
                    Object o = e.nextElement();
                    if (o instanceof XMLElement) {
                        XMLElement x1 = (XMLElement)o;
                        if (tag.equals((String)x1.getKey())) {
                            x=null;
                            x=x1;
                        }
                    }
                }

                if (x==null) {
                    return null;
                }
                j++;
            }

            return x;

        }
        catch (Exception e) {
        }
        return null;
    }

    public Enumeration getChildren() throws Exception {
        return m_children.elements();
    }

    public boolean containsAttributes() {
        if (m_extendedAttributes.isEmpty()) return false;
        return true;
    }
}
