package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.ssh2.SSH2Connection;
import com.mindbright.ssh2.SSH2SFTP;
import com.mindbright.ssh2.SSH2SFTPClient;
import com.mindbright.ssh2.SSH2Transport;
import com.tibco.ax.fw.util.BCTrace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * sshftp client wrapper includes {@link SSH2SFTPClient} and
 * {@link SSH2Connection}
 */
class MTClient {

    private boolean overrideEOFmessage = false;

    private BCTrace trace = null;

    private SSH2SFTPClient client;

    private SSH2Connection conn;

    private String id;

    /**
     * Time of last use in milliseconds, refreshed by touch(); createTime never changes after
     * construction.
     */
    private long touched;

    private long createTime;

    /**
     * Starts false and is not set by the constructor, so callers must call setOk(true). close()
     * sets it back to false.
     */
    private volatile boolean ok = false;

    // counts the number of executing threads that currently use this client
    private int atWork = 0;

    private Object workLock = new Object();

    /**
     * The creation time and the first touched time come from the same clock reading.
     */
    MTClient(BCTrace trace, ClientWrapper wrapper, String id, boolean overrideEOFmessage) {
        this.trace = trace;
        this.overrideEOFmessage = overrideEOFmessage;
        this.client = wrapper.client;
        this.conn = wrapper.connection;
        this.id = id;
        this.createTime = System.currentTimeMillis();
        touch();
    }

    SSH2SFTPClient getClient() {
        return client;
    }

    String getId() {
        return id;
    }

    /**
     * Put file into remote directory {@link SSH2SFTPClient#writeFully}
     *
     * @param c {@link SSHFTPCommand} is the put command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#writeFully}
     * @throws IOException {@link SSH2SFTPClient#writeFully}
     */
    void putFileFully(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        // Overwrite mode: append=false truncates or creates the remote file.
        putFileFully(c, false);
        check();
    }

    /**
     * Put file into remote directory {@link SSH2SFTPClient#writeFully}
     *
     * @param c {@link SSHFTPCommand} is the put command
     * @param append boolean is append or overwrite
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#writeFully}
     * @throws IOException {@link SSH2SFTPClient#writeFully}
     */
    void putFileFully(SSHFTPCommand c, boolean append) throws SSH2SFTP.SFTPException, IOException {
        SSH2SFTP.FileHandle fh = null;
        // A null or empty dir gives the bare name; dir "out" with name "a.txt" gives "out/a.txt".
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        int mask;
        // SFTP open flags are write 2, append 4, create 8, truncate 16, so 14 = 2+4+8 and 26 =
        // 2+8+16.
        if (append) {
            // write | append | create
            mask = 14;
        } else {
            // write | create | truncate
            mask = 26;
        }
        fh = client.open(path + c.mFileName, mask, new SSH2SFTP.FileAttributes());
        // InputStream is used as-is, byte[] is wrapped, and String is encoded with the platform
        // default charset. Any other type gives null.
        InputStream is = (c.mPayload instanceof InputStream) ? (InputStream) c.mPayload :
                ((c.mPayload instanceof byte[]) ? new ByteArrayInputStream((byte[]) c.mPayload) :
                        ((c.mPayload instanceof String) ? new ByteArrayInputStream(((String) c.mPayload).getBytes()) : null));
        // The append flag goes to writeFully as well as into the open mask.
        client.writeFully(fh, is, append);
        check();
    }

    /**
     * Get file from remote directory {@link SSH2SFTPClient#readFully}
     *
     * @param c {@link SSHFTPCommand} is the get command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#readFully}
     * @throws IOException {@link SSH2SFTPClient#readFully}
     */
    void getFileFully(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        SSH2SFTP.FileHandle fh = null;
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        // read only
        fh = client.open(path + c.mFileName, 1, new SSH2SFTP.FileAttributes());
        // save file to local storage
        int fspos = c.mFileName.lastIndexOf(File.separator);
        // The name is cut at the last File.separator with the separator kept: "in/a.txt" on a '/'
        // system gives "/a.txt", stored under mRootDir.
        String decfn = fspos >= 0 ? c.mFileName.substring(fspos) : c.mFileName, location = c.mRootDir + "/" + decfn;
        // An existing local file with that name is overwritten.
        FileOutputStream fos = new FileOutputStream(location);
        try {
            client.readFully(fh, fos);
            fos.flush();
        } finally {
            fos.close();
        }
        check();
    }

    /**
     * Read remote directory {@link SSH2SFTPClient#readdir}
     *
     * @param c {@link SSHFTPCommand} is the read command
     * @return File attribute list {@link FileAttrImpl}
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#readdir}
     * @throws IOException {@link SSH2SFTPClient#readdir}
     */
    FileAttr[] getDir(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        SSH2SFTP.FileHandle fh = null;
        SSH2SFTP.FileAttributes[] falist = null;
        // Unlike the other commands, the listing uses mFileDir alone and ignores mFileName.
        fh = client.opendir(c.mFileDir);
        falist = client.readdir(fh);

        // An empty listing is only logged unless the override applies; then an empty array is
        // returned.
        if (falist.length == 0) {
            if (trace != null) {
                trace.info("[SSHFTP] received EOF.");
            }
            // optionally treat an empty listing as a lost connection when only this thread uses the client
            if (overrideEOFmessage && (channelsAtWork() == 1)) {
                throw new SSH2SFTP.SFTPDisconnectException();
            }

        }
        // remove . and ..
        Vector ents = new Vector();
        for (int idx = 0; idx < falist.length; ++idx) {
            if (".".equals(falist[idx].name) || "..".equals(falist[idx].name)) {
                continue;
            }
            ents.add(new FileAttrImpl(falist[idx]));
        }

        check();
        // ents holds only FileAttrImpl, so the array cast holds.
        return (FileAttr[]) ents.toArray(new FileAttr[ents.size()]);
    }

    /**
     * Remove file from remote directory {@link SSH2SFTPClient#remove}
     *
     * @param c {@link SSHFTPCommand} is the delete command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#remove}
     * @throws IOException {@link SSH2SFTPClient#remove}
     */
    void remove(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        client.remove(path + c.mFileName);
        check();
    }

    /**
     * Append the payload to the end of file in remote directory
     * {@link SSH2SFTPClient#writeFully}
     *
     * @param c {@link SSHFTPCommand} is the append command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#writeFully}
     * @throws IOException {@link SSH2SFTPClient#writeFully}
     */
    void append(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        SSH2SFTP.FileHandle fh = null;
        // Mask 6 is write 2 + append 4 with no create flag, so the remote file must already exist.
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        // write | append
        fh = client.open(path + c.mFileName, 6, new SSH2SFTP.FileAttributes());
        InputStream is = (c.mPayload instanceof InputStream) ? (InputStream) c.mPayload :
                ((c.mPayload instanceof byte[]) ? new ByteArrayInputStream((byte[]) c.mPayload) :
                        ((c.mPayload instanceof String) ? new ByteArrayInputStream(((String) c.mPayload).getBytes()) : null));
        client.writeFully(fh, is);
        check();
    }

    /**
     * Rename one file name in remote directory {@link SSH2SFTPClient#rename}
     *
     * @param c {@link SSHFTPCommand} is rename command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#rename}
     * @throws IOException {@link SSH2SFTPClient#rename}
     */
    void rename(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        // Old and new names resolve in the same directory, with mArg as the new name: "out/a.tmp"
        // becomes "out/a.txt".
        client.rename(path + c.mFileName, path + c.mArg);
        check();
    }

    /**
     * Make directory in remote directory {@link SSH2SFTPClient#mkdir}
     *
     * @param c {@link SSHFTPCommand} is make command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#mkdir}
     * @throws IOException {@link SSH2SFTPClient#mkdir}
     */
    void mkdir(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        client.mkdir(path + c.mFileName, new SSH2SFTP.FileAttributes());
        check();
    }

    /**
     * Remove directory in remote directory {@link SSH2SFTPClient#rmdir}
     *
     * @param c {@link SSHFTPCommand} is the remove directory command
     * @throws SSH2SFTP.SFTPException {@link SSH2SFTPClient#rmdir}
     * @throws IOException {@link SSH2SFTPClient#rmdir}
     */
    void rmdir(SSHFTPCommand c) throws SSH2SFTP.SFTPException, IOException {
        String path = ((c.mFileDir == null) || "".equals(c.mFileDir)) ? "" : c.mFileDir + "/";
        client.rmdir(path + c.mFileName);
        check();
    }

    private void check() throws SSH2SFTP.SFTPException, IOException {
        // a lost or failed transport is reported as SFTPDisconnectException
        if (conn == null || conn.getTransport() == null) {
            // With no connection or transport there is nothing to inspect, so the call returns
            // normally.
            return;
        }
        SSH2Transport t = conn.getTransport();
        // The transport's event handler must be an SshEventAdapter, or this cast throws
        // ClassCastException.
        if (t == null || !t.isConnected() || ((SshEventAdapter) t.getEventHandler()).isFatalError()) {
            throw new SSH2SFTP.SFTPDisconnectException();
        }
    }

    boolean restart() {
        // Any failure is reported only as false; the exception is dropped.
        try {
            client.restart();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    void addAtWork() {
        synchronized (workLock) {
            atWork++;
        }
    }

    void removeAtWork() {
        synchronized (workLock) {
            atWork--;
        }
    }

    /**
     * Read under the same lock as the updates, so the count is consistent with them.
     */
    int channelsAtWork() {
        synchronized (workLock) {
            return atWork;
        }
    }

    /**
     * close the channel and the connection
     */
    void close() {
        // ok is cleared first, so isOk() is false even if terminate or disconnect throws.
        ok = false;
        client.terminate();
        if (conn != null) {
            // This assumes a set connection always has a transport. The reason sent is "Fatal
            // Error" even for a normal close.
            conn.getTransport().normalDisconnect("Fatal Error");
        }
    }

    void touch() {
        this.touched = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Endpoint ID: " + this.id;
    }

    boolean isOk() {
        return this.ok;
    }

    synchronized void setOk(boolean ok) {
        this.ok = ok;
    }

    long getTouched() {
        return this.touched;
    }

    long getCreateTime() {
        return this.createTime;
    }
}
