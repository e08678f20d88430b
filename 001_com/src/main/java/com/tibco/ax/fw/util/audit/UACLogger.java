/*
 * UACLogger buffers audit-trail records in memory for changes made to repository objects and later
 * writes them out in one batch. Callers report deletions, property changes and context-item
 * actions through the append methods. Each report passes through system-property switches, a
 * per-thread switch, the lock state of the enclosing context item, the association's audit flag
 * and the context item's type. It is then folded into one LogRecord per object and action, whose
 * LogRecordDetail children hold old and new values. Blob-valued properties are parsed as
 * OmXsiTypeDef documents and diffed recursively. apply() hands the pending list to UACLogDBWriter
 * and clears it, while undo() drops the entries for one object and its descendants, or all of
 * them.
 */
package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEmailMoniker;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizContact;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDocExchange;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.impl.om.OmGroupPermAssignment;
import com.tibco.ax.fw.impl.om.OmItemCatalog;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSchdTransmission;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUserGroupAssignment;
import com.tibco.ax.fw.impl.om.OmUserPermAssignment;
import com.tibco.ax.fw.impl.om.OmXsiTypeDef;
import com.tibco.ax.fw.model.MDynaObj;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Each instance is bound to one repository: its UAC supplies the user of every record, its cookie
 * is stored on each record, and its stores resolve display names and grammar metadata.
 */
public class UACLogger implements IUACLogger {
	private final static boolean IS_DEBUG = false;
	
	@Override
	public void debug( String msg ) {
		// The verbose-trace property must be exactly "true" (case-sensitive), and it is read again
		// on every call, so tracing can be toggled at runtime.
		if( isDebug() ) 
			System.out.println( "[UACLogger.DEBUG]: " + msg );
	}
		
	/**
	 * Read on every isLogTrailEnabled call. The default "true" keeps the trail on unless the
	 * property is set to something other than "true", ignoring case.
	 */
	public final static String IS_UAAT_ENABLED_PROPERTY = "bc.uaclogtrail.enabled";
	public final static String IS_UAAT_ENABLED_DEFAULT = "true";
	// used to enable/disable verbose logging in console and standard output
	public final static String IS_VERBOSETRACE_ENABLED_PROPERTY = "bc.uaclogtrail.verboseTrace.enabled";
	
	/**
	 * When "true", needUAATonItem also accepts context item types from UACLogDBReader's second
	 * type list. The default is off.
	 */
	public final static String IS_UAAT_ENABLED4ALL_PROPERTY = "bc.uaclogtrail.enabled4All";
	public final static String IS_UAAT_ENABLED4ALL_DEFAULT = "false";
		
	private boolean isDebug() {
		return "true".equals( System.getProperty( IS_VERBOSETRACE_ENABLED_PROPERTY, "false" ) );
	}
	
	// values stored in the IS_INTERNAL field of a log record
	private static final Integer IS_INTERNAL = new Integer( 1 );
	/**
	 * The IS_INTERNAL record field is compared with equals against these boxed values, so object
	 * identity does not matter.
	 */
	private static final Integer ISNOT_INTERNAL = new Integer( 0 );
		
	/**
	 * Cached copies of the switches for the constructor's trace. isLogTrailEnabled and
	 * isLogTrailEnabled4All overwrite them with fresh reads on every check.
	 */
	private String isLogEnabled = null;
	private String isLogEnabled4All = null;
	/**
	 * Per-thread nesting counter that starts at 0. switchOffUACLogger decrements it and
	 * switchOnUACLogger increments it, and logging is on while it is zero or more. Calls must be
	 * paired: two offs and then one on leave -1, so logging is still off.
	 */
	private ThreadLocal<Integer> switchContext = new ThreadLocal<Integer>();
	
	/**
	 * Initialises the counter lazily to 0, so every thread starts with the logger switched on.
	 */
	private Integer getUACLoggerSwitchStatus() {
		Integer val = switchContext.get();
		if( val == null ) {
			val = new Integer( 0 );
			switchContext.set( val );
		}
		return val;
	}
	
	/**
	 * Counts any value of 0 or more as on, so an extra switch-on (counter 1) lets one later
	 * switch-off still leave logging on.
	 */
	public boolean isUACLoggerSwitchedOn() {
		return getUACLoggerSwitchStatus().intValue() >= 0;
	}

	/**
	 * A fresh boxed Integer is stored each time, because Integer is immutable.
	 */
	public void switchOffUACLogger() {
		Integer val = getUACLoggerSwitchStatus();
		switchContext.set( val = new Integer( val.intValue() - 1 ) );
	}

	public void switchOnUACLogger() {
		Integer val = getUACLoggerSwitchStatus();
		switchContext.set( val = new Integer( val.intValue() + 1 ) );
	}
	
	
	/**
	 * Per-thread internal-mode counter with the opposite polarity to switchContext:
	 * setInternalMode decrements it and the thread is internal while it is below 0. Set, set,
	 * reset leaves -1, so the thread is still internal.
	 */
	private ThreadLocal<Integer> internalModeContext = new ThreadLocal<Integer>();

	public void setInternalMode() {
		Integer val = getInternalModeVal();
		internalModeContext.set( val = new Integer( val.intValue() - 1 ) );
	}

	public void resetInternalMode() {
		Integer val = getInternalModeVal();
		internalModeContext.set( val = new Integer( val.intValue() + 1 ) );
	}

	/**
	 * The result feeds the IS_INTERNAL field of new records and decides whether
	 * appendLogForSetValue downgrades an existing record to not internal.
	 */
	public boolean isInternalMode() {
		return getInternalModeVal().intValue() < 0;
	}

	/**
	 * Initialises the counter lazily to 0, so a thread starts outside internal mode.
	 */
	private Integer getInternalModeVal() {
		Integer val = internalModeContext.get();
		if( val == null ) {
			val = new Integer( 0 );
			internalModeContext.set( val );
		}
		return val;
	}
		
	/**
	 * Pending records in insertion order, owned by this instance. findPrimaryItem scans it from
	 * the end, removal methods edit it in place, and apply or undo(null) empties it.
	 */
	private List<LogRecord> logs = new ArrayList<LogRecord>();
		
	private IRepository repo;
	
	/**
	 * An operation target chains segments from the outermost ancestor down, e.g.
	 * "P=pname:C=cname:" for child C under parent P. Names are URL-encoded, so neither separator
	 * can appear inside a name.
	 */
	public final static String OPTARGET_SEP_OBJECT = ":";  // parent entry:child entry
	public final static String OPTARGET_SEP_NAMEOID = "=";  // OID=name
	
	/**
	 * Reads both switches only for the trace output, because the real checks re-read the system
	 * properties each time.
	 */
	public UACLogger( IRepository repo ) {
		this.repo = repo;
		this.isLogEnabled = System.getProperty( IS_UAAT_ENABLED_PROPERTY, IS_UAAT_ENABLED_DEFAULT );
		debug( "isUACLogEnabled: " + this.isLogEnabled );
		this.isLogEnabled4All = System.getProperty( IS_UAAT_ENABLED4ALL_PROPERTY, IS_UAAT_ENABLED4ALL_DEFAULT );	
		debug( "isLogEnabled4All: " + this.isLogEnabled4All );
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes to it alter what apply writes.
	 */
	@Override
	public List<LogRecord> getLogs() {
		return logs;
	}
	
	/**
	 * Checks run cheapest first and any failure suppresses logging. An empty assoc passes, which
	 * appendLogForContextItem relies on when it passes "".
	 */
	private boolean preCond( 
			MDynaObj target,
			String assoc ) {
		// check the system property switch
		if( !isLogTrailEnabled() )
			return false;
		// check the per-thread switch
		if( !isUACLoggerSwitchedOn() )
			return false;
		if( target == null )
			return false;
		if( assoc == null )
			return false;
		
		return true;
	}
	
	/**
	 * Returns the repository's current user context, which addLog stores on each record.
	 */
	private IUserAuthContext getUser() {
		return repo.getUAC();
	}
	
	/**
	 * With enabled4All the item's type name may come from either of UACLogDBReader's lists.
	 * Otherwise only the first list counts, and an IInterfaceDir whose parent is a protocol
	 * grammar is excluded. The item must be non-null because its type is read at once.
	 */
	private boolean needUAATonItem( MDynaObj item ) {
		if ( isLogTrailEnabled4All() ) {
			return UACLogDBReader.contextItemTypeList.contains( item.getType().getName() )|| UACLogDBReader.noUsedContextItemTypeList.contains(item.getType().getName())  ;			
		}
	
		boolean pass = UACLogDBReader.contextItemTypeList.contains( item.getType().getName() );
		
		if( (item instanceof IInterfaceDir) && (item.getParent() instanceof IProtocolGrammar) ) 
			pass = false;
		
		return pass;
	}
	
	// assoc maybe null, alias maybe empty or null
	@Override
	public void appendLogForDel(
			MDynaObj target, 
			String assoc,
			String alias ) {
		
		// UAC checks are suspended while the logger does its own lookups and are turned back on in
		// finally, even after an early return or an exception.
		IUserAuthContext uac = repo.getUAC();
		if( uac != null )
			uac.switchOffUACCheck();
		try {			
			// Global switch, per-thread switch, target and assoc non-null, as checked by preCond.
			if( !preCond( target,  assoc ) )
				return;
			
			// Deletions are recorded only when some context item above the target is locked.
			if( !isLocked( target ) ) {
				return;
			}
			
			// check assoc is audit enabled
			if( enableAudit( target, assoc, "del" ).equals( "false" ) )
				return;
	
			// get the context item
			MDynaObj contextTarget = getContextItem( target );
	
			// contextTarget is the nearest context ancestor, so the type filter applies to the
			// context item and not to the deleted child.
			if( !needUAATonItem( contextTarget ) )
				return;
	
			// A null alias records nothing. An empty alias records every item currently held by
			// the association, and any other alias records only the item with that name.
			if ( alias == null )
				return;
					
			if ( alias.equals("") ) {
				// Both the relation and its item map may be absent, in which case nothing is
				// recorded.
				if( target.rel(assoc) != null  && target.rel( assoc ).getItems() != null ) {
					Iterator i = target.rel( assoc ).getItems().values().iterator();
					
					while( i.hasNext() ) {
						MDynaObj childDel = (MDynaObj)i.next();
						handleOneDeletedItem( childDel, contextTarget );
					}
				}
			} else {
				// A name that does not resolve to an item in the relation records nothing.
				if( target.rel( assoc ) != null  && target.rel( assoc ).getItemByName( alias ) != null ) {
					MDynaObj childDel = target.rel( assoc ).getItemByName( alias );
					handleOneDeletedItem( childDel, contextTarget );
				}
			}
		} catch( Exception e ) {
			// Exceptions are printed and swallowed, so a logging failure never reaches the caller.
			e.printStackTrace();
		} finally {
			if( uac != null )
				uac.switchOnUACCheck();
		}
	}
	
	// handle one delete item
	private void handleOneDeletedItem( MDynaObj childDel, MDynaObj contextTarget ) {
		isInternal();
		getUser();
		
		//check if Op_Delete exist, if so, return 	
		String operationTarget = "";
		// A delete already recorded for this object in the batch makes any later report a no-op.
		if( findPrimaryItem( childDel, "delete" ) != null )
			return;
		
		// If the object was created in the same batch, its create record is dropped and no delete
		// is written, so the object leaves no trace in the audit trail.
		boolean logDelete = true;
		
		//check if Op_Create exist, if so, remove the item
		LogRecord logRecord = findPrimaryItem( childDel, "create" );
		if( logRecord != null ) {
			logs.remove( logRecord );
			logDelete = false;
		}
		
		//check if Op_Update exist, if so, remove the item
		logRecord = findPrimaryItem( childDel, "update" );
		// A pending update is dropped because the delete record supersedes it.
		if( logRecord != null ) {
			logs.remove( logRecord );
		}
		
		// Records of objects owned by the deleted item, and their descendants, are discarded as
		// well.
		removeChildLogEntry(childDel.getOid());
		
		if( logDelete ) {
			operationTarget = buildChainedOperationTarget( childDel );
			addLog(  childDel,  "delete", operationTarget, contextTarget );
		}
	}

	//remove all child log entries
	private void removeChildLogEntry(String oid) {
		// Works in two phases. Direct children whose OWNER_OID equals oid are first removed
		// through the iterator, which avoids a ConcurrentModificationException. Then the method
		// recurses on each removed child's OID. For A owning B owning C, removing A drops B, and
		// the recursion on B drops C.
		List<LogRecord> toRemoveList = new ArrayList<LogRecord>();
		
		Iterator it = logs.iterator();
		while(it.hasNext()) {
			LogRecord lr = (LogRecord)it.next();
			if(oid.equals(lr.getFieldValue("OWNER_OID"))) {
				toRemoveList.add(lr);
				it.remove();
			}
		}
		
		// recursively remove child UpdateItems
		it = toRemoveList.iterator();
		while(it.hasNext()) {
			LogRecord toRemove = (LogRecord)it.next();
			removeChildLogEntry((String)toRemove.getFieldValue("OID"));
		}
	}
	
	//get isInternal flag 
	private int isInternal(){
		return isInternalMode() ? IS_INTERNAL : ISNOT_INTERNAL;
	}
	
	/**
	 * Unlike addDetailedLogs, this adds the detail without comparing values or resolving names.
	 * The caller supplies every field and the operation time is set to now.
	 */
	public void appendCustomizedLogDetails( String oldValue, String newValue, String property,
				String protocol, String propertyLabelKey, String oldValueName, String newValueName, LogRecord log ) {
		if( log == null ) {
			debug("log is null");
			return;
		}
		
		Date operationTime = new Date();
		LogRecordDetail detail = new LogRecordDetail( oldValue, newValue, property, 
							operationTime, protocol, propertyLabelKey, oldValueName, newValueName );
	
		log.getDetails().add( detail );
	}
	
	/**
	 * For callers that build their own entries. Unlike the other append methods it skips the
	 * enable switches, lock check and audit flag, and it always appends a new record instead of
	 * reusing one. The returned record can be passed to appendCustomizedLogDetails. Any exception,
	 * including a failed cast of target1, yields null.
	 */
	public LogRecord appendCustomizedLog( IStoreItem target1, String operationTarget, 
			String operationAction, IUserAuthContext user ) {
		
		try {
			MDynaObj target = (MDynaObj)target1;
			
			//find its contextLevel, the contextLevel is not the same level with target
			MDynaObj contextTarget = getContextItem( target );
	
			if( !needUAATonItem( contextTarget ) )
				return null;
	
			//set and fill the audit log data from param
			
			String myot = operationTarget;
			// An empty or null operationTarget is replaced by the chain built from the target's
			// ancestry.
			if( StringUtils.isEmpty( operationTarget ) ) 
				myot = buildChainedOperationTarget( target );
					
			LogRecord primaryItem = addLog( target, operationAction, myot, contextTarget );
			return primaryItem;
			
		} catch( Exception e ) {
			e.printStackTrace();
			debug(e.getMessage());
			return null;
		}
	}
	
	@Override
	public void appendLogForSetValue( 
			MDynaObj target,
			Object newValueObj,
			String assoc,
			Object currentValueObj ) {
		
		// Same suspend-and-restore of UAC checks as in appendLogForDel.
		IUserAuthContext uac = repo.getUAC();
		if( uac != null )
			uac.switchOffUACCheck();
		try {
			if( !preCond( target,  assoc ) )
				return;
			
			// Changes under an unlocked context hierarchy are not audited.
			if( !isLocked( target ) ) {
				return;
			}
			
			// check assoc is audit enabled
			if( enableAudit( target, assoc, "setvalue" ).equals( "false" ) )
				return;
			// Receives an existing create or update record for the target, or a new one, so one
			// object's changes in a batch accumulate in a single record.
			LogRecord primaryItem = null;
			
			//find its contextLevel, the contextLevel is not the same level with target
			MDynaObj contextTarget = getContextItem( target );
	
			// The type filter is applied to the enclosing context item.
			if( !needUAATonItem( contextTarget ) )
				return;
			
			// Channel infos inside an agreement get extra filtering: changes on the partner side
			// are ignored, and a non-outbound channel is audited only when its matching DMZ
			// transport is enabled on the server.
			if ( ( target instanceof IChannelInfo) && ( contextTarget instanceof IBizAgreement) ) {
				OmChannelInfo ci = (OmChannelInfo) target;
				
				if ( ci.getParent() instanceof IProtocolBindingView ) {
					IProtocolBindingView pbv = (IProtocolBindingView) ci.getParent();
					
					if ( pbv.getProfile().getFlavor() == BCParticipantCategory.PARTNER )
						return;
				}
				
				debug("name: " + ci.getName() + ", direction: " + ci.getFlow() + ", assoc: "+ assoc );
				// Outbound channels skip the transport check and are always audited.
				if ( ci.getFlow() != BCFlowDirection.OUTBOUND ) {
					IServerInfo sinf = repo.getSystemStore().getServerInfo();
					//get the name of transport to find it in repository
					Object obj = ci.getName();
					// The channel's name is the transport name. An empty name skips the check and
					// leaves the change audited.
					if ( !StringUtils.isEmpty( (String)obj ) ) {	
						IChannelInfo channelInfo = sinf.getDmzInfo().getTransportByName( (String)obj );
						
						boolean enabled = false;
						// SMTP counts as enabled if any of its aggregated transports is enabled
						if ( BCTransportType.SMTP.toString().equals( (String)obj ) ) {					
							IChannelInfo[] cis = sinf.getDmzInfo().getTransportAggregateByName( BCTransportType.SMTP.toString() );
							for( IChannelInfo cii : cis ) {
								if ( cii.isEnabled() ) {
									enabled = true;
									break;
								}
							}
						} else {
							// Non-SMTP channels use the single transport returned by name.
							if ( channelInfo.isEnabled() )
								enabled = true;
						}
						
						if ( !enabled )
							return;
					}
				}	
			}
			
			// Doc exchanges inside an agreement are ignored when they sit under the partner's
			// binding view.
			if ( ( target instanceof IDocExchange) && ( contextTarget instanceof IBizAgreement) ) {				
				OmDocExchange dx = (OmDocExchange) target;
				
				if ( dx.getParent() instanceof IProtocolBindingView ) {
					IProtocolBindingView pbv = (IProtocolBindingView) dx.getParent();
					
					if ( pbv.getProfile().getFlavor() == BCParticipantCategory.PARTNER )
						return;
				}	
			}

			// reuse an existing create/update entry for this target
			if( target.isNew() )
				primaryItem = findPrimaryItem( target, "create" );
			else
				primaryItem = findPrimaryItem( target, "update" );
			
			// New objects get a "create" record and existing ones an "update" record, matching the
			// action searched for just above.
			if (primaryItem == null) {
				//no entry yet, add a new create/update operation
				
				String operationAction = "update";
				if( target.isNew() )
					operationAction = "create";
				String operationTarget = buildChainedOperationTarget( target );
				primaryItem = addLog( target, operationAction, operationTarget, contextTarget );
			} 
				
			// The detail list belongs to the record, so additions below appear in the pending log
			// without further steps.
			List<LogRecordDetail> detailedLogs = primaryItem.getDetails();
					
			//blob values are compared as XsiTypeDef documents
			String protocol = "";

			// Label keys take the form typeName.property, e.g. type "T" and assoc "p" give "T.p".
			// getDiff extends this prefix further for blob contents.
			String labelKeyPrefix = target.getType().getName() + ".";
		
			// A byte[] on either side means the property holds a serialized XSI type definition,
			// so the contents are compared property by property instead of as a whole.
			if (	( currentValueObj instanceof byte[] ) ||	( newValueObj instanceof byte[] ) ) {
				
				// blob compare
				OmXsiTypeDef src = null;
				OmXsiTypeDef dest = null;
							
				try { 
					// A missing side becomes an empty definition, so every property of the other
					// side appears as added or removed.
					if(newValueObj == null ) 
						dest =  new OmXsiTypeDef();
					else
						dest =  OmXsiTypeDef.fromXml( new ByteArrayInputStream((byte[])newValueObj ) );

					if( currentValueObj == null )
						src = new OmXsiTypeDef();
					else
						src = OmXsiTypeDef.fromXml( new ByteArrayInputStream((byte[])currentValueObj ) );
					
					String propertyDisplayNamePrefix = "";
					
					// These prefixes show in the display text of each detail, marking which
					// section of a binding view the blob came from.
					if ( (target instanceof IProtocolBindingView) && ("stms".equals(assoc)) )
						propertyDisplayNamePrefix = "Scheduled Transmission -> ";
					
					if ( (target instanceof IProtocolBindingView) && ("hprops".equals(assoc) || "pprops".equals(assoc)) )
						propertyDisplayNamePrefix = "Advanced -> ";

					// isFirstLevel is true, so the top-level descriptors are not compared, and
					// meta is null, so getDiff looks it up itself.
					getDiff( target, src, dest, labelKeyPrefix, detailedLogs, true, null, propertyDisplayNamePrefix);
				} catch( Exception e ) {
					// A blob that cannot be parsed or diffed adds no details, but the record
					// created above stays in the log.
					debug("[UACLogger.appendLogForSetValue] cannot proceed while comparing two blob data. cause: " + e.getMessage());
				}
						

			} else {
				//handle simple types only
				String oldValue = currentValueObj == null ? "" :  getString( currentValueObj.toString() );
				// Values go through toString before getString, so getString's Date and Long
				// formatting does not apply on this path.
				String newValue = newValueObj == null ? ""  : getString( newValueObj.toString() );
				
				String labelKey = labelKeyPrefix + assoc;
				
				boolean foundExisting = false;
				
				// When the same property changed earlier in this batch, only the new value, its
				// name and the time are updated. The first old value is kept, so repeated edits
				// collapse into one first-old to last-new detail.
				for ( LogRecordDetail detail : detailedLogs ) {	
					if( detail.getFieldValue("PROPERTY_LABELKEY").equals(labelKey) ) {
						
						detail.setFieldValue("NEW_VALUE", newValue);
						String newValueName=tryGetDisplayNameByOid( newValue);
						detail.setFieldValue("NEW_VALUE_NAME", newValueName);										
						detail.setFieldValue("OPERATION_TIME", new Date());
						foundExisting = true;
						break;
					}
				}

				// addDetailedLogs still drops the detail when old and new are equal or both blank.
				if( ! foundExisting )					
					addDetailedLogs( detailedLogs, oldValue, newValue, assoc, protocol, labelKey, "", "", currentValueObj, newValueObj );
			}
					
			
			// The names and the operation target are refreshed on every change, because a rename
			// during the batch would otherwise leave stale text.
			primaryItem.setFieldValue( "OBJ_NAME", getDisplayName( target ) );
			primaryItem.setFieldValue( "CONTEXT_LEVEL_NAME", getDisplayName( contextTarget ) );
			
			String operationTarget = buildChainedOperationTarget( target );
			primaryItem.setFieldValue( "OPERATION_TARGET", operationTarget );
			
			// Once any non-internal change touches a record it stays non-internal. An internal
			// change never turns a record back to internal.
			if ( !isInternalMode() && IS_INTERNAL.equals(primaryItem.getFieldValue( "IS_INTERNAL" ))) {
				primaryItem.setFieldValue( "IS_INTERNAL", ISNOT_INTERNAL );
			}
			
		} catch( Exception e ) {
			// Failures only reach the debug trace, so the caller's setValue is unaffected.
			debug("[UACLogger.appendLogForSetValue] cannot proceed while creating log entry. cause: " + e.getMessage());
			return;
		} finally {
			if( uac != null )
				uac.switchOnUACCheck();
		}
	}
	
	/**
	 * Tries to turn a value that may be an object id into a readable name. A leading URI scheme
	 * prefix is stripped before the store lookup. An empty string is returned when nothing
	 * matches.
	 */
	private String tryGetDisplayNameByOid(String oid ){
		String valueName="";		
		if( oid == null )
			return valueName;
		if( oid.startsWith("tibcobc://")) 
			oid = oid.substring("tibcobc://".length() );

		IStoreItem item=repo.getCommonStore().getObjectByOid( oid );
		// When the store returns nothing, the object may have been created in this batch, so the
		// pending records are searched for that OID and a non-blank OBJ_NAME is used.
		if( item == null ) {
			Iterator iterator = this.logs.iterator();
			while( iterator.hasNext() ) {
				LogRecord lr = (LogRecord)iterator.next();
				
				if( oid.equals( lr.getFieldValue("OID") )) {
					String name = (String)lr.getFieldValue("OBJ_NAME");
					if( StringUtils.isNotBlank( name ) ) {
						valueName = name;
					} 
					break;
				}
			}
		} else {
			// Signing and encryption infos are named by their credential's display name, or ""
			// when they have no credential.
			if( (item instanceof ISigningInfo) || (item instanceof IEncryptionInfo) ) {
				ISecurityInfo si = (ISecurityInfo)item;
				ICredential cred = si.getCredential();
				if (cred == null){
					valueName = "";
				}
				else{
					valueName = cred.getDisplayName();
				}
			} else {
				// Every other store item is passed through the type-specific rules of
				// getDisplayName.
				valueName = getDisplayName((MDynaObj)item);
			}
		}
		
		return valueName;
	}
		
	/**
	 * Chooses a type-specific display name. The instanceof tests run in order and the first match
	 * wins. The raw name is assigned first, so an exception in a branch falls back to it unless
	 * that branch had already overwritten it. Null input or a null result gives "".
	 */
	@Override
	public String getDisplayName( MDynaObj obj ) {
		
		if( obj == null )
			return "";
		IUserAuthContext uac = repo.getUAC();
		if( uac != null )
			uac.switchOffUACCheck();
		String displayName = null;
		
		try {
			displayName = obj.getName();
			
			if ( obj instanceof OmBizAgreement ) {
				String name = obj.getName();
				// The agreement's name holds two participant OIDs separated by "%2E". The host's
				// name is placed first, so the result reads host-partner whichever order the OIDs
				// are stored in.
				String[] pars = name.split( "%2E" );
				IParticipant p1 = repo.getPProfileStore().getProfileByOid( pars[0] );
				IParticipant p2 = repo.getPProfileStore().getProfileByOid( pars[1] );
				
				if ( BCEnumeration.sameAs( BCParticipantCategory.HOST, p1.getFlavor() ) )
					displayName = p1.getName() + "-" + p2.getName();
				else
					displayName = p2.getName() + "-" + p1.getName();
			} else if ( obj instanceof OmProtocolBindingView ) {
				// A binding view is named by its participant's flavor. If it has no profile, its
				// name is treated as a participant OID and resolved through the common store.
				IParticipant p = ( (OmProtocolBindingView) obj ).getProfile();
				
				if ( p != null )
					displayName = p.getFlavor().toString();
				else {
					IStoreItem si = repo.getCommonStore().getObjectByOid( obj.getName() );
					if (  si instanceof  IParticipant )
						displayName = ((IParticipant)si).getFlavor().toString();
				}				
			} else if ( obj instanceof IInterfaceComponent ) {
				IInterfaceComponent ic = (IInterfaceComponent)obj;
				try {
					// Gives "grammarName/path". If the grammar cannot be read, the component's
					// plain name is used.
					String name = ic.getGrammar().getName();					
					displayName = name + "/" + ((IInterfaceComponent)obj).getPath(); 
				} catch( Exception e ) {
					displayName = ic.getName();
				}
			} else if ( obj instanceof OmOperationBinding ) {
				displayName = ( (OmOperationBinding) obj ).getOperation().getPath();
			} else if ( obj instanceof OmBizContact ) {
				displayName = ( (OmBizContact) obj ).getFirstName() + " " + ((OmBizContact) obj ).getLastName();
			} else if ( obj instanceof OmDomainId ) {
				displayName = ((OmDomainId) obj ).getDomainType().getName() + "-" + ((OmDomainId) obj ).getIdentity();
			} else if ( obj instanceof OmUserPermAssignment || obj instanceof OmGroupPermAssignment) {
				// Assignment names have the form "oid_Kind". Kind "Participant" resolves the OID
				// as a profile, and any other kind resolves it in the agreement catalog.
				String[] tmp = obj.getName().split( "_" );
				if ( tmp[1].equals( "Participant" ) )
					displayName = "Participant:" + repo.getPProfileStore().getProfileByOid( tmp[0] ).getDisplayName();
				else
					displayName = "BizAgreement:" + ((OmItemCatalog) repo.getPProfileStore().getBizAgreementCatalog()).getItemByOid( tmp[0] ).getDisplayName(); 
			} else if ( obj instanceof OmUserGroupAssignment ) {
				// A user-group assignment's name is the user's OID.
				displayName = repo.getUACStore().getUserByOid( obj.getName() ).getDisplayName();
			} else if ( obj instanceof IUploadedFile ) {
				displayName = ((IUploadedFile) obj ).getUrl();
			} else if ( obj instanceof ISigningInfo) {
				displayName = "SI";
			} else if ( obj instanceof IEncryptionInfo) {
				displayName = "EI";
			} else if ( obj instanceof IEmailMoniker) {
				displayName = ((IEmailMoniker) obj ).getEmailAddress();		
			} else {
				// The fallback casts to OmStoreItem. A non-store object throws, and the catch
				// leaves its raw name.
				displayName = ((OmStoreItem)obj).getDisplayName();
			}
		} catch( Exception e ) {
			debug("[UACLogger.getDisplayName] cannot proceed while retrieving display name for object("+obj+"). cause: " + e.getMessage());
		}finally {
			if( uac != null )
				uac.switchOnUACCheck();			
		}
		return displayName == null ? "" : displayName;
	}
	
	/**
	 * A null object or null OID discards every pending record. Otherwise it removes all records
	 * for that OID, whatever their action, plus the records of its descendants. Nothing is removed
	 * while the trail is disabled.
	 */
	@Override
	public void undo( MDynaObj obj ) {
		
		try {
			
			if( !isLogTrailEnabled() )
				return;
			
			if( obj != null && obj.getOid() != null ) {
				Iterator it = logs.iterator();
				while(it.hasNext()) {
					LogRecord lr = (LogRecord)it.next();
					if(obj.getOid().equals(lr.getFieldValue("OID"))) {
						it.remove();
					}
				}
				removeChildLogEntry( obj.getOid() );
			}
			else
				logs.clear();
			debug("[UACLogger] logs cleaned\n");
			
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes all pending records in one UACLogDBWriter call and clears the list whether the write
	 * succeeded or not. If the trail is disabled, or the writer throws, the records stay pending.
	 */
	@Override
	public void apply() {
		
		try {
			
			if( !isLogTrailEnabled() )
				return;
			debug("[UACLogger] no. of configurestore object touched: " + this.logs.size());
			if( logs.size() > 0 ) {
				UACLogDBWriter writer = new UACLogDBWriter( this );
				if( writer.writeLogs( repo, logs ) ) 
					debug("[UACLogger] logs inserted into DB\n");
				else
					debug("[UACLogger] error occurs when inserting logs into DB\n");
				
				logs.clear();
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns the audit flag as a string that callers compare with "false". For setvalue it is the
	 * property definition's flag, where a null flag counts as "true". For other actions it is the
	 * association's flag, and "false" when there is no such relation.
	 */
	private String enableAudit( MDynaObj target, String assoc, String action ) {
		String audit = "false";
			
		if ( action.equals("setvalue") ) {
			audit = target.getType().getPropertyByName( assoc ).getAudit();
			return audit == null ? "true" : audit;
		}else {			
			if ( assoc != null ) {
				if (target.rel(assoc) != null)
					return target.rel(assoc).getAssociation().getAudit();
			}				
		}
		
		return audit;
	}
	
	/**
	 * Records a create or other action on the target itself. It passes "" as assoc so preCond's
	 * null check passes, and unlike the other append methods it checks neither the lock state nor
	 * an audit flag.
	 */
	@Override
	public void appendLogForContextItem( 
		MDynaObj target,
		String action ) {
		
		IUserAuthContext uac = repo.getUAC();
		if( uac != null )
			uac.switchOffUACCheck();
		try { 
			
			if( !preCond(  target, "" ) )
				return;
			
			isInternal();
			
			if( target == null ) 
				return;
			
			// A create is recorded only for objects still marked new.
			if ( action.equals("create") ) {
				if ( !target.isNew() )
					return;
			}			
			
			//find its contextLevel, the contextLevel is not the same level with target
			MDynaObj contextTarget = getContextItem( target );
	
			if( !needUAATonItem( contextTarget ) )
				return;
	
			//skip if an entry for this action already exists
			if( findPrimaryItem( target, action ) != null )
				return;
		
			String operationTarget = buildChainedOperationTarget( target );
			String operationAction = action;
	
			addLog( target, operationAction, operationTarget, contextTarget );
			
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( uac != null )
				uac.switchOnUACCheck();
		}
	}
	
	/********************************** Utility methods *******************************************************/

	private LogRecord addLog( MDynaObj target, String operationAction,
								String operationTarget, MDynaObj contextTarget ) {
		// Builds the record with the parent's OID as owner, which removeChildLogEntry later
		// matches. The target must have a parent, and contextTarget must be non-null. Appending to
		// the end lets findPrimaryItem's reverse scan find this newest record first.
		LogRecord lr = new LogRecord( 
				target.getOid(), 
				getDisplayName( target ), 
				target.getType().getName(),
				target.getParent().getOid(), 
				getUser(),
				operationAction,
				operationTarget, 
				new Date(),
				repo.getCookie(),
				contextTarget.getOid(),	
				getDisplayName( contextTarget ),
				contextTarget.getType().getName(),
				isInternal());
		logs.add( lr );
		return lr;
	}	
	
	// adds a detail entry when the value has changed
	private void addDetailedLogs( 
			List<LogRecordDetail> detailedLogs, 
			Object oldAttrValue,
			Object newAttrValue, 
			String propertyDisplayText,
			String protocol,
			String propertyLabelKey,
			String labelPrefix,
			String propertyDisplayTextPrefix,
			Object oldObject,
			Object newObject ) {
		
		// Prefixes are traced together with the text they are prepended to, matching the stored
		// detail.
		debug("addDetailedLogs: target=" + propertyDisplayTextPrefix + propertyDisplayText);
		debug("addDetailedLogs: labelKey=" + labelPrefix + propertyLabelKey);
		
		// Both sides are normalised to strings, with null becoming "".
		String oldValue = getString( oldAttrValue );
		String newValue = getString( newAttrValue );
		
		// Unchanged values produce no detail.
		if( ObjectUtils.equals(  oldValue, newValue ) )
			return;
		
		// A blank-to-blank change, e.g. "" to " ", is not recorded either.
		if( StringUtils.isBlank( oldValue ) && StringUtils.isBlank(newValue) )
			return;
		
		//if oldValue is a store item or objct id (probably), and then try to find the object's name either
		//from changes cached in UACLogger or from Repository
		String oldValueName = tryGetDisplayNameByOid( oldValue );	
		// Both values are resolved, because either may reference an object that is renamed or
		// deleted later.
		String newValueName = tryGetDisplayNameByOid( newValue );

		// prefixes are prepended to the display text and the label key
		detailedLogs.add( new LogRecordDetail( oldValue, newValue, propertyDisplayTextPrefix + propertyDisplayText,
				new Date(), protocol, labelPrefix + propertyLabelKey, oldValueName, newValueName ) );
	}
	
	/**
	 * Converts a value for display. Dates use "MM-dd-yyyy HH:mm:ss", and a Long is taken as epoch
	 * milliseconds and printed as a date only, e.g. 0L gives "01-01-1970" in a UTC default zone.
	 * Other values use toString and null gives "". A new formatter is built per call, so no
	 * formatter state is shared between threads.
	 */
	private String getString( Object v ) {
		if( v == null )
			return "";
		if( v instanceof java.util.Date ) {
			String res = "";
			String pattern = "MM-dd-yyyy HH:mm:ss";
			SimpleDateFormat  format = new SimpleDateFormat();
			try
			{
				format.applyPattern( pattern );
				res = format.format( (java.util.Date)v );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			return res;
		}
		else if( v instanceof Long ) {
			String res = "";
			try
			{
				Date d = new Date();
				d.setTime( ((Long)v).longValue() );
				String pattern = "MM-dd-yyyy";
				SimpleDateFormat  format = new SimpleDateFormat();
				format.applyPattern( pattern );
				res = format.format( d );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			return res;
		}
		return v.toString();
	}
	
	/**
	 * Diffs two XSI type definitions into details and recurses into their nested action lists. A
	 * top-level call (isFirstLevel true) compares only properties and lists. Nested calls also
	 * compare descriptors, and they receive the metadata and display prefix built by their parent.
	 */
	private void getDiff( MDynaObj target, OmXsiTypeDef oldXsi, OmXsiTypeDef newXsi, String labelKeyPrefix,
			List<LogRecordDetail> detailedLogs, boolean isFirstLevel, IXsiTypeDef meta, String propertyDisplayNamePrefix ) {
				
		// The protocol name comes from the target's type and selects the grammar whose metadata
		// drives the skip rules.
		String protocol = this.getProtocolNameFrom( target );
		
		// need to prepare the oldXsi and newXsi 
		OmXsiTypeDef typeInfo;

		// The old side supplies the type info when it has a name, otherwise the new side does. Its
		// _type, _id and actionType steer the label key and the skip checks below.
		if ( !StringUtils.isEmpty(oldXsi.getName()) )
			typeInfo = oldXsi;
		else if ( !StringUtils.isEmpty(newXsi.getName()) )
			typeInfo = newXsi;
		else
			typeInfo = null;
					
		// Debug dump of both definitions, printed only when verbose tracing is on.
		if ( isDebug() ) {
			System.out.println("==================================");
			if ( !StringUtils.isEmpty(oldXsi.getName()) && !StringUtils.isEmpty(newXsi.getName()) ) {
				System.out.println(" newXsi name: " + newXsi.getName() + ", id: "+newXsi.getDescByName( "_id" ) + ", type: "+newXsi.getDescByName( "_type" ) );
				System.out.println("newXsi.tostore" + newXsi.toStore());
			}
			if ( typeInfo!=null )
				System.out.println(" name: " + typeInfo.getName() + ", id: "+typeInfo.getDescByName( "_id" ) + ", type: "+typeInfo.getDescByName( "_type" ));
			System.out.println("typeInfo.tostore" + typeInfo.toStore());
			
			System.out.println("==================================");
		}
			
		Object oldValue = null;
		Object newValue = null;
		String newLabelKeyPrefix = labelKeyPrefix;	
		String propertyDisplayName = null;
		String name = null;
			
		String _id = typeInfo.getName();
		String _type = (String)typeInfo.getDescByName( "_type" );			
		// The label prefix grows by one segment per level: "T." with _type "X" becomes "T.X.", and
		// _id is used when _type is empty.
		if( ! StringUtils.isEmpty( _type ) )
			newLabelKeyPrefix += _type + ".";
		else 
			newLabelKeyPrefix += _id + ".";
		
		String actionType = (String)typeInfo.getDescByName( "actionType" );
		
		// if trying to save a partner profile's host binding, then ignore it
		if (( target instanceof IEnabledProtocol ) ) {
			IEnabledProtocol ep = (IEnabledProtocol) target;
			
			// An enabled protocol ignores the binding definitions of the opposite side: host
			// binding defs on a partner profile and partner binding defs on a host profile.
			if ( ( "hostProtocolBindingDefs".equals( _type ) && ep.getProfile().getFlavor() == BCParticipantCategory.PARTNER ) || ( "protocolBindingDefs".equals( _type ) && ep.getProfile().getFlavor() == BCParticipantCategory.HOST ) )
				return;
		}
		
		// Whole request or response actions of an operation binding are skipped, depending on
		// which side owns the binding.
		if ( skipAttribute4OB( target, actionType))
			return;
		
		// Metadata is looked up only when the caller gave none: node types for interface dirs,
		// transaction types for operations and operation bindings, and type definitions for
		// everything else.
		if( meta == null && StringUtils.isNotBlank( protocol ) ) {
			IProtocolGrammar pg = repo.getOperationStore().getGrammarByName( protocol );
			if (  pg != null) {
				if ( target instanceof IInterfaceDir ) {
					INodeTypesGroupMeta nodesGroupMeta = pg.getNodeTypesMeta();
					meta = nodesGroupMeta.getNodeTypeByName( _type );
				} else if ( target instanceof IOperationInfo || target instanceof IOperationBinding )  { 
					ITransactionTypesGroupMeta txTypesGroupMeta = pg.getTransactionTypesMeta();
					meta = txTypesGroupMeta.getTransactionByName( _type );
				} else {
					getContextItem(target);
					meta = pg.getTypeDefByName( _type );
				}
			}			
		}
		
		if ( isDebug() ) {
			if ( meta!=null )
				System.out.println( "meta.toStore" + ((OmXsiTypeDef)meta).toStore() );
			else
				System.out.println( "meta is null.................");
		}
		
		// Descriptors are compared only below the top level and never for operation bindings. Only
		// keys present in the chosen type info are walked, _id is shown as "Name", and _type and
		// actionType are left out.
		if ( ! isFirstLevel && !(target instanceof IOperationBinding) ) {
			Map typeDescs = typeInfo.getDescs();
			Iterator it2 = typeDescs.keySet().iterator();
						
			while( it2.hasNext() ) {				
				String labelKey = (String)it2.next();
				oldValue = oldXsi == null ? null : (Object)oldXsi.getDescs().get( labelKey );
				newValue = newXsi == null ? null : (Object)newXsi.getDescs().get( labelKey );
				
				if ( "_id".equals( labelKey ) ) //internal name, should never export to users.
					propertyDisplayName = "Name";
				else if ( "_type".equals( labelKey ) || "actionType".equals( labelKey ) )
					continue;
				else 
					propertyDisplayName = labelKey;
				
				addDetailedLogs( detailedLogs, oldValue, newValue, propertyDisplayName, protocol, labelKey, newLabelKeyPrefix, 
						propertyDisplayNamePrefix, null, null );
			}
		}
		
		// Property maps keyed by property name. The old map drives the first pass, which covers
		// changed and removed properties.
		Map oldPDs = oldXsi.getPLD().getProperties();
		Map newPDs = newXsi.getPLD().getProperties();
		
		// Without metadata every metapd is null, which makes skipAttributeInDiffBinary keep the
		// property.
		Map metaPDs = meta == null ? new HashMap(): meta.getProperties();
				
		OmPropertyDefinition oldpd = null;
		OmPropertyDefinition newpd = null;
		OmPropertyDefinition metapd = null;
		
		Iterator iter = oldPDs.keySet().iterator();
		while ( iter.hasNext() ) {
			String pdName = (String)iter.next();
			
			metapd = (OmPropertyDefinition)metaPDs.get( pdName );
			oldpd = (OmPropertyDefinition)oldPDs.get( pdName );
			newpd = (OmPropertyDefinition)newPDs.get( pdName );
			
			name = oldpd.getName();
			
			// Channel infos take property metadata from their own meta instead of the grammar's.
			if ( target instanceof IChannelInfo ) {
				OmChannelInfo ci = (OmChannelInfo) target;				
				metapd = (OmPropertyDefinition)ci.getMeta().getPropertyByName( name );
			}
			
			if( this.skipAttributeInDiffBinary( target, metapd, meta ) )
				continue;			
			
			debug("target type: " + target.getClass().getName() );
			// Plugin and server properties keep their value in the editable "defaultValue" entry,
			// and the raw name serves as the display text.
			if ( ( target instanceof IPluginInfo ) ||  (target instanceof IServerInfo) ) {
				
				propertyDisplayName = name;
								
				oldValue = oldpd.getPropertiesForEdit().get( "defaultValue" );
				newValue = newpd == null ? null : newpd.getPropertiesForEdit().get( "defaultValue" );
				
				addDetailedLogs( detailedLogs, oldValue, newValue, propertyDisplayName, protocol, 
					name, newLabelKeyPrefix, propertyDisplayNamePrefix, null, null );
			} else {					
				// Other properties hold their value in the "value" descriptor and take the display
				// name from the old definition.
				oldValue = oldpd.getDescByName( "value" );
				newValue = newpd == null ? null : newpd.getDescByName( "value" );
				
				propertyDisplayName = (String) oldpd.getDescs().get("displayName");
				
				// A dotted name adds its first segment to the display text, e.g. name "inbound.x"
				// with display "Y" gives "inbound -> Y".
				int i = name.indexOf( "." );
				if( i >= 0 )
				{
					propertyDisplayName = name.substring( 0, i ) + " -> " + propertyDisplayName;
				}
				addDetailedLogs( detailedLogs, oldValue, newValue, propertyDisplayName, protocol, 
						name, newLabelKeyPrefix, propertyDisplayNamePrefix, null, null );
			}
		}
		//end of property
				
		//handle the newly added properties
		iter = newPDs.keySet().iterator();
		// The second pass covers properties that exist only in the new definition, compared
		// against a null old value.
		while ( iter.hasNext() ) {
			String pdName = (String)iter.next();
			
			metapd = (OmPropertyDefinition)metaPDs.get( pdName );
						
			if( oldPDs.get( pdName ) == null ) {
				newpd = (OmPropertyDefinition)newPDs.get( pdName );
				
				name = newpd.getName();	
				
				oldValue = null;
				
				if( target instanceof IChannelInfo) {
					OmChannelInfo ci = (OmChannelInfo) target;					
					metapd = (OmPropertyDefinition)ci.getMeta().getPropertyByName( name );
				}
	
				if( this.skipAttributeInDiffBinary( target, metapd, meta ) )
					continue;				
				
				if ( (target instanceof IPluginInfo) || (target instanceof IServerInfo) ) {
					propertyDisplayName = name;
					newValue = newpd.getPropertiesForEdit().get( "defaultValue" );
					
					addDetailedLogs( detailedLogs, oldValue, newValue, propertyDisplayName, protocol, 
							name, newLabelKeyPrefix, propertyDisplayNamePrefix, null, null );
				} else {
					propertyDisplayName =  (String) newpd.getDescs().get( "displayName") ;
					
					int i = name.indexOf( "." );
					if( i >= 0 )
					{
						propertyDisplayName = name.substring( 0, i ) + " -> " + propertyDisplayName;
					}
					
					newValue = newpd.getDescByName( "value" );
					
					addDetailedLogs( detailedLogs, oldValue, newValue, propertyDisplayName, protocol, 
							name, newLabelKeyPrefix, propertyDisplayNamePrefix, null, null );
				}
			}
		}
		//end of new property
	
		
		// handle Map in Xsi Type
		
		Map oldActionMaps = (oldXsi.getList() == null ? new HashMap() : oldXsi.getList().getXsis());
		// A side without a list is treated as an empty map, so its actions all show as added or
		// removed.
		Map newActionMaps = (newXsi.getList() == null ? new HashMap() : newXsi.getList().getXsis());

	
		
		// Nested metadata is matched to actions by _id, while actions are matched to each other by
		// _type.
		Map metaMaps = (meta != null && meta.getList() != null ? meta.getList().getXsis() : new HashMap());				
		// Collects one representative per distinct _type from both sides, with old overwriting
		// new, so each action type is diffed once. Duplicate _type values within one side collapse
		// to a single entry.
		Map typeActionMaps = new HashMap();
		iter = newActionMaps.values().iterator();
		while ( iter.hasNext() ) {
			OmXsiTypeDef td = (OmXsiTypeDef)iter.next();
			typeActionMaps.put( td.getDescByName( "_type" ), td );
		}
		iter = oldActionMaps.values().iterator();
		while ( iter.hasNext() ) {
			OmXsiTypeDef td = (OmXsiTypeDef)iter.next();
			typeActionMaps.put( td.getDescByName( "_type" ), td );
		}
				
		// handle the actions in List Map
		if ( oldXsi.getList() != null || newXsi.getList() != null ) {
			Iterator actions = typeActionMaps.values().iterator();
			while ( actions.hasNext() ) {					
				OmXsiTypeDef action = (OmXsiTypeDef)actions.next();
				String type  = (String)action.getDescByName( "_type" );
				
				debug("======type: " + type);
				
				OmXsiTypeDef oldAction = null;
				OmXsiTypeDef newAction = null;
				OmXsiTypeDef newMeta = null;
				
				// The first old and the first new action with this _type are paired. Map iteration
				// order decides which is found when there are duplicates.
				Iterator it = oldActionMaps.values().iterator();
				while (it.hasNext() ) {
					OmXsiTypeDef td = (OmXsiTypeDef)it.next();
					if (ObjectUtils.equals( type, td.getDescByName( "_type" ))) {
						oldAction = td;
						break;
					}
				}
				
				it = newActionMaps.values().iterator();
				while (it.hasNext() ) {
					OmXsiTypeDef td = (OmXsiTypeDef)it.next();
					if (ObjectUtils.equals( type, td.getDescByName( "_type" ))) {
						newAction = td;
						break;
					}
				}
				
				it = metaMaps.values().iterator();
				while (it.hasNext() ) {
					OmXsiTypeDef td = (OmXsiTypeDef)it.next();
					if (ObjectUtils.equals( type, td.getDescByName( "_id" ))) {
						newMeta = td;
						break;
					}
				}

				// Nested display text gains "displayName element -> " from the matched metadata,
				// e.g. prefix "A -> " with "D" and "E" gives "A -> D E -> ".
				String newPrefix = propertyDisplayNamePrefix + (newMeta == null ? "" : newMeta.getDescByName("displayName") + " " + newMeta.getDescByName("_element") + " -> ");
				debug("propertyDisplayNamePrefix: " + newPrefix);
								
				if ( oldAction == null && newAction == null ) {
					continue;
				} else{
					// compare a missing side against an empty definition
					if( oldAction == null )
						oldAction = new OmXsiTypeDef();
					if( newAction == null )
						newAction = new OmXsiTypeDef();
					// The missing side was replaced by an empty definition, so the recursion
					// reports the whole action as added or removed.
					getDiff( target, oldAction, newAction, newLabelKeyPrefix, detailedLogs, false, newMeta, newPrefix );
				}					
			} 
		}
	}
		
	/**
	 * For operation bindings under a binding view, a partner profile skips "request" actions and a
	 * host profile skips "response" actions, ignoring case. All other targets are never skipped.
	 */
	public boolean skipAttribute4OB( MDynaObj target, String actionType ) {
		if ( !(target instanceof IOperationBinding) )
			return false;
		boolean shouldSkip = false;
		OmOperationBinding ob = (OmOperationBinding) target;
		OmProtocolBindingView obv = (OmProtocolBindingView) ob.getParent();
		
		if ( obv!=null ) {
			if ( obv.getProfile().getFlavor() == BCParticipantCategory.PARTNER ) {
				if ( "request".equalsIgnoreCase( actionType )  )
					shouldSkip = true;
			} else if ( obv.getProfile().getFlavor() == BCParticipantCategory.HOST ) {
				if(  "response".equalsIgnoreCase( actionType ) )
					shouldSkip = true;
			}
		}
		return shouldSkip;
	}
	
	//check if current attribute should be skipped when calculating diff binary object(IXsiTypeDef)
	public boolean skipAttributeInDiffBinary( MDynaObj target, OmPropertyDefinition metapd, IXsiTypeDef meta ) {
		if ( metapd == null ) {
			return false;
		}
		
		debug("skipAttributeInDiffBinary: toStore: " + metapd.toStore() );
		debug("ishidden: " + metapd.isHidden() +", isVisibleAtBindingTimeOnly:" + metapd.isVisibleAtBindingTimeOnly() +  ", isBindingOverridable:"+ metapd.isBindingOverridable() );
		
		boolean isHidden = metapd.isHidden();
		boolean isVisibleDuringBindingOnly = metapd.isVisibleAtBindingTimeOnly();
		boolean isOverridable = metapd.isBindingOverridable();
		
		boolean shouldSkip = false;			
		
		// check if a property should be skipped from tracking change depend on 
		// one of its three attributes: isHidden, isVisibleDuringBindingOnly, isOverridable
		if ( isHidden )
			shouldSkip =  true;
		else if ( target instanceof IInterfaceComponent ) {
			if ( isVisibleDuringBindingOnly )
				shouldSkip =  true;
		} else if ( target instanceof IOperationBinding )  {
			if ( isOverridable || isVisibleDuringBindingOnly )
				shouldSkip =  false;
			else
				shouldSkip =   true;
		} else if ( target instanceof IProtocolBindingView ) {
			if ( isOverridable || isVisibleDuringBindingOnly || meta instanceof OmSchdTransmission )
				shouldSkip =   false;
			else
				shouldSkip =   true;
		}
		
		// for non-outbound channel info properties of an agreement, only a certain set is tracked
		if ( ( target instanceof IChannelInfo ) && ( getContextItem( target ) instanceof IBizAgreement ) ) {
			IChannelInfo ci = (IChannelInfo) target;
			
			if ( ci.getFlow() != BCFlowDirection.OUTBOUND ) {

				String pdName = metapd.getName();				
				// This block overrides the rules above. Every property is skipped except the
				// HTTPSCA client-authentication identity and all properties of FTP, FTPS and
				// SSH-FTP channels, hidden ones included.
				shouldSkip = true;
				
				if ( ci.getFlavor() == BCTransportType.HTTPSCA ) {
					if ( ( "inbound." + BCTransportType.HTTPSCA.toString() + ".clientAuthenticationIdentity" ).equals( pdName ) )
						shouldSkip = false;
				}
				else if ( ci.getFlavor() == BCTransportType.FTP || ci.getFlavor() == BCTransportType.FTPS || ci.getFlavor() == BCTransportType.SSHFTP )
					shouldSkip = false;			
				
				debug("++++++++++++++ pdName for IChannelInfo: "+ pdName + ", flavor:" + ci.getFlavor().toString() + ", skip? " + shouldSkip);
			}
		}					
		return shouldSkip;
	}
	
	/**
	 * Re-reads the property on each call, so setEnabled or any System.setProperty takes effect at
	 * once. The match ignores case.
	 */
	private boolean isLogTrailEnabled() {
		isLogEnabled = System.getProperty( IS_UAAT_ENABLED_PROPERTY, IS_UAAT_ENABLED_DEFAULT );
		
		if( "true".equalsIgnoreCase( isLogEnabled ) ) {
			return true;
		}
		else
			return false;
	}
	
	private boolean isLogTrailEnabled4All() {
		isLogEnabled4All = System.getProperty( IS_UAAT_ENABLED4ALL_PROPERTY, IS_UAAT_ENABLED4ALL_DEFAULT );
		
		if( "true".equalsIgnoreCase( isLogEnabled4All ) ) {
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Builds one chain segment "oid=encodedName", followed by ":" and the suffix when the suffix
	 * is non-null. Under a binding view the segment name depends on the child: "ibcs" for channel
	 * infos, "dxs" for doc exchanges, and the view name plus ".obs" for operation bindings.
	 */
	private String buildOperationTarget( MDynaObj target, MDynaObj childTarget, String suffix ) {
		StringBuffer ret = new StringBuffer();
		
		String displayName = "";
		
		if ( target instanceof IProtocolBindingView ) {
			if ( childTarget == null )
				displayName = getDisplayName( target );
			else if ( childTarget instanceof IChannelInfo )
				displayName = "ibcs";
			else if ( childTarget instanceof IDocExchange )
				displayName = "dxs";
			else if ( childTarget instanceof IOperationBinding )
				displayName = getDisplayName( target ) + "." + "obs";
			else
				displayName = getDisplayName( target );
		} else
			displayName = getDisplayName( target );

		ret.append( target.getOid() )
			.append( OPTARGET_SEP_NAMEOID ) 
			.append( encode( displayName ) ); 
		
		if( suffix != null ) {
			ret.append( OPTARGET_SEP_OBJECT )
			.append( suffix );
		}
		return ret.toString();	
	}
	
	/**
	 * Uses form encoding, so spaces become "+". UTF-8 is a charset every Java platform must
	 * support, so the "" fallback is not reached in practice.
	 */
	public static String encode( String s ) {
		try {
			return URLEncoder.encode( s, "UTF-8" );
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Inverse of encode, for reading names back out of an operation target.
	 */
	public static String decode( String s ) {
		try {
			return URLDecoder.decode( s, "UTF-8" );
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Ends the chain at the root or at the first context item. Key-store, uploaded-file and
	 * security items are passed through even when their type is a context, matching the rule in
	 * getContextItem.
	 */
	private boolean stopLooping( MDynaObj target ) {
		MDynaObj parent = target.getParent();

		if( parent == null )
			return true;
		
		// key store and uploaded file items keep walking up
		if( target instanceof IKeyStoreItem )
			return false;

		if( target instanceof IUploadedFile )
			return false;
		if( target instanceof ISecurityInfo )	//signinginfo, encryptinginfo item
			return false;

		// stop at a context item
		boolean ret = ! target.getType().isContext();
		if( ret )
			return false;
		else
			return true;
	}
	
	/**
	 * Starts the chain with suffix "". The leaf segment therefore ends in ":", e.g. child C under
	 * context P gives "P=p:C=c:".
	 */
	public String buildChainedOperationTarget( MDynaObj target ) {
		return buildChainedOperationTarget( target, null, "" );
	}
	
	/**
	 * Each level builds its own segment with the string so far as its suffix, so the final text
	 * reads from the context item down to the leaf.
	 */
	private String buildChainedOperationTarget( MDynaObj target, MDynaObj childTarget, String suffix ) {
		
		String operationTarget = buildOperationTarget( target, childTarget, suffix );
		if( ! stopLooping( target ) ) {
			operationTarget = buildChainedOperationTarget( target.getParent(), 
					target,
					operationTarget );
		}
		return operationTarget;
	}
	
	/**
	 * Returns the nearest ancestor-or-self with a context type, passing over key-store,
	 * uploaded-file and security items. Returns null when the root is reached without one.
	 */
	private MDynaObj getContextItem( MDynaObj target ) {
		MDynaObj parent = target;
		// walk up to the nearest context item, skipping key store, uploaded file and security items
		while( parent != null ) {
			if( !parent.getType().isContext() || parent instanceof IKeyStoreItem || parent instanceof IUploadedFile || parent instanceof ISecurityInfo )
				parent = parent.getParent();
			else
				break;
		}
		return parent;
	}
	
	private boolean isLocked( MDynaObj target ) {
		//find its contextLevel, the contextLevel is not the same level with target
		MDynaObj dn = target;
		
		// Unlocked context items are passed over and the walk goes on upward, so any locked
		// context ancestor counts. If A is an unlocked context under a locked context B, a target
		// under A is still locked.
		while( dn != null && (!dn.getType().isContext() || !dn.getLocked() ) ) {
			dn = dn.getParent();
		}
		
		return dn != null && dn.getType().isContext() ? dn.getLocked() : false;	
	}
	
	/**
	 * Scans newest to oldest and returns the most recent record whose OID equals the target's and
	 * whose action matches exactly, or null. Every record's OID and action fields must be
	 * non-null.
	 */
	private LogRecord findPrimaryItem( MDynaObj target, String action ) {
		LogRecord primaryItem = null;
		for( int i = logs.size() - 1; i >= 0; i -- ) {
			LogRecord lr = logs.get( i );
			
			if( lr.getFieldValue("OID").equals( target.getOid() )) {
				String op = (String)lr.getFieldValue( "OPERATION_ACTION" );
				if( op.equals( action ) ) {
					primaryItem = lr;
					break;
				}
			}
		}
		return primaryItem;
	}
	
	/**
	 * Dispatches on the type name string, not on instanceof. Types outside these five, and any
	 * lookup failure, give "", which turns off getDiff's grammar metadata lookup.
	 */
	private String getProtocolNameFrom( MDynaObj target ) {
		
		String name = "";
		String objType = target.getType().getName();
	
		try{
			if ( "InterfaceComponent".equals( objType ) ) {	//interface/ns component
				IInterfaceComponent component = (IInterfaceComponent) target;
				IProtocolGrammar gmr = component.getGrammar();
				if(gmr != null)
					name = gmr.getName();
			} else if ( "ProtocolBindingView".equals( objType ) )  {
				IProtocolBinding binding = (IProtocolBinding) ( (IProtocolBindingView)target ).getContainer();
				name = binding.getGrammar().getName();
			} else if ( "PluginInfo".equals( objType ) ) {
				name = ((IPluginInfo)target).getName();
			} else if ( "EnabledProtocol".equals( objType ) ) {
				name = ((IEnabledProtocol)target).getName();
			}	
			else if ( "OperationBinding".equals( objType ) ) {
				name = ( (IOperationBinding)target ).getOperation().getGrammar().getName();
			}		
		} catch (Exception e ) {
			debug( "[UACLogger.getProtocolNameFrom] cannot proceed when retriving protocolName. cause: " + e.getMessage());
		}
		
		return name;
	}
	
	// original settings, captured on the first call of setEnabled
	private boolean settingsCaptured;

	/**
	 * Snapshot of both switches taken by the first setEnabled call. It is what later enable calls
	 * restore.
	 */
	private boolean savedLogTrailEnabled;
	private boolean savedLogTrailEnabled4All;
	
	/**
	 * Changes the JVM-wide system properties, so every logger instance sees the change. Disabling
	 * writes "false" to both switches. Enabling writes back the values seen on the first call,
	 * e.g. true and false initially, then setEnabled(false), then setEnabled(true), ends with true
	 * and false. Property changes made elsewhere after that first call are not part of the
	 * snapshot.
	 */
	public void setEnabled( boolean enable ) {
		boolean enableTrail = false;
		boolean enableTrail4All = false;
		
		if (!settingsCaptured) {
			savedLogTrailEnabled = isLogTrailEnabled();
			savedLogTrailEnabled4All = isLogTrailEnabled4All();

			settingsCaptured = true;
		}
		
		if( !enable ) {
			enableTrail4All = false;
			enableTrail =false;
		} else {
			enableTrail = savedLogTrailEnabled;
			enableTrail4All = savedLogTrailEnabled4All;
		}
	
		System.setProperty( UACLogger.IS_UAAT_ENABLED_PROPERTY, "" + enableTrail );
		System.setProperty( IS_UAAT_ENABLED4ALL_PROPERTY, "" + enableTrail4All );
	
	}
	
	/**
	 * Prints getString's formatting of the current date. The null repository goes unused because
	 * the constructor only stores it and getString never reads it.
	 */
	public static void main( String[] args ) {
		Date date = new Date();
		UACLogger logger = new UACLogger( null );
		String res = logger.getString( date );
		System.out.println( "res: " + res );
		
	}
}
