package com.tibco.ax.ebms3.ebxmltags.runtime;

public class EBMS3AttachementID {
	public static final String URI_SCHEMA_CID = "cid";
	
    private static final String URI_ID_DELIMITER = ":";

	/**
     * keep the type of the schema
     */
    public String mURIType;
    
    /**
     * the actually id string value, 
     * without the type appended
     */
    public String mID;

    public EBMS3AttachementID(String id) {
        mID = id;
        mURIType = URI_SCHEMA_CID;
    }
    /**
     * get the type of the schema
     */
    public String getType() {
        return mURIType;
    }

    /**
     * Set the type of the schema
     * @param type The type of schema
     */
    public void setType(String type) {
        mURIType = type;
    }

    /**
     * Get the actually id string
     */
    public String getId() {
        return mID;
    }

    /**
     * Set the id string
     * @param id The value of the id
     */
    public void setId(String id) {
        mID = id;
    }

    /**
     * Adds the type prefix only when "type:" appears nowhere in the id. For example, "part1@host"
     * gives "cid:part1@host", while "cid:part1@host" is returned unchanged. The id must not be
     * null.
     */
    public String toString() {
        if (mID.indexOf(mURIType + URI_ID_DELIMITER) < 0)
            return mURIType+URI_ID_DELIMITER+mID;

        return mID;
    }
    
    public boolean canResolve() {
    	return true;
    }

}
