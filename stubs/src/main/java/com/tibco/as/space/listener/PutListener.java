// Stand-in for the host class com.tibco.as.space.listener.PutListener.
package com.tibco.as.space.listener;

public interface PutListener {
}
