package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Describes a message by the values that identify it (such as its file name, size and date); a
 * recovery identifier is derived from them.
 */
public interface MsgDescriptor {

	public String[] getDescriptors();
}
