package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IContextItem;

import java.io.InputStream;
import java.util.Map;

/**
 * A plugin holds protocol properties, an I18N bundle string and its grammars. The activation flag
 * lives on the plugin itself.
 */
public interface IPluginInfo extends IContextItem {
    public void setActivated(boolean yesno);

    public boolean isActivated();

    public IProtocolProperties getProtocolProperties();

    public String getI18NBundles();

    public Map getGrammars();

    /**
     * Creates a grammar within this plugin under the given name.
     */
    public IProtocolGrammar addGrammar(String name);

    public IProtocolGrammar getGrammarByName(String name);

    /**
    * Saves or updates the properties archive in the repository.
    * This file contains the protocol main properties that are used
    * to generate the main property form to edit them.
    * @param file the properties archive
    * @param fullOverrideProps true to override all stored properties,
    * false to keep created properties
    */
    public void saveOrUpdateProperties(InputStream file,
        boolean fullOverrideProps);
}
