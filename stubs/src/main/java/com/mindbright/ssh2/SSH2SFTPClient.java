// Stand-in for MindTerm's SSH2SFTPClient (not on Maven Central): SFTP operations on a connection, handed on to JSch's ChannelSftp.
package com.mindbright.ssh2;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SSH2SFTPClient {
    private final SSH2Connection mConnection;
    private ChannelSftp mChannel;

    /**
     * The blocking argument is ignored: every call here returns only after JSch's ChannelSftp has
     * finished the request.
     */
    public SSH2SFTPClient(SSH2Connection connection, boolean blocking) throws SSH2SFTP.SFTPException {
        mConnection = connection;
        start();
    }

    private void start() throws SSH2SFTP.SFTPException {
        try {
            ChannelSftp channel = (ChannelSftp) mConnection.getTransport().getSession().openChannel("sftp");
            channel.connect();
            mChannel = channel;
        } catch (JSchException e) {
            throw new SSH2SFTP.SFTPException("SFTP subsystem could not be started: " + e.getMessage());
        }
    }

    /**
     * Opens the SFTP subsystem anew on the same connection.
     */
    public void restart() throws SSH2SFTP.SFTPException {
        terminate();
        start();
    }

    public void terminate() {
        if (mChannel != null) {
            mChannel.disconnect();
        }
    }

    /**
     * Without the create flag the file must exist; writing, creating and truncating happen when
     * the content is written.
     */
    public SSH2SFTP.FileHandle open(String name, int flags, SSH2SFTP.FileAttributes attrs)
            throws SSH2SFTP.SFTPException, IOException {
        // attrs is ignored here, whereas an SFTP open request carries the attributes to set on a
        // file it creates.
        if ((flags & SSH2SFTP.SSH_FXF_CREAT) == 0) {
            stat(name);
        }
        return new SSH2SFTP.FileHandle(name, flags);
    }

    public void writeFully(SSH2SFTP.FileHandle handle, InputStream in) throws SSH2SFTP.SFTPException, IOException {
        writeFully(handle, in, (handle.flags & SSH2SFTP.SSH_FXF_APPEND) != 0);
    }

    public void writeFully(SSH2SFTP.FileHandle handle, InputStream in, boolean append)
            throws SSH2SFTP.SFTPException, IOException {
        try {
            mChannel.put(in, handle.path, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    public void readFully(SSH2SFTP.FileHandle handle, OutputStream out) throws SSH2SFTP.SFTPException, IOException {
        try {
            mChannel.get(handle.path, out);
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    public SSH2SFTP.FileHandle opendir(String name) throws SSH2SFTP.SFTPException, IOException {
        String dir = (name == null || name.length() == 0) ? "." : name;
        if (!stat(dir).isDirectory()) {
            throw new SSH2SFTP.SFTPFailureException("Not a directory: " + dir);
        }
        return new SSH2SFTP.FileHandle(dir, SSH2SFTP.SSH_FXF_READ);
    }

    /**
     * Every entry of the directory, "." and ".." included.
     */
    public SSH2SFTP.FileAttributes[] readdir(SSH2SFTP.FileHandle handle) throws SSH2SFTP.SFTPException, IOException {
        try {
            List<ChannelSftp.LsEntry> entries = mChannel.ls(handle.path);
            SSH2SFTP.FileAttributes[] attrs = new SSH2SFTP.FileAttributes[entries.size()];
            for (int i = 0; i < attrs.length; i++) {
                ChannelSftp.LsEntry e = entries.get(i);
                attrs[i] = new SSH2SFTP.FileAttributes(e.getFilename(), e.getAttrs());
            }
            return attrs;
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    public void remove(String name) throws SSH2SFTP.SFTPException, IOException {
        try {
            mChannel.rm(name);
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    public void rename(String oldName, String newName) throws SSH2SFTP.SFTPException, IOException {
        try {
            mChannel.rename(oldName, newName);
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    public void mkdir(String name, SSH2SFTP.FileAttributes attrs) throws SSH2SFTP.SFTPException, IOException {
        try {
            // attrs is not passed on, so the server chooses the new directory's permissions,
            // whereas an SFTP mkdir request carries them.
            mChannel.mkdir(name);
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    public void rmdir(String name) throws SSH2SFTP.SFTPException, IOException {
        try {
            mChannel.rmdir(name);
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }

    private SSH2SFTP.FileAttributes stat(String name) throws SSH2SFTP.SFTPException {
        try {
            return new SSH2SFTP.FileAttributes(name, mChannel.stat(name));
        } catch (SftpException e) {
            throw SSH2SFTP.toException(e, mChannel);
        }
    }
}
