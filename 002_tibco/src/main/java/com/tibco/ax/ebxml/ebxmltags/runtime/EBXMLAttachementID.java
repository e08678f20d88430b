package com.tibco.ax.ebxml.ebxmltags.runtime;

public class EBXMLAttachementID {
	
	public static final String URI_SCHEMA_CID = "cid";
	private static final String URI_ID_DELIMITER = ":";
	
	/**
	 * URI scheme used as prefix of the id; defaults to Content-ID (cid).
	 */
	public String mURIType = URI_SCHEMA_CID;
	public String mID ; 

	public EBXMLAttachementID(String id) {
		super();
		mID = id;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return mURIType;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		mURIType = type;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return mID;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		mID = id;
	}	
	
	public String toString(){
		// The prefix is added only when "type:" appears nowhere in the id; "abc" gives "cid:abc",
		// while "cid:abc" is returned unchanged. A null id throws NullPointerException.
		if ( mID.indexOf(mURIType+URI_ID_DELIMITER)< 0 ) // no type label in id string
			return mURIType+URI_ID_DELIMITER+mID;
		else 
			return mID;
	}
	
	public boolean canResolve() {
		return true;
	}
}
