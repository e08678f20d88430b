/*
 * Adds, removes and looks up store items of any model type named by a moniker, through the store
 * returned by sos. Lookups resolve the moniker to a type in the default MModel and query on a
 * single property: oid for getObjectByOid, nid for getObjectByName. Removal first runs such a
 * lookup and then locks the found item for delete, so a missing item is a silent no-op.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;

import java.util.Map;

public class OmCustomHelper extends OmHelper implements ICustomStore {

  public static final String CID = "customHelper";

  public OmCustomHelper(SOStore store) {
    super(store);
  }

  /**
   * @see ICustomStore#addObject(OmContextItem)
   */
  public void addObject(OmContextItem item) {
    // Binds the item to the store's session, runs its creation hook, and then locks it for edit,
    // in that order.
    item.bind(sos().ss());
    item.onCreate();
    lockForEdit(item);
  }

  /**
   * @see ICustomStore#removeObjectByName(String, String)
   */
  public void removeObjectByName(String moniker, String name) {
    IContextItem item = getObjectByName(moniker, name);
    if (item != null) {
      lockForDelete(item);
    }
  }

  public void removeObjectByOid(String moniker, String oid) {
    IContextItem item = getObjectByOid(moniker, oid);
    if (item != null) {
      lockForDelete(item);
    }
  }

  /**
   * @see ICustomStore#getObjects(java.lang.String)
   */
  public Map getObjects(String moniker) {
    MUserDefined ud = MModel.dft().getTypeByName(moniker);
    return sos().findObjects(ud);
  }

  /**
   * @see ICustomStore#getObjectByOid(java.lang.String, java.lang.String)
   */
  public IContextItem getObjectByOid(String moniker, String oid) {
    // A null oid returns null at once, without building a query.
    if (oid == null) {
      return null;
    }
    MUserDefined ud = MModel.dft().getTypeByName(moniker);
    MProperty p1 = ud.getPropertyByName("oid");
    QSelect qry = sos().createQuery();
    QSelector sel = qry.and();
    // The query is an AND with a single condition: the type's oid property equals the given oid.
    sel.add(p1, oid);
    return (IContextItem) sos().findObjectBy(ud, qry);
  }

  /**
   * @see ICustomStore#getObjectByName(java.lang.String, java.lang.String)
   */
  public IContextItem getObjectByName(String moniker, String alias) {
    // A null alias returns null before the type is resolved or any query is built.
    if (alias == null) {
      return null;
    }
    MUserDefined ud = MModel.dft().getTypeByName(moniker);
    MProperty p1 = ud.getPropertyByName("nid");
    QSelect qry = sos().createQuery();
    QSelector sel = qry.and();
    sel.add(p1, alias);
    return (IContextItem) sos().findObjectBy(ud, qry);
  }

}
