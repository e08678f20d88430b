/*
 * Resolves SAX entities in a mode chosen by the constructor. In sink mode the doctype's public and
 * system IDs are copied into a StreamSink or DomSink. In source mode the first call returns the
 * main HashedInputSource, and later calls resolve referenced schema documents: tibcobc references
 * come from the uploaded file catalog, and other URIs are opened through their scheme and recorded
 * in the ok or failed maps. With closure collection on, each fetched document is read once into
 * mClosureMap, which getClosures exposes afterwards. Anything not resolved this way returns null,
 * is parsed into the builder, or gets a source with empty content.
 */
package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.io.uri.URI;
import com.tibco.xml.tns.parse.TnsDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BasicEntityResolver implements EntityResolver, IResolverInfo
{
	private HashedInputSource mSrc;
    private BCXmlBuilder mBuilder;
	/**
	 * Set by the first source-mode call, so the main document is handed out only once and later
	 * calls resolve references.
	 */
	private boolean bProcessed = false;
	private boolean bRemoveDoctype = false;
    private boolean bResolveDoctype = false;
	private StreamSink mStreamSink;
    private DomSink mDomSink;
	private String mPublicID;
	private String mSystemID;
	/**
	 * When true, a call that falls past the sink and source branches returns null, so the parser
	 * opens the entity itself.
	 */
	private boolean bResolve2Null = false;
    private IUploadedFileCatalog mCatalog;
    private boolean bCollectClosures=false;
    /**
     * Used as sets keyed by system ID with null values: a URI is added here once its stream opens,
     * and to mFailedClosures when its scheme is unknown or opening it fails.
     */
    private HashMap mOkClosures=new HashMap(2);
    private HashMap mFailedClosures=new HashMap(2);
    /**
     * Maps a URI's full name to the bytes read for it; it is filled only while closure collection
     * is on.
     */
    private HashMap mClosureMap=new HashMap(2); 
	
	/**
	 * Source mode: both sinks stay null, so resolveEntity takes the HashedInputSource branch; a
	 * null catalog disables tibcobc lookups.
	 */
	public BasicEntityResolver (HashedInputSource src, IUploadedFileCatalog cat, boolean resolve2null)
	{
		mSrc = src;
        mCatalog = cat;
		bResolve2Null = resolve2null;
	}

    /**
     * Constructs entity resolver which uses given stream sink instance to collect possible doctype declarations.
     * Set resolvedtd to true, if the parsing will obtain an instance of tns document in order to get event filter installed e.g. normalisation.
     * @param ss            stream sink
     * @param removedt      <b>true</b> if embedded doctype should be removed
     * @param resolvedt     <b>true</b> if we need to parse the dtd, in order to have a tns document representing the XSD
     */
	public BasicEntityResolver(StreamSink ss, boolean removedt, boolean resolvedt, BCXmlBuilder builder)
	{
        mStreamSink = ss;
		bRemoveDoctype = removedt;
        bResolveDoctype = resolvedt;
        mBuilder = builder;
	}

    public BasicEntityResolver(DomSink ds, boolean removedt, boolean resolvedt, BCXmlBuilder builder)
    {
        mDomSink = ds;
        bRemoveDoctype = removedt;
        bResolveDoctype = resolvedt;
        mBuilder = builder;
    }

	
	public InputSource resolveEntity(String publicId, String systemId)
	{
		mPublicID = publicId;
		mSystemID = systemId;
		if ( mStreamSink!=null && !bRemoveDoctype )
		{
			try
			{
				if ( publicId!=null )
					mStreamSink.setDoctypePublic(publicId);
				if ( systemId!=null )
				{
					// Only the last path segment is kept as the doctype system ID, so a path
					// ending in /dtd/order.dtd gives order.dtd.
					URL url = new URL(systemId);
					String path = url.getPath();
					StringTokenizer st = new StringTokenizer(path, "/");
					while(st.hasMoreTokens())
					{
						systemId = st.nextToken();
					}
				}
			}
			catch(MalformedURLException mue)
			{
				// A system ID that is not a URL is passed on as given.
				systemId = mSystemID;
			}
			finally
			{
				// This runs on both paths, so the sink always receives a system ID, which is null
				// if none was given.
				mStreamSink.setDoctypeSystem(systemId);
			}
		}
        else
           if ( mDomSink!=null && !bRemoveDoctype ) 
           {
               mDomSink.setPublicID(mPublicID);
               mDomSink.setSystemID(mSystemID);
           }
           else
		   {
			   if ( mSrc!=null && !bProcessed )
			   {
                   bProcessed = true;
				   // The first call returns the main document itself, whatever IDs the parser
				   // asked for.
				   return mSrc.getSource();
			   }
			   else
                   if (mSrc!=null)
                   {
			           try
			           {
				            InputSource resis = null;
                            
                            // A fixed http prefix is stripped so that the remainder, such as a
                            // tibcobc reference, is parsed as the URI.
                            if (systemId.startsWith("http://bcprefix.tibco.com/"))
                            {
                            	systemId = systemId.replaceFirst("http://bcprefix.tibco.com/", "");
                            }
                            URI uri = new URI(systemId);
                            String u=uri.getFullName();                        	
                            if (uri!=null && u.startsWith("tibcobc://"))
                            {
                                // see if we can resolve a reference to a shared data object
                                // this will only work if we run with catalog being set. If we use schema preprocessing (with catalog set to null),
                                // we avoid reference resolution, as we do not know about the referenced uploaded document
                                
                                if (mCatalog!=null)
                                {
                                    // The part after the scheme is looked up as the object ID in
                                    // the catalog.
                                    String ref = u.substring("tibcobc://".length());
                                    
                                    IUploadedFile uf = mCatalog.getUploadedFileByOid(ref);
                                    
                                    if (uf!=null)
                                    {
				                        // When closures are collected, the content is cached under
				                        // the full tibcobc URI, so a second reference reuses the
				                        // same bytes.
				                        resis = bCollectClosures?new InputSource(storeClosure(u, uf.getContentAsStream())):XmlParserUtil.createInputSource(uf.getContentAsStream());

                                        resis.setSystemId(ref);
                                    }  
                                    // Returns null when the catalog has no such file, so the
                                    // parser falls back to the system ID.
                                    return (resis);
                                }
                            }
                            else
                            {
                                // An unknown scheme records the URI as failed and throws; the
                                // outer catch rethrows a ResolverException instead of turning it
                                // into null.
                                if (!uri.getSchemeObject().exists())
                                {
                                	if(uri!=null)
		                                mFailedClosures.put(systemId, null);

                                    throw new ResolverException("Unknown scheme or unavailable resource during resolving schema closure from URI '"+uri.getFullName()+"'.");
                                }
                                
                                try
                                {
                                    resis =  new InputSource(bCollectClosures?storeClosure(uri):uri.createInputStream());
		                            // Reached only once a stream was obtained; an exception here
		                            // records the failure and falls through to the doctype
		                            // handling below.
		                            mOkClosures.put(systemId, null);
                                    
                                    return resis;
                                }
                                catch (Exception e)
                                {
                                	if(uri!=null)
		                                mFailedClosures.put(systemId, null);
                                } 
                            }
			           }
                       catch(Exception e)
                       {
                    	   if(e instanceof ResolverException)
                    		   throw (ResolverException)e;
                           return null;
                       }
                    }
		   }
		// Also reached in sink mode after the doctype IDs are recorded, and in source mode when a
		// tibcobc reference arrives with no catalog or a URI could not be opened.
		if ( bResolve2Null )
			return null;
        InputSource is=null;
        if ( bResolveDoctype )
        {
            URL url=null;
            try
            {
                // The DTD is fetched, added to the builder as a schema document and made the
                // namespace provider's preferred target; then null is returned.
                url = new URL(systemId);
                is = XmlParserUtil.createInputSource( url.openStream() );
                is.setSystemId(systemId);
                TnsDocument doc=null;
                if (mBuilder!=null)
                {
                    doc = mBuilder.addSchemaDoc(new HashedInputSource(is, 0));
                    mBuilder.getNsProvider().setPreferredTarget(doc);
                }
                return null;
            }
            catch (Exception ex) 
            {
               // Any fetch or parse failure is wrapped with only the cause's message.
               throw new BCRuntimeException("Error during resolving schema resource from system ID '"+systemId+"': "+ex.getMessage());
            }
        } 
        else
        {
            is = new InputSource( systemId );
            // With the empty READER set, the entity contributes no content, so the external DTD is
            // not read.
            is.setCharacterStream(READER);
            return is;
        }
	}
	
	public String getPublicID() { return mPublicID; }
	public String getSystemID() { return mSystemID; }
    
    public Map getFailedClosures()
    {
    	return mFailedClosures;
    }
    
    public Map getOkClosures()
    {
    	return mOkClosures;
    }
    
    public Map getClosures()
    {
    	return mClosureMap;
    }
    
    private InputStream storeClosure(URI uri) throws Exception
    {
    	// Keyed by the URI's full name, so only the first reference opens a stream and later ones
    	// get a new stream over the cached bytes.
    	byte[] cls=(byte[]) mClosureMap.get(uri.getFullName());
    	if (cls==null)
    	{
    		cls = toByteArray(uri.createInputStream());
    		mClosureMap.put(uri.getFullName(), cls);
    	}    	  
        return new ByteArrayInputStream(cls);
    }

    private InputStream storeClosure(String ref, InputStream source) throws Exception
    {
    	// On a cache hit the caller's fresh stream is closed unread, because the cached bytes are
    	// used instead.
    	byte[] cls=(byte[]) mClosureMap.get(ref);
    	if (cls==null)
    	{
    		cls = toByteArray(source);
    		mClosureMap.put(ref, cls);
    	}
    	else
    		source.close();
        return new ByteArrayInputStream(cls);
    }
    
    /**
     * Extracts content from the given input stream and returns it as a byte array.
     * 
     * @param is            input stream
     * @return              byte array
     */
    private byte[] toByteArray(InputStream is) throws Exception
    {
        int r=0;
        // Copies in 4096-byte chunks; the input is closed in the finally block even if reading
        // fails.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream bs = new BufferedOutputStream(bos);
        BufferedInputStream bis = new BufferedInputStream(is);
        try
        {
            while ((r = bis.read(buffer)) != -1) bs.write(buffer, 0, r);
            bs.flush();
            bs.close();
            bos.close();
        }
        finally
        {
            bis.close();
        }
        return bos.toByteArray();
    }
    
    
    public boolean isCollectClosures()
    {
		return bCollectClosures;
	}

	public void setCollectClosures(boolean collectclosures)
	{
		this.bCollectClosures = collectclosures;
	}

    /**
     * A reader that reports end of input on every read, which gives an entity with no content.
     */
    private static final Reader READER = new Reader()
    {
        public int read(char[] cbuf, int off, int len) {
            return -1;
        }

        public boolean ready() {
            return true;
        }

        public void close(){
        }
    };

}
