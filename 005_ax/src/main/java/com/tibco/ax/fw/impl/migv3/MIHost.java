/*
 * Migrates the host profile from an object fragment. Leading string elements are collected as
 * attributes. The first assoc triggers maybeCreate(), which calls mark with those attributes and
 * makes pp() the server's default host and active; once pp() is non-null, later strings also go to
 * its main location. Domain, credential and protocol assocs are handed to their own handlers. When
 * the object closes, realize() applies the Email value to protocols before reset_object.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class Name: MIHost
 */
public class MIHost extends MISaxBase {

    public MIHost(XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle(String ln, Map atts) {
        String id = (String) atts.get("name");

        if ("string".equals(ln)) {
            setAttrs(id, atts.get("value"));
        }
        else if ("assoc".equals(ln)) {
            maybeCreate();

            if ("domains".equals(id)) {
                MIWriteToReport.printHeading0("Domains");
                new MIDomains(this);

            }
            else if ("credentials".equals(id)) {
                MIWriteToReport.printHeading0("Keys");
                new MICreds(this);
            }
            else if ("protocols".equals(id)) {
                MIWriteToReport.printHeading0("Enabled Protocol");
                new MIProtocols(this);
            }
        }
    }

    protected void endXmle(String ln, String data) {

        if ("object".equals(ln)) {
            //this is where it all comes together/get flushed out

            realize();

            reset_object(ln);
        }
    }

    protected void maybeCreate() {

        // m_cnt makes the creation run only once, on the first assoc, so only strings that come
        // before it are passed to mark.
        if (m_cnt > 0) {
            return;
        }
        m_cnt++;

        String localPartner = (String) m_attrs.get("localPartnerName");
        MIWriteToReport.printHeading0("host " + localPartner);

        mark(localPartner, m_attrs, true);

        ISystemStore systemStore = repo().getSystemStore();
        IServerInfo si = (IServerInfo) systemStore.lockForEdit(systemStore.getServerInfo());
        si.setDefaultHost(pp());
        pp().setActive(true);
    }

    private void setAttrs(String fieldName, Object value) {

        if ("Email".equals(fieldName)) {
            m_email = MiscUtil.nullToBlank(value);
        }

        m_attrs.put(fieldName, value);

        // Until pp() is non-null, values are kept only in m_attrs; afterwards each one is also
        // written to the main location as a one-entry map.
        if (pp() != null) {
            IBizLocation loc = pp().getMainLocation();

            Map values = new HashMap();
            values.put(fieldName, value);

            // m_extraInfo only records what has been written, so the Extra Info. heading is
            // printed once, before its first entry.
            if (m_extraInfo.size() == 0) {
                MIWriteToReport.printHeading0("Extra Info.");
            }

            m_extraInfo.put(fieldName, value);

            setLocation(loc, values);
        }
    }

    private void realize() {
        // An empty or missing Email leaves every protocol unchanged; otherwise each enabled
        // protocol whose name starts with EDI- receives it as its inbound email monikers.
        if (StringUtils.isNotEmpty(m_email)) {
            Iterator it = pp().getEnabledProtocols().values().iterator();
            while (it.hasNext()) {
                IEnabledProtocol protocol = (IEnabledProtocol) it.next();
                if (protocol.getName().startsWith("EDI-")) {
                    protocol.setInboundEmailMonikers(m_email);
                }
            }
        }
    }

    private Map m_attrs = new HashMap();
    private String m_email;
    private int m_cnt;
    private HashMap m_extraInfo = new HashMap();
}
