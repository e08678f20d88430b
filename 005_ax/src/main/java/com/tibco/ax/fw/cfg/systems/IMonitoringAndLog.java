/*
 * Declares monitoring and logging settings of one IServerInfo: two boolean switches, audit NR and
 * logging with the message, and database mappings that each pair a name with an IJdbcInfo, fetched
 * by category or through getRuntime, getNR and getAudit.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IStoreItem;

import java.util.Map;

/**
 * This interface defines Monitoring and Log configuration
 */

public interface IMonitoringAndLog extends IStoreItem {

    public IServerInfo getServerInfo();

    public boolean getAuditNR();

    public void setAuditNR(boolean auditNR);

    public boolean getLogWithMsg();

    public void setLogWithMsg(boolean logMsg);

    public Map getDBMaps();

    public IDBMapping getDBMapByName(String category);

    public IDBMapping addDBMap(String name, IJdbcInfo jdbcInfo);

    public void removeDBMaps();

    public void removeDBMap(IDBMapping mapping);

    public void removeDBMapByName(String category);

    public IDBMapping getRuntime();

    public IDBMapping getNR();

    public IDBMapping getAudit();
}
