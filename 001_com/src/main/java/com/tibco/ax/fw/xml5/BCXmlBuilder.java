package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.xml.XMLSDK;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.helpers.XiValidator;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsErrorSeverity;
import com.tibco.xml.tns.parse.helpers.TnsErrorWriter;
import com.tibco.xml.tns.parse.helpers.TnsURLClosure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Basic builder helper class for constructing SM-based XML parsers
 */
public final class BCXmlBuilder implements InterestCallback, IResolverInfo {
    /**
     * UTF-8 charset
     */
    public static final String UTF8 = "UTF-8";

    /**
     * UTF-16 charset
     */
    public static final String UTF16 = "UTF-16";

    /**
     * UTF-16BE charset
     */
    public static final String UTF16BE = "UTF-16BE";

    /**
     * UTF-16LE charset
     */
    public static final String UTF16LE = "UTF-16LE";

    protected static final int STREAM2STREAM = 1;
    protected static final int STREAM2DOM = 2;
    protected static final int DOM2STREAM = 4;
    protected static final int DOM2DOM = 8;

    private InputSource mStreamSource;
    private StreamSink mStreamSink;
    private OutputStream mSSOutStream;
    private DomSink mDomSink;
    private InputSource mSchemaSource;
    private XiNode[] mDomSource;

    private XPathRegistry mPathReg = new XPathRegistry();

    private InterestCallback mProcCB;
    private String mSystemID;
    private String mSysIDFromDocument;
    private String mPublicID;

    private IUploadedFileCatalog mCatalog;

    private int mProcMode = STREAM2STREAM;

    private boolean isValidate = true;
    private boolean bComplete = false;
    private boolean bRemoveDoctype = false;
    private boolean bResolveDoctype = false;

    private static XMLSDK mSDK;
    private static FilteredTnsCache mTnsCache;

    private SiftedNsProvider mNsProv;
    private SchemaReporter mSchReport = new SchemaReporter();
    private SchemaSieve mSieve = new SchemaSieve();

    private TnsDocument mSchDoc;

    private String mDoctype;

    private XiParser mParser;

    private BCTrace mTrace = TracerFactory.getTracer();

    static {
        // Static fields initialize in textual order, so sLock is still null while this runs.
        // initSchemaCache therefore must not synchronize on sLock.
        initSchemaCache();
    }

    // guards access to the shared target namespace cache
    private static Object sLock = new Object();


    /**
     * Empty constructor.
     */
    public BCXmlBuilder( ) {
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is a parsed
     * document tree.
     *
     * @param document the input stream source
     */
    public BCXmlBuilder(InputSource document) throws XMLException {
        init(document, (OutputStream) null, (IUploadedFile) null, (InterestCallback) null);
    }

    /**
     * Initialize builder state with pre-parsed document for reparsing and serializing
     * as a stream.
     *
     * @param doc          parsed document node
     * @param os           output stream to write out the document to
     * @param sch          schema as uploaded file (optional)
     * @param pcb          interest callback (optional)
     */
    public BCXmlBuilder(XiNode doc, OutputStream os, IUploadedFile sch,
                        InterestCallback pcb) throws XMLException {
        init(doc, os, (IUploadedFile) sch, pcb, false);
    }

    /**
     * Initialize builder state with pre-parsed document for reparsing and serializing
     * as a stream.
     *
     * @param doc          parsed document node
     * @param os           output stream to write out the document to
     * @param sch          schema as uploaded file (optional)
     * @param pcb          interest callback (optional)
     * @param striproot    flag to indicate whether the root element of the document should be stripped
     */
    public BCXmlBuilder(XiNode doc, OutputStream os, IUploadedFile sch,
                        InterestCallback pcb, boolean striproot) throws XMLException {
        init(doc, os, (IUploadedFile) sch, pcb, striproot);
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is the encoding of
     * this document tree as a stream of characters that have been
     * potentially validated against this schema.
     *
     * @param src the input stream source
     * @param os  the output stream to write document to
     */
    public BCXmlBuilder(InputStream src, OutputStream os)
            throws XMLException {
        init(src, os, (IUploadedFile) null, null);
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is the encoding of
     * this document tree as a stream of characters that have been
     * potentially validated against this schema.
     *
     * @param src the input stream source
     * @param os  the output stream to write document to
     */
    public BCXmlBuilder(InputSource src, OutputStream os)
            throws XMLException {
        init(src, os, (IUploadedFile) null, null);
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is the encoding of
     * this document tree as a stream of characters that have been
     * potentially validated against this schema.
     *
     * @param src the input stream source
     * @param os  the output stream to write document to
     * @param sch
     */
    public BCXmlBuilder(InputStream src, OutputStream os, IUploadedFile sch)
            throws XMLException {
        init(src, os, (IUploadedFile) sch, null);
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is the encoding of
     * this document tree as a stream of characters that have been
     * potentially validated against this schema.
     *
     * @param src the input stream source
     * @param os  the output stream to write document to
     * @param sch
     */
    public BCXmlBuilder(InputSource src, OutputStream os, IUploadedFile sch)
            throws XMLException {
        init(src, os, (IUploadedFile) sch, null);
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is the encoding of
     * this document tree as a stream of characters that have been
     * potentially validated against this schema.
     *
     * @param src the input stream source
     * @param os  the output stream to write document to
     * @param sch
     */
    public BCXmlBuilder(InputStream src, OutputStream os, IUploadedFile sch, InterestCallback pcb)
            throws XMLException {
        init(src, os, (IUploadedFile) sch, pcb);
    }

    /**
     * Initialize the state of this builder and the underlying parser
     * with a stream source such that the end result is the encoding of
     * this document tree as a stream of characters that have been
     * potentially validated against this schema.
     *
     * @param src the input stream source
     * @param os  the output stream to write document to
     * @param sch
     */
    public BCXmlBuilder(InputSource src, OutputStream os, IUploadedFile sch, InterestCallback pcb)
            throws XMLException {
        init(src, os, (IUploadedFile) sch, pcb);
    }

    /**
     * Sets the source of the XML document to be read from a byte stream
     * for parsing or serializing
     *
     * @param src         the source of the XML message
     * @param os          the sink for the serialized stream (optional)
     * @param storesch    indicate the schema validation is required (optional)
     * @param pcb         the external callback for interest (optional)
     */
    public void init(Object src, OutputStream os, IUploadedFile storesch,
                     InterestCallback pcb) throws XMLException {
        init(src, os, (Object) storesch, pcb);
    }

    /**
     * Sets the source of the XML document to be read from a byte stream
     * for parsing or serializing
     *
     * @param src         the source of the XML message
     * @param os          the sink for the serialized stream (optional)
     * @param storesch    indicate the schema validation is required (optional)
     * @param pcb         the external callback for interest (optional)
     */
    public void init(Object src, OutputStream os, InputSource storesch,
                     InterestCallback pcb) throws XMLException {
        init(src, os, (Object) storesch, pcb);
    }
    
    private void init(Object src, OutputStream os, Object storesch, InterestCallback pcb) throws XMLException {

        initNamespaceServer();

        mProcCB = pcb;

        // set the source document
        if (src instanceof InputSource) {
            mStreamSource = (InputSource) src;
        } else if (src instanceof InputStream) {
            mStreamSource = XmlParserUtil.createInputSource((InputStream) src);
        } else {
            throw new XMLException("Unsupported source object");
        }

        if(mStreamSource != null) {
            // court the null systemid problem for basic entity resolving purposes
            if(mStreamSource.getSystemId() == null) {
                mStreamSource.setSystemId("");
            }
        }

        // set the output stream if not null
        mProcMode = ((os == null) ? STREAM2DOM : STREAM2STREAM);

        // set the schema if any
        if (storesch instanceof IUploadedFile) {
            // Any other schema object type matches no branch and leaves isValidate as it was.
            // isValidate is set back to true only when a primary schema is loaded.
            setPrimarySchema(prepareInputSource((IUploadedFile) storesch));
        } else if (storesch instanceof InputSource) {
            setPrimarySchema(new HashedInputSource((InputSource) storesch, 0));
        } else if (storesch == null) {
            isValidate = false;
        }

        if (mProcMode == STREAM2STREAM) {
            // set the output stream
            mSSOutStream = os;
            setStreamSink(os, null, true, false);
        } else if (mProcMode == STREAM2DOM) {
            // create new dom sink
            mDomSink = new DomSink();
        }
        bComplete = false;

    }

    /**
     * Sets the source of the XML document to be read from a pre-parsed XML document node
     *
     * @param src          the source of the XML message
     * @param os           the sink for the serialized stream (optional)
     * @param storesch     indicate the schema validation is required (optional)
     * @param pcb          the external callback for interest (optional)
     * @param striproot    flag to indicate whether the root element of the document should be stripped
     */
    public void init(XiNode src, OutputStream os, IUploadedFile storesch,
                     InterestCallback pcb, boolean striproot) throws XMLException {
        init(src, os, (Object) storesch, pcb, striproot);
    }

    /**
     * Sets the source of the XML document to be read from a pre-parsed XML document node
     *
     * @param src          the source of the XML message
     * @param os           the sink for the serialized stream (optional)
     * @param storesch     indicate the schema validation is required (optional)
     * @param pcb          the external callback for interest (optional)
     * @param striproot    flag to indicate whether the root element of the document should be stripped
     */
    public void init(XiNode src, OutputStream os, InputSource storesch,
                     InterestCallback pcb, boolean striproot) throws XMLException {
        init(src, os, (Object) storesch, pcb, striproot);
    }

    protected void init(XiNode src, OutputStream os, Object storesch,
                     InterestCallback pcb, boolean striproot) throws XMLException {
        // Mode and callback are recorded before the node-kind check, so a rejected node still
        // leaves them changed.
        mProcMode = ((os == null) ? DOM2DOM : DOM2STREAM);
        mProcCB = pcb;

        // Only a DOCUMENT node is accepted. stripDocument and the Document system-id lookup below
        // both start from the document node.
        if (src.getNodeKind() != XmlNodeKind.DOCUMENT) {
            throw new XMLException("Node to be parsed and or validated must be of type DOCUMENT.");
        }

        initNamespaceServer();

        // set the schema if any
        if (storesch instanceof IUploadedFile) {
            setPrimarySchema(prepareInputSource((IUploadedFile) storesch));
        } else if (storesch instanceof InputSource) {
            setPrimarySchema(new HashedInputSource((InputSource) storesch, 0));
        } else if (storesch == null) {
            isValidate = false;
        }

        // With striproot, each element child of the root becomes its own new Document. The result
        // is null when the root has no element children.
        mDomSource = ((striproot) ? stripDocument(src) : new XiNode[]{src});

        if (mDomSource == null) {
            throw new XMLException("No valid node has been found in document.");
        }

        if (mProcMode == DOM2DOM) {
            // The DOM sink gets one slot per source node. DOM2DOM parsing fills slot i from
            // mDomSource[i].
            mDomSink = new DomSink(new XiNode[mDomSource.length]);
            // The system id is carried over only when there is exactly one source and it is a
            // Document.
            if (mDomSource.length == 1 && mDomSource[0] instanceof Document) {
                String sid = ((Document) mDomSource[0]).getSystemId();
                mDomSink.setSystemID(sid);
            }
        } else {
            mSSOutStream = os;
            setStreamSink(os, null, true, false);
        }
        bComplete = false;

    }

    /**
     * Prepare an input source with the systemID and fingerpring
     * of an uploader file
     *
     * @param uf  the uploaded file to extract the information from
     */
    protected HashedInputSource prepareInputSource(IUploadedFile uf) {
        HashedInputSource sch = null;
        // The catalog comes from the first uploaded file's repository and is kept. Later files do
        // not replace it.
        if (uf != null && mCatalog == null) {
            mCatalog = uf.getItemStore().getRepository()
                    .getCommonStore().getUploadedFileCatalog();

        }
        if (uf != null) {
            InputSource source = XmlParserUtil.createInputSource(uf.getContentAsStream());
            String sid = uf.getSystemID();
            source.setSystemId(sid);
            sch = prepareInputSource(source, uf.getHash());
        }
        return sch;
    }

    /**
     * Prepare a hashed input source from a regular input source
     *
     * @param src   the input source
     * @param hash  the fingerprint
     */
    protected HashedInputSource prepareInputSource(InputSource src, int hash) {
        HashedInputSource sch = null;
        if (src != null) {
            // The fingerprint is stored under the source's system id. A null source yields null,
            // which setPrimarySchema treats as "no validation".
            mTnsCache.updateFingerPrint(src.getSystemId(), (hash));
            sch = new HashedInputSource(src, hash);
        }
        return sch;
    }

    /**
     * Initialize tns schema cache
     */
    protected static void initSchemaCache() {
        // Runs once per class load. All builders share this XMLSDK and this cache.
        mSDK = new XMLSDK();

        mTnsCache = new FilteredTnsCache();
    }

    /**
     * Initialize the namespace server
     */
    protected void initNamespaceServer() {

        // Recreated on every init, so earlier sieve locations are dropped. This also restores a
        // sieve that cleanup had set to null.
        mSieve = new SchemaSieve();

        // Each builder gets its own provider, layered over the shared cache.
        final SmNamespaceProvider nsprov = mSDK.createSmNamespaceProvider(mTnsCache);

        final SiftedNsProvider sievedns = new SiftedNsProvider(nsprov, mSieve, mTnsCache);

        mNsProv = sievedns;

    }

    /**
     * Insert all schemas to actual target namespaces and load them into cache
     */
    public void insertSchemas(IUploadedFile[] schemas) throws XMLException {
        // A null array is a no-op. Null entries are skipped.
        if(schemas == null) {
            return;
        }
        HashedInputSource sch = null;
        for(int i = 0; i<schemas.length; i++) {
            if(schemas[i] != null) {
                sch = prepareInputSource(schemas[i]);
                // add the doc to schema cache
                addSchemaDoc(sch);
            }
        }
    }

    /**
     * Insert one schema document into cache
     *
     * @param schema InputSource for the schema file to be inserted
     * @param systemID String id for the schema file
     *@return TnsDocument instance
     */
    public TnsDocument insertSchema(InputSource schema, String systemID)
            throws XMLException {
        // The caller's InputSource is modified: its system id is overwritten.
        schema.setSystemId(systemID);
        // A fixed hash of 0 is used. Whether a later call reloads depends on what isUpdated
        // reports for that value.
        HashedInputSource his = new HashedInputSource(schema, 0);
        return addSchemaDoc(his);
    }

    /**
     * Remove the schema document from cache
     *
     * @param systemID String id for the schema file
     */
    public void removeSchema(String systemID) {
        synchronized(sLock) {
            mTnsCache.documentRemoved(systemID);
        }
    }
    
    /**
     * Get schema doc of given systemID if present in cache
     *
     * @param systemID String id for the schema file
     *
     */
    public TnsDocument getSchema(String systemID) {
        synchronized(sLock) {
            return mTnsCache.getDocument(systemID);
        }
    }
    
    /**
     * Add the schema document to SM from a hashed input source
     *
     * @param schema the input source to get the document from
     */
    protected TnsDocument addSchemaDoc(HashedInputSource schema) throws XMLException {
        if(schema == null) {
            return null;
        }

        String id = schema.getSource().getSystemId();

        // The system id is the cache key, so a null or empty id is rejected.
        if (StringUtils.isEmpty(id)) {
            throw new XMLException("Provided validation schema must have a System ID");
        }

        try {
            // get or create new schema doc
            synchronized(sLock) {
                // Lookup, reload and fingerprint update happen under sLock because mTnsCache is
                // static and shared by every builder.
                mSchDoc = mTnsCache.getDocument(id);
                // A document is (re)loaded when it is absent or when the cache reports a different
                // fingerprint for this id.
                if(mSchDoc == null || mTnsCache.isUpdated(id, schema.getHash())) {
                    Set set = TnsURLClosure.closure(mTnsCache, 
                                                    new String[] { schema.getSource().getSystemId() }, 
                                                    new BasicEntityResolver(schema, mCatalog, false));

                    // The new fingerprint is stored before the unresolved-closure check; a call that
                    // then throws for unresolved closures removes the document and its fingerprint.
                    mTnsCache.updateFingerPrint(id, schema.getHash());
                    mTrace.debug("Schema resource with ID '" + id
                                    + "' is updated in the target namespace cache.");

                    if(set != null && set.size() > 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Unresolved closure(s) in schema with id '"
                                                + schema.getSource().getSystemId() + "': ");
                        // Joins the unresolved locations, for example {"a.xsd","b.xsd"} gives
                        // "a.xsd, b.xsd" with no trailing comma.
                        for(Iterator i = set.iterator(); i.hasNext(); ) {
                            sb.append(i.next()+(i.hasNext()?", ":""));
                        }
                        mTnsCache.documentRemoved(id);
                        throw new XMLException(sb.toString());
                    }
                    mSchDoc = mTnsCache.getDocument(id);
                }
            }

            // A fresh reporter is used for each call, so only this schema's reports count below.
            mSchReport = new SchemaReporter();
            if (mSchDoc != null)
            {
                mSchDoc.reportErrors(mSchReport, TnsErrorSeverity.FATAL, true);
                mSchDoc.reportErrors(mSchReport, TnsErrorSeverity.ERROR, true);
                mSchDoc.reportErrors(mSchReport, TnsErrorSeverity.WARNING, true);
            }
            if(mSchReport.hasErrors()) {
                throw new XMLException("Errors while parsing schema document '"
                                + id +"': " + mSchReport.getErrors());
            } else if(mSchReport.hasWarnings()) {
                if(mTrace.isDebug()) {
                    mTrace.debug("Warnings while parsing schema document '"
                                + id +"': " + mSchReport.getWarnings());
                }
            } else if(mTrace.isDebug()) {
                mTrace.debug("Schema resource with ID '" + id
                                + "' is found in cache.");
            }
        } catch(Exception e) {
            // ResolverException passes through unchanged. Every other failure is wrapped into an
            // XMLException that carries only its message.
            if(e instanceof ResolverException) {
                throw (ResolverException)e;
            }
            throw new XMLException("Error during updating schema cache " +
                                "with schema ID '" + id + "': " + e.getMessage());
        }
        // mSchDoc is also the preferred target that parse() hands to the namespace provider. The
        // last schema added through insertSchemas, insertSchema or setPrimarySchema is the one
        // validated against.
        return mSchDoc;
    }

    public void parse() throws XMLException {

        StringBuffer errors = new StringBuffer();

        StringBuffer warnings = new StringBuffer();

        try {
            XiNode node = null;

            // A new parser is created on every call.
            mParser = mSDK.createParser();
            switch (mProcMode) {
                case STREAM2STREAM:
                    EntityResolver er = new BasicEntityResolver(mStreamSink, bRemoveDoctype, bResolveDoctype, this);
                    mParser.setParserHandlers(er, mStreamSink);
                    // The namespace-provider path runs when validating or resolving the doctype.
                    // mSchDoc may be null here when no schema was set.
                    if (isValidate || bResolveDoctype)
                    {
                        mNsProv.setPreferredTarget(mSchDoc);
                        mParser.parse(mStreamSource, mNsProv, mStreamSink);
                        // When the provider ends up without a preferred target, errors collected
                        // by the sink are discarded. With doctype resolution but no schema,
                        // parsing then reports no validation errors.
                        if(!mNsProv.hasPreferredTarget()) mStreamSink.resetErrors();
                    }
                    else
                        mParser.parse(mStreamSource, mStreamSink);

                    errors.append(mStreamSink.getErrors());

                    warnings.append(mStreamSink.getWarnings());

                    mDoctype = mStreamSink.getDoctype();

                    Locator loc = null;
                    if((loc = mStreamSink.getLocator()) != null) {
                        mSysIDFromDocument = loc.getSystemId();
                    }
                    // The sink is closed here. A further parse reuses the same closed sink unless
                    // init or setOutputEncoding builds a new one.
                    mStreamSink.close();
                    break;
                case STREAM2DOM:
                    // er was declared in the STREAM2STREAM case and stays in scope for the whole
                    // switch block. It is not assigned on this path, so it must be assigned here
                    // before use. The same applies to loc in DOM2STREAM.
                    er = new BasicEntityResolver(mDomSink, bRemoveDoctype, bResolveDoctype, this);
                    mParser.setParserHandlers(er, mDomSink);
                    if (isValidate || bResolveDoctype)
                    {
                        mNsProv.setPreferredTarget(mSchDoc);
                        node = mParser.parse(mStreamSource, mNsProv);
                        if(!mNsProv.hasPreferredTarget()) mDomSink.resetErrors();
                    }
                    else
                        node = mParser.parse(mStreamSource);

                    mDomSink.setNode(node);
                    mDomSink.setSystemID(mStreamSource.getSystemId());
                    errors.append(mDomSink.getErrors());
                    warnings.append(mDomSink.getWarnings());
                    // In DOM mode the doctype is the local name of the first element child, not a
                    // DOCTYPE declaration. For example, a comment followed by <Order> yields
                    // "Order".
                    if (node instanceof Document) {
                        String dt = null;
                        try {
                            node = node.getFirstChild();
                            while (node != null && node.getNodeKind() != XmlNodeKind.ELEMENT) {
                                node = node.getNextSibling();
                            }
                            dt = (node != null) ?
                                    node.getName().getLocalName() : null;
                        } catch (Exception e) {
                            // ignore for now
                        }
                        mDoctype = dt;
                    }
                    mSysIDFromDocument = mDomSink.getSystemID();
                    mDomSink.close();
                    break;
                case DOM2STREAM:
                    // When validating, the validator writes into the stream sink as it validates.
                    // Otherwise the node is serialized unchanged.
                    XiValidator validator = new XiValidator();
                    for (int i = 0; i < mDomSource.length; i++) {
                        // up it only if we really want to validate
                        if(isValidate) {
                            mNsProv.setPreferredTarget(mSchDoc);
                            validator.validate(mDomSource[i], mNsProv, mStreamSink);
                        } else {
                            mDomSource[i].serialize(mStreamSink);
                        }
                        errors.append(mStreamSink.getErrors());
                        warnings.append(mStreamSink.getWarnings());
                    }
                    if((loc = mStreamSink.getLocator()) != null) {
                        mSysIDFromDocument = loc.getSystemId();
                    }
                    mStreamSink.close();
                    break;
                case DOM2DOM:
                    validator = new XiValidator();
                    // A SAXException from one node is recorded with a CRLF and the loop moves on,
                    // so every node is checked. A node that fails validation is not placed into
                    // the sink, so its slot stays empty.
                    boolean val = isValidate;
                    for (int i = 0; i < mDomSource.length; i++) {
                        try {
                            // up it only if we really want to validate
                            if(val) {
                                mNsProv.setPreferredTarget(mSchDoc);
                                validator.validate(mDomSource[i], mNsProv);
                            }
                            // serialize the source node
                            mDomSink.setNode(mDomSource[i], i);
                        } catch (SAXException saxe) {
                            errors.append(saxe.getMessage() + "\r\n");
                        }
                    }
                    mSysIDFromDocument = mDomSink.getSystemID();
                    break;
            }
            // at this point we are done with this one :)
            mSieve.removeLocation(mSystemID);

            // This is set before the collected errors are checked, so bComplete is true even when
            // the XMLException below is thrown for validation errors.
            bComplete = true;
            if (warnings != null && warnings.length() > 0) {
                    mTrace.debug(
                        "Warnings during parsing/validation with system ID '"
                                + mSystemID + "': " + warnings.toString());
            }

        // Error elements come only from the stream sink. They are null when no stream sink exists,
        // as in the DOM modes.
        if (errors.length() > 0) {
            throw new XMLException(errors.toString(),
                (mStreamSink == null)?null:mStreamSink.getErrorElements());
        }
        } catch (SAXParseException saxpe) {
            String pid = saxpe.getPublicId();
            String sid = saxpe.getSystemId();
            String doc = ((pid != null) && !("".equals(pid)) ? "Public ID: " + pid : "");
            doc += ((sid != null) && !("".equals(sid)) ? "System ID:" + sid : "");
            int ln = saxpe.getLineNumber(); // =-1 is no location is provided
            int cn = saxpe.getColumnNumber(); // =-1 is no location is provided
            String loc = "Line: " + ln + ((cn>=0)?", Column: " + cn:"");
            // Worked example: a null public id, system id "a.xml", message "bad tag", line 3 and
            // column 7 give "Parsing error: in document System ID:a.xmlbad tag [Line: 3, Column:
            // 7]". Line is always printed, as -1 when unknown. Column is omitted when negative.
            String msg = "Parsing error: " + ((!"".equals(doc))?"in document " + doc:"") + saxpe.getMessage() + " [" + loc + "]";
            throw new XMLException(msg);
        } catch (SAXException saxe) {
            throw new XMLException("SAX processing error: " + saxe.getMessage());
        } catch (XMLException xmle) {
            // XMLException is rethrown as-is here so the generic catch below does not wrap it a
            // second time.
            throw xmle;
        } catch (Exception e) {
            throw new XMLException(e);
        }
    }

    /**
     * Parses a provided input source document into a DOM tree
     *
     * @param schema           the schema source for schema validation
     */
    public DomSink parse(InputSource schema, int schemaHash)
            throws XMLException {
        // A stream source is required. The returned DomSink is null in STREAM2STREAM mode.
        if (mStreamSource == null) {
            throw new XMLException("missing document source, nothing to parse");
        }
        // A null schema turns validation off instead of failing.
        setPrimarySchema(prepareInputSource(schema, schemaHash));
        parse();
        return getDomSink();
    }

    /**
     * Sets the source of the XML document to be parsed
     *
     * @param is the input stream source object for a new parse run
     */
    public void setSource(InputStream is) {
        setSource(XmlParserUtil.createInputSource(is));
    }

    /**
     * Sets the maxim number of errors this parser should enounter. 
     * When the max number of errors encountered exceeds this max, 
     * the parser aborts and throws a fatal error exception.
     *
     * @param max maximum number of errors
     */
    public void setMaxErrors(int max) throws XMLException {
        // Only stream modes have a sink to carry the limit. It applies to the current sink only.
        if (mStreamSink == null) {
            throw new XMLException("Stream mode must be used for setting " +
                                   "maximum errors.");
        }
        mStreamSink.setMaxErrors(max);
    }

    /**
     * Gets the maxim number of errors this parser should enounter (-1
     * indicates no maximum)
     *
     * @return iMaxErrors the current maximum number of errors as set 
     *         previously with the setMaxErrors method
     */
    public int getMaxErrors() throws XMLException {
        if (mStreamSink == null) {
            throw new XMLException("Stream mode must be used for setting " +
                                   "maximum errors.");
        }
        return mStreamSink.getMaxErrors();
    }

    /**
     * Sets the source of the XML document to be parsed
     *
     * @param s the input source object for a new parse run
     */
    public void setSource(InputSource s) {
        // Replaces only the stream source. The mode and sinks chosen by init are kept.
        mStreamSource = s;
        if(mStreamSource != null) {
            // court the null systemid problem for basic entity resolving purposes
            if(mStreamSource.getSystemId() == null) {
                mStreamSource.setSystemId("");
            }
        }
    }

    /**
     * Sets the source of the XML document for reparsing and serializing
     * from a given XML document tree
     *
     * @param doc the input document as a parsed XML doc node
     */
    public void setSource(XiNode doc) {
        // Replaces all sources with a single node. A DOM sink sized by an earlier init is not
        // resized.
        mDomSource = new XiNode[]{doc};
    }

    /**
     * Sets the sink for the character serialized stream representation of the
     * resulting parse process.
     *
     * @param os the output stream object for a serialized byte stream
     *
     * @throws XMLException if the stream sink cannot be set up
     */
    protected void setStreamSink(OutputStream os, String encodeout,
                                 boolean indent, boolean migrate)
            throws XMLException {

        try {
            // This exception is caught below and rewrapped, giving "Error in setting up the stream
            // sink: Output stream for stream sink is invalid."
            if(os == null) {
                throw new XMLException("Output stream for stream sink is invalid.");
            }
            // default encoding
            encodeout = (encodeout==null) ? UTF8 : encodeout;
            final OutputStreamWriter osw = (encodeout == null)
                    ? new OutputStreamWriter(os, encodeout)
                    : new OutputStreamWriter(os, encodeout);
            StreamSink oldSS = mStreamSink;
            mStreamSink = new StreamSink(osw, null);
            mStreamSink.setPathReg(mPathReg);
            mStreamSink.setIndent(indent);
            mStreamSink.setInterestCB(mProcCB);
            // old sink must be "dry"
            if(migrate && oldSS != null) {
                mStreamSink.migrateMaps(oldSS);
            }
            // The recorded encoding is UTF-8 when the caller passed none.
            mStreamSink.setEncodeOut(encodeout);
            oldSS = null;
        } catch (Exception e) {
            throw new XMLException("Error in setting up the stream sink: "
                    + e.getMessage());
        }
    }

    public DomSink getDomSink() {
        return mDomSink;
    }

    /**
     * Reset the Consumer so it can be called on a new document
     * without creating a new object.
     */
    public void resetDomSink() {
        // After this call, getDomSink returns null until an init creates a new sink.
        mDomSink = null;
    }

    /**
     * Set the primary schema the parser is using for validation
     *
     * @param schema the input source object as schema for validation
     */
    protected void setPrimarySchema(HashedInputSource schema) throws XMLException {
        // A null schema disables validation and leaves the previous mSystemID in place.
        if (schema == null) {
            isValidate = false;
            return;
        }

        mSchemaSource = schema.getSource();
        
        mSystemID = mSchemaSource.getSystemId();

        // add the doc to schema cache, if we have an error we just try it another time
        boolean error = false;
        try {
            addSchemaDoc(schema);
        } catch (final Exception e) {
            if (e instanceof ResolverException) {
                throw (ResolverException) e;
            }
            error = true;
        }
        // One retry only. A second failure propagates to the caller, and ResolverException is
        // never retried because it was already rethrown above.
        if(error) {
            // JUST TRY AGAIN ONCE
            addSchemaDoc(schema);
        }
        // The location is registered only after caching succeeded. parse() removes it again when
        // it finishes.
        mSieve.addLocation(mSystemID);
        mNsProv.setLocation(mSystemID);
        isValidate = true;
    }

    /**
     * Implementation of shaving the document's root node in case of
     * group element splitting.
     *
     * @param node the down node we need to splitt
     */
    protected XiNode[] stripDocument(XiNode node) {
        final Vector strips = new Vector();
        // The first child of the document is taken as the root, whatever its kind.
        XiNode parent = node.getFirstChild(); // this is the document root
        // of which we need to strip the first child element
        XiNode elem = parent;
        if(elem != null) {
            elem = elem.getFirstChild();
        }
        while (elem != null) {
            if (elem.getNodeKind() ==  XmlNodeKind.ELEMENT) {
                // add into our vector the stripped elements for later document construction
                strips.add(elem);
            }
            elem = elem.getNextSibling();
        }
        // init turns this null into "No valid node has been found in document."
        if (strips.size() == 0) {
            return null;
        }
        XiNode res[] = new XiNode[strips.size()];
        for (int i = 0; i < res.length; i++) {
            Document doc = new Document();
            // removeChild detaches each element from the original root, so the caller's document
            // is modified. Text, comments and other non-element children stay behind in the old
            // root.
            doc.appendChild(parent.removeChild((XiNode)strips.get(i)));
            res[i] = doc;
        }
        return res;
    }

    /**
     * Register interest in a given xpath by name.
     */
    public void registerInterest(String path, String subst) {
        // put overwrites an earlier substitution for the same path. For example, after
        // registerInterest("/a/b","X"), onInterest("/a/b","y") returns "X".
        mPathReg.getPathMap().put(path, subst);
    }

    public void registerSerializerHook(ISerializerHook hook) {
        // These calls need a stream sink. Without one they throw the unchecked BCRuntimeException
        // rather than XMLException.
        checkStreamSink();
        mStreamSink.setHook(hook);
    }

    public void replaceNamespace(String oldNamespace, String newNamespace) {
        checkStreamSink();
        mStreamSink.remapNamespace(oldNamespace, newNamespace);
    }
    
    public boolean removeRemappedNamespace(String namespace){
        checkStreamSink();
        return mStreamSink.removeNamespaceRemap(namespace);
    }

    private void checkStreamSink() {
        if(mStreamSink == null) {
            throw new BCRuntimeException("No outputstream is specified.");
        }
    }

    /**
     * Unregister an existing interest
     *
     * @param path The path constraint
     */
    public boolean removeInterest(String path) {
        // Returns true only if the path had a non-null substitution registered.
        return (mPathReg.getPathMap().remove(path) != null);
    }

    public boolean isRemoveDoctype() {
        return bRemoveDoctype;
    }

    /**
     * Allows removal of the doctype on serialization
     * i.e. the file is not valid any more when reparsed
     * or or pushed through a validator after the doctype
     * is removed
     */
    public void setRemoveDoctype() {
        // There is no setter that turns this back off.
        bRemoveDoctype = true;
    }

    public boolean isResolveDoctype() {
        return bResolveDoctype;
    }

    /**
     * Returns the doctype found by the last parse run.
     * @return the doctype, or null if none was found
     */
    public String getDoctype() {
        return mDoctype;
    }

    public String getSystemIDFromDocument(){
        return mSysIDFromDocument;
    }

    public void setResolveDoctype(boolean resolvedoctype) {
        bResolveDoctype = resolvedoctype;
    }

    /**
     * Return the registered map of interests.
     */
    public Map getInterestMap() {
        return mPathReg.getPathMap();
    }

    /**
     * Cleanup and terminate for this builder.
     */
    protected void cleanup() {
        // Both sinks and the sieve are dropped, so the builder needs init again before it can
        // parse.
        if (mStreamSink != null) {
            mStreamSink.close();
        }
        if (mDomSink != null) {
            mDomSink.close();
        }
        if(mSieve != null) {
            mSieve.cleanup();
        }
        mStreamSink = null;
        mDomSink = null;
        mSieve = null;
    }

    public void setSystemIDOnOutput(String sid) {
        checkStreamSink();
        mStreamSink.setDoctypeSystem(sid);
    }

    public void setPublicIDOnOutput(String pid) {
        checkStreamSink();
        mStreamSink.setDoctypePublic(pid);
    }

    public void setOutputEncoding(String enc) throws XMLException {
        // mSSOutStream is set by the STREAM2STREAM and DOM2STREAM inits with a non-null output
        // stream. Without one it may be null, and setStreamSink throws. Registrations on
        // the previous sink are handed over via migrateMaps.
        setStreamSink(mSSOutStream, enc, true, true);
    }

    protected SiftedNsProvider getNsProvider() {
        return mNsProv;
    }

    @Override
    public String onInterest(String path, String nodeval) {
        String subst = (String)(mPathReg.getPathMap().get(path));
        return (subst==null) ? nodeval : subst;
    }

    /**
     * Parses a schema document from a inputsource and reports basic
     * features back such as type ("DTD" vs "XSD") and, for XSD, unresolved
     * closures.
     *
     * @param  the schema source as input stream
     * @param  the source of the schema
     * @return with feature information
     * @throws an exception
     */
    public static SchemaFeature reportSchemaFeature(InputSource is, IRepository repo) throws Exception {
        return reportSchemaFeature(is, repo, false);
    }

    /**
     * Parses a schema document from a inputsource and reports basic
     * features back such as type ("DTD" vs "XSD") and, for XSD, unresolved
     * closures.
     *
     * @param  the schema source as input stream
     * @param  the source of the schema
     * @return with feature information
     * @throws an exception if ERROR severe errors occur
     */
    public static SchemaFeature reportSchemaFeature(InputStream is, IRepository repo) throws Exception {
        return reportSchemaFeature(is, repo, false);
    }

    /**
     * Parses a schema document from a inputsource and reports basic
     * features back such as type ("DTD" vs "XSD") and, for XSD, unresolved
     * closures.
     *
     * @param  the schema source as input stream
     * @param  the source of the schema
     * @return with feature information
     * @throws an exception if ERROR severe errors occur
     */
    public static SchemaFeature reportSchemaFeature(InputStream is, IRepository repo, boolean strict) throws Exception {
        InputSource isrc = new InputSource(is);
        return reportSchemaFeature(isrc, repo, strict);
    }

    /**
     * Parses a schema document from a inputsource and reports basic
     * features back such as type ("DTD" vs "XSD") and, for XSD, unresolved
     * closures.
     *
     * @param  the schema source as input stream
     * @param  the source of the schema
     * @return with feature information
     * @throws an exception if ERROR severe errors occur
     */
    public static SchemaFeature reportSchemaFeature(InputSource is, IRepository repo, boolean strict) throws Exception {
        return reportSchemaFeature(is, repo, strict, false);
    }

    /**
     * Parses a schema document from a inputsource and reports basic
     * features back such as type ("DTD" vs "XSD") and, for XSD, unresolved
     * closures.
     *
     * @param  the schema source as input stream
     * @param  the source of the schema
     * @return with feature information
     * @throws an exception if ERROR severe errors occur
     */
    public static SchemaFeature reportSchemaFeature(InputSource is, IRepository repo, boolean strict, boolean reportOnly)
            throws Exception {
        if(is == null) {
            throw new B2BException("No schema source is provided.");
        }
        // for later reparsing we copy the schema bytes to an output stream
        final byte[] buffer = new byte[1024];
        int r = 0;

        // now load it into a byte array stream
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final BufferedInputStream bis = new BufferedInputStream(is.getByteStream());
        final BufferedOutputStream bbos = new BufferedOutputStream(bos);
        while ((r=bis.read(buffer)) != -1){
            bbos.write(buffer, 0, r);
        }
        bbos.flush();
        bos.close();
        bis.close();
        bbos.close();
        final byte[] schemabytes = bos.toByteArray();
        InputSource source = getSchemaSource(schemabytes, null);

        // and now try to parse
        final DumbER d = new DumbER(false);
        SmSchema schema = null;

        try {
            schema = SmParseSupport.parseSchema(source, d, d,
                    ((strict) ? "FULL_CONSTRAINT_CHECKS" : "NO_EXTENDED_CHECKS"));
        } catch (Exception e) {
            String msg = d.getErrors();
            msg = ((msg == null) ? "<unknown schema error>" : msg);
            throw new B2BException("Critical errors found while parsing the " +
                                   "schema source: " + msg);
        }
        if(schema == null) {
            throw new B2BException("No schema information is found.");
        } else if(strict) {
            if(d.hasErrors()) {
                throw new B2BException("Errors found while parsing the " +
                                       "schema source: " + d.getErrors());
            }
        }

        // just the type property, no schema surrogate used as we
        // are only interested in the type and henc knock-out all
        // semantic extended parsing tests
        final String typesuffix = schema.getFlavor().getSuffix().replaceAll("\\.", "");

        final String presid = is.getSystemId();
        // Without a caller system id, a fixed prefix plus the flavor suffix is used. A suffix of
        // ".xsd" becomes "xsd" above and ends this id.
        final String SID = (presid == null)
                ? ("http://bcprefix.example/uploading." + typesuffix)
                : presid;
        /*** now we create a new basic unit-direct sm cache for parsing this stuff for meta features **/
        final TnsCache cache = mSDK.createTnsCache();
        // and we create a separate catalog if need be of the uploaded file records
        IUploadedFileCatalog catalog = null;
        // create a new HashedInputSource and use it as the basic input source for parsing, i.e. from
        // now on use a NON-STREAM based input source as we now we haev copied the stream already
        final HashedInputSource his = new HashedInputSource(getSchemaSource(schemabytes, SID), 0);
        // Without a repository, no catalog is available to the resolver.
        if(repo != null) {
            catalog=repo.getCommonStore().getUploadedFileCatalog();
        }
        // collect the resolved closures as well
        final BasicEntityResolver tester = new BasicEntityResolver(his, catalog, true);
        tester.setCollectClosures(true);

        final Set set = TnsURLClosure.closure(cache, new String[] { SID }, tester);

        // errors are now in
        final ByteArrayOutputStream boa = new ByteArrayOutputStream();
        final PrintWriter w = new PrintWriter(boa);
        // Errors of every document loaded into the private cache are gathered, not just the
        // top-level schema, and only at ERROR severity.
        final Iterator itloc = cache.getLocations();
        while(itloc.hasNext()) {
            final TnsDocument tnsdoc = (TnsDocument)cache.getDocument((String)itloc.next());
            (new TnsErrorWriter(w)).visitContainer(tnsdoc, TnsErrorSeverity.ERROR, true);
            w.flush();
        }
        w.close();
        boa.close();

        final String errors = new String(boa.toByteArray(), "UTF-8");

        // DTD: any ERROR-level text throws. XSD with nothing unresolved: errors throw; reportOnly
        // returns the collected closures; otherwise only the ClosureUpdater constructor is called
        // and its instance is not kept. Other flavors fall through and ignore the errors text.
        if("DTD".equals(typesuffix.toUpperCase()) && errors != null && !"".equals(errors)) {
            throw new B2BException("Errors found while parsing the DTD source(s): " + errors);
        } else if("XSD".equals(typesuffix.toUpperCase()) && set.size() == 0) {
            // if we have errors on XSD we need to report them too
            if(errors != null && !"".equals(errors)) {
                throw new B2BException("Errors found while parsing the schema source(s): " + errors);
            } else if(reportOnly) {
                SchemaFeature sf =  new SchemaFeature(typesuffix.toUpperCase(), (String[])set.toArray(new String[set.size()]));
                sf.setClosures(tester.getClosures());
                return sf;
            } else {
                new ClosureUpdater(cache, repo);
            }
        } else if("XSD".equals(typesuffix.toUpperCase()) && set.size() > 0) {
            // unresolved closure
            throw new B2BException("Found unresolvable closures: " + errors);
        }

        return new SchemaFeature(typesuffix.toUpperCase(), (String[])set.toArray(new String[set.size()]));
    }

    private static InputSource getSchemaSource(byte[] schemabytes, String sid) {
        final InputSource s = XmlParserUtil.createInputSource(new ByteArrayInputStream(schemabytes));
        // A null id becomes an empty system id, matching how stream sources are prepared elsewhere
        // in this class.
        if(sid == null) {
            s.setSystemId("");
        } else {
            s.setSystemId(sid);
        }
        return s;
    }

    /**
     * Closures are filled in only on the reportOnly XSD path. Everywhere else getClosures returns
     * null.
     */
    public static class SchemaFeature {
        private String mType;
        private String[] mUnresolved;
        private Map mClosures;

        SchemaFeature(String type, String[] unresolved) {
            mType = type;
            mUnresolved = unresolved;
        }

        public String getType() {
            return mType;
        }

        public String[] getUnresolvedClosures() {
            return mUnresolved;
        }

        void setClosures(Map m) {
            mClosures = m;
        }

        public Map getClosures() {
            return mClosures;
        }
    }
    
}
