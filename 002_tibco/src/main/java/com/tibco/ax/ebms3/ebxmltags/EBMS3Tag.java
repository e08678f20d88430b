/*
 * Marker type with no methods, serializable, passed to EBMS3Message.marshal.
 */
package com.tibco.ax.ebms3.ebxmltags;

public interface EBMS3Tag extends java.io.Serializable {
}
