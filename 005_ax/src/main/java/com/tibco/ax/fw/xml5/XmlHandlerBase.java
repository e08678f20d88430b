package com.tibco.ax.fw.xml5;

import com.tibco.util.Debug;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX based XML content handlers, providing
 * error collection, element text buffering and helpers for
 * building and writing DOM documents.
 *
 */

public abstract class XmlHandlerBase extends DefaultHandler implements Serializable, ErrorHandler {
	
    /**
     * No validation
     */
    public static final int VALIDATION_NONE		= 0;
    /**
     * DTD validation
     */
    public static final int VALIDATION_DTD 		= 1;
    /**
     * XSD validation
     */
    public static final int VALIDATION_XSD 		= 2;
    /**
     * XDR validation
     */
    public static final int VALIDATION_XDR 		= 3;
    /**
     * Validate against a document type (i.e. DOCTYPE), validation type not determined
     */
    public static final int VALIDATION_DOC     	= 4;
    /**
     * Validate against a document type (i.e. DOCTYPE), validation type determined from namespace URI
     */
    public static final int VALIDATION_DOC_NSURI	= 5;
    
	/**
	 * Parent handler that gets the parser back in resetDocumentHandler(); null for a top-level
	 * handler, which makes that method do nothing.
	 */
	protected XmlHandlerBase mBackToHandler;
	/**
	 * Accumulates the character data of the element being parsed.
	 */
	protected StringBuffer mElementValue;
    protected StringBuffer mParseErrors;
    protected StringBuffer mParseWarnings;

    /**
     * Creates fresh buffers for element text, errors and warnings.
     */    
   	protected void init() {
		mElementValue		= new StringBuffer();
 		mParseErrors		= new StringBuffer();
 		mParseWarnings      = new StringBuffer();
   	}
  
   	/**
   	 * Simple Constructor
   	 */
   	public XmlHandlerBase()
   	{
   		init();
   	}

   	public XmlHandlerBase(final String doctype, final String systemID)
   	{
   		// Doctype and system ID are set before init(), which is fine because init() replaces only
   		// the three buffers.
   		setSystemID(systemID);
   		setDoctype(doctype);
   		init();
   	}
	
   	/**
   	 * Creates a handler that shares the parsing state of the given handler.
   	 * @see XmlHandlerBase#attachHandler
   	 */
   	public XmlHandlerBase(final XmlHandlerBase backToHandler) 
	{
		init();
		attachHandler(backToHandler);
	}
	
	/**
	 * Takes over the buffers, parser and document settings of the given
	 * handler and registers this handler as the parser's content handler.
	 * 
	 * @param backToHandler the handler to return control to
	 */
	protected void attachHandler(final XmlHandlerBase backToHandler) 
	{
		// The buffers are shared by reference, so text, errors and warnings collected by this
		// nested handler end up in the parent's buffers.
		mBackToHandler		= backToHandler;
		mElementValue		= backToHandler.mElementValue;
		mParseErrors		= backToHandler.mParseErrors;
		mParseWarnings		= backToHandler.mParseWarnings;
		mParser 			= backToHandler.mParser;
		// mParser has to be copied first, because the parser's events are redirected to this
		// handler through it.
		mParser.setContentHandler(this);
		mSystemID   		= backToHandler.mSystemID;
		mXSDDocument	    = backToHandler.mXSDDocument;
		mDoctype			= backToHandler.mDoctype;
		// The locator is taken over because the parser reports it once per document, not to each
		// handler that is attached partway through.
		mParserLocator		= backToHandler.mParserLocator;
	}

	/**
	 * Puts the parent handler back as the parser's content handler
	 * and passes on the invalid and warning state.
	 */
	public void resetDocumentHandler() {		
		if ( mBackToHandler != null ) 
		{				
			mParser.setContentHandler(mBackToHandler);
			// Only a failure is passed back, so a clean nested pass never clears an invalid state
			// the parent already had.
			if (!mValid)
			{
				mBackToHandler.mValid = mValid;
			}
			// Likewise, only the presence of warnings is passed back.
			if (mWarnings)
			{
				mBackToHandler.mWarnings = mWarnings;
			}
		}
	}
	
	/**
	 * Set the name of the Doctype for the XML document
	 * @param doctype The DocType - (root) element name.
	 */
	public void setDoctype(final String doctype) {
		mDoctype = doctype;
	}	

	/**
	 * Get the doc type
	 * @return String containing the document type
	 */
	public String getDoctype() {
		return mDoctype;
	}
	
	/**
   	 * Set the system ID 
   	 * @param systemID the system id to set
   	 */
   	public void setSystemID ( final String systemID ) {
   		mSystemID = systemID;
   	}

   	/**
   	 * @return the system id
   	 */
   	public String getSystemID () {
   		return mSystemID ;
   	}
   	
   	/**
   	 * @param xsdDocument the xsdDocument to set
   	 */
   	public void setXSDDocument ( final String xsdDocument ) {
   		mXSDDocument = xsdDocument;
   	}

   	/**
   	 * @return the xsd document
   	 */
   	public String getXSDDocument()	{
   		return mXSDDocument;
   	}
	
	/**
	 * Read and parse XML document source.
	 *
	 * @param xmlSource a wrapped InputStream or Reader containing XML
	 * @param entityResolver a custom entity resolver or null to use the default one
	 * @param validation one of the VALIDATION_* values
	 * @throws XMLException wraps any exception that occurs
	 */
    public void readXml(final InputSource xmlSource, final EntityResolver entityResolver, final int validation) throws XMLException
    {
    	// Fresh buffers, so messages from an earlier parse are not reported again.
    	init();
 		final String schemaURL = getXSDDocument();
 		try {
	    	XMLReader validator;
	    	validator = XmlParserUtil.prepareParseXml(xmlSource, schemaURL, validation, this, entityResolver);
	    	readXml(xmlSource, validator);
 		} catch ( final XMLParseException e ) {
           // Both XML exception types are rethrown as they are, so only other exception types get
           // wrapped below.
           throw e;
 		} catch ( final XMLException e ) {
           throw e;
   		} catch (final Exception ex) {
        	//any other exception type is wrapped here
  	      	throw new XMLException(ex);
        } 		
    }
    
	/**
	 * Read and parse XML document source.  If an exception occurs, it is
	 * assumed to be related to an error with parsing the XML document at
	 * load time.
	 *
	 * @param xmlSource a wrapped InputStream or Reader containing XML
	 * @param parser     an <code>XMLReader</code> parser just created and set with Custom Entity Resolver, etc.  It will
	 * be reset to <code>this</code> as the handler when parsing starts
	 * @throws XMLException wraps any other type of exception
	 */
    public void readXml(final InputSource xmlSource, final XMLReader parser) throws XMLException
    {
    	// init() replaces the buffers only; mValid and mWarnings are reset here for the new parse.
    	init();
    	mValid = true;
    	mWarnings = false;
        try	{
            try {
            	// Entity resolver should already be set in parser being passed into method.
                // In all other respects this is vanilla code
            	mParser = parser;
                // With this as error handler, error() and fatalError() collect messages into
                // mParseErrors instead of the parser's default handling.
                mParser.setErrorHandler(this);
                // The content handler is reset to this even when the parser was prepared with
                // another one.
                mParser.setContentHandler(this);
	            mParser.parse(xmlSource);
            }
            catch ( final Exception e ) {
            	//report the exception nested in a SAXException, if any
            	Exception cause = e;
            	// A SAXException often only wraps the real failure; report the nested exception
            	// when there is one.
            	if ( cause instanceof SAXException )
            	{
            		final SAXException se 		  = (SAXException)cause;
            		final Exception internalException   = se.getException();
            		if (internalException != null)
            		{
            			cause = internalException;
            		}
            	}
            	mValid = false;
	            throw new SAXParseException("document contains errors", getLocator(), cause);
            }
            // Errors reported through error() do not stop the parse, so validity has to be checked
            // after parse() returns.
            if (!mValid) {
	            throw new SAXParseException("document contains errors", getLocator());     	
            }
        }	catch (final Exception e) {            
	        //validation errors have been collected in mParseErrors at this point
    	    final String realStackTrace = Debug.getStackTrace(e);
            mValid = false;
            String docName;
         	// A missing or empty doctype falls back to a generic name for the message.
         	if (getDoctype() != null && getDoctype().length()>0)
           		docName = getDoctype();
           	else
           		docName = "XML document";
            // Collected parse messages take priority; the stack trace is used only when no
            // messages were recorded.
            if (mParseErrors != null && mParseErrors.length() > 0 ) {
                throw new XMLParseException("error parsing '"+ docName +"':",mParseErrors);
            }
            else {
			    System.out.println("Internal stack trace: \n"+ realStackTrace);
	            throw new XMLException("error parsing '"+ docName +"'\n Internal stack trace: \n" + realStackTrace, e);
            }
        }
    }
	
	public boolean isValid() {
		return mValid;
	}	
	
	public String getWarnings ()
	{
		// No warnings gives null, never an empty string.
		String warnings = new String(mParseWarnings);
		if (warnings.length() == 0)	{
			return null;
		}
		return warnings;
	}
	
	

	/**
	 * the <code>Locator</code> object  
	 * supplied by the <code>XML Parser</code>
	 */
	protected transient Locator mParserLocator = null;

	/**
	 * @return the <code>Locator</code>
	 */
	public Locator getLocator() {
		return mParserLocator;
	}
	
	/**
	 * Receive an object for locating the origin of SAX2 document events.
	 * @param locator A locator for all SAX document events.
	 * @see org.xml.sax.ContentHandler#setDocumentLocator
	 * @see org.xml.sax.Locator
	 */
	public void setDocumentLocator (final Locator locator) {
		mParserLocator = locator;
	}

	
   /**
    * Receive notification of character data.
    * 
    * 
    * @param ch The characters from the XML document.
    * @param start The start position in the array.
    * @param length The number of characters to read from the array.
    * @throws SAXException Any SAX exception, possibly wrapping another exception. 
    * @see org.xml.sax.ContentHandler#characters
    */
   public void characters(final char[] ch, final int start, final int length) throws SAXException
   {
   	     // The parser may split one text node into several calls, so the chunks are appended.
   	     // Whitespace between elements also lands here until the next getElementValueAndZero().
   	     mElementValue.append(ch, start, length);
   }
   
   /**
    * Wrap up getting element value from start- and end-element, and zero
    * it out
    * 
    * @return The value of the element in the document, or null if empty.
    */
   public String getElementValueAndZero()	
   {
       String value = mElementValue.toString();
       // Only empty text becomes null, e.g. for <a/>; whitespace-only text is returned as is.
       value = value.length() == 0 ? null : value;
       // Clears the buffer so the next element starts with no text.
       mElementValue.setLength(0);
       return value;
   }

   
   /**
    * Appends an element with the given text to parent.
    */
   public void appendElementWithText(final Document document, final Element parent, final String elementName, final String text) throws XMLException {
	   // Arguments are checked before any node is created, so a null argument adds nothing to the
	   // tree.
	   if(elementName == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" is null");
	   }
	   if(text == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" text is null");
	   }
	   try 	{
		   final Element node = document.createElement(elementName);
		   node.appendChild(document.createTextNode(text));
		   parent.appendChild(node);
	   }
	   catch ( final DOMException e ) {
		   // Some DOMExceptions have no message; toString() at least gives the type and code.
		   throw new XMLException("internal error appending XML element: "+ 
			   	(e.getMessage() == null ? e.toString() : e.getMessage()) );
	   }
   }
   
   public Element appendElement(final Document document, final Element parent, final String elementName) throws XMLException {
	   if(elementName == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" is null");
	   }
	   Element node;
	   try
	   {
		   node = document.createElement(elementName);
		   parent.appendChild(node);
	   }
	   catch ( final DOMException e ) {
		   throw new XMLException("internal error appending XML element: "+ 
			   	(e.getMessage() == null ? e.toString() : e.getMessage()) );
	   }
	   return node;
   }
   
   /**
    * Appends elementName to parent, with a nested element holding the text.
    */
   public void appendElementWithText(final Document document, final Element parent, final String elementName, final String nestedElementName, final String text) throws XMLException {
	   if(elementName == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" is null");
	   }
	   if(nestedElementName == null) {
		   throw new XMLException("internal error appending nested XML element: "+nestedElementName+" is null");
	   }
	   if(text == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" text is null");
	   }
	   try	{
		   final Element node = document.createElement(elementName);
		   // The outer element is attached before the nested one is created, so a DOMException
		   // after this line leaves it in the tree without a text child.
		   parent.appendChild(node);
		   final Element nestedNode = document.createElement(nestedElementName);
		   node.appendChild(nestedNode);
		   nestedNode.appendChild(document.createTextNode(text));
	   }
	   catch ( final DOMException e ) {
		   throw new XMLException("internal error appending XML element: "+ 
				   (e.getMessage() == null ? e.toString() : e.getMessage()) );
	   }
   }
   
   /**
    * Appends elementName to parent, with two levels of nested elements, the innermost holding the text.
    */
   public void appendElementWithText(final Document document, final Element parent, final String elementName, final String nestedElementName1, final String nestedElementName2, final String text) throws XMLException {
	   if(elementName == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" is null");
	   }
	   if(nestedElementName1 == null) {
		   throw new XMLException("internal error appending nested XML element 1: "+nestedElementName1+" is null");
	   }
	   if(nestedElementName2 == null) {
		   throw new XMLException("internal error appending nested XML element 2: "+nestedElementName2+" is null");
	   }
	   if(text == null) {
		   throw new XMLException("internal error appending XML element: "+elementName+" text is null");
	   }
	   try	{
		   final Element node = document.createElement(elementName);
		   // As above, a DOMException after this line leaves the partial chain attached to parent.
		   parent.appendChild(node);
		   final Element nestedNode1 = document.createElement(nestedElementName1);
		   node.appendChild(nestedNode1);
		   final Element nestedNode2 = document.createElement(nestedElementName2);
		   nestedNode1.appendChild(nestedNode2);
		   nestedNode2.appendChild(document.createTextNode(text));
	   }
	   catch ( final DOMException e ) {
		   throw new XMLException("internal error appending XML element: "+ 
				   (e.getMessage() == null ? e.toString() : e.getMessage()) );
	   }
   }

   
   public void appendXmlDocument ( final Document document, final Element root )  
   throws XMLException {
	    // The base class always throws; only subclasses that override this support appending.
	    throw new XMLException("appendXmlDocument() cannot be called on "+ this.getClass().getName());
   }
   
   /**
    * 
    * @return The xml document to be built up.
    */
   public Document makeXmlDocument() throws XMLException
   {
	   // The base class returns an empty document; subclasses override this to supply the content
	   // that writeXml() serializes.
	   return new DocumentImpl();
   }   
   
   /**
     * Write this XML object as a DOM tree to a Writer
     * @param out Target representing the destination of the DOM tree.
     * @param prettyPrint indentation and line breaks
     */
    public void writeXml(final Writer out, final boolean prettyPrint) throws XMLException {
 		//write the XML declaration and DOCTYPE manually
 	   	try {
 			// The declaration text is fixed and does not consult getEncoding().
 			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
 			String doctype = getDoctype();
 			String systemID = getSystemID();
 			// A DOCTYPE line is written only when both the doctype and the system ID are
 			// non-empty.
 			if (	doctype != null && doctype.length()>0 && 
 					systemID != null && systemID.length()>0) {
 					out.write("<!DOCTYPE "+getDoctype() +" SYSTEM \""+getSystemID()+"\">\n");
 			}
 		} catch ( final IOException e ) {
 			throw new XMLException("XML write error: "+ e.getMessage() );
 		}

 		// The document is built after the header is written, so a failure here leaves the header
 		// already in out.
 		final Document document = makeXmlDocument();
        try {
			final DOMWriter writer = new DOMWriter(out);
			writer.write(document, prettyPrint);
        }
        catch ( final IOException e ) {
			   throw new XMLException("XML write error: "+ 
	   	       (e.getMessage() == null ? e.toString() : e.getMessage()) );
        }
  }
   
  /**
   * Warning in an XML document. 
   * @param exception the warning
   * @throws SAXException exception occurred
   * @see org.xml.sax.ErrorHandler
   */
   public void warning(final SAXParseException exception) throws SAXException {
		Exception cause = exception.getException();
		String err = exception.getMessage();
		// The cause's message is appended, e.g. "Warning at line 12: msg: cause".
		if ( cause != null ) { err += ": "+ cause.getMessage(); }
		mParseWarnings.append("Warning at line "+exception.getLineNumber()+": "+err+"\n");
		// Warnings never change mValid.
		mWarnings = true;
	}

	/**
	 * Error occurred in an XML document. 
	 * @param exception the error 
	 * @throws SAXException exception occurred
	 * @see org.xml.sax.ErrorHandler
	 */
	public void error(final SAXParseException exception) throws SAXException {
		Exception cause = exception.getException();
		String err = exception.getMessage();		
		if ( cause != null )
		{ err += ": "+ cause.getMessage(); }
		mParseErrors.append("Error at line "+exception.getLineNumber()+": "+err+"\n");
		// Parsing goes on after error(); readXml() checks mValid when parse() returns.
		mValid = false;
	}

	/**
	 * Fatal error occurred in an XML document. 
	 * @param exception the error 
	 * @throws SAXException exception occurred
	 * @see org.xml.sax.ErrorHandler
	 */
	public void fatalError(final SAXParseException exception) throws SAXException {
		Exception cause = exception.getException();
		String err = exception.getMessage();
		if ( cause != null )
		{ err += ": "+ cause.getMessage(); }
		mParseErrors.append("Fatal error at line "+exception.getLineNumber()+": "+err+"\n");
		// Recorded before the parser aborts, so the message is available to readXml's error
		// report.
		mValid = false;
	}
     
	public void setEncoding(final String encoding) {
		// Null, empty or blank input falls back to UTF-8, e.g. "  " gives "UTF-8".
		if(encoding == null || encoding.trim().length() == 0) {
			mEncoding = DEFAULT_ENCODING;
		}
		else {
			mEncoding = encoding;
		}
	}
	
	/**
     * Returns the encoding that will be used when the
     * generated XML is written out 
 	 * @return the encoding
 	 */
 	public String getEncoding () {
 		return mEncoding ;
 	}
  /**
   *     *******Internal Use Only *****
   */
  protected transient XMLReader mParser = null;
  /**
   * Starts true; set false by error(), fatalError(), a failed readXml(), or a nested handler
   * through resetDocumentHandler().
   */
  protected boolean mValid = true;
  protected boolean mWarnings = false;


  protected String mDoctype = null;
  protected String mSystemID = null;
  protected String mXSDDocument = null;
  protected static final String SAXFACTORY = "javax.xml.parsers.SAXParserFactory";
  protected static final String SAXFACTORYIMPL = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

  public static final String DEFAULT_PARSER_NAME="org.apache.xerces.parsers.SAXParser";  
  private String mParserName = DEFAULT_PARSER_NAME;
  
  private static final String DEFAULT_ENCODING="UTF-8";
  protected String mEncoding = DEFAULT_ENCODING;
}
