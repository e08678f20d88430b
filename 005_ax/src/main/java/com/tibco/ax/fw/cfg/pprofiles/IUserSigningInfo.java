package com.tibco.ax.fw.cfg.pprofiles;

/**
 * IUserSigningInfo
 * Security information which applies to signing of outbound requests
 * to a Trading Partner 
 * 
 *
 */
public interface IUserSigningInfo extends ISecurityInfo {

}
