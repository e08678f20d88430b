/*
 * Holds one attachment's name, content type, content id and bytes, and converts them to and from a
 * HashMap keyed by the attachment constants. For non-null fields, toMap and the map constructor
 * undo each other.
 */
package com.tibco.ax.fw.util.aemeta;

import java.util.HashMap;

public class BoAttachment implements AESchemaConstants{

	public String mName;
	public String mContentType;
	public String mContentId;
	public byte[] mContent;
	
	// default constructor
	public BoAttachment (){
		
	}
	// convenience constructor
	public BoAttachment(String name, String contentType, String contentId, byte[] content){
		mName = name;
		mContentType = contentType;
		mContentId = contentId;
		mContent = content;
	}
	
	/**
	 * Only non-null fields are stored. If all four are null, it returns null instead of an empty
	 * map.
	 */
	public HashMap toMap(){
		HashMap map = new HashMap(4);
		
		if (mName != null) map.put(AE_MSGATT_ATTNAME, mName);
		if (mContentType != null) map.put(AE_MSGATT_ATTCTYPE, mContentType);
		if (mContentId != null) map.put(AE_MSGATT_ATTCID, mContentId);
		if (mContent != null) map.put(AE_MSGATT_ATTC, mContent);

		// return a hashmap populated else return null
		return ((map.size() > 0) ? map : null);
		
	}

	/**
	 * A null or empty map leaves every field null, and a value of the wrong type throws
	 * ClassCastException.
	 */
	public BoAttachment(HashMap map){
		if ((map != null) && (map.size() > 0))
		{
			// populate the entity
			mName = (String) map.get(AE_MSGATT_ATTNAME);
			mContentType = (String) map.get(AE_MSGATT_ATTCTYPE);
			mContentId = (String) map.get(AE_MSGATT_ATTCID);
			mContent = (byte[]) map.get(AE_MSGATT_ATTC);
		}
	}
}
