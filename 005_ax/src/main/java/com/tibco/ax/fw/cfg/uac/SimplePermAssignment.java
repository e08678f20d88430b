/*
 * Holds a standalone copy of a permission assignment: five nullable Boolean flags for create,
 * read, update, delete and audit-log reading, plus a target oid, a target type and an optional
 * user. The two copy constructors fill these from either a merged or a plain assignment. can and
 * setPerm route a BCUACAction to its matching flag, and a separate map records per-action direct
 * access. Store-item methods throw RuntimeException("Unsupported"), the exp methods return null,
 * and imp does nothing.
 */
package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

/**
 * Wraps an instance of the <code>IMergedPermAssignment</code> interface
 * into a simple class that does not require a store reference.  
 *
 */
public class SimplePermAssignment
    implements IMergedPermAssignment
{
	/**
	 * The flags are Boolean rather than boolean, so an unset flag stays null and every getter
	 * (canCreate, can and the rest) passes that null on to the caller.
	 */
	private Boolean create;
	private Boolean delete;
	private Boolean update;
	private Boolean read;
	private Boolean readAuditLog;
	private String targetOid;
	private String targetType;
	private IUser user;
	/**
	 * Records direct access per action, and only setDirectAccess writes it; an action with no
	 * entry reads as false in isDirectAccess.
	 */
	Map<BCUACAction,Boolean> map = new HashMap<BCUACAction,Boolean>();
	
	public SimplePermAssignment( ) { } 
	
	/**
	 * Loops over BCUACAction.getActions() and copies the flag and direct-access value of each
	 * action. An action outside the five handled by setPerm makes setPerm throw. A null from
	 * perm.can(act) is stored as null, and the user is not copied.
	 */
	public SimplePermAssignment(IMergedPermAssignment perm)
	{
		for(BCUACAction act: BCUACAction.getActions()){
			this.setPerm(perm.can(act), act);
			this.setDirectAccess(act, perm.isDirectAccess(act));
		}
		this.setTargetOid( perm.getTargetOid( ) );
		this.setTargetType( perm.getTargetType( ) );
	}
	
	/**
	 * Copies only the five flags and the target, leaving the direct-access map empty, so
	 * isDirectAccess returns false for every action; the user stays null.
	 */
	public SimplePermAssignment( IPermAssignment perm )
	{
		this.setRead( perm.canRead( ) );
		this.setUpdate( perm.canUpdate( ) );
		this.setDelete( perm.canDelete( ) );
		this.setCreate( perm.canCreate( ) );
		this.setReadAuditLog( perm.canReadAuditLog( ) );
		this.setTargetOid( perm.getTargetOid( ) );
		this.setTargetType( perm.getTargetType( ) );
	}
	
	public void setUser(IUser user){
		this.user = user;
	}
	
	public IUser getUser(){
		return this.user;
	}
	
	/**
	 * Returns false when the action has no entry; for example, after the IPermAssignment
	 * constructor, isDirectAccess(READ) is false. Stored values come from an autoboxed primitive,
	 * so a present entry is never null.
	 */
	public boolean isDirectAccess(BCUACAction act) {
		return map.get(act)==null?false:map.get(act);
	}
	
	public void setDirectAccess(BCUACAction act,boolean access){
		map.put(act, access);
	}
	
	/**
	 * Compares with ==, so only the five constants listed map to a flag. Any other action throws
	 * with its getPosStr() text, and a null act fails on that getPosStr() call.
	 */
	public Boolean can(BCUACAction act){
		if(act==BCUACAction.CREATE){
			return create;
		}else if(act==BCUACAction.UPDATE){
			return update;
		}else if(act==BCUACAction.DELETE){
			return delete;
		}else if(act==BCUACAction.READ){
			return read;
		}else if(act==BCUACAction.READAUDITLOG){
			return readAuditLog;
		}else{
			throw new RuntimeException("Unknown UAC action: "+act.getPosStr());
		}
	}
	
	public Boolean canCreate()
    {
	    return create;
	}
	
	public Boolean canDelete()
    {
	    return delete;
	}
	
	public Boolean canRead()
    {
	    return read;
	}
	
	public Boolean canUpdate()
    {
	    return update;
	}

	public Boolean canReadAuditLog()
    {
	    return readAuditLog;
	}
	
	/**
	 * This getter and the other store and naming accessors below throw instead of answering,
	 * because the wrapper keeps no store reference.
	 */
	public String getPermissionType()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getTargetOid()
    {
	    return targetOid;
	}
	
	public String getTargetName()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getTargetType()
    {
	    return targetType;
	}
	
	public void setCreate(Boolean allow)
    {
		this.create = allow;
	}
	
	public void setDelete(Boolean allow)
    {
		this.delete = allow;
	}
	
	public void setRead(Boolean allow)
    {
		this.read = allow;
	}
	
	public void setReadAuditLog(Boolean allow)
    {
		this.readAuditLog = allow;
	}
	
	public void setTargetOid(String targetOid)
    {
		this.targetOid = targetOid;
	}
	
	public void setTargetType(String targetType)
    {
		this.targetType = targetType;
	}
	
	public void setUpdate(Boolean allow)
    {
		this.update = allow;
	}
	
	/**
	 * Write-side mirror of can(), with the same five branches and the same exception for other
	 * actions; note that the value comes before the action here, the reverse of setDirectAccess.
	 */
	public void setPerm(Boolean allow, BCUACAction act){
		if(act==BCUACAction.CREATE){
			create = allow;
		}else if(act==BCUACAction.UPDATE){
			update = allow;
		}else if(act==BCUACAction.DELETE){
			delete = allow;
		}else if(act==BCUACAction.READ){
			read = allow;
		}else if(act==BCUACAction.READAUDITLOG){
			readAuditLog = allow;
		}else{
			throw new RuntimeException("Unknown UAC action: "+act.getPosStr());
		}
	}
	
	public IStoreItem getContainer()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getDescription()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getDisplayName()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public IStore getItemStore()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public Date getLastModified()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getName()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getOidAsString()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String getRepositoryPath()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public Object getValue(String attr)
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public boolean isPersistent()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	
	public boolean isReadOnly()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public void rename(String name)
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public void setDescription(String desc)
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public void setDisplayName(String name)
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public void setValue(String attr, Object value)
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public String toDetailedString()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public void undo()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	/**
	 * None of the export overloads builds an element; each returns null, so a caller gets no XML
	 * from this object.
	 */
	public Element exp()
      throws B2BException
    {
	    return null;
	}
	
	public Element exp(Element parent)
      throws B2BException
    {
	    return null;
	}
	
	public Element exp(Element parent, XDesc descr)
      throws B2BException
    {
	    return null;
	}
	
	/**
	 * Reads nothing from the reader and changes no field.
	 */
	public void imp(XMLStreamReader reader, IDesc descr)
      throws B2BException
    {
	    // no op
	}
	public String getAction()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public IStoreItem getTarget()
    {
	    throw new RuntimeException( "Unsupported" );
	}
	
	public void SetAction(String Action)
    {
	    throw new RuntimeException( "Unsupported" );
	}
}
