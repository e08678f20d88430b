/*
 * Holds one schema reference read from a configuration node and resolves it to XML schema objects
 * on demand. init reads the root element, schema URI and validation type, then derives a file name
 * and an ID from the URI. getElement chooses a source by extension: .txt URIs go through the
 * shared BCSchemaStore, which loads them on first use, and other URIs are read from the
 * repository's TNS document provider. getSchemaAsBytes separately finds the matching schemaList
 * entry in a protocol node and returns its content, unpacked when it is flagged as compressed.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.core.RepoAgentImpl;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.NamespaceEntityResolver;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.helpers.SmNamespaceHelper;
import com.tibco.xml.tns.parse.TnsDocument;

import java.util.HashMap;
import java.util.Iterator;

class B2BSchemaInfo implements B2BPluginConstants
{
	
	public B2BSchemaInfo(RepoAgent ra,String identity, XiNode schemaInfo) throws B2BException
	{
		init(ra,identity,schemaInfo);
	}
	
	public String getSchemaName(){return mSchemaName;}
	public String getSchemaID(){return mSchemaID;}
	public String getSchemaURI(){return mSchemaURI;}
	public String getRootElementName(){return mRootElement;}
	public String getValidationType(){return mValidationType;}
	
    public SmElement getElement(String elm) throws B2BException
	{
		return getElement(elm,false);
	}
	
	public SmElement getElement(String elm,boolean getRootIfNull) throws B2BException
	{
		Object o = null;
		// A lookup happens only when B2BUtil.nol(mSchemaURI) is false; otherwise o stays null and
		// null is returned.
		if(!B2BUtil.nol(mSchemaURI))
		{
			if(mSchemaURI.endsWith(".txt"))
				o = getSchema();
			else
				o = getSchemaFromBWCache();
		}
		
		SmElement sme = null;
		if(o != null)
		{
			// With no element name, the best root is returned only when getRootIfNull is set,
			// otherwise null; a named element is looked up by that name.
			if(B2BUtil.nol(elm))
			{
				if(getRootIfNull)
					sme = SmNamespaceHelper.getBestRoot((SmNamespace)o);
			}
			else
				sme = (SmElement)((SmNamespace)o).getComponent(1, elm);
		}
		return sme;
	}
	
	public SmNamespace getSchemaFromBWCache() throws B2BException
	{
		// The project-relative URI is made absolute first. The cast means mRepoAgent must be a
		// RepoAgentImpl. A missing document yields null.
		String	schemaLocation = mRepoAgent.getAbsoluteURIFromProjectRelativeURI(mSchemaURI);
		TnsDocument doc = ((RepoAgentImpl)mRepoAgent).getTnsDocumentProvider().getDocument(schemaLocation);
		return doc != null ? (SmNamespace)doc.getSingleFragment() : null;
	}
	
	public SmSchema getSchema() throws B2BException
	{
		// Cached lookup first; on a miss only .txt URIs are loaded into the store, so any other
		// uncached URI yields null.
		SmSchema sm = BCSchemaStore.getInstance().getSchema(mSchemaURI);
		if(sm == null && mSchemaURI.endsWith(".txt"))
			sm = BCSchemaStore.getInstance().setSchema(mRepoAgent,mSchemaURI);
		return sm;
	}
	
	protected HashMap getSchemaAsBytes(XiNode protocol) throws B2BException
	{
        Iterator itr = protocol.getChildren();
        XiNode schema = null;
        // Skips children that are not XiNodes, have no name or are not schemaList, and stops at
        // the first entry whose name equals the URI, ignoring case.
        while(itr.hasNext())
        {
        	Object obj;
        	if(!((obj = itr.next()) instanceof XiNode))
        		continue;
        	XiNode itm = (XiNode)obj;
			if(itm.getName() == null)	continue;
			String name = itm.getName().getLocalName();
			if(!"schemaList".equalsIgnoreCase(name))
				continue;
			name = XiChild.getString(itm,B2BUtil.toEN("name"));
			if(mSchemaURI.equalsIgnoreCase(name))
			{
				schema = itm;
				break;
			}
			
        }
        if(schema == null)
        	throw new B2BException("BW-BCPLUGIN-100009",mSchemaURI);
		// Both flags come from the matched entry and are kept on the instance, replacing earlier
		// values.
		mIsCompressed = B2BUtil.getBoolean(schema, "isCompressed");
		mParseSchema = B2BUtil.getBoolean(schema, "parseSchema");
		HashMap map = new HashMap();
		byte[] content = B2BUtil.getBytes(schema,"content");
		try
		{
			// Compressed content is unpacked into map; otherwise map holds one entry keyed by
			// mSchemaName with the raw bytes, which may be null.
			if(content != null && mIsCompressed)
				B2BUtil.unJar(content,map);
			else
				map.put(mSchemaName,content);
		}
		catch (Exception e) {
			// Any unpacking exception becomes a B2BException carrying the schema URI.
			throw new B2BException("BW-BCPLUGIN-100501",mSchemaURI);
		}
        return map;
	}

	protected void init(RepoAgent ra,String identity, XiNode schemaInfo)
	{
		mRepoAgent = ra;
		mIdentity = identity;
		mRootElement = XiChild.getString(schemaInfo, B2BUtil.toEN("rootElementName"));
		mSchemaURI = XiChild.getString(schemaInfo, B2BUtil.toEN("schemaName"));
		mValidationType = XiChild.getString(schemaInfo, B2BUtil.toEN("validationType"));
		// Example: for /schemas/order.xsd the name becomes order.xsd and the ID order; for
		// /schemas/order the ID is order and the name gets .xsd appended, giving order.xsd.
		// mSchemaID stays null when B2BUtil.hsl(mSchemaURI) is false.
		mSchemaName = mSchemaURI;
		if(B2BUtil.hsl(mSchemaURI))
		{
			int pos = mSchemaURI.lastIndexOf("/");
			if( pos >= 0)
				mSchemaName = mSchemaURI.substring(pos + 1);
			pos = mSchemaName.lastIndexOf(".");
			mSchemaID = pos >= 0 ? mSchemaName.substring(0,pos) : mSchemaName;
			if(pos < 0)
				mSchemaName += ".xsd";
		}
	}
	
	protected HashMap mListOfSchemas = new HashMap();
	/**
	 * Set by getSchemaAsBytes from the matched entry and deciding whether its content is unpacked.
	 */
	protected boolean mIsCompressed;
	protected boolean mParseSchema;
	protected String mIdentity;
	protected String mSchemaURI;
	protected String mSchemaName;
	protected String mSchemaID;
	protected String mRootElement;
	protected String mValidationType;
	protected RepoAgent mRepoAgent;
	protected String mSchemaString;
	protected NamespaceEntityResolver 	mNsResolver;
}
