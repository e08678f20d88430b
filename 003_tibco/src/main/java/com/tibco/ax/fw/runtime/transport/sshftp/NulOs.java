package com.tibco.ax.fw.runtime.transport.sshftp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * NUL {@link OutputStream}
 */
public class NulOs extends OutputStream {

    /*
     * (non-Javadoc)
     *
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
    }

}
