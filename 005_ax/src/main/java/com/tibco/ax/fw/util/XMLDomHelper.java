package com.tibco.ax.fw.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static DOM helpers that share one private factory.
 */
public class XMLDomHelper {

	/**
	 * DocumentBuilderFactory is not thread-safe, so every use of it must hold its lock.
	 */
	private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	

	/**
		Creates and returns a new DocumentBuilder with NamespaceAware=true.
	
		@return A configured DOM DocumentBuilder
	*/
	public static DocumentBuilder newDocBuilder() throws Exception {
		DocumentBuilder docBuilder = null;
		
		// Setting the option and creating the builder under one lock stops another thread from
		// changing the factory between the two steps. Each call gives a new builder, which should
		// stay on one thread.
		synchronized( builderFactory )
		{
			// always set as namespace aware
			builderFactory.setNamespaceAware(true);
			
			// create a new DocumentBuilder for this thread
			docBuilder = builderFactory.newDocumentBuilder();
		}
		
		return docBuilder;
	}
	
	
	/**
		Output the node labels recursively to System.out.
	
		@param node The starting Node
		@param indent A spacing string used to indent.  This
		should be an empty string for the first call to this method.
	*/
	public static void dump( Node node , String indent ) throws Exception {
		String val = null;
		// Only a leading text child is printed as the value; otherwise "null" is printed.
		if( node.getFirstChild() != null
			&& node.getFirstChild().getNodeType() == Node.TEXT_NODE ) {
			val = node.getFirstChild().getNodeValue();
		}  
		System.out.println( indent + node.getNodeName() + "=" + val );
		
		NodeList nodeList = node.getChildNodes();
		
		// Text children are skipped, and each level indents two more spaces.
		for( int i=0 ; i<nodeList.getLength() ; i++ ) {
			if( nodeList.item(i).getNodeType() != Node.TEXT_NODE ) {
				dump( nodeList.item(i) , indent + "  " );
			}
		}
	}
	
	/**
		Returns the Boolean value of the attribute in the Element with the
		given namespace and name
		
		@param elem The source Element
		@param ns The attribute's namespace URI
		@param name The attribute's tag name
		@return The Boolean value of the attribute
	*/
	public static Boolean getAttributeBoolean( Element elem , String ns , String name )
		throws Exception {
		String val = getAttributeValue( elem , ns , name );
		// Gives TRUE only for "true" in any letter case; any other present value gives FALSE.
		return( (val==null) ? null : new Boolean(val) );
	}
	
	public static Long getAttributeLong( Element elem , String ns , String name )
		throws Exception {
		String val = getAttributeValue( elem , ns , name );
		// Non-numeric text yields null, the same as an absent attribute.
		try {
			return( (val==null) ? null : new Long(val) );
		} catch (java.lang.NumberFormatException nfe) {
		}
		return null;
	}
	
	
	public static String getAttributeValue( Element elem , String ns , String name )
		throws Exception {
		
		String val = null;
		if( ns != null ) {
			val = elem.getAttributeNS(ns,name);
		} else {
			val = elem.getAttribute(name);
		}
		
		// if it is long enough then return it
		return( (val != null && val.length()>0) ? val : null );
	}
	
	public static String getElementValue( Element elem )
		throws Exception {
		Node node = elem.getFirstChild();
		// Returns only the first child's value, so an element as first child gives null.
		return( (node==null) ? null : node.getNodeValue() );
	}
	
	public static String getChildElementValue( Element parent , String ns , String name )
		throws Exception {
		Element node = findChildElement( parent , ns , name );
		return( (node==null) ? null : getElementValue(node) );
	}
	
	/**
	 * Returns the first matching direct child in document order, or null. A null ns matches any
	 * namespace.
	 */
	public static Element findChildElement( Node parent , String ns , String name )
		throws Exception {
		NodeList list = parent.getChildNodes();
		Node node = null;
		
		for( int i=0 ; i<list.getLength() ; i++ ) {
			node = list.item(i);
			
			if( node instanceof Element
				&& node.getLocalName().equals(name) ) {
					if( ns == null ) {
						return (Element) node;
					} else if( ns.equals(node.getNamespaceURI()) ) {
						return (Element) node;
					}
			}
		}
		
		return( null );
	}

	// just like the method above but return a List of all matching child
	// elements
	public static List findChildElementList( Node parent , String ns , String name )
		throws Exception {
		
		ArrayList elements = new ArrayList();
		
		NodeList list = parent.getChildNodes();
		Node node = null;
		
		for( int i=0 ; i<list.getLength() ; i++ ) {
			node = list.item(i);
			
			// Same matching as findChildElement, but keeps every match; no match gives an empty
			// list.
			if( node instanceof Element
				&& node.getLocalName().equals(name) ) {
					if( ns == null ) {
						elements.add(node);
					} else if( ns.equals(node.getNamespaceURI()) ) {
						elements.add(node);
					}
			}
		}
		
		return( elements );
	}
	
	// brute force return all the child elements
	public static List findChildElementList( Node parent , String ns )
		throws Exception {
		
		ArrayList elements = new ArrayList();
		
		NodeList list = parent.getChildNodes();
		Node node = null;
		
		for( int i=0 ; i<list.getLength() ; i++ ) {
			node = list.item(i);
			
			if( node instanceof Element ) {
				if( ns == null ) {
					elements.add(node);
				} else if( ns.equals(node.getNamespaceURI()) ) {
					elements.add(node);
				}
			}
		}
		
		return( elements );
	}
	
}
