/*
 * Base for permission assignment items that store, for one target, an action string plus the
 * target's type and oid. Each action is marked in that string by a positive or negative marker
 * from BCUACAction. can reads a tri-state value from the string and setPerm edits it; the
 * per-action getters and setters all route through these two. getTarget resolves the target oid
 * with a store query while user-access checks are switched off, and getTargetName and
 * getDisplayName build on it.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.uac.BCUACAction;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.IPermAssignment;
import com.tibco.ax.fw.impl.db.DbRepository;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

public abstract class OmPermAssignment extends OmStoreItem implements IPermAssignment
{
	public static final String ACTION = "action";
	public static final String TARGETTYPE = "targetType";
	public static final String TARGETOID = "targetOid";

	public OmPermAssignment(String moniker)
	{
		super(moniker);
	}
	public OmPermAssignment(OmStoreItem parent, String moniker, String alias)
	{
		super(parent, moniker, alias);
	}
	/**
	 	 Gets the specific permission assignment to this action.
	  @return null if not set, true if set and true or false if set and negated

	 	*/
	public Boolean can(BCUACAction act)
	{
		Boolean val;
		String action;
		// With no action string stored, every action reads as unset (null).
		action = getValueAsString(ACTION);
		if (action == null)
			return null;
		// The positive marker wins: if both markers are present the result is TRUE, and it is
		// FALSE only when just the negative one is found. Matching is plain substring containment.
		val = action.contains(act.getPosStr()) ? Boolean.TRUE : null;
		val = (val == null) ? (action.contains(act.getNegStr()) ? Boolean.FALSE : null) : val;
		return val;
	}
	public Boolean canCreate()
	{
		return can(BCUACAction.CREATE);
	}
	public Boolean canRead()
	{
		return can(BCUACAction.READ);
	}
	
	public Boolean canReadAuditLog()
	{
		return can(BCUACAction.READAUDITLOG);
	}

	
	public Boolean canDelete()
	{
		return can(BCUACAction.DELETE);
	}
	public Boolean canUpdate()
	{
		return can(BCUACAction.UPDATE);
	}

	public void setCreate(Boolean allow)
	{
		setPerm(allow, BCUACAction.CREATE);
	}
	public void setRead(Boolean allow)
	{
		setPerm(allow, BCUACAction.READ);
	}
	
	public void setReadAuditLog(Boolean allow)
	{
		setPerm(allow, BCUACAction.READAUDITLOG);
	}
	
	public void setPerm(Boolean newAllow, BCUACAction act)
	{
		Boolean oldAllow;
		String yes, no, action;
		// Cases: if unset, a non-null new value appends its marker; if set and the new value is
		// null, the old marker is removed; if set and different, the markers are swapped. Example:
		// with a positive READ stored, setRead(FALSE) replaces the positive read marker with the
		// negative one.
		oldAllow = can(act);
		yes = act.getPosStr();
		no = act.getNegStr();
		action = getValueAsString(ACTION);
		if (action == null)
			action = "";
		if (oldAllow == null)
		{
			if (newAllow != null)
				action += newAllow ? yes : no;
		}
		else if (newAllow == null)
			action = action.replace(oldAllow ? yes : no, "");
		else if (oldAllow != newAllow)
			action = action.replace(oldAllow ? yes : no, newAllow ? yes : no);
		// The action value is written back even when nothing changed.
		setValueByName(ACTION, action);
	}

	public void setDelete(Boolean allow)
	{
		setPerm(allow, BCUACAction.DELETE);
	}
	public void setUpdate(Boolean allow)
	{
		setPerm(allow, BCUACAction.UPDATE);
	}
	public String getTargetType()
	{
		return getValueAsString(TARGETTYPE);
	}
	public void setTargetType(String ttype)
	{
		setValue(TARGETTYPE, ttype);
	}
	public String getTargetOid()
	{
		return getValueAsString(TARGETOID);
	}
	public void setTargetOid(String tOid)
	{
		setValue(TARGETOID, tOid);
	}
	public String getDisplayName()
	{
		// Returns an empty string, not null, when either the type or the resolved name is missing.
		if (getTargetType() != null && getTargetName() != null)
			return getTargetType() + ":" + getTargetName();
		return "";
	}
	/**
	 	 Gets the name of the target for the permission assignment.

	 	*/
	public String getTargetName()
	{
		String oid = getTargetOid();
		if (oid == null)
			return null;
		else if ("ALL".equals(oid))
			return "ALL";
		else
		{
			IStoreItem target = getTarget();
			return (target == null) ? null : target.getDisplayName();
		}
	}
	/**
	 	 Gets the actual target for the permission assignment.

	 	*/
	public IStoreItem getTarget()
	{
		String oid = getTargetOid();
		if (oid == null)
			return null;
		else if ("ALL".equals(oid))
			return null;
		else
		{
			DbRepository repo = (DbRepository) ss();
			IUserAuthContext uac = repo.getUAC();
			MDynaObj item = null;
			// User-access checks are switched off so the lookup finds the target regardless of the
			// current user's rights. The finally block switches them back on even if the query
			// throws.
			if (uac != null)
				uac.switchOffUACCheck();
			try
			{
				String type = getTargetType();
				// The target type names a model type, and the item is fetched by matching that
				// type's oid property.
				MUserDefined ud = MModel.dft().getTypeByName(type);
				QSelect query = repo.getStore().createQuery();
				QSelector select = query.and();
				select.add(ud.getPropertyByName("oid"), oid);
				item = repo.getStore().findObjectBy(ud, query);
			}
			finally
			{
				if (uac != null)
					uac.switchOnUACCheck();
			}
			return (IStoreItem) item;
		}
	}
	public static String combineTarget(String toid, BCUACTargetType ttype)
	{
		// Joins the target oid and the type's getType() string with an underscore, in that order.
		return toid + "_" + ttype.getType();
	}
	public String getAction()
	{
		return getValueAsString(ACTION);
	}
	public void SetAction(String action)
	{
		setValue(ACTION, action);
	}

}
