/*
 * Keeps a process-wide cache of parsed XML schemas keyed by URI. For each AE schema it also keeps
 * the aeDir and declAEDir attribute values found in it. loadAESchema finds the schemaList entry
 * matching the configured protocol, unpacks its bytes if they are compressed, and parses them
 * through setSchema. setSchemaDetails then records the attribute values by walking every top-level
 * element recursively. The schema cache is guarded by locking sSchemaCache, and the path table by
 * the class lock.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.plugin.EngineUtil;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.schema.parse.SmParseSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.InputSource;

public class BCSchemaStore implements B2BPluginConstants {
	/**
	 * The unsynchronized null check is repeated inside the synchronized initSelf, so at most one
	 * instance is ever created.
	 */
	public static BCSchemaStore getInstance() {
		if(SELF == null) { initSelf(); }
		return SELF;
	}
	
	public void clear() {
		synchronized(sSchemaCache) {
			sSchemaCache.clear();
		}
	}
	
	public SmSchema getSchema(String uri) {
		synchronized(sSchemaCache) {
			return (SmSchema) sSchemaCache.get(uri);
		}
	}
	
	/**
	 * This overload and the next two replace any schema cached under the same URI. A null parse
	 * result leaves the cache unchanged and is returned. Any parse failure is wrapped in
	 * B2BException.
	 */
	public SmSchema setSchema(String uri, String schemaString) throws B2BException {
		synchronized(sSchemaCache) {
			try {
				SmSchema sm = EngineUtil.createSchema(null, schemaString,  null);
				
				if(sm != null) { sSchemaCache.put(uri, sm); }
				
				return sm;
			} catch(Exception ex) { throw new B2BException("BW-BCPLUGIN-100502", ex); }
		}
	}
	
	public SmSchema setSchema(String uri, InputStream ism) throws B2BException {
		synchronized(sSchemaCache) {
			try {
				SmSchema sm = SmParseSupport.parseSchema(new InputSource(ism));
				
				if(sm != null) { sSchemaCache.put(uri, sm); }
				
				return sm;
			} catch(Exception ex) { throw new B2BException("BW-BCPLUGIN-100502", ex); }
		}
	}
	
	public SmSchema setSchema(String uri, byte []schemaBytes, String encoding) throws B2BException {
		synchronized(sSchemaCache) {
			try {
				SmSchema sm = EngineUtil.createSchema(null, new String(schemaBytes, encoding),  null);
				
				if(sm != null) { sSchemaCache.put(uri, sm); }
				
				return sm;
			} catch(Exception ex) { throw new B2BException("BW-BCPLUGIN-100502", ex); }
		}
	}
	
	public SmSchema setSchema(RepoAgent ra, String uri) throws B2BException {
		return setSchema( uri, B2BUtil.readAFile(ra, uri) );
	}
	
	public SmSchema setSchema(String uri, SmSchema schema) {
		synchronized(sSchemaCache) {
			sSchemaCache.put(uri, schema); return schema; 
		}
	}
	
	/**
	 * Returns null when B2BUtil.hsl rejects rootElement. Otherwise the schema for uri must already
	 * be cached.
	 */
	public SmElement getElement(String uri, String rootElement) {
		SmSchema sm = getSchema(uri);
		return B2BUtil.hsl(rootElement) ? (SmElement) sm.getComponent(1, rootElement) : null;
	}
	
	/**
	 * Returns null for a protocol that was never loaded. A loaded schema without such attributes
	 * gives an empty array.
	 */
	public String[] getAePaths(String protocol) {
		synchronized(BCSchemaStore.class) {
			return (String[]) sAeStore.get(B2BUtil.aeSchemaGUID(protocol));
		}
	}
	
	/**
	 * Only the first schemaList child whose name equals the protocol's schema GUID, ignoring case,
	 * is used. A missing protocol section or no match fails with B2BException.
	 */
	public synchronized void loadAESchema(XiNode config) throws B2BException {
		XiNode protocol = B2BUtil.getProtocolInfo(config);
		
		if(protocol == null) {
			throw new B2BException("BW-BCPLUGIN-100003");	
		}
		
		Iterator itr = protocol.getChildren();
		String std = XiChild.getString(config, B2BUtil.toEN("bc_protocol"));
		XiNode schema = null;
		
		while (itr.hasNext()) {
			Object obj = itr.next();
			if (obj instanceof XiNode) {
				XiNode itm = (XiNode) obj;
				if(itm.getName() == null) { continue; }
				String name = itm.getName().getLocalName();
				if(!"schemaList".equalsIgnoreCase(name)) { continue; }
				
				name = XiChild.getString(itm, B2BUtil.toEN("name"));
				
				if(name.equalsIgnoreCase(B2BUtil.aeSchemaGUID(std))) {
					schema = itm;
					break;
				}
			}
		}
		if(schema == null) {
			throw new B2BException("BW-BCPLUGIN-100012", 
					B2BUtil.aeSchemaGUID(std));
		}
 
		XiChild.getString(config, B2BUtil.toEN("identity"));

		byte content[] = B2BUtil.getBytes(schema, "content");
		boolean compressed = B2BUtil.getBoolean(schema, "isCompressed");
		
		if(compressed) {
			try {
				content = B2BUtil.unJar(null, content);
			} catch(IOException bex) { 
				throw new B2BException("BW-BCPLUGIN-100501", bex); 
			}
		}
		
		SmSchema sm = setSchema(B2BUtil.aeSchemaGUID(std), content, "utf-8");
		
		if(sm != null) {
			setSchemaDetails(B2BUtil.aeSchemaGUID(std), sm);
		}
	}
	
	/**
	 * Values are gathered as HashMap keys, so a directory named by several elements appears only
	 * once and the array order is unspecified. An element that throws while being walked is
	 * printed and skipped.
	 */
	protected static synchronized void setSchemaDetails(String id, SmSchema sm) {
		Iterator itr = sm.getComponents(1);
		HashMap bag = new HashMap();
		
		if(sAeStore.get(id) != null) {
			sAeStore.remove(id);
		}
		
		while(itr.hasNext()) {
			try {
				walkSchema((SmElement) itr.next(), bag);
			} catch(Exception ex) { ex.printStackTrace(); }
		}
		
		String ret[] = new String[0]; int i=0;
		int sz = bag.size();
		if(sz > 0) {
			ret = new String[sz];
			itr = bag.keySet().iterator();
		
			while(itr.hasNext()) {
				ret[i++] = (String) itr.next();
			}
		}
		
		sAeStore.put(id, ret);
	}
	
	/**
	 * Collects values from the element's type first, then from the element itself, then descends
	 * into the type's content model if it has one.
	 */
	private static void walkSchema(SmElement top, HashMap bag) {
		Iterator itr0 = top.getType().getMetaForeignAttributes();
		while(itr0.hasNext()) {
			SmMetaForeignAttribute mea = (SmMetaForeignAttribute) itr0.next();
			if("aeDir".equals(mea.getName()) || "declAEDir".equals(mea.getName())) {	
				bag.put(mea.getValue(), mea);
			}
		} 
		
		itr0 = top.getMetaForeignAttributes();
		while(itr0.hasNext()) {
			SmMetaForeignAttribute mea = (SmMetaForeignAttribute) itr0.next();
			if("aeDir".equals(mea.getName()) || "declAEDir".equals(mea.getName())) {	
				bag.put(mea.getValue(), mea);
			}
		} 
		
		SmModelGroup smg = top.getType().getContentModel();
		if(smg == null) { return; }
		walkGroup(smg, bag);
	}
	
	/**
	 * A wildcard particle ends the walk of this group, so particles after it in the same group are
	 * not visited. Enclosing groups continue their walk.
	 */
	private static void walkGroup(SmModelGroup smg, HashMap bag) {
		Iterator itr0 = smg.getParticles();
		while(itr0.hasNext()) {
			Object o = ((SmParticle) itr0.next()).getTerm();
			if(o instanceof SmElement) {
				walkSchema((SmElement) o, bag);
			} else if(o instanceof SmModelGroup) {
				walkGroup((SmModelGroup) o, bag);
			} else if(o instanceof SmWildcard) {
				return;
			}
		}
	}
	
	protected BCSchemaStore() { }
	protected static synchronized void initSelf() { if(SELF == null) { SELF = new BCSchemaStore(); } }
	
	protected static BCSchemaStore SELF = null;
	/**
	 * URI to parsed SmSchema.
	 */
	protected static HashMap sSchemaCache = new HashMap();
	/**
	 * Schema GUID to String array of aeDir and declAEDir values.
	 */
	protected static HashMap sAeStore = new HashMap();
}
