/*
 * Holds the partner profile store given at construction and returns it unchanged.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

public class V3Context {
	public V3Context(IPProfileStore ps){
		mPS = ps;
	}
	
	public IPProfileStore getProfileStore(){
		return mPS;
	}
	
	public IPProfileStore mPS;
};
