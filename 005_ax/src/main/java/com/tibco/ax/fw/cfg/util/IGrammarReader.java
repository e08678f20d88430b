package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Reader that can read biz protocol grammar definitions from various sources.
 * Returns the loaded protocol grammar.
 *  
 */
public interface IGrammarReader{
    /**
     * Each overload returns the loaded grammar for the given plugin info. They differ only in the
     * source type.
     */
    IProtocolGrammar read(IPluginInfo pluginInfo, File grammarFile);

	IProtocolGrammar read(IPluginInfo pluginInfo, URL source);

	IProtocolGrammar read(IPluginInfo pluginInfo, InputStream source);
}
