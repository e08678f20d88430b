package com.tibco.ax.fw.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>Place holder of {@link SODataSource}</p>
 */
public class NULDataSource extends SODataSource {

    public NULDataSource() {
    }

    /**
     * <p>Return a Store Connection</p>
     *
     * @return
     */
    public SOStore getConnection() {
        // Each call hands out a new NULStore; there is no pooling.
        return new NULStore();
    }

    /**
     * <p>Find and assign a Store Connection from pool (if applicable)</p>
     *
     * @param scope
     * @return
     */
    public SOStore getConnection(Object scope) {
        // The scope is ignored.
        return getConnection();
    }

    /**
     * Properties are ignored; there is nothing to set up.
     */
    public void realize(Properties props) {
    }

    public List listAllConnections(String implClass) {
        return new ArrayList();
    }
}

// EOF
