/*
 * Holds five permission flags as Boolean fields, read and written through plain getter and setter
 * pairs with no checks or defaults. It is Serializable with a fixed serialVersionUID.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import java.io.Serializable;

public class MappedPermSettings implements IPermSettings, Serializable {

	/**
	 * A fixed version number lets streams written earlier still deserialize after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 7330661599245630014L;

	/**
	 * Every flag starts as null and stays null until its setter runs. A caller that unboxes a canX
	 * result straight into a boolean gets a NullPointerException for an unset flag.
	 */
	protected Boolean mbCanCreate;
	protected Boolean mbCanRead;
	protected Boolean mbCanUpdate;
	protected Boolean mbCanDelete;
	protected Boolean mbCanReadLogReport;

	/**
	 * Returns the stored object unchanged, including null, and the other getters do the same.
	 */
	public Boolean canCreate() {
		return mbCanCreate;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#canDelete()
	 */
	public Boolean canDelete() {
		return mbCanDelete;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#canRead()
	 */
	public Boolean canRead() {
		return mbCanRead;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#canReadLogReport()
	 */
	public Boolean canReadLogReport() {
		return mbCanReadLogReport;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#canUpdate()
	 */
	public Boolean canUpdate() {
		return mbCanUpdate;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#setCanCreate(java.lang.Boolean)
	 */
	public void setCanCreate(Boolean b) {
		mbCanCreate = b;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#setCanDelete(java.lang.Boolean)
	 */
	public void setCanDelete(Boolean b) {
		mbCanDelete = b;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#setCanRead(java.lang.Boolean)
	 */
	public void setCanRead(Boolean b) {
		mbCanRead = b;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#setCanReadLogReport(java.lang.Boolean)
	 */
	public void setCanReadLogReport(Boolean b) {
		mbCanReadLogReport = b;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPermSettings#setCanUpdate(java.lang.Boolean)
	 */
	public void setCanUpdate(Boolean b) {
		mbCanUpdate = b;
	}

}
