// Stand-in for the Maverick SSH library's SshTransport (commercial, not on Maven Central): the byte streams to an SSH peer.
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SshTransport {
    String getHost();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
