/*
 * Node types of a grammar, reachable as an array, by name or by level, with getSize giving their
 * count.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;

public interface INodeTypesGroupMeta extends IXsiTypeListDef {
    public INodeTypeMeta[] getNodes();

    public INodeTypeMeta getNodeTypeByName(String name);

    public INodeTypeMeta getNodeTypeByLevel(int level);

    public int getSize();
}
