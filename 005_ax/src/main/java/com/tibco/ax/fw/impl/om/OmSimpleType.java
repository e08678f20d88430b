/*
 * Collects the enumeration values of a simpleType element as SAX events arrive and renders them as
 * a property list. starte pushes each enumeration's value attribute onto a stack. ende pushes
 * documentation text and, when the enumeration closes, pops both into mValues keyed by that text.
 * The closing simpleType calls resetDocumentHandler, and toXml later writes one Property element
 * per collected pair.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.SAXException;

public class OmSimpleType extends OmSaxHandler
{
    private Map  mValues;
    private Stack mStk = new Stack();           // enumeration value and documentation text
               
    public OmSimpleType(XmlHandlerBase backToHandler, Map atts) 
    {
        // swapMapWith_ID is evaluated as the super argument, so the map handed to the base already
        // holds the name attribute under _id; the caller's map itself is changed.
        super( backToHandler, swapMapWith_ID(atts));
        mValues=MiscUtil.newListMap();
    }
    
    public String  getValueByID(String  id) 
    {
        // The id is the documentation text that ende used as the key, so lookups must use that
        // text rather than the enumeration value.
        return (String )mValues.get(id);
    }
    
    public String [] getValues() 
    {
        // Values come out in mValues' iteration order, and the array is empty when no enumeration
        // was read.
        return (String []) mValues.values().toArray(new String[0]);
    }
    
    protected void starte (String uri, String ln, String qn, Map atts) throws SAXException 
    {
        if ("enumeration".equals(ln)) 
        {
            mStk.push(atts.get("value"));
        }
    }
    
    protected void ende (String uri, String ln, String qn, String data) throws SAXException 
    {
        if ("documentation".equals(ln)) 
        {
            mStk.push(data);
        } 
        else if ("enumeration".equals(ln)) 
        {
            // top of the stack is the documentation text (key), next is the enumeration value
            mValues.put(mStk.pop(), mStk.pop());
        } 
        else if ("simpleType".equals(ln)) 
        {
            resetDocumentHandler();
        }
    }
    
    public String  toXml () 
    {
        StringBuffer  buf = StringUtil.sb(1024);
        Map m = MiscUtil.newListMap();
        StringUtil.ln(buf,XmlParserUtil.formXmlElemWithAttr("XSI", "_id", getName()));
        StringUtil.ln(buf,XmlParserUtil.toStartElement("propertyListDefinition"));
        Iterator it = mValues.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry me  = (Map.Entry) it.next();
            String  k  = (String ) me.getKey();
            String  v  = (String ) me.getValue();
            
            // One attribute map is reused for every entry; clearing it keeps a previous entry's
            // attributes out of this Property element.
            m.clear();
            m.put("_id",    k);
            m.put("value", v);
            StringUtil.ln(buf,XmlParserUtil.formXmlElemWithAttrsE("Property", m));
        }
        StringUtil.ln(buf,XmlParserUtil.toEndElement("propertyListDefinition"));
        StringUtil.ln(buf,XmlParserUtil.toEndElement("XSI"));
        return buf.toString();
    }

    public String  toStore () 
    {
        return "";
    }
    
    private static Map swapMapWith_ID(Map m) 
    {
        m.put("_id", m.get("name"));
        
        return  m;
    }
}
