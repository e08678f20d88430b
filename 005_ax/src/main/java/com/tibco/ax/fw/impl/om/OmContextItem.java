/*
 * Abstract base for context items that adds no state of its own; each constructor forwards to the
 * matching OmStoreItem constructor.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IContextItem;

public abstract class OmContextItem extends OmStoreItem implements IContextItem {

  protected OmContextItem(String qMoniker) {
    super(qMoniker);
  }

  protected OmContextItem(OmStoreItem parent, String aMoniker, String aName) {
    super(parent, aMoniker, aName);
  }

  protected OmContextItem(String aMoniker, String aName) {
    super(aMoniker, aName);
  }

}
