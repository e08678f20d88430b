// Stand-in for the maker's XML library: the XMLValidator, a SAX reader whose events pass the JDK's schema validator.
package com.tibco.xml.validation.impl;

import com.tibco.xml.validation.SchemaMap;
import com.tibco.xml.validation.XMLValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLValidatorImpl implements XMLValidator {
    private final XMLReader mReader;
    private final Map mPolicies = new HashMap();
    private boolean mValidating = true;
    private SchemaMap mSchemaMap;
    private EntityResolver mResolver;
    private ErrorHandler mErrorHandler;
    private ContentHandler mContentHandler;
    /** While a parse runs: the validator handler the reader feeds, or null when not validating. */
    private ValidatorHandler mActiveValidator;
    private boolean mParsing;

    public XMLValidatorImpl(XMLReader reader) {
        mReader = reader;
    }

    public void setPolicy(String name, String value) {
        mPolicies.put(name, value);
    }

    public void setValidating(boolean validating) {
        mValidating = validating;
    }

    public void setSchemaMap(SchemaMap map) {
        mSchemaMap = map;
    }

    public void setEntityResolver(EntityResolver resolver) {
        mResolver = resolver;
    }

    public void setErrorHandler(ErrorHandler handler) {
        mErrorHandler = handler;
    }

    public void setContentHandler(ContentHandler handler) {
        mContentHandler = handler;
        // handlers hand the parse on to one another while it runs
        if (mParsing) {
            if (mActiveValidator != null) {
                mActiveValidator.setContentHandler(handler);
            } else {
                mReader.setContentHandler(handler);
            }
        }
    }

    public void parse(InputSource source) throws SAXException, IOException {
        ContentHandler out = mContentHandler != null ? mContentHandler : new DefaultHandler();
        Schema schema = null;
        if (mValidating) {
            if (mSchemaMap instanceof SchemaMapImpl) {
                schema = ((SchemaMapImpl) mSchemaMap).getValidationSchema();
            } else if ("true".equals(mPolicies.get(USE_SCHEMA_LOCATION))) {
                SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                if (mResolver != null) {
                    f.setResourceResolver(SchemaMapImpl.resourceResolver(mResolver));
                }
                schema = f.newSchema();
            }
        }
        if (mResolver != null) {
            mReader.setEntityResolver(mResolver);
        }
        if (mErrorHandler != null) {
            mReader.setErrorHandler(mErrorHandler);
        }
        mActiveValidator = null;
        if (schema == null) {
            mReader.setContentHandler(out);
        } else {
            ValidatorHandler vh = schema.newValidatorHandler();
            mActiveValidator = vh;
            if (mErrorHandler != null) {
                vh.setErrorHandler(mErrorHandler);
            }
            if (mResolver != null) {
                vh.setResourceResolver(SchemaMapImpl.resourceResolver(mResolver));
            }
            vh.setContentHandler(out);
            mReader.setContentHandler(vh);
        }
        mParsing = true;
        try {
            mReader.parse(source);
        } finally {
            mParsing = false;
            mActiveValidator = null;
        }
    }

    public void parse(String systemId) throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return mReader.getFeature(name);
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        mReader.setFeature(name, value);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return mReader.getProperty(name);
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        mReader.setProperty(name, value);
    }

    public EntityResolver getEntityResolver() {
        return mResolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        mReader.setDTDHandler(handler);
    }

    public DTDHandler getDTDHandler() {
        return mReader.getDTDHandler();
    }

    public ContentHandler getContentHandler() {
        return mContentHandler;
    }

    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }
}
