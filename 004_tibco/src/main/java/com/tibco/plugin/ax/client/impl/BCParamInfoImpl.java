package com.tibco.plugin.ax.client.impl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.plugin.ax.bc.B2BUtil;
import com.tibco.plugin.ax.client.BCParamInfo;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * BCParamInfo implementation.
 */
public class BCParamInfoImpl implements BCParamInfo {

    /**
     * Constructor. Does nothing.
     */
    public BCParamInfoImpl() {
        // All fields start null and mIsCompressed false, so getters return null until set.
        mRootElement = null;
        mValidationType = null;
        mSchemaURI = null;
        mSchemaClosure = null;
    }

    /**
     * Constructor. Compresses the schema closure into a jar file, if the schema
     * has imports and/or includes.
     * 
     * @param repo
     *            Repository instance.
     * @param re
     *            Root element.
     * @param vt
     *            Validation type.
     * @param sURI
     *            Schema URI.
     * @exception Exception
     */
    public BCParamInfoImpl(IRepository repo, String re, String vt, String sURI)
        throws Exception {
        mIsCompressed = false;
        mRootElement = re;
        mValidationType = vt;
        mSchemaURI = sURI;
        // With a null schema URI nothing is looked up, repo is not used, and the closure stays
        // null and uncompressed.
        if (sURI != null) {
            // The schema URI is used as an oid in the uploaded-file catalog.
            IUploadedFile uf = repo.getCommonStore().getUploadedFileCatalog()
                    .getUploadedFileByOid(sURI);
            InputSource is = new InputSource(new ByteArrayInputStream(uf
                    .getContent()));
            is.setSystemId(uf.getUrl());
            BCXmlBuilder.SchemaFeature sf = BCXmlBuilder.reportSchemaFeature(is, repo,false,true);
            Map closures = sf.getClosures();
            // A non-empty closure map means the schema pulls in other files; those are bundled
            // with the root content into a jar and flagged as compressed.
            if (closures != null && closures.size() > 0) { // not a one-file
                // schema
                String ext = sf.getType().toLowerCase();
                // Root system id is the URI plus the lower-cased type, e.g. URI "s1" with type
                // "XSD" gives "s1.xsd".
                String sysid = sURI + "." + ext;
                mSchemaClosure = B2BUtil.jar(closures, // list of schemas and
                        // wsdls
                        // closured.
                        false, sysid, // rootSystemId
                        uf.getContent(), // rootContent
                        uf.getUrl(), // rootUrl
                        re, ext);
                mIsCompressed = true;
            } else { // a one-file schema
                // A single-file schema is stored as raw content with mIsCompressed left false, so
                // callers must check isCompressed before treating the bytes as a jar.
                mSchemaClosure = uf.getContent();
            }
        }

    }

    /**
     * @see BCParamInfo#getRootElement()
     */
    public String getRootElement() {
        return mRootElement;
    }

    /**
     * @see BCParamInfo#setRootElement
     */
    public void setRootElement(String s) {
        mRootElement = s;
    }

    /**
     * @see BCParamInfo#getValidationType()
     */
    public String getValidationType() {
        return mValidationType;
    }

    /**
     * @see BCParamInfo#setValidationType
     */
    public void setValidationType(String s) {
        mValidationType = s;
    }

    /**
     * @see BCParamInfo#getSchemaURI()
     */
    public String getSchemaURI() {
        return mSchemaURI;
    }

    /**
     * @see BCParamInfo#setSchemaURI
     */
    public void setSchemaURI(String s) {
        mSchemaURI = s;
    }

    /**
     * @see BCParamInfo#getSchemaClosure()
     */
    public byte[] getSchemaClosure() throws Exception {
        return mSchemaClosure;
    }

    /**
     * @see BCParamInfo#setSchemaClosure
     */
    public void setSchemaClosure(byte[] ba) throws Exception {
        mSchemaClosure = ba;
    }

    /**
     * @see BCParamInfo#isCompressed()
     */
    public boolean isCompressed() {
        return mIsCompressed;
    }

    /**
     * @see BCParamInfo#setCompressed
     */
    public void setCompressed(boolean b) {
        mIsCompressed = b;
    }

    /**
     * The no-argument constructor does not set this flag and relies on this initializer.
     */
    protected boolean mIsCompressed = false;

    protected String mRootElement;

    protected String mValidationType;

    protected String mSchemaURI;

    protected byte[] mSchemaClosure;
}
