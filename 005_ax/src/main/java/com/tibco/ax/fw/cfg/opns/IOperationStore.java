/*
 * Store for protocol configuration: plugins by name, the protocol grammars they provide, and per
 * operation-type interface directory trees whose top-level branches are added, fetched and removed
 * by name. Configuration comes in through imp, from a DOM element or a ConfigIX, and goes out
 * through exp, which can also take a map of dependent objects.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.ConfigIX;

import java.util.Map;

import org.w3c.dom.Element;

public interface IOperationStore extends IStore {
    public Map getPlugins();

    public IPluginInfo addPlugin(String name);

    public IPluginInfo getPluginByName(String name);

    public void removePluginByName(String name);

    public IProtocolGrammar getGrammarByName(String name);

    public Map getCompleteSetOfInstalledGrammars();

    public Map getCompleteSetOfGrammars();

    public Map getCompleteSetOfGrammarsForLog();

    public IInterfaceDir getInterfaceRootDir(String operationType);

    public Map getInterfaceBranches(String operationType);

    public IInterfaceDir getInterfaceBranch(String operationType, String name);

    public IInterfaceDir addInterfaceBranch(String operationType, String name);

    public void removeInterfaceBranchByName(String operationType, String name);

    /**
     * Removes a branch given the directory object itself, unlike the method above, which takes an
     * operation type and a name.
     */
    public void removeInterfaceBranch(IInterfaceDir dir);

    public void imp(Element elt, IDesc desc) throws B2BException;

    public void imp(ConfigIX ciX, IDesc desc) throws B2BException;

    public void exp(ConfigIX pCiX) throws B2BException;

    public void exp(ConfigIX ciX, Map<String, String> dependentObjectList)
        throws B2BException;
}
