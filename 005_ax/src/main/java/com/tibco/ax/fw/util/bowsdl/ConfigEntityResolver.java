/*
 * Resolves external entities in one of three modes. The stream sink is checked first, then the DOM
 * sink, then self-loading. With a stream sink, the doctype public id and the last path segment of
 * the system id are recorded on it. With a DOM sink, the last seen ids are passed to it.
 * Otherwise, the resolver loads the entity itself. Store-prefixed ids are read by OID from the
 * uploaded-file catalog. Other URIs are opened through their scheme, optionally cached as bytes,
 * and logged as resolved or failed. In the sink modes the result is null or an empty InputSource,
 * so external content is skipped.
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
import java.util.StringTokenizer;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 通用配置实体解析类，用于解析配置数据。
 * 配置中所有支持的URL对象均可解析
 *
 */
public class ConfigEntityResolver implements EntityResolver
{
    /**文件中心协议URI*/
    public static final String BCSTORE_PREFIX = "tibcobc://";
    /**repo协议前缀*/
    public static final String REPO_PREFIX = "tibcr://";
    /**ldap */
    public static final String LDAP_PREFIX = "ldap://";
    /**临时systemId前缀，解析前会被去掉*/
    static final String TEMPSYSID_PREFIX = "http://bcprefix.tibco.com/";
    private StreamSink mStreamSink;
    private DomSink mDomSink;
    /**设置为true时，不往sink里设置publicId、systemId*/
    private boolean bRemoveDoctype = false;
    /**
     * These keep the last non-null ids seen across calls. A call with a null id can therefore pass
     * an earlier call's id to the DOM sink.
     */
    private String mPublicID;
    private String mSystemID;

    /**是否记录closure*/
    private boolean bCollectClosures = false;
    /**
     * Used as sets keyed by system id, with null values, recording which URIs resolved and which
     * failed.
     */
    private HashMap mOkClosures = new HashMap( 2 );
    private HashMap mFailedClosures = new HashMap( 2 );
    /**closure映射表,URI全名<->bytes*/
    private HashMap mClosureMap = new HashMap( 2 );
    private IUploadedFileCatalog mCatalog;
    /**
     * When set, the sink modes open the system id as a URL and turn a failure into
     * BCRuntimeException, but still return null.
     */
    private boolean bResolveDoctype = false;
    /**
     * When set, the sink modes, and a store URI with no catalog, return null instead of an empty
     * InputSource.
     */
    private boolean bResolve2Null;

    /**
     * 初始化实体解析类
     *
     * @param cat IUploadedFileCatalog
     */
    public ConfigEntityResolver( IUploadedFileCatalog cat ,boolean resolve2null) {
        mCatalog = cat;
        bResolve2Null = resolve2null;
    }

    /**
     * 通过publicId或systemId从URI对象中获取相关的流的InputSource，
     * 提供给上层解析器进行数据解析
     */
    @Override
    public InputSource resolveEntity( String publicId, String systemId )
    {
        if( publicId != null ) mPublicID = publicId;
        if( systemId != null ) mSystemID = systemId;
        if( mStreamSink != null && !bRemoveDoctype ) {
            try {
                if( publicId != null ) {
                    mStreamSink.setDoctypePublic( publicId );
                }
                if( systemId != null ) {
                    //只保留路径的最后一段
                    URL url = new URL( systemId );
                    String path = url.getPath();
                    StringTokenizer st = new StringTokenizer( path, "/" );
                    while( st.hasMoreTokens() ) {
                        systemId = st.nextToken();
                    }
                }
            } catch( MalformedURLException e ) {
                // A malformed id falls back to the stored full system id, which at this point is
                // the id passed in.
                systemId = mSystemID;
            } finally {
                mStreamSink.setDoctypeSystem( systemId );
            }
        } else if( mDomSink != null && !bRemoveDoctype ) {
            mDomSink.setPublicID( mPublicID );
            mDomSink.setSystemID( mSystemID );
        } else {
            try {
                InputSource resis = null;
                //去掉临时前缀
                if( systemId.startsWith( TEMPSYSID_PREFIX ) ) {
                    systemId = systemId.replaceFirst( TEMPSYSID_PREFIX, "" );
                }
                final URI uri = new URI( systemId );
                final String u = uri.getFullName();
                if( uri != null && u.startsWith( BCSTORE_PREFIX ) ) {
                    // Without a catalog, no return happens here. Control leaves the try block and
                    // reaches the bResolve2Null or empty-reader handling below.
                    if( mCatalog != null ) {
                        //按OID从文件目录中读取
                        String ref = u.substring( BCSTORE_PREFIX.length() );
                        IUploadedFile uf = mCatalog.getUploadedFileByOid( ref );
                        if( uf != null ) {
                            resis = XmlParserUtil.createInputSource( uf.getContentAsStream() );
                            // The system id of the result is the OID itself, not the full URI.
                            resis.setSystemId( ref );
                        }
                        return resis;
                    }
                } else {
                    if( uri.getSchemeObject().exists() ) {
                        try {
                            // With bCollectClosures set, each URI's content is read once and later
                            // served from the cached bytes.
                            resis = new InputSource( bCollectClosures ? storeClosure( uri ) : uri.createInputStream() );
                            resis.setSystemId( systemId );
                            mOkClosures.put( systemId, null );
                            return resis;
                        } catch( Exception e ) {
                            if( uri != null )
                                mFailedClosures.put( systemId, null );
                            throw new B2BException( "Error during resolving schema closure from URI '" + uri.getFullName() + "': " + e.getMessage() );
                        }
                    } else {
                        if( uri != null )
                            mFailedClosures.put( systemId, null );
                        throw new B2BException( "Unknown scheme or unavailable resource during resolving schema closure from URI '" + uri.getFullName() + "'." );
                    }
                }
            } catch( Exception e ) {
                // Resolution failures reach the parser as BCRuntimeException. Any other exception
                // returns null, which under SAX lets the parser open the system id itself.
                if( e instanceof B2BException )
                    throw new BCRuntimeException( e.getMessage() );
                return null;
            }
        }
        // Reached only in the sink modes, or for a store URI when there is no catalog.
        if(bResolve2Null) {
            return null;
        }
        InputSource is = null;
        if(bResolveDoctype) {
            URL url = null;
            try {
                url = new URL(systemId);
                is = XmlParserUtil.createInputSource(url.openStream());
                is.setSystemId(systemId);
                TnsDocument doc = null;
            } catch(Exception e) {
                throw new BCRuntimeException("Error during resolving schema resource from system ID '"+systemId+"': "+e.getMessage());
            }
            return null;
        }else {
            //返回内容为空的InputSource
            is = new InputSource(systemId);
            is.setCharacterStream(READER);
            return is;
        }
    }

    /**缓存URI的内容并返回其字节流*/
    private InputStream storeClosure( final URI uri ) throws Exception
    {
        // The cache is keyed by the URI's full name. Each call wraps the shared bytes in a new
        // stream, so callers get independent read positions.
        byte cls[] = ( byte[] ) mClosureMap.get( uri.getFullName() );
        if( cls == null ) {
            int r = 0;
            byte buffer[] = new byte[ 4096 ];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedOutputStream bs = new BufferedOutputStream( bos );
            BufferedInputStream bis = new BufferedInputStream( uri.createInputStream() );
            while( ( r = bis.read( buffer ) ) != -1 ) {
                bs.write( buffer, 0, r );
            }
            bs.flush();
            bs.close();
            bos.close();
            bis.close();
            // The bytes are taken after flush and close, so everything held in the buffered stream
            // is included.
            cls = bos.toByteArray();
            mClosureMap.put( uri.getFullName(), cls );
        }
        return new ByteArrayInputStream( cls );
    }

    /**没有内容的Reader*/
    private static final Reader READER = new Reader()
    {
        @Override
        public int read( char cbuf[], int off, int len ) { return -1; }

        @Override
        public boolean ready() { return true;	}

        @Override
        public void close() { ; }
    };

}
