package com.tibco.ax.fw.runtime.transport.file;

/**
 * The object that an outbound FILE custom script works with: values are handed to the script and
 * read back under fixed keys.
 */
public interface FILEClient {

    void put(String keyName, Object value);

    Object get(String keyName);

    String getUserStatusCode();

    String getUserStatusMsg();
}
