package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.SystemPropertyUtil;
import com.tibco.io.xml.XMLStreamReader;
import com.tibco.sax.SmartEntityResolver;
import com.tibco.util.Debug;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaSpace;
import com.tibco.xml.validation.PrintWriterErrorHandler;
import com.tibco.xml.validation.SchemaMap;
import com.tibco.xml.validation.ValidationFactory;
import com.tibco.xml.validation.ValidationUtilities;
import com.tibco.xml.validation.XMLValidator;
import com.tibco.xml.validation.impl.SchemaMapImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.utils.DOMBuilder;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XmlParserUtil high level wrapper as static utility of various XML components.
 */

public class XmlParserUtil {

    /**
     * Prefix that nsElem puts before every element and attribute name built by the tag helpers
     * below, e.g. "item" becomes "bc:item".
     */
    public static final String PFX = "bc";
 
    /**
     * Copy buffer size for fetchContent; each read pulls at most this many bytes or chars.
     */
    static final int DATA_BLOCK_SIZE = 4096;// 4K

    /** Default UTF8 encoding */
    public static final String UTF8 = "UTF-8";

    /** Default XML Document start text. */
    public static final String XMLDOC = "<?xml version=\"1.0\" encoding=\"" + UTF8 + "\"?>";

    /** Default XML internal/private separator (Unit Separator, 0x1F). */
    public static final String XMLSEP = new String(new char[] { '\u001f' });

    /** Custom escape character (0x19). */
    public static final String XMLNUL = new String(new char[] { '\u0019' });

    /** used to escape . in xml tags. */
    public static final String CHUNKSEP = "%2E";
    
    // When set, documents use a dummy entity resolver instead of resolving their schemas.
    static boolean sSkipDocSchema=new Boolean (SystemPropertyUtil.getPropertyAsString("bc.xml.skipDocSchema","true"));
    // When set, entity resolution goes through a BypassEntityResolver wrapping the regular resolver.
    static boolean sUseBypassEntityResolver=new Boolean ( SystemPropertyUtil.getPropertyAsString("bc.xml.useBypassEntityResolver","true"));

    /** Don't validate the source xml. */
    public static final int VALIDATION_NONE = 0;

    /**
	 * Validate the source xml with a DTD defined inside the source doc or the
	 * DTD defined in a external specified systemID and public ID.
	 */
    public static final int VALIDATION_DTD = 1;

    /**
	 * Validate the source xml with a XSD specified in attribute
	 * "xsi:noNameSpaceSchemaLocation" or "xsi:schemaLocation". The value of
	 * attribute xsi:schemaLocation should be "my-ns-uri my-ns-xsd-location" /
	 * "my-ns-uri-1 my-ns-xsd-location-1 my-ns-uri-2 my-ns-xsd-location-2 ...".
	 * The value of attribute xsi:noNameSpaceSchemaLocation should be
	 * target-namespace-less xsd location. Note, all imported and includes
	 * schemas linked to the source xsd should not be namespace less. Because
	 * they do nothing in this case.
	 */
    public static final int VALIDATION_XSD = 2;

    /**
	 * 
	 * Validate the source xml with a XDR specified in attribute "xsi:schemaLocation".
	 * The value of attribute xsi:schemaLocation should be "my-ns-uri my-ns-xdr-location".
	 * Note, all imported and includes schemas linked to the source xsd
	 * should not be namespace less. Because they do nothing in this case.
	 */
    public static final int VALIDATION_XDR = 3;

    /**
	 * Validate the dome doc against its internal simple-doc schema.
	 * 
	 */
    public static final int VALIDATION_DOC = 4;

    /**
	 * Validate the dome doc against its internal simple-doc schema, and it also resolves
	 * xml element namespaces before validation to form the qualified name.
	 */
    public static final int VALIDATION_DOC_NSURI = 5;

    /**
	 * 
	 * Returns the printable text of a given spec value. The returned value will
	 * be used in LOG entry.
	 */
    public static String getValidationModeLabel(int vmode) {
        // Maps the VALIDATION_* codes 0 to 5 to log labels; any other int yields "INVALID" rather
        // than an exception.
        if (vmode == VALIDATION_NONE) {
            return "NONE";
        }

        if (vmode == VALIDATION_DTD) {
            return "DTD";
        }

        if (vmode == VALIDATION_XSD) {
            return "XSD";
        }

        if (vmode == VALIDATION_XDR) {
            return "XDR";
        }

        if (vmode == VALIDATION_DOC) {
            return "DOC";
        }

        if (vmode == VALIDATION_DOC_NSURI) {
            return "DOC_NSURI";
        }

        return "INVALID";
    }

    /**
	 * Parses the given input source into a DOM tree.
	 * 
	 * @param xmlSource
	 *            InputSource object containing xml doc data.
	 * @param schemaSystemID
	 *            schema system ID read to construct a SchemaMap which will be
	 *            used to validate the xml against.
	 * @param validationMode
	 *            validation mode.
	 * @param errorHandler
	 *            error handler used for parsing.
	 * @param resolver
	 *            EntityResolver attached to the parser.
	 * @return the parsed xml DOM tree.
	 * @throws Exception
	 */
    public static Document parseXml2DOM(InputSource xmlSource, String schemaSystemID, int validationMode, ErrorHandler errorHandler, EntityResolver resolver)
            throws Exception {
        // The validator is the SAX source and DOMBuilder appends each event to doc, so doc holds
        // the full tree once parseXml returns.
        Document doc = new DocumentImpl();
        DOMBuilder docBuilder = new DOMBuilder(doc);
        parseXml(xmlSource, schemaSystemID, validationMode, docBuilder, errorHandler, resolver);

        return doc;
    }

    /**
	 * Parses the given input source.
	 * 
	 * @param xmlSource
	 *            InputSource object containing xml doc data.
	 * @param schemaSystemID
	 *            schema system ID read to construct a SchemaMap which will be
	 *            used to validate the xml against.
	 * @param validationMode
	 *            validation mode.
	 * @param contentHandler
	 *            contentHandler used for parsing.
	 * @param errorHandler
	 *            error handler used for parsing.
	 * @param resolver
	 *            EntityResolver attached to the parser.
	 * @throws Exception
	 */
    public static void parseXml(InputSource xmlSource, String schemaSystemID, int validationMode, ContentHandler contentHandler, ErrorHandler errorHandler,
            EntityResolver resolver) throws Exception {

        // prepareParseXml sets up error handling, schema and resolver only; the content handler
        // must be attached here, before parse, for events to reach the caller.
        XMLValidator validator = prepareParseXml(xmlSource, schemaSystemID, validationMode, errorHandler, resolver);

        validator.setContentHandler(contentHandler);

        // prepareParseXml never reads xmlSource, so its stream is consumed for the first time
        // here.
        validator.parse(xmlSource);
    }

    /**
	 * Prepared the given input source to construct the validator.
	 * 
	 * @param xmlSource
	 *            InputSource object containing xml doc data.
	 * @param schemaSystemID
	 *            schema system ID read to construct a SchemaMap which will be
	 *            used to validate the xml against.
	 * @param validationMode
	 *            validation mode.
	 * @param errorHandler
	 *            error handler used for parsing.
	 * @param resolver
	 *            EntityResolver attached to the parser.
	 * @throws Exception
	 */
    public static XMLValidator prepareParseXml(InputSource xmlSource, String schemaSystemID, int validationMode, ErrorHandler errorHandler, EntityResolver resolver)
            throws Exception {

        XMLReader xmlReader = ValidationUtilities.createDefaultXMLReader();

        XMLValidator validator = null;
        NSRenamerFilter renamerFilter = null;

        // Only DTD mode puts an NSRenamerFilter between reader and validator; renamerFilter stays
        // null in every other mode, which the schema-map step below relies on.
        if (validationMode == VALIDATION_DTD) {
            renamerFilter = new NSRenamerFilter(xmlReader);
            validator = ValidationFactory.createValidator(renamerFilter);
        } else {
            validator = ValidationFactory.createValidator(xmlReader);
        }

        validator.setErrorHandler(errorHandler);
        // Set for every mode, including VALIDATION_NONE.
        validator.setPolicy("com.tibco.xml.validation.XMLValidator.ALLOW_AMBIGUOUS_CONTENTMODELS", "true");

        // NONE turns validation off but still gets an entity resolver below.
        if (validationMode == VALIDATION_NONE) {
            validator.setValidating(false);
        } else if (validationMode == VALIDATION_DOC) {
            // External schema discarded, use schema-location attached, if any.
            validator.setPolicy("com.tibco.xml.validation.XMLValidator.USE_SCHEMA_LOCATION", "true");
        } else if (validationMode == VALIDATION_DOC_NSURI) {
            // Resolves the Namespace URI so that qualified name can be formed.
            // For eg., <a:aaa a:b="b"/> will be represented as
            // <{aURI}aaa
            // {aURI}b="b"/> where aURI is the URI to which a belongs to.
            validator.setPolicy("com.tibco.xml.validation.XMLValidator.USE_SCHEMA_LOCATION", "true");
            validator.setPolicy("com.tibco.xml.validation.XMLValidator.RESOLVE_NAMESPACE_URI", "true");
        } else {

            SchemaMap schemaMap = null;
            // DTD, XSD, XDR and any unrecognised mode code reach this branch, the only one that
            // needs an external schema; a null or empty schemaSystemID throws here.
            if ((schemaSystemID == null) || (schemaSystemID.length() == 0)) {
                throw new XMLException("Validation required, but no valid schema url provided: " + schemaSystemID);
            }

            // The ID serves as both display name and cache key, so repeated parses against one
            // schema reuse a single SchemaMap.
            schemaMap = retrieveSchemaMap(schemaSystemID, schemaSystemID, resolver, errorHandler, validationMode);

            // Non-null only in DTD mode.
            if (renamerFilter != null) {
                renamerFilter.setSchemaMap(schemaMap);
            }

            validator.setSchemaMap(schemaMap);
        }

        // schemaSystemID may be null or empty in the NONE and DOC modes; getEntityResolver then
        // builds the OtherURLEntityResolver chain.
        EntityResolver docResolver = getEntityResolver(resolver, schemaSystemID);
        if (docResolver != null) {
            // DOC modes always get the full chain since they set USE_SCHEMA_LOCATION. Otherwise
            // sSkipDocSchema wins over sUseBypassEntityResolver, and the plain chain is used only
            // when both are false; both default to true, so other modes get DummyEntityResolver by
            // default.
            if ((validationMode == VALIDATION_DOC) || (validationMode == VALIDATION_DOC_NSURI)) {
                validator.setEntityResolver(docResolver);
            } else if (sSkipDocSchema)
        	{
            	validator.setEntityResolver(DummyEntityResolver.theInstance);		
        	} 
        	else if (sUseBypassEntityResolver) 
        	{	
        		validator.setEntityResolver(new BypassEntityResolver(schemaSystemID, docResolver));					
        	}
            else {
                validator.setEntityResolver(docResolver);
            }
        }

        return validator;
    }

    /**
	 * Returns the method attached entity resolver.
	 * 
	 * @param providedER
	 *            the user provided ER.
	 * @param systemID
	 *            the resolved entity system ID.
	 * @return the ER.
	 */
    public static EntityResolver getEntityResolver(EntityResolver providedER, String systemID) {
        //Entity resolution cascades through the chained entity resolvers in sequence until the entity is resolved. 
        ChainableEntityResolver er = null;
        // A null resolver is replaced by a SmartEntityResolver; a ChainableEntityResolver with no
        // successor gets one appended, which changes the caller's object in place.
        if (providedER == null) {
            providedER = new SmartEntityResolver();
        } else if (providedER instanceof ChainableEntityResolver){
            ChainableEntityResolver chainable = (ChainableEntityResolver) providedER;
            if (chainable.mChainedER == null){
            	chainable.chainEntityResolver(new SmartEntityResolver());
            }
        }

        if ((systemID != null) && systemID.startsWith("tibcobc://")) {
            String prefix = systemID.substring(0, systemID.lastIndexOf('/') + 1);
            er = new RepositoryEntityResolver(prefix);

            //Chain the prefixed Repository Resolver with a general Repository Entity Resolver
            er.chainEntityResolver(new RepositoryEntityResolver(null));            
        } else if ((systemID != null) && systemID.startsWith("ldap://")) {
            er = new LDAPEntityResolver(new RepositoryEntityResolver(null));
        } else {
        	// Every other ID, including null, gets an OtherURLEntityResolver backed by a general
        	// repository resolver.
        	er = new OtherURLEntityResolver(new RepositoryEntityResolver(null));
            // If the caller already passed an OtherURLEntityResolver, the roles swap: the caller's
            // resolver becomes the head and the new one is chained after it.
            if (providedER instanceof OtherURLEntityResolver) {
            	//Keep the provided OtherURLEntityResolver as the root of the chain
            	EntityResolver tmpEr = er;
            	er = (ChainableEntityResolver) providedER;
            	providedER = tmpEr;
            }
        }
        
		// The provided resolver, or its replacement, is chained onto er, so the scheme-specific
		// resolver returned here is asked first.
		er.chainEntityResolver(providedER);			
        return er;
    }

    /**
	 * Creates or retrieves the SchemaMap. Created schema maps are cached.
	 * 
	 * @param dispName
	 *            display name.
	 * @param schemaSystemID
	 *            schema system id.
	 * @param rer
	 *            Resolver.
	 * @param errHandler
	 *            Error handler.
	 * @param validationMode
	 *            Schema type.
	 * @return SchemaMap
	 * @throws XMLException
	 */
    public static synchronized SchemaMap retrieveSchemaMap(String dispName, String schemaSystemID, EntityResolver rer, ErrorHandler errHandler, int validationMode)
            throws com.tibco.ax.fw.xml5.XMLException {
        // With no handler, schema errors are printed to System.err.
        ErrorHandler handler = errHandler;
        if (handler == null) {
            handler = new PrintWriterErrorHandler(System.err);
        }

        SchemaMap schemaMap = null;
        // The cache key is schemaSystemID alone: a later call with another resolver, error handler
        // or validationMode gets the map built by the first call.
        Object cached = ValidatorCache.lookup(schemaSystemID);

        // An entry of any other type is ignored and replaced below.
        if ((cached != null) && cached instanceof SchemaMap) {
			schemaMap = (SchemaMap) cached;
        } else {

            InputSource is = null;
            schemaMap = ValidationFactory.createSchemaMap();
            rer = XmlParserUtil.getEntityResolver(rer, schemaSystemID);
            try {
                is = rer.resolveEntity(null, schemaSystemID);
                // null means no resolver in the chain knew the ID; it is then handed to the parser
                // as a plain system ID such as a file path or URL.
                if (is == null) {
                    // no entity resolver could find the schema - guess the entity
                    // is in a file
                    is = new InputSource(schemaSystemID);
                }

                schemaMap.setEntityResolver(rer);
                schemaMap.setErrorHandler(handler);
            } catch (IOException e) {
                throw new XMLValidatorException("I/O error reading " + dispName, e);
            } catch (Exception e) {
                String msg = e.getMessage();
                // A message containing "not found" is reported as a missing document, without the
                // cause attached.
                if (msg != null && msg.indexOf("not found") != -1) {
                    throw new XMLValidatorException("validation document " + dispName + " not found");
                }
                throw new XMLValidatorException("error resolving entity " + dispName, e);
            }

            // A resolved source may carry another system ID; this resets it to the requested one,
            // the same string fetchSchema compares schema locations with.
            is.setSystemId(schemaSystemID);
            try {
                if (validationMode == VALIDATION_XDR) {
                    schemaMap.setPolicy("com.tibco.xml.schema.SmParser.XDR_FILENAME_NAMESPACE", "true");

                    // Only the last path segment is passed, e.g. "dir/sub/s.xdr" gives "s.xdr".
                    String fileName = getFilename(schemaSystemID);
					schemaMap.addXDR(fileName, is);
                } else {
                    schemaMap.addSchema(is);
				}
            } catch (Exception e) {
                // The stack trace is folded into the message text; the exception is not attached
                // as cause.
                String stackTrace = Debug.getStackTrace(e);
                throw new XMLValidatorException("Error parsing validation document '" + dispName + "': " + stackTrace);
            }

            // cache schema map.
            ValidatorCache.set(schemaSystemID, schemaMap);
        }
        return schemaMap;
    }

    /**
	 * Returns the part of the path after the last slash or backslash.
	 */
    public static String getFilename(String urlString) {
        if (urlString == null) {
            return null;
        }

        // Whichever separator comes last wins, so "a/b\c.xsd" gives "c.xsd"; with no separator
        // index is -1 and the whole string is returned.
        int indexSlash = urlString.lastIndexOf('/');
        int indexBackSlash = urlString.lastIndexOf('\\');
        int index = (indexSlash > indexBackSlash) ? indexSlash : indexBackSlash;

        return urlString.substring(index + 1);
    }

    /**
     * creates an input souce for xml parsing. 
     **/
    public static InputSource createInputSource(InputStream stream) {
		return new InputSource(new XMLStreamReader(stream));
    }

    /**
	 * @param schemaSystemID
	 * @param rer
	 * @param errHandler
	 * @param validationMode
	 * @return the schema located at schemaSystemID, or <code>null</code>.
	 * @throws XMLException
	 */
    public static synchronized SmSchema fetchSchema(String schemaSystemID, EntityResolver rer, ErrorHandler errHandler, int validationMode) throws XMLException {
        SchemaMap schemaMap = retrieveSchemaMap(schemaSystemID /*- display name */, schemaSystemID, rer, errHandler, validationMode);

        return fetchSchema(schemaMap, schemaSystemID);
    }

    /**
	 * @param schemaMap
	 * @param schemaSystemID	 
	 * @return the schema located at schemaSystemID, or <code>null</code>.
	 * @throws XMLException
	 */
    public static synchronized SmSchema fetchSchema(SchemaMap schemaMap, String schemaSystemID) throws XMLException {
        // Only SchemaMapImpl instances work here; any other SchemaMap fails the cast with
        // ClassCastException.
        SmSchemaSpace schemaSpace = ((SchemaMapImpl) schemaMap).getSchemaSpace();
        Iterator iter = schemaSpace.schemaIterator();
        SmSchema schema = null;
        // Linear scan; the first schema whose location equals schemaSystemID exactly is returned,
        // null if none matches.
        while (iter.hasNext()) {
            schema = (SmSchema) iter.next();
            if (schema.getLocation().equals(schemaSystemID)) {
				return schema;
            }
        }
        return null;
    }

    /**
	 * Helper method to entity-escape a string.
	 * 
	 * @param inStr
	 *            in string
	 * @return escaped string
	 */
    public static String entityEscape(String inStr) {
        return XmlParserMiscUtil.entityEscape(inStr);

    }

    /**
	 * Returns the content of the specified systemID. The appropriate stream
	 * reader is created based on the actual type of the retrieved input stream.
	 * 
	 * @param systemID
	 *            the resource system ID
	 * @param rer
	 *            a entity resolver
	 * @return the content.
	 * @throws Exception
	 */
    public static byte[] fetchContent(String systemID, EntityResolver rer) throws Exception {
        // Null or empty IDs return null instead of throwing.
        if ((systemID == null) || (systemID.length() == 0)) {
			return null;
		}

        InputStream inputStream = null;
        Reader charStream = null;

        InputSource inputSource = XmlParserUtil.getEntityResolver(rer, systemID).resolveEntity(null, systemID);
        if (inputSource != null) {
            // A character stream wins; the byte stream is used only when none is set.
            charStream = inputSource.getCharacterStream();
            if (charStream == null) {
                inputStream = inputSource.getByteStream();
			}
        }

        // No InputSource, or one with neither stream, is an error.
        if ((inputStream == null) && (charStream == null)) {
            throw new Exception("Failed fetching content - can not resolve '" + systemID + "'.");
        }

        byte[] bytes = null;
        if (inputStream != null) {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[DATA_BLOCK_SIZE];
            int count = -1;

            // read may return fewer than DATA_BLOCK_SIZE bytes; only count bytes are copied each
            // time.
            while ((count = bis.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
                baos.write(data, 0, count);
			}
            bis.close();

            baos.flush();
            bytes = baos.toByteArray();
        } else {
            CharArrayWriter charArrayWriter = new CharArrayWriter(DATA_BLOCK_SIZE);

            char[] data = new char[DATA_BLOCK_SIZE];
            int count = -1;

            while ((count = charStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
                charArrayWriter.write(data, 0, count);
			}
            charStream.close();

            // Characters are re-encoded as UTF-8 whatever the resource declared, while the byte
            // branch returns the resource's own encoding unchanged.
            bytes = charArrayWriter.toString().getBytes(UTF8);
        }

        return bytes;
    }

    /** @return the XML declaration with default UTF8 encoding. */
    public static String xmlDecl() {
        // Gives <?xml version="1.0" encoding="UTF-8"?>.
        return xmlDecl("1.0", UTF8);
    }

    /**
	 * @param ver
	 *            the version, such as "1.0".
	 * @param enc
	 *            the encoding, such as "UTF-8".
	 * @return the XML declaration in text.
	 */
    public static String xmlDecl(String ver, String enc) {
        return new StringBuffer(256).append("<?xml version=\"").append(ver).append("\" encoding=\"").append(enc).append("\"?>").toString();
    }

    /**
	 * Searches the value of an attribute in the given attribute list.
	 * 
	 * @param attrs
	 *            the attribute list.
	 * @param key
	 *            the name of the attribute.
	 * @return the value of the attribute if a attribute with the requested name
	 *         exists in the attribute list, <code>null</code> otherwise.
	 */
    public static String searchAttrs(Attributes attrs, String key) {
        // A null list loops zero times and returns null.
        int cnt = (attrs == null) ? 0 : attrs.getLength();

        for (int i = 0; i < cnt; i++) {
            String localName = attrs.getLocalName(i);
            String qName = attrs.getQName(i);

            // Prefixed names are compared by local name, so key "id" matches both "id" and "x:id",
            // and a key containing a colon never matches a prefixed attribute; the first match
            // wins.
            if ((qName != null) && (qName.indexOf(":") >= 0)) {
                qName = localName;
            }

            if (key.equals(qName)) {
                return attrs.getValue(i);
            }
        }

        return null;
    }

    /**
	 * @param content
	 *            the xml content object to be encoded.
	 * @return the content after entity-escape encoding, return empty String
	 *         if content is <code>null</code>.
	 */
    public static String maybeEncodeXmlc(Object content) {
        // toString is taken before escaping, so any object can be passed.
        return (content == null) ? "" : entityEscape(content.toString());
    }

    /**
	 * @param content
	 *            the xml content string that needs to be xml decoded.
	 * @return the xml content after entity-escape decoding, return empty String
	 *         if content is <code>null</code>.
	 */
    public static String decodeXmlContent(String content) {
        return (content == null) ? "" : StringEscapeUtils.unescapeXml(content);
    }

    /**
	 * @param elm
     *            the name of the element.
	 * @param attrs
	 *            the attribute map.
	 * @return the element string, such as &lt;elm attr1="value1" ...&gt;.
	 */
    public static String formXmlElemWithAttrs(String elm, Map attrs) {
        return formXmlElemWithAttributes(elm, attrs, false);
    }

    /**
	 * @param elm
     *            the name of the element.
	 * @param attrs
	 *            the attribute map.
	 * @return the element string, such as &lt;elm attr1="value1" .../&gt;.
	 */
    public static String formXmlElemWithAttrsE(String elm, Map attrs) {
        return formXmlElemWithAttributes(elm, attrs, true);
    }

    /**
	 * @param elm
	 *            the name of the element.
	 * @param attr
	 *            the name of the attribute.
	 * @param value
	 *            the value of the attribute.
	 * @return the element string, such as &lt;elm attr1="value1"&gt;.
	 */
    public static String formXmlElemWithAttr(String elm, String attr, Object value) {
        // A one-entry map, so attribute order does not matter.
        Map map = new TreeMap();
        map.put(attr, value);
        return formXmlElemWithAttributes(elm, map, false);
    }

    /**
	 * @param elm
	 *            the name of the element.
	 * @param attr
	 *            the name of the attribute.
	 * @param value
	 *            the value of the attribute.
	 * @return the element string, such as &lt;elm attr1="value1" /&gt;.
	 */
    public static String formXmlElemWithAttrE(String elm, String attr, Object value) {
        Map map = new TreeMap();
        map.put(attr, value);
        return formXmlElemWithAttributes(elm, map, true);
    }

    /**
	 * Creates an XML element with the provided element name, the given
	 * attributes values.
	 * 
	 * @param elm
	 *            name of the XML element.
	 * @param attrs
	 *            map of attribute names to values. If there are no values then
	 *            the empty set must be provided instead of NULL
	 * @param upToClose
	 *            whether the element is closed right away ("/&gt;").
	 * @return an XML representing the element and the attributes.
	 */
    private static String formXmlElemWithAttributes(String elm, Map attrs, boolean upToClose) {
        StringBuffer buf = new StringBuffer(256);

        buf.append("<").append(nsElem(PFX, elm));

        // attrs must not be null. A TreeMap yields attributes in key order, other maps in their
        // own iteration order. Example: elm "row", attrs {id=7}, upToClose true gives <bc:row
        // bc:id= "7"/>; a null value gives an empty string.
        for (Iterator iter = attrs.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            String key = (String) entry.getKey();
            MiscUtil.nullToBlank(entry.getValue());

            buf.append(" ").append(nsElem(PFX, key)).append("= \"").append(maybeEncodeXmlc(entry.getValue())).append("\"");
        }

        return buf.append(upToClose ? "/>" : ">").toString();
    }

    /**
	 * @param attrs
	 *            the attribute list.
	 * @return the map of attribute names to values.
	 */
    public static Map attributesToMap(Attributes attrs) {
        return XmlParserMiscUtil.attributesToMap(attrs);
    }

    /**
	 * applies xml tags to token to make an empty element tag string and returns
	 * the string.
	 */
    public static String toEndOneElement(String token) {
        // Example: token "x" gives <bc:x/>.
        return new StringBuffer().append("<").append(nsElem(PFX, token)).append("/>").toString();
    }

    /**
	 * applies xml tags to token to make a start element tag string and returns
	 * the string.
	 */
    public static String toStartElement(String token) {
        return new StringBuffer().append("<").append(nsElem(PFX, token)).append(">").toString();
    }

    /**
	 * applies xml tags to token to make a end element tag string and returns the
	 * string.
	 */
    public static String toEndElement(String token) {
        return new StringBuffer().append("</").append(nsElem(PFX, token)).append(">").toString();
    }

    /**
	 * Returns the decoded text between the start and end tags of the given element.
	 */
    public static String findXmlElementValue(String token, String source) {
        // Uses the first start tag and the first end tag anywhere in source, so nested elements of
        // the same name are not paired; both must be present, start before end. Example: token
        // "v", source "<bc:v>a&amp;b</bc:v>" gives "a&b".
        int idx = 0;
        int head = 0;
        String startToken = toStartElement(token);
        String endToken = toEndElement(token);
        idx = source.indexOf(startToken);
        head = idx + startToken.length();
        idx = source.indexOf(endToken);

        return decodeXmlContent(source.substring(head, idx));
    }

    /**
	 * Returns the attribute string, such as attr="value".
	 */
    public static String formXmlAttr(String attr, Object val) {
        // Unlike the element helpers, the attribute name gets no prefix.
        return new StringBuffer(256).append(attr).append("=\"").append(maybeEncodeXmlc(val)).append("\"").toString();
    }

    /**
	 * Prefixes the name with the given prefix, unless the prefix is empty or the
	 * name starts with "xmlns".
	 */
    public static String nsElem(String pfx, String e) {
        // nsElem("bc", "id") is "bc:id"; nsElem("bc", "xmlns:x") is unchanged, since namespace
        // declarations take no prefix; an empty or null pfx returns e unchanged.
        return ((StringUtils.isEmpty(pfx)) || (e.startsWith("xmlns"))) ? e : new StringBuffer(pfx).append(":").append(e).toString();
    }

    private static final String[][] ESCAPEDPAIRS = { { " ", "__.wSw.__" }, { "%2E", "." }, { "__.ldigit.__", "" } };

}
