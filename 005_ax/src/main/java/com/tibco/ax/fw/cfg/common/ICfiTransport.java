package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * Base contract for CFI transports. The constants below are property names, and their string
 * values are what getPropertyByName and setProperty from IChannelInfo can take. Several values
 * differ from their Java names, so look them up by value.
 */
public interface ICfiTransport extends IChannelInfo {	
    public static final String CFI_TRANSPORT_URL                    = "URL";                   //$NON-NLS-1$
    /**
     * The key is "AuthorizedUserOID", not "AuthUser"; getAuthUser returns its value as a String.
     */
    public static final String CFI_TRANSPORT_AUTH_USER              = "AuthorizedUserOID";	   //$NON-NLS-1$
    public static final String CFI_TRANSPORT_AUTH_PASSWORD    	    = "Password";		       //$NON-NLS-1$
    public static final String CFI_TRANSPORT_DEST_FILENAME          = "DestinationFileName";   //$NON-NLS-1$
    /**
     * EncryptionDefault holds an encryption adapter name (see getDefaultEncryption), while
     * CompressionAllowed is read back as a boolean by isCompressionAllowed.
     */
    public static final String CFI_TRANSPORT_ENCRYPTION_DEFAULT     = "EncryptionDefault";     //$NON-NLS-1$
    public static final String CFI_TRANSPORT_COMPRESSION_ALLOWED    = "CompressionAllowed";    //$NON-NLS-1$
    /**
     * According to getFileWriteMode, FileWriteMode takes "rw" and "ra" everywhere, plus "la" and
     * "rda" on Unix; DataType is "ASCII" or "BINARY".
     */
    public static final String CFI_TRANSPORT_FILE_WRITE_MODE        = "FileWriteMode";         //$NON-NLS-1$
    public static final String CFI_TRANSPORT_DATA_TYPE              = "DataType";              //$NON-NLS-1$
    /**
     * The key is just "CRLF". TrailingSpace applies only to ASCII data, per isRemoveTrailingSpace.
     */
    public static final String CFI_TRANSPORT_CRLF_PROCESSING        = "CRLF";                  //$NON-NLS-1$
    public static final String CFI_TRANSPORT_TRAILING_SPACE_PROCESSING = "TrailingSpace";      //$NON-NLS-1$
    /**
     * Three numbered action slots follow, each with a flag, type and data key; the digit in the
     * value matches the suffix of the getPPAction getters.
     */
    public static final String CFI_TRANSPORT_PPACTION_FLAG1         = "ActionFlag1";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_TYPE1         = "ActionType1";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_DATA1         = "ActionData1";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_FLAG2         = "ActionFlag2";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_TYPE2         = "ActionType2";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_DATA2         = "ActionData2";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_FLAG3         = "ActionFlag3";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_TYPE3         = "ActionType3";           //$NON-NLS-1$
    public static final String CFI_TRANSPORT_PPACTION_DATA3         = "ActionData3";           //$NON-NLS-1$
    /**
     * WindowsDomain, UnixFilePermissions and the z/OS keys below are declared on the base
     * interface, but only ICfiWinTransport (getNTDomainName), ICfiUnixTransport (getPermissions)
     * and ICfiZOSTransport expose getters for them.
     */
    public static final String CFI_TRANSPORT_WIN_DOMAIN             = "WindowsDomain";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_UNIX_PERMISSIONS       = "UnixFilePermissions";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_ALLOC_TYPE         = "AllocType";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_ALLOC_PRIMARY      = "AllocPrimary";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_ALLOC_SECONDARY    = "AllocSecondary";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_RECFM              = "RECFM";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_LRECL              = "LRECL";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_BLOCK_SIZE         = "BlockSize";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_UNIT               = "Unit";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_VOLUME             = "Volume";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_STORAGE_CLASS      = "StorageClass";              //$NON-NLS-1$
    public static final String CFI_TRANSPORT_ZOS_DATA_CLASS         = "DataClass";              //$NON-NLS-1$
    /**
     * The key is "MgtClass", while the matching getter is spelled getMGTClass.
     */
    public static final String CFI_TRANSPORT_ZOS_MGT_CLASS          = "MgtClass";              //$NON-NLS-1$
    

    /**
     * Returns the remote Server Identity
     * @return the remote Server Identity, which is an ICertificateCredential
     */
    public ICertificateCredential getRemoteServerIdentity();
    
    /**
     * Set the remote Server Identity
     * @param remoteServerIdentity the ICertificateCredential 
     */
    public void setRemoteServerIdentity(ICertificateCredential remoteServerIdentity);
    
    /**
     * Returns the user identity to authenticate with remote server
     * @return the user identity to authenticate with remote server 
     */
    public IPrivateKeyCredential getAuthenticationIdentity();
    
    /**
     * Set the user identity to authenticate with remote server
     * @param authenticationIdentity the system identity
     */
    public void setAuthenticationIdentity(IPrivateKeyCredential authenticationIdentity);
    
    /**
     * Returns IFX-CFI authorized user id for uploading file
     * @return IFX-CFI authorized user id
     */
    public String getAuthUser();
    
    /**
     * Returns IFX-CFI authorized user password
     * @return IFX-CFI authorized user password
     */
    public String getPassword();
    
    /**
     * Returns the destination file name
     * @return destination file name
     */
    public String getDestFileName();
    
    /**
     * Returns the default encryption adapter name
     * @return default encryption adapter name
     */
    public String getDefaultEncryption();
    
    /**
     * Returns the boolean value of whether compression is allowed.
     * @return boolean value of whether ccompression is allowed
     */
    public boolean isCompressionAllowed();
    
    /**
     * Returns the value of the file write mode, which for Unix systems has 
     * the values "rw", "ra", "la" and "rda".  For Windows systems the only
     * values are "rw" and "ra".
     * @return file write mode
     */
    public String getFileWriteMode();
    
    /**
     * @return returns the data type "ASCII" or "BINARY"
     */
    public String getDataType();
    
    /**
     * Returns the string CRLF processing indicator, which can be "NONE",
     * "UNIX", "DOS" or <unknown>
     * @return the string CRLF processing indicator
     */
    public String getCRLFProcessing();
    
    /**
     * @return returns a boolean indicating if trailing white space characters
     * are to be removed when processing ASCII data. (not valid when the 
     * DataType is "BINARY")
     */
    public boolean isRemoveTrailingSpace();
        
    /**
     * All action values are Strings, flags included; slots 1, 2 and 3 read the ActionFlag,
     * ActionType and ActionData keys with the same digit.
     */
    public String getPPActionFlag1();
    public String getPPActionType1();
    public String getPPActionData1();
    public String getPPActionFlag2();
    public String getPPActionType2();
    public String getPPActionData2();
    public String getPPActionFlag3();
    public String getPPActionType3();
    public String getPPActionData3();    
}
