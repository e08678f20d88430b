package com.tibco.ax.fw.runtime.inbound.transport;

import java.io.Serializable;

/**
 * Header class for an incoming asynchronous message over the FTP-Get channel
 *
 */
public interface FTPGetTransport extends GatewayTransport, Serializable {

    /**
     * Implicitly public static final. Serialization reads the value declared on each implementing
     * class. The keys below are case-sensitive strings. Some constant names differ from their
     * values (PROP_FTPG_ORIGFILEPATH is "origFileReferencePath"), so search by value too.
     * "messageID" has the same value as the EMAIL message id key.
     */
    long serialVersionUID = -2893794700751011834L;
    
	/**
     * Property key - FTPGET hostName
     */
    public final static String PROP_FTPG_HOSTNAME =	"hostName";
    /**
     * Property key - FTPGET tpName
     */
    public final static String PROP_FTPG_TPNAME	=	"tpName";
    /**
     * Property key - FTPGET protocol
     */
    public final static String PROP_FTPG_PROTOCOL =	"protocol";
    /**
     * Property key - FTPGET trType
     */
    public final static String PROP_FTPG_TRTYPE =	"trType";    
    /**
     * Property key - FTPGET fileReference
     */
    public final static String PROP_FTPG_FILEREF = "fileReference";
    /**
     * Property key - FTPGET origFileReference
     */
    public final static String PROP_FTPG_ORIGFILEREF = "origFileReference";
    /**
     * Property key - FTPGET origFileReferencePath
     */
    public final static String PROP_FTPG_ORIGFILEPATH = "origFileReferencePath";
    /**
     * Property key - FTPGET deleteRef
     */
    public final static String PROP_FTPG_DELETEREF = "deleteRef";
    /**
     * Property key - FTPGET server
     */
    public final static String PROP_FTPG_SERVER = "server";
    /**
     * Property key - FTPGET remotePath
     */
    public final static String PROP_FTPG_REMOTEPATH = "remotePath";
    /**
     * Property key - FTPGET messageID
     */
    public final static String PROP_FTPG_MESSAGEID = "messageID";
    /**
     * Property key - FTPGET operationID
     */
    public final static String PROP_FTPG_OPID = "operationID";
    /**
     * Property key - FTPGET pgpAuditMsg
     */
    public final static String PROP_FTPG_PGP_MSG = "pgpAuditMsg";    
    /**
     * Get deleteRef
     * 
     * @return boolean
     */
    public boolean getDeleteFile();
    /**
     * Get server
     *
     * @return String
     */
    public String getServer();
    /**
     * Get remotePath
     *
     * @return String
     */
    public String getRemotePath();
    /**
     * Get business protocol
     *
     * @return business protocol
     */    
    public String inferBusinessProtocol();
}
