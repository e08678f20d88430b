/*
 * Declares an empty interface with no supertype and no members.
 */
package com.tibco.ax.fw.cfg.common;

public interface IGenSmartRouteBase
{
}
