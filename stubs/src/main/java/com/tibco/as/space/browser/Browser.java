// Stand-in for the data grid's com.tibco.as.space.browser.Browser: walks the tuples of a space that match a filter.
package com.tibco.as.space.browser;

import com.tibco.as.space.ASException;
import com.tibco.as.space.Tuple;

public interface Browser {
    /** The next tuple, or null when there is none. */
    Tuple next() throws ASException;

    void stop() throws ASException;
}
