package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;

/**
 * Provides a categorization of the Partner with regard to roles Partners play in Supply Chains.
 * For Supply Chain purposes, Partners generally play two roles: Buyers and Sellers.  Partner
 * Classification Codes allow for more granularity in defining these roles.  This implementation
 * does not apply any inherent meaning among the values; Enumerated values define the specifics as to
 * what roles and codes are valid for the given implementation.
 *
 *
 * @see IPartnerCCodeCatalog
 */
public interface IPartnerCCode extends IContextItem
{
}
