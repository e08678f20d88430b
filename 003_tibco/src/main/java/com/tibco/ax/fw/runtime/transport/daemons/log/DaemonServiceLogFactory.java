/*
 * Static entry points for audit logging: one fetches the activity log view from the database
 * access layer, and the others create audit logs for a session.
 */
package com.tibco.ax.fw.runtime.transport.daemons.log;

import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogView;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.tcm.service.helpers.MiscHelper;

public class DaemonServiceLogFactory {


	/**
	 * Any exception from the lookup is traced and then rethrown as a B2BException with a fixed
	 * message.
	 */
	public static ILogView getActivityLogView() throws B2BException {
		ILogView logView = null;
		try {
			logView = (ILogView) DbAccessFactory.getDbAccessWithAuditJDBCHandle("LOGVIEW");
			return logView;
		}
		catch(Exception x) {
			MiscHelper.traceException(x);
			throw new B2BException("Failed to retrieve audit log handle for query activities.");
		}
	}
		
	public static IDaemonServiceAuditLog newActivityLog(String id) {
		return new DaemonServiceAuditLog(id);
	}
	

	/**
	 * A null id makes the log generate a new session id.
	 */
	public static IDaemonServiceAuditLog newActivityLog() {
		return new DaemonServiceAuditLog(null);
	}
}
