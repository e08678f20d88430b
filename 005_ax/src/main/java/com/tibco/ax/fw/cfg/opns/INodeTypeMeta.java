/*
 * Schema type for one interface directory level of a grammar, linked to its group; level 0 is the
 * root.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeDef;

public interface INodeTypeMeta extends IXsiTypeDef {
    public IProtocolGrammar getGrammar();

    public INodeTypesGroupMeta getParent();

    public String getDisplayName();

    //0-root level.
    public int getLevel();
}
