/*
 * Declares no members, so implementing it adds only a type marker.
 */
package com.tibco.plugin.ax.bc.transports;

public interface IB2BTransport {
// NOOP
}
