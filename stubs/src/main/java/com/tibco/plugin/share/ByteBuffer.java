// Stand-in for the host class com.tibco.plugin.share.ByteBuffer.
package com.tibco.plugin.share;

public class ByteBuffer {
}
