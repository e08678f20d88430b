/*
 * Callback that receives a factory object and the list of freshly loaded entities; it is
 * registered on a QSelect through setSyncNew.
 */
package com.tibco.ax.fw.store;

import com.tibco.ax.fw.model.MDynaObj;

import java.util.List;

public interface ISyncNewCallback {
    public abstract void onLoad(MDynaObj factory, List freshEntities);
}

// EOF
