/*
 * Gives common-store access over an SOStore. Its lock methods pass straight to the inherited
 * helper, and the uploaded-file, item-constraint and query catalogs are store properties fetched
 * by fixed key and cast. Objects are found by oid only after a cheap check on the oid's form and
 * type.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.ICommonStore;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IItemConstraintCatalog;
import com.tibco.ax.fw.cfg.common.IQueryCatalog;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.store.SOStore;

import org.apache.commons.lang.StringUtils;

/**
 * Common store helper giving access to the store catalogs and to objects by oid.
 */
public class OmCSHelper extends OmHelper implements ICommonStore
{

    /**
     * CID constant identifying this helper.
     */
    public static final String CID = "csHelper";

    public OmCSHelper(SOStore store){ super(store); }
    
    public void lockForDelete(IContextItem context) {
    	super.lockForDelete(context);
    }
    
    public IContextItem lockForEdit(IContextItem context) {
    	return super.lockForEdit(context);
    }
    
    public IUploadedFileCatalog getUploadedFileCatalog() {
    	// Each catalog is a store property under a fixed key; a value of another type makes the
    	// cast throw ClassCastException.
    	return (IUploadedFileCatalog)(sos().getProperty("UploadedFileCatalog"));
    }
    public IItemConstraintCatalog getItemConstraintCatalog() {
    	return (IItemConstraintCatalog)(sos().getProperty("ItemConstraintCatalog"));
    }
    public IQueryCatalog getQueryCatalog() {
    	return (IQueryCatalog)(sos().getProperty("QueryCatalog"));
    }
    
    /**
     * Returns null for a blank oid, an oid without "?", an oid whose type part the default model
     * does not know, or when that check throws; only otherwise is the store searched. For example,
     * "abc" returns null with no store lookup.
     */
    public IStoreItem getObjectByOid(String oid ) {
    	if (StringUtils.isBlank( oid ))
    		return null;
    	try {
    		// quick check for type before looking up the object
    		if( oid.indexOf( "?" ) < 0 )
    			return null;
    		MUserDefined ud = MModel.dft().getTypeByName(MUtil.splitOidGetType(oid));
    		if (ud == null)
    			return null;
    	} catch( Exception e ) {
    		return null;
    	}
    	return (IStoreItem) sos().findObjectByOid( oid );
    }

}
