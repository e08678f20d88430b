/*
 * Schema type definition for partner bindings, linked back to its protocol grammar.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IXsiTypeDef;

public interface IPartnerBindingsMeta extends IXsiTypeDef {
    public IProtocolGrammar getGrammar();
}
