// Stand-in for MindTerm's SSH2SFTP (not on Maven Central): SFTP file handles, attributes and status exceptions.
package com.mindbright.ssh2;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

public class SSH2SFTP {
    // open flags of the SFTP protocol
    static final int SSH_FXF_READ = 1;
    static final int SSH_FXF_WRITE = 2;
    static final int SSH_FXF_APPEND = 4;
    static final int SSH_FXF_CREAT = 8;

    /**
     * An opened remote file or directory: its path and the flags it was opened with.
     */
    public static class FileHandle {
        /**
         * Unlike MindTerm's handle, which wraps the handle string the server returns for an SFTP
         * open, this keeps only the path and flags, so no file or directory stays open on the
         * server between calls.
         */
        final String path;
        final int flags;

        FileHandle(String path, int flags) {
            this.path = path;
            this.flags = flags;
        }
    }

    public static class FileAttributes {
        private static final int S_IFMT = 0170000;
        private static final int S_IFDIR = 0040000;
        private static final int S_IFREG = 0100000;

        public String name;
        public long size;
        /** Seconds since the epoch. */
        public int atime;
        public int mtime;
        public int permissions;

        public FileAttributes() {
        }

        FileAttributes(String name, SftpATTRS attrs) {
            this.name = name;
            this.size = attrs.getSize();
            this.atime = attrs.getATime();
            this.mtime = attrs.getMTime();
            this.permissions = attrs.getPermissions();
        }

        public boolean isDirectory() {
            return (permissions & S_IFMT) == S_IFDIR;
        }

        public boolean isFile() {
            return (permissions & S_IFMT) == S_IFREG;
        }
    }

    public static class SFTPException extends SSH2Exception {
        private static final long serialVersionUID = 1L;

        public SFTPException() {
            super();
        }

        public SFTPException(String msg) {
            super(msg);
        }
    }

    public static class SFTPEOFException extends SFTPException {
        private static final long serialVersionUID = 1L;

        public SFTPEOFException(String msg) {
            super(msg);
        }
    }

    public static class SFTPNoSuchFileException extends SFTPException {
        private static final long serialVersionUID = 1L;

        public SFTPNoSuchFileException(String msg) {
            super(msg);
        }
    }

    public static class SFTPPermissionDeniedException extends SFTPException {
        private static final long serialVersionUID = 1L;

        public SFTPPermissionDeniedException(String msg) {
            super(msg);
        }
    }

    public static class SFTPFailureException extends SFTPException {
        private static final long serialVersionUID = 1L;

        public SFTPFailureException(String msg) {
            super(msg);
        }
    }

    public static class SFTPUnsupportedException extends SFTPException {
        private static final long serialVersionUID = 1L;

        public SFTPUnsupportedException(String msg) {
            super(msg);
        }
    }

    public static class SFTPDisconnectException extends SFTPException {
        private static final long serialVersionUID = 1L;

        public SFTPDisconnectException() {
            super("SFTP connection lost");
        }
    }

    /**
     * The exception for an SFTP status; any failure on a channel that is no longer connected is a
     * disconnect.
     */
    static SFTPException toException(SftpException e, ChannelSftp channel) {
        if (channel == null || !channel.isConnected() || e.id == ChannelSftp.SSH_FX_NO_CONNECTION
                || e.id == ChannelSftp.SSH_FX_CONNECTION_LOST) {
            return new SFTPDisconnectException();
        }
        switch (e.id) {
        case ChannelSftp.SSH_FX_EOF:
            return new SFTPEOFException(e.getMessage());
        case ChannelSftp.SSH_FX_NO_SUCH_FILE:
            return new SFTPNoSuchFileException(e.getMessage());
        case ChannelSftp.SSH_FX_PERMISSION_DENIED:
            return new SFTPPermissionDeniedException(e.getMessage());
        case ChannelSftp.SSH_FX_FAILURE:
            return new SFTPFailureException(e.getMessage());
        case ChannelSftp.SSH_FX_OP_UNSUPPORTED:
            return new SFTPUnsupportedException(e.getMessage());
        default:
            return new SFTPException(e.getMessage());
        }
    }
}
