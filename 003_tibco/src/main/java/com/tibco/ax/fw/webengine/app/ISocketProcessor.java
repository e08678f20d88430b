package com.tibco.ax.fw.webengine.app;

import java.net.Socket;
import java.util.HashMap;

/**
 * Interface to abstract out processing of inbound data.
 * 
 */

public interface ISocketProcessor {

    /**
     * prop is a raw HashMap. The caller sets its keys and value types.
     */
    public void processData(Socket s, HashMap prop);
}
