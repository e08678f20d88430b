/*
 * Resolves external entities and doctype references for an XML parser, either by recording doctype
 * ids on an output sink or by loading the referenced content. When a stream or DOM sink is set and
 * doctype removal is off, the public and system ids are passed to the sink. Otherwise the system
 * id becomes a URI, served from the uploaded-file catalog for store-prefixed ids or through the
 * URI's own scheme, with optional byte caching per URI. System ids that resolve or fail are noted
 * in two maps, and resolution errors surface as BCRuntimeException. A call that gets past these
 * branches returns null, or an empty source, or throws, depending on two flags.
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.xml5.DomSink;
import com.tibco.ax.fw.xml5.StreamSink;
import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.io.uri.URI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class ConfigEntityResolver implements EntityResolver {
	/*****************************************************************
	 * VARIABLE SECTION
	 *****************************************************************/

	private String mPublicID;
	/**
	 * Last non-null ids seen, kept across calls; a later call with a null id still hands the
	 * earlier value to the DOM sink or uses it as a fallback.
	 */
	private String mSystemID;
	
	/**
	 * Looks up uploaded files for store-prefixed ids. When null, those ids are not resolved here
	 * and fall through to the closing null-or-empty handling.
	 */
	private IUploadedFileCatalog mCatalog;

	/**
	 * When set and doctype removal is off, only the doctype ids are recorded on it, and it takes
	 * precedence over the DOM sink.
	 */
	private StreamSink mStreamSink;

	/**
	 * When true, both sinks are bypassed and the entity is actually resolved.
	 */
	private boolean bRemoveDoctype = false;

	private DomSink mDomSink;

	/**
	 * When true, every call that reaches the end of resolveEntity returns null.
	 */
	private boolean bResolve2Null;
	
	/**
	 * When true, resolved content is read fully and cached through storeClosure instead of being
	 * streamed.
	 */
	private boolean bCollectClosures = false;

    /**
     * Keyed by system id with null values, so these two work as sets of resolved and failed ids.
     */
    private HashMap mOkClosures = new HashMap(2);
    private HashMap mFailedClosures = new HashMap(2);
    /**
     * Maps a URI's full name to its bytes, so repeated references reuse one read.
     */
    private HashMap mClosureMap = new HashMap(2); 

    private boolean bResolveDoctype = false;

	public ConfigEntityResolver(IUploadedFileCatalog cat, boolean resolve2null) {
		mCatalog = cat;
		bResolve2Null = resolve2null;
	}
	
	/*****************************************************************
	 * EntityResolver INTERFACE
	 *****************************************************************/

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Only non-null ids overwrite the stored ones.
        if (publicId != null)
            mPublicID = publicId;
        if (systemId != null)
            mSystemID = systemId;

        if (mStreamSink != null && !bRemoveDoctype) {
            try {
                if (publicId != null)
                    mStreamSink.setDoctypePublic(publicId);

                // For a system id whose URL path is /schemas/order.dtd, tokenizing on "/" leaves
                // "order.dtd"; an empty path leaves systemId unchanged.
                if (systemId != null) {
                    // keep only the last path segment as doctype system id
                    URL url = new URL(systemId);
                    String path = url.getPath();
                    StringTokenizer st = new StringTokenizer(path, "/");
                    while (st.hasMoreTokens())
                        systemId = (String) st.nextToken();
                }
            } catch (MalformedURLException e) {
                // A system id that is not a URL falls back to the last stored one; finally still
                // passes the result to the sink.
                systemId = mSystemID;
            } finally {
                mStreamSink.setDoctypeSystem(systemId);
            }
        } else if (mDomSink != null && !bRemoveDoctype) {
            mDomSink.setPublicID(mPublicID);
            mDomSink.setSystemID(mSystemID);
        } else {
            try {
                InputSource resis = null;

                // The temporary prefix is stripped so the rest is resolved as the real id.
                if (systemId.startsWith(TEMPSYSID_PREFIX))
                    systemId = systemId.replaceFirst(TEMPSYSID_PREFIX, "");

                URI uri = new URI(systemId);
                String u = uri.getFullName();

                // The remainder after BCSTORE_PREFIX is an uploaded-file oid; an unknown oid makes
                // the method return null.
                if (uri != null && u.startsWith(BCSTORE_PREFIX)) {
                    if (mCatalog != null) {
                        String ref = u.substring(BCSTORE_PREFIX.length());
                        IUploadedFile uf = mCatalog.getUploadedFileByOid(ref);
                        if (uf != null) {
                            resis = XmlParserUtil.createInputSource(uf.getContentAsStream());
                            resis.setSystemId(ref);
                        }
                        return resis;
                    }
                } else {
                    // An unknown or unavailable scheme is noted as failed and raised as
                    // B2BException, which the outer catch converts to BCRuntimeException.
                    if (!uri.getSchemeObject().exists()) {
                        if (uri != null)
                            mFailedClosures.put(systemId, null);
                        throw new B2BException(
                                "Unknown scheme or unavailable resource during resolving schema closure from " + "URI '" + uri.getFullName() + "'.");
                    } else {
                        try {
                            resis = new InputSource(bCollectClosures ? storeClosure(uri) : uri.createInputStream());
                            resis.setSystemId(systemId);
                            mOkClosures.put(systemId, null);
                            return resis;
                        } catch (Exception e) {
                            if (uri != null)
                                mFailedClosures.put(systemId, null);
                            throw new B2BException(
                                    "Error during resolving schema closure from " + "URI '" + uri.getFullName() + "': " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Only B2BException errors propagate. Other failures, such as a system id that
                // will not parse as a URI, return null, which under SAX tells the parser to open
                // the system id itself.
                if (e instanceof B2BException) {
                    throw new BCRuntimeException(e.getMessage());
                } else
                    return null;
            }
        }

        // Reached when a sink took the ids, or when a store-prefixed id found no catalog.
        if (bResolve2Null)
            return null;
        InputSource is = null;
        if (bResolveDoctype) {
            URL url = null;
            try {
                url = new URL(systemId);
                is = XmlParserUtil.createInputSource(url.openStream());
                is.setSystemId(systemId);
                return null;
            } catch (Exception e) {
                throw new BCRuntimeException("Error during resolving schema resource from system ID '" + systemId + "': " + e.getMessage());
            }
        } else {
            // empty content so the doctype is not loaded
            is = new InputSource(systemId);
            // READER reports end of input at once, so the parser sees an empty external entity
            // instead of loading the doctype.
            is.setCharacterStream(READER);
        }
        return is;
    }
	
	/**
	 * Reads the whole resource into memory once per full URI name and caches the bytes. It returns
	 * a new ByteArrayInputStream each time, so every caller reads from the start.
	 */
	private InputStream storeClosure(URI uri) throws Exception {
		byte[] cls = (byte[]) mClosureMap.get(uri.getFullName());
		if( cls == null ) {
			int r = 0;
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BufferedOutputStream bs = new BufferedOutputStream(bos);
			BufferedInputStream bis = new BufferedInputStream(uri.createInputStream());
			while( (r = bis.read(buffer)) != -1 )
				bs.write(buffer, 0, r);
			bs.flush();
			bs.close();
			bos.close();
			bis.close();
			// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
			// the flush and close above.
			cls = bos.toByteArray();
			mClosureMap.put(uri.getFullName(), cls);
		}
		return new ByteArrayInputStream(cls);
	}
	
    /**
     * Keeps no state: read always returns -1 and close does nothing, so one shared instance serves
     * every call.
     */
    private static final Reader READER = new Reader() {
        /**
         * @see java.io.Reader#read(char[], int, int)
         */
        @Override
        public int read(char[] cbuf, int off, int len) {
            return -1;
        }

        /**
         * @see java.io.Reader#ready()
         */
        @Override
        public boolean ready() {
            return true;
        }

        /**
         * @see java.io.Reader#close()
         */
        @Override
        public void close() {
            // do nothing
        }
    };

    public static final String BCSTORE_PREFIX = "tibcobc://";

    public static final String REPO_PREFIX = "tibcr://";

    public static final String LDAP_PREFIX = "ldap://";

    /**
     * Removed from the start of system ids before resolving. replaceFirst treats it as a regex,
     * where each "." matches any character.
     */
    static final String TEMPSYSID_PREFIX = "http://bcprefix.example/";
}
