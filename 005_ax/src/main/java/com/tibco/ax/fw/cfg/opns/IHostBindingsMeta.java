/*
 * Marker subtype of a schema type definition for host bindings; it adds no members.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeDef;

public interface IHostBindingsMeta extends IXsiTypeDef {
}
