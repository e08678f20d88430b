/*
 * Declares the contract for an SFTP client. It covers connection details and keys, one execute
 * method per remote file operation that returns an SSHFTPReply, and remote directory and timeout
 * settings. It also fixes two status codes, the default port and a set of string key constants.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.tibco.ax.fw.runtime.transport.IClientObject;

/**
 * SSHFTP client interface
 * <p>
 * Default port {@link #DEFAULT_SSHFTP_PORT}
 * <p>
 * Constants like {@link #FTP_OBJ}
 */
public interface SSHFTPClient {

    /**
     * Success status, equal to SSHFTPReply.POSITIVE_COMPLETION_REPLY_CODE (200).
     */
    public static final int FTP_STATUS_OK = 200;

    /**
     * Error status, 699, which lies outside the reply codes declared in SSHFTPReply.
     */
    public static final int FTP_STATUS_ERROR = 699;

    public static final String FTP_OBJ = "ftpObj";

    public static final String TPNAME = "tpName";

    public static final String OBPGP_HANDLER = "obPGPHandler";

    public static final String IBPGP_HANDLER = "ibPGPHandler";

    public static final String HOSTNAME = "hostName";

    public static final String LOG_OBJ = "logObj";

    public static final String SRC_FILE_NAME = "srcFileName";

    /**
     * Key strings need not match their constant names: this one is "srcFilePath".
     */
    public static final String OUTPUT_SOURCE_DIR = "srcFilePath";

    public static final String ORIG_FILE_NAME = "gatewaySrcFileName";

    public static final String ORIG_FILE_PATH = "gatewaySrcFilePath";

    public static final String TRANSACTION_ID = "transactionID";

    public static final String OPERATION_ID = "operationID";

    public static final String DATA_OBJ = "dataObj";

    /**
     * The key is "getTmpDir", even though the constant is named for an input directory.
     */
    public static final String INPUT_SOURCE_DIR = "getTmpDir";

    public static final String RETRY_SLOT = "retryScripts";

    public static final String USER_STATUS_CODE = "userStatusCode";

    public static final String USER_STATUS_MSG = "userStatusMsg";

    public static final String ALL_FILE_LIST = "allFiles";

    /**
     * Resolves to "common.allFiles", which is the ALL_FILE_LIST key under a "common." prefix.
     */
    public static final String COMMON_ALL_FILE_LIST = "common." + ALL_FILE_LIST;

    public static final String DELETE_FILE = "deleteFileRef";

    /**
     * 22 is the standard SSH port, which SFTP runs over.
     */
    public static final int DEFAULT_SSHFTP_PORT = 22;

    String getUsername();

    String getPassword();

    String getHost();

    int getPort();

    void setPeerPublicKey(String pubkey) throws Exception;

    void setHostPrivateKey(String prikey) throws Exception;

    boolean useProxyServer();

    SSHFTPReply executeListCmd(String pattern) throws Exception;

    SSHFTPReply executeGetCmd(String fileName) throws Exception;

    /**
     * Multi-file forms take a pattern or mask and return an array of replies instead of a single
     * reply.
     */
    SSHFTPReply[] executeMgetCmd(String pattern) throws Exception;

    /**
     * The overloads differ in where the payload comes from: a file name, a separate payload file,
     * or an in-memory content object. Each can also take an append flag.
     */
    SSHFTPReply executePutCmd(String fileName) throws Exception;

    SSHFTPReply executePutCmd(String fileName, boolean append) throws Exception;

    SSHFTPReply executePutCmd(String payloadFile, String fileName) throws Exception;

    SSHFTPReply executePutCmd(String payloadFile, String fileName, boolean append) throws Exception;

    SSHFTPReply executePutCmd(Object content, boolean append, String fileName) throws Exception;

    SSHFTPReply executePutCmd(Object content, boolean append, String fileName, boolean isEncrypted) throws Exception;

    SSHFTPReply[] executeMputCmd(String fileMask) throws Exception;

    SSHFTPReply executeAppendCmd(String fileName) throws Exception;

    SSHFTPReply executeRenameCmd(String oldName, String newName) throws Exception;

    SSHFTPReply executeDelCmd(String fileName) throws Exception;

    SSHFTPReply[] executeMdelCmd(String fileMask) throws Exception;

    SSHFTPReply executeMkdirCmd(String dirName) throws Exception;

    SSHFTPReply executeRmdirCmd(String dirName) throws Exception;

    void aeTrace(String type, String cmd, String trk, String payload);

    String getRemoteDir();

    void setRemoteDir(String dir);

    String getName();

    IClientObject getClientObject();

    int getTimeout();

    void setTimeout(int timeout);
}
