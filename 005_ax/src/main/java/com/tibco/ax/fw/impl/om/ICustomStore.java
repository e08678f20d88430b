/*
 * A store of OmContextItem objects keyed by a class id; within one class id an item can be looked
 * up or removed either by its name or by its oid.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStore;

import java.util.Map;

public interface ICustomStore extends IStore {

	public void addObject(OmContextItem object);

	public void removeObjectByName(String aClassId, String aName);

	public void removeObjectByOid(String aClassId, String anOid);

	public Map getObjects(String aClassId);

	public IContextItem getObjectByOid(String aClassId, String anOid);

	public IContextItem getObjectByName(String aClassId, String aName);

}
