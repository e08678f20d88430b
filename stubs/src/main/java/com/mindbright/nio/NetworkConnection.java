// Stand-in for MindTerm's NetworkConnection (not on Maven Central): the connected socket an SSH transport runs over.
package com.mindbright.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class NetworkConnection {
    private final Socket mSocket;

    public NetworkConnection(Socket socket) {
        mSocket = socket;
    }

    public static NetworkConnection open(String host, int port) throws IOException {
        return new NetworkConnection(new Socket(host, port));
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        mSocket.setTcpNoDelay(on);
    }

    public void setSoTimeout(int timeout) throws SocketException {
        mSocket.setSoTimeout(timeout);
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
