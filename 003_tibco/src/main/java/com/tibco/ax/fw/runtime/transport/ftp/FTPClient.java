package com.tibco.ax.fw.runtime.transport.ftp;

/**
 * FTP client interface
 */
public interface FTPClient {

    FTPReply connect();

    void disconnect();
}
