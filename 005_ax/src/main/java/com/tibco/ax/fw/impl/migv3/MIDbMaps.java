/*
 * Collects database-map entries from string elements, keyed by name with their value. When
 * resolveAndStore is called, it turns them into DB maps on the server's monitoring-and-log
 * settings. The map is cleared at the end, so a second call adds nothing.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class Name:    MIDbMaps
 */
public class MIDbMaps extends MISaxBase{

    public MIDbMaps (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        String value = (String)atts.get("value");

        if ("string".equals(ln) && !(("assocType".equals(id)))) {
            m_dbs.put (id,value);
        }
    }

    protected void endXmle (String ln, String data) {
        reset_assoc(ln);
    }

    public void resolveAndStore () {

        MIWriteToReport.printHeading1 ("Migrating DB");

        IServerInfo si = repo().getSystemStore().getServerInfo();
        IMonitoringAndLog mal = si.getMonAndLog();
        String msg = null;
        for (Iterator it = m_dbs.entrySet().iterator(); it.hasNext(); ) {

            Map.Entry entry = (Map.Entry)it.next();
            String v = (String)entry.getValue();
            String key = (String)entry.getKey();
            if ("assocType".equals(key)){
                continue;
            }

            // The key system is stored as audit. A px entry is skipped when its value is empty or
            // default, or when it is the reserved name and no JDBC info has that name.
            if ("system".equals(key)){
                key = "audit";
            }else{
                if ("px".equals(key)){
                    if (v == null || v.length() <= 0
                            || v.equals("default")
                            || v.equals("_Reserved_PX_JDBC_Connection_Name") && si.getJdbcInfoByName(v) == null){
                        continue;
                    }
                }
            }

            // A name that clashes with a map created at install time gets a _3x suffix, e.g. audit
            // becomes audit_3x, and a warning goes to the report.
            if (mal.getDBMapByName(key) != null){

                msg = key + " is already created during installation." +
                    " It will be named as "+key+"_3x";
                key = key+"_3x";

                MIWriteToReport.printWarning(msg);
            }

            // v is looked up as a JDBC info name, and the DB map is added with whatever that
            // lookup returns.
            mal.addDBMap(key, si.getJdbcInfoByName(v));
            MIWriteToReport.printHeading1ln( "name=" + key + ", value=" + v  );

        }
        m_dbs.clear();
    }

    private Map m_dbs = new HashMap();
}
