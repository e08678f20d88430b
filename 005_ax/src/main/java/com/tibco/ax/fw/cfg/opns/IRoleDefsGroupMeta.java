/*
 * Marker subtype of a schema type list definition for role definitions; it adds no members.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;

public interface IRoleDefsGroupMeta extends IXsiTypeListDef {
}
