package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.impl.xi.ngix.IConstants;

import java.util.List;
import java.util.Map;

/**
 * Common base of IInterfaceDir and IOperationInfo in the interface tree.
 */
public interface IInterfaceComponent extends IStoreItem, IConstants {
    public void resetComponents();

    public boolean isEditable();

    public IProtocolGrammar getGrammar();

    /**
     * Declared without public but still public, as are all interface methods.
     */
    IInterfaceComponent getParentComponent();

    public String getPath();

    public int getLevel();

    public IInterfaceComponent[] getParentInterfaceComponents();

    /**
    * Returns map of properties: (property name, property value).
    * @return an protocol properties map object
    */
    public Map getProperties();

    public Map getOverriableProperties();

    /**
     * Collects components from the tree.
     */
    public void collect(List<IInterfaceComponent> col);

    /**
     * Tests if this component is of DIR kind i.e. a directory.
     * @return <code>true</code> if this is a dir, <code>false</code> otherwise.
     */
    public boolean isDir();
}
