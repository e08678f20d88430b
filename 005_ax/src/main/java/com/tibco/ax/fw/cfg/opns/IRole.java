/*
 * Context item linking a role to its protocol grammar and a service string that is set explicitly
 * or through the no-argument setService.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IContextItem;

public interface IRole extends IContextItem {
    /**
     * Returns protocol grammar.
     */
    public IProtocolGrammar getGrammar();

    public String getService();

    public void setService(String sv);

    public void setService();
}
