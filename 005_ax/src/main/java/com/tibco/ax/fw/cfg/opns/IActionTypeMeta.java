/*
 * Schema type definition for an action, adding a display name and its document exchange direction.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeDef;

public interface IActionTypeMeta extends IXsiTypeDef {
    @Override
    public String getName();

    public String getDisplayName();

    public BCDocExDirection getDirection();
}
