package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IContextItem;

import java.util.Map;

/**
 * Directory node holding child directories and operations, each returned as a raw map.
 */
public interface IInterfaceDir extends IInterfaceComponent, IContextItem {
    public INodeTypeMeta getNodeType();

    public boolean isLeaf();

    public Map getDirs();

    public IInterfaceDir addDir(String name);

    public IInterfaceDir getDirByName(String name);

    public void removeDirByName(String name);

    public Map getOperations();

    /**
     * Adds new operation.
     * @param type type of transaction
     * @param namePrefix prefix of the new operation name
     */
    public IOperationInfo addOperation(ITransactionTypeMeta type,
        String namePrefix);

    /**
     * Overload without a name prefix. The other addOperation lets the caller choose the prefix.
     */
    public IOperationInfo addOperation(ITransactionTypeMeta type);

    public IOperationInfo getOperationByName(String name);

    public void removeOperationByName(String name);
}
