/*
 * Contract for objects offering a retry hook, a settable XiNode reply and clearing.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.xml.datamodel.XiNode;

public interface NotifyTarget {
    public void canTry();
    public void setReply(XiNode reply);
    public XiNode getReply();
    public void clear();
}
