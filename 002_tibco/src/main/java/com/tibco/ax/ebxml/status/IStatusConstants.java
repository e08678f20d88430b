/*
 * Names shared by the status store: its registration name, the table name with its parameter
 * array, and the column names that entries are read and written by.
 */
package com.tibco.ax.ebxml.status;

public interface IStatusConstants {
    public final static String STATUS_NAME = "StatusEBXML";

    public static final String MSG_STATUS_TABLENAME = "EBXML_MSG_STATUS";

    public static final String[] STATUS_PARAMS =
    {
    	MSG_STATUS_TABLENAME,
        null, null, null, null,
        null, null, null, null
    };
    
    public static final String FLD_KEY = "MESSAGEID" ;
    public static final String FLD_STS = "STATUS";
    public static final String FLD_CTX = "HIBERCTX" ;
    public static final String FLD_TS  = "TS" ;
}
