// Stand-in for the host class com.tibco.as.space.event.PutEvent.
package com.tibco.as.space.event;

public class PutEvent {
}
