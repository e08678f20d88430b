/*
 * Groups the action types of one transaction type, readable as an array or looked up by name.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;

public interface IActionTypesGroupMeta extends IXsiTypeListDef {
    public ITransactionTypeMeta getParent();

    public IActionTypeMeta[] getActions();

    public IActionTypeMeta getActionByName(String name);
}
