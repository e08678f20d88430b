package com.tibco.ax.fw.runtime.transport.sshftp;

import java.util.Date;

/**
 * File Attribute
 * <p>
 * Most of the following methods from {@link FileAttrImpl} is for File Attrubutes
 * retrieval
 */
public interface FileAttr {

    /**
     * Entry name as listed by the server; MTClient.getDir never returns "." or "..".
     */
    String getName();

    /**
     *
     * @return boolean is for directory or not
     */
    boolean isDir();

    /**
     *
     * @return boolean is a regular file or not
     */
    boolean isFile();

    /**
     * Size in bytes, as the SFTP server reports it.
     */
    long getSize();

    /**
     *
     * @return Last access date
     */
    Date getLastAccess();

    /**
     *
     * @return Last modified date
     */
    Date getLastMod();
}
