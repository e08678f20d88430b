package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.InputStream;

/**
 * Static helpers that write one audit entry per call through the audit handle held by the message
 * context.
 */
public class AuditLogHelper {

	/**
	 * The 2 methods below are for auditing BCs.
	 * One takes the message object directly, which may be null.
	 * The other takes a SyncReply, which may not carry a message.
	 */
	//uses auditHandle
	public static void auditLog( MessageContext msgCxt, String state, String status, String desc, Object msg ) throws Exception {
		// The operation ID and message ID are written onto the context's audit context before
		// logging, so the log call sees this message's IDs.
		AuditTransactionContext auditContext = msgCxt.getAuditContext( );
		auditContext.setOperationID( msgCxt.getOperationID( ) );
		auditContext.setAUX1( msgCxt.getMessageID( ) );
		AuditTransactionEntry auditEntry = msgCxt.getAuditEntry( );
		String dir = msgCxt.getDirectionAsString( );
		// Only the exact direction "Inbound" marks the host as not initiating. A null or any other
		// direction counts as host-initiated.
		if( dir != null && dir.equals( "Inbound" ) )
			auditContext.setHostInitiates( false );
		else
			auditContext.setHostInitiates( true );
		auditEntry.setState( state );
		auditEntry.setStatus( status );
		// A null description or message skips its setter, so this call never overwrites the
		// entry's existing value with null.
		if( desc != null ) auditEntry.setDescription( desc );
		// The entry's message ID takes the document ID, while AUX1 above holds the message ID.
		auditEntry.setMessageID( msgCxt.getDocumentID( ) );
		if( msg != null ) auditEntry.setMessage( msg );
        ILogAccess logHandle = msgCxt.getAuditHandle( );
        logHandle.auditLog( auditContext, auditEntry );
	}
	
	//uses auditHandle
	//SyncReply can have a null message. If the SyncReply argument has a null MessageData, we call the other auditLog method 
	//above with a null message object.
	//Else we set the msg object according to whether we have a msgReference or get bytes from in-memory MessageData
	//Then call the other auditLog with the msg object.
	public static void auditLog( MessageContext msgCxt, String state, String status, String desc, SyncReply msg, BCTrace trace ) throws Exception {
		Object mmsg = null;
		String filename = null;
		if( msg == null ) {
			// This is the five-argument overload, reached with a null message.
			auditLog( msgCxt, state, status, desc, msg );
		}
		else {
			MessageData mdata = msg.getReplyMsg( );
			if( mdata != null ) {
				filename = mdata.getMsgReference( );
				if( filename != null ) 
					mmsg = new BufferedFileInputStream( filename, false );
				else
					mmsg = mdata.getMsgAsBytes( trace );
			}
			try {
				auditLog( msgCxt, state, status, desc, mmsg );
			}
			finally {
				// Only a stream opened here needs closing. It is closed once the audit call has
				// finished, even when it throws.
				if( mmsg instanceof InputStream )
					( ( InputStream )mmsg ).close( );
			}
		}
	}


}
