package com.tibco.ax.fw.cfg.pprofiles;

/**
 * ISigningInfo
 * 
 * This interface represents the signing information for 
 * a given partner.
 * 
 *
 */
public interface ISigningInfo extends ISecurityInfo {

}
