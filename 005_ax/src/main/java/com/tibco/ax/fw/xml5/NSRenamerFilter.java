package com.tibco.ax.fw.xml5;

import com.tibco.util.Debug;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaSpace;
import com.tibco.xml.validation.SchemaMap;
import com.tibco.xml.validation.impl.SchemaMapImpl;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * <b>NSRenamerFilter</b> is a simple Xml filter that can be inserted
 * into a SAX document pipeline to perform namespace translation on elements
 * that come directly from an underlying DTD.  This is necessary since when
 * a DTD is parsed, it loses any namespace it may belong to by virtue of the
 * simple nature of DTD parsing.
 */
public class NSRenamerFilter extends XMLFilterImpl
{

	private SmSchemaSpace m_schemaSpace; // holds all schemas
	private SmSchema m_schema; // holds only DTD if present
	private ContentHandler m_actualCH;

	/**
	 * Constructor for NSRenamerFilter.
	 * 
	 * @param parent the parent that this filter is chained after
	 */
	public NSRenamerFilter(XMLReader parent) {
		super(parent);
	}

	/** 
	 * @param schema DTD based schema to use for lookup, may be null
	 */
	public void setSchema(SmSchema schema) {
		Debug.assertTrue(schema == null
			|| schema.getFlavor().getName().equals("DTD"));
		m_schema = schema;
	}

	/** 
	 * @param map set the <code>SmSchemaSpace</code> to use for schema lookups.
	 */
	public void setSchemaMap(SchemaMap map) {
		m_schemaSpace = ((SchemaMapImpl) map).getSchemaSpace();
	}

	/** Overrode to track the actual handler that will be used.
	 * @see org.xml.sax.XMLReader#setContentHandler(ContentHandler)
	 */
	public void setContentHandler(ContentHandler handler) {
		super.setContentHandler(handler);
		m_actualCH = handler;
	}

	/** Overrode for xsi:schemaLocation support.
	 * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException, IOException {
		String systemIDFileName = XmlParserUtil.getFilename(systemId);
		if (null != m_schemaSpace) {
			Iterator iter = m_schemaSpace.schemaIterator();
			while (iter.hasNext()) {
				SmSchema schema = (SmSchema) iter.next();
				String locationFileName =
					XmlParserUtil.getFilename(schema.getLocation());
				if (locationFileName.equals(systemIDFileName)) {
					this.setSchema(schema);
					break;
				}
			}
		}

		return super.resolveEntity(publicId, systemId);
	}

	/**
	 * This method will fix up the cases of DTD namespaces where the namespace
	 * skrew's up the URI of the element tag passed.
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException {

		// We wish to proceed if and only if we have no namespace 
		// URI AND we have a schema
		if ((uri == null || 0 == uri.length()) && null != m_schema) {
			SmComponent el = m_schema.getComponent(1, localName);
			if (null != el)
				uri = el.getNamespace();
		}

		//Dispatch to the actual handler
		m_actualCH.startElement(uri, localName, qName, atts);
	}

	/**
	 * Applies the same DTD namespace lookup as startElement to end tags.
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		if ((uri == null || 0 == uri.length()) && null != m_schema) {
			SmComponent el = m_schema.getComponent(1, localName);
			if (null != el)
				uri = el.getNamespace();
		}
		m_actualCH.endElement(uri, localName, qName);
	}
}
