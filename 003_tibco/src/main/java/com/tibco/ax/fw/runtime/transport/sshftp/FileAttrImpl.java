/*
 * Copies the name, directory and regular-file flags, size, and access and modification times of an
 * SFTP attribute record into fields that read-only getters return.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.ssh2.SSH2SFTP;

import java.util.Date;

/**
 * Implementation of {@link FileAttr}
 */
public class FileAttrImpl implements FileAttr {

    private String name;

    private boolean isdir;

    private boolean isfile;

    private long size;

    private Date la;

    private Date lm;

    /**
     * All values are taken once, here, and no setters exist, so later changes to the source record
     * are not seen.
     */
    FileAttrImpl(SSH2SFTP.FileAttributes att) {
        this.name = att.name;
        this.isdir = att.isDirectory();
        this.isfile = att.isFile();
        this.size = att.size;
        try {
            // times are in seconds
            this.la = new Date(att.atime * 1000L);
            this.lm = new Date(att.mtime * 1000L);
        } catch (Exception e) {
            // If either date conversion throws, both dates are reset to the epoch, so neither
            // getter returns null.
            this.la = new Date(0L);
            this.lm = new Date(0L);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDir() {
        return isdir;
    }

    @Override
    public boolean isFile() {
        return isfile;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public Date getLastAccess() {
        return la;
    }

    @Override
    public Date getLastMod() {
        return lm;
    }

}
