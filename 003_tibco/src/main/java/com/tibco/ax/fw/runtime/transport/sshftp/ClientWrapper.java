/*
 * Holds an SFTP client together with the SSH connection it runs over, so both can be passed around
 * as one value.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.ssh2.SSH2Connection;
import com.mindbright.ssh2.SSH2SFTPClient;

class ClientWrapper {
    protected SSH2SFTPClient client;
    protected SSH2Connection connection;

    protected ClientWrapper(SSH2SFTPClient cl, SSH2Connection conn) {
        client = cl;
        connection = conn;
    }
}
