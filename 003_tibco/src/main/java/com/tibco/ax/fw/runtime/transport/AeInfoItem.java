package com.tibco.ax.fw.runtime.transport;

import com.tibco.xml.schema.SmSchema;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Holds one protocol's parsed AE schema, its raw bytes, and lookups of its private-process message
 * infos. Built by BoCommFactory.initAeInfoMap.
 */
public class AeInfoItem {
	private SmSchema schema ;
	private byte[] sbytes;
	private Map sfxMap;
	private Map nameMap;
	/**
	 * Stores the references as given. The maps are not copied.
	 */
	protected AeInfoItem(SmSchema sch, byte[] schBytes, Map aemap, Map names){
		schema = sch ;
		sbytes = schBytes ;
		sfxMap = aemap;
		nameMap = names;
	}
	
	public SmSchema getFilteredAeSchema(){
		return schema ;
	}
	
	/**
	 * Get an InputSource (a SAX schema provider) for this schema.
	 * @return an InputSource part of this AeInfoItem.
	 */
	public InputSource getSchemaAsInputSource(){
		// Creates a new stream over the same bytes on every call, so each InputSource reads from
		// the start. The system id is the schema namespace.
		InputSource is = new InputSource(new ByteArrayInputStream(sbytes));
		is.setSystemId(schema.getNamespace());
		return is;
	}
	
	/**
	 * Gets a <code>Map</code>, indexed by 
	 * subject suffix, of IPrivProcMessageInfo.
	 * @return Map of message Infos.
	 */
	public Map getSuffixMap(){
		return sfxMap;
	}
	
	/**
	 * Gets the map indexed by message name to 
	 * IPrivProcMessageInfo.
	 * @return a Map of all message Infos.
	 */
	public Map getNameMap(){
		return nameMap;
	}

}
