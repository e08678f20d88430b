// Stand-in for the data grid's com.tibco.as.space.listener.PutListener: told of each put into a space it listens to.
package com.tibco.as.space.listener;

import com.tibco.as.space.event.PutEvent;

public interface PutListener {
    void onPut(PutEvent event);
}
