/*
 * Exposes a server info item's configuration as typed settings stored in its property list, and
 * lets callers edit that list. Each getter goes through getPropertyValue, casts the stored value
 * to the expected type and returns a fixed fallback when the property or its value is absent.
 * Setters and adders change the list in place and then call touch(). resetProperties parses the
 * bundled bc.props.xml into a scratch instance and copies its values over keys already present.
 * morph uses the static s_pp table to fill scheduler fragments, and toXXX serialises the XSI block
 * plus any AccessMode captured by starte during parsing.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.systems.IAccessMode;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Server property definitions of a server info item.
 */
public class OmServerPropsDefs extends OmXsiTypeDef implements IServerProperties, BCConstants {

    /**
     * Parsing constructor: the superclass takes the back handler and element attributes, then ini
     * binds the owning server info item.
     */
    public OmServerPropsDefs(OmServerInfo p, XmlHandlerBase backHandler, Map atts) {
        super(backHandler, atts);
        ini(p);
    }

    /**
     * Standalone constructor with no parse context; resetProperties uses it to build a scratch
     * instance that it parses into.
     */
    public OmServerPropsDefs(OmServerInfo p) {
        ini(p);
    }
    
    /**
     * The cast needs the stored value to be a Boolean, or a ClassCastException is thrown; a
     * missing property or a null value both give false, as in the other flag getters here.
     */
    public  boolean isTaskSchedulerEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.task.scheduler.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    public int getTaskSchedulerPollingInterval(){
        Integer n = (Integer) getPropertyValue("bc.task.scheduler.pollingInterval");
        // A missing or null value falls back to 60, the same fallback used by most of the polling
        // intervals in this class.
        return n==null ? 60 : n.intValue();
    }

    public boolean isTaskSchedulerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.task.scheduler.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }

    public boolean isQueuePollerEnabled() {
        Boolean b = (Boolean) getPropertyValue("bc.queue.poller.enabled");
        return b == null ? false : b.booleanValue();
    }

    public int getQueuePollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.queue.poller.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    public boolean isQueuePollerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.queue.poller.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }
    
    public boolean isMDNEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.mdn.poller.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    public int getMDNPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.mdn.poller.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    public int getJasperPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.external.reporting.poller.pollingInterval");
        // The fallback is 10 * 60 = 600, ten times the 60 used by the other pollers.
        return n == null ? 10 * 60 : n.intValue();
    }
    
    public boolean isJasperPollerEnabled() {
        Boolean b = (Boolean) getPropertyValue("bc.external.reporting.poller.enabled");
        return b == null ? false : b.booleanValue();
    }

    /**
     * True if Poller Simulated Hang function is enabled
     * False, disabled
     */
    public boolean isMDNPollerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.mdn.poller.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }
    /**
     * True for enabled terminating
     */
    public boolean isTxTerminateEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.tx.terminator.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    public int getTxTerminatePollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.tx.terminator.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    public boolean isTxTerminateSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.tx.terminator.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }
    
    public boolean isResendEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.tx.resend.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    public int getResendPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.tx.resend.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    public boolean isResendSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.tx.resend.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }
    
    public int getResendMessagesPerPoll(){
        Integer n = (Integer) getPropertyValue("bc.tx.resend.messagesPerPoll");
        return n == null ? 100 : n.intValue();
    }
    
    public boolean isHibernationEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.hibernation.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    public int getHibernationPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.hibernation.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    public boolean isHibernationPollerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.hibernation.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }
    
    public boolean isSFPollerEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.sf.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    public int getSFPollerPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.sf.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    /**
     * Reads bc.sf.hangingSimulation, the same prefix that s_pp maps to the SFExpiry fragment,
     * while isSFPollerSimulateHang reads the bc.sfws.poller prefix of the SFWS fragment.
     */
    public boolean isSFExpiryPollerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.sf.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }
    
    public boolean isSFPollerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.sfws.poller.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }

    public boolean isAlerterEnabled(){
        Boolean b = (Boolean) getPropertyValue("bc.alerter.enabled");
        return b==null ? false : b.booleanValue();
    }
    
    /**
     * @return the alerter polling interval
     */
    public int getAlerterPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.alerter.pollingInterval");
        // Falls back to 24, not the 60 used by the other poller intervals.
        return n == null ? 24 : n.intValue();
    }
    
    public boolean isAlerterPollerSimulateHang() {
        Boolean res = (Boolean) getPropertyValue("bc.alerter.hangingSimulation");
        return res == null ? false : res.booleanValue();
    }

    public boolean isFtpPollerEnabled() {
        Boolean b = (Boolean) getPropertyValue("bc.ftpget.poller.enabled");
        return b == null ? false : b.booleanValue();
    }
    
    public boolean isFtpCmdPassiveEnabled() {
        Boolean b = (Boolean) getPropertyValue("bc.ftp.enablecmd.passive");
        return b == null ? false : b.booleanValue();
    }
    
    public int getFtpPollingInterval() {
        Integer n = (Integer) getPropertyValue("bc.ftpget.pollingInterval");
        return n == null ? 60 : n.intValue();
    }
    
    public int getMessageSizeThreshold() {
        Integer n = (Integer) getPropertyValue("bc.message.size.threshold");
        // The fallback is 10 * 1000 * 1000 = 10,000,000.
        return n == null ? 10 * 1000 * 1000 : n.intValue();
    }

    public boolean isAuditLogCompressed() {
        String s = (String) getPropertyValue("bc.db.auditlog.style");
        // Putting the constant first makes a null value return false; any style other than
        // "Compressed", in any letter case, also gives false.
        return "Compressed".equalsIgnoreCase(s);
    }

    public boolean isAsyncAuditLog() {
        Boolean b = (Boolean) getPropertyValue("bc.db.auditlog.async");
        // Unlike most flags here, an unset value means true.
        return b == null ? true : b.booleanValue();
    }

    private void ini(OmServerInfo p) {
        setItem(p);
    }

    public IServerInfo getServerInfo() {
        return (IServerInfo) getItem();
    }

    /**
     * Every getter and setter in this class uses the definition's default value as the current
     * value, so setPropertyValueByName and resetProperties both change what this returns; an
     * unknown name gives null.
     */
    public Object getPropertyValue(String prop) {
        IPropertyDefinition p = getPropertyByName(prop);
        return p == null ? null : p.getDefaultValue();
    }

    /**
     * Set the value of the property, lose prior value and 
     * will touch(affect change) the item if the prop exist.
     */
    public void setPropertyValueByName(String prop, Object value) {
        // The cast needs the definition to be an OmPropertyDefinition; an unknown name is ignored
        // silently, and then the item is not touched.
        OmPropertyDefinition p = (OmPropertyDefinition) getPropertyByName(prop);
        if (p != null) {
            p.setDefaultValue(value);
            touch();
        }
    }

    /**
     * Add a user defined property with given name and type; if a property with
     * the same name exists it is made visible instead. The object will be touched.
     */
    public void addProperty(String prop, BCPropertyDataType type, Object value, String desc) {
        // A null or empty name returns at once, without adding anything or touching the item.
        if (StringUtils.isEmpty(prop)) return;
        OmPropertyDefinition pd = (OmPropertyDefinition) getPropertyByName(prop);
        if (pd != null) {
            // An existing property is only made visible again; the given type, value and
            // description are ignored, so its current value is kept.
            pd.setProperty("isHidden", Boolean.FALSE);
        }
        else {
            pd = new OmPropertyDefinition(prop, type);
            pd.setDefaultValue(value);
            if (desc != null) {
                pd.addDesc("description", desc);
            }
            // The flag is stored as the string "false", not as a Boolean.
            pd.setProperty("isSystemDefined", "false");
            mPLD.addProperty(pd);
        }
        // Reached on both branches, so a re-shown property and a newly added one both touch the
        // item.
        touch();
    }

    public void removePropertyByName(String prop) {
        IPropertyDefinition def = getPropertyByName(prop);
        if (def != null) {
            // System-defined properties cannot be removed and cause BCConstraintException; a name
            // that is not found is ignored without touching the item.
            if (def.isSystemDefined()) throw new BCConstraintException("Property: " + prop
                    + " is a not an user defined property, cannot be removed");
            getPLD().removePropertyByName(prop);
            touch();
        }
    }

    public boolean isPublicSmartRouteEnabled() {
        Boolean n = (Boolean) getPropertyValue("bc.smartroute.public.enabled");
        return n == null ? false : n.booleanValue();
    }

    public int getSshTunnelMaxCachedLife() {
        Integer life = (Integer) getPropertyValue("bc.sshftp.cache.tunnel");
        // Falls back to 0 when unset.
        return life == null ? 0 : life.intValue();
    }

    public int getFtpMaxWorkers() {
        Integer wrk = (Integer) getPropertyValue("bc.ftpget.workers");
        // Falls back to a single worker when unset.
        return wrk == null ? 1 : wrk.intValue();
    }

    public boolean isUnlimitedJurisdictionEnforced() {
        Boolean n = (Boolean) getPropertyValue("bc.jurisdiction.enforced");
        return n == null ? false : n.booleanValue();
    }

    public void setUnlimitedJurisdictionEnforced(boolean enforce) {
        // The boolean is autoboxed to a Boolean, which matches the cast in the getter; the same
        // holds for the other boolean setters below.
        setPropertyValueByName("bc.jurisdiction.enforced", enforce);
    }

    public boolean isHonorLargeFileThreshold() {
        Boolean n = (Boolean) getPropertyValue("bc.honorThreshold");
        return n == null ? false : n.booleanValue();
    }

    public void setHonorLargeFileThreshold(boolean honor) {
        setPropertyValueByName("bc.honorThreshold", honor);
    }

    public boolean isDisableHttpsSessionCache() {
        Boolean n = (Boolean) getPropertyValue("bc.ssl.disableSessionCache");
        return n == null ? false : n.booleanValue();
    }

    public void setDisableHttpsSessionCache(boolean nocache) {
        setPropertyValueByName("bc.ssl.disableSessionCache", nocache);
    }

    public boolean isTunnelDmz() {
        Boolean n = (Boolean) getPropertyValue("bc.http.dmztunnel");
        return n == null ? false : n.booleanValue();
    }

    public String getIpFilterData() {
        // Returns null when the property is missing or holds no value.
        return (String) getPropertyValue("bc.ipfilter.data");
    }

    public void setIpFilterData(String data) {
        // Passing null stores null, so getIpFilterData then returns null.
        setPropertyValueByName("bc.ipfilter.data", data);
    }

    public String getOutgoingSocketsVendor() {
        return (String) getPropertyValue("bc.securityVendor.sockets");
    }

    public void setOutgoingSocketsVendor(String vendor) {
        setPropertyValueByName("bc.securityVendor.sockets", vendor);
    }

    public String getSecurityLevel() {
        return (String) getPropertyValue("bc.securityLevel");
    }

    public void setSecurityLevel(String level) {
        setPropertyValueByName("bc.securityLevel", level);
    }

    public String getSecurityRestrictVersion() {
        return (String) getPropertyValue("bc.security.restrictVersion");
    }

    public void setSecurityRestrictVersion(String version) {
        setPropertyValueByName("bc.security.restrictVersion", version);
    }

    public boolean isSSLV2HelloEnabled() {
        Boolean n = (Boolean) getPropertyValue("bc.security.sslv2hello.enabled");
        return n == null ? false : n.booleanValue();
    }

    public void setSSLV2HelloEnabled(boolean enabled) {
        setPropertyValueByName("bc.security.sslv2hello.enabled", enabled);
    }

    public void setTunnelDmz(boolean tunnel) {
        setPropertyValueByName("bc.http.dmztunnel", tunnel);
    }

    public void setMasterSecretHint(String hint) {
        // A null hint is stored as the empty string, which isMasterSecret reads as no secret.
        String ctlsec = (hint == null) ? "" : hint;
        setPropertyValueByName("_bc.keystore.secured", ctlsec);
    }

    public String getMasterSecretHint() {
        return (String) getPropertyValue("_bc.keystore.secured");
    }

    public boolean isMasterSecret() {
        String ctlsec = (String) getPropertyValue("_bc.keystore.secured");
        // Text made only of whitespace also counts as absent; for example "  " trims to "" and the
        // method returns false.
        return ctlsec != null && !"".equals(ctlsec.trim());
    }

    public boolean isMaxJobsDeploy() {
        Boolean n = (Boolean) getPropertyValue("bc.deploy.jobs.enabled");
        // Unlike most flags here, an unset value means true.
        return n == null ? true : n.booleanValue();
    }

    public boolean isSFWSFileBased() {
        Boolean n = (Boolean) getPropertyValue("bc.filebased.sfws.enabled");
        return n == null ? false : n.booleanValue();
    }

    public String getSfwsStoreLocation() {
        String storeLocation = (String) getPropertyValue("bc.filebased.sfws.storelocation");
        return storeLocation;
    }

    public long getSfwsThreshold() {
        Integer n = (Integer) getPropertyValue("bc.filebased.sfws.threshold");
        // The property holds an Integer that is widened to long; the fallback is 1,000,000.
        return n == null ? 1000000L : n.longValue();
    }

    public int getMaxSmtpMailboxes() {
        Integer boxes = (Integer) getPropertyValue("bc.smtp.maxmailboxes");
        // Falls back to one mailbox when unset.
        return boxes == null ? 1 : boxes.intValue();
    }

    /**
     * Creation hook with an empty body.
     */
    public void onCreate() {
    }

    /**
     * Reloads the default properties and replaces the values of the
     * existing properties with them.
     */
    public void resetProperties() {
        // The scratch instance is bound to the same server info item, so parsing fills its own
        // property list and not this one.
        OmServerPropsDefs d = new OmServerPropsDefs((OmServerInfo) getServerInfo());
        InputStream inp = null;
        try {
            // The defaults come from a resource found through the class loader; the finally block
            // closes the stream even when parse throws.
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/bc.props.xml", d.getClass().getClassLoader());
            d.parse(inp);
        }
        finally {
            MiscUtil.safeClose(inp);
        }
        // p is this instance's editable property map and m is the scratch instance's map, which
        // holds the freshly parsed defaults.
        Map p = getPLD().getPropertiesForEdit();
        Map m = d.getPLD().getPropertiesForEdit();
        Iterator it = m.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Only keys already present are overwritten. Keys that exist only in the defaults are
            // not added, and properties missing from the defaults, such as user-defined ones, keep
            // their values.
            if (p.containsKey(key)) {
                p.put(key, m.get(key));
            }
        }
        // Empties the scratch instance's map once its entries have been copied into p.
        m.clear();
        // The item is touched even if no key matched.
        touch();
    }

    public OmXmlFrag morph(OmXmlFrag frag) {
        // The fragment name selects an entry in s_pp; a name with no entry returns null and leaves
        // the fragment unchanged.
        String val = (String) s_pp.get(frag.getName());
        if (val == null) return null;

        // The entry is split on '|'. ids[0] is the interval property and ids[1] the enabled
        // property; for example "queue" gives bc.queue.poller.pollingInterval and
        // bc.queue.poller.enabled. A property that is missing gives a null value on the fragment.
        String[] ids = StringUtils.split(val, '|');
        Object o0 = getPropertyValue(ids[0]);
        Object o1 = getPropertyValue(ids[1]);
        frag.setValue("pollingInterval", o0);
        frag.setValue("enabled", o1);
        return frag;
    }

    public String toXml() {
        return toXXX(1);
    }

    public String toStore() {
        return toXXX(-1);
    }

    /**
     * A positive dir picks the toStore form of each part and any other value picks its toXml form;
     * toXml passes 1 and toStore passes -1.
     */
    public String toXXX(int dir) {

        StringBuffer buf = StringUtil.sb(1024);
        // Opens the XSI element with this item's descs as attributes, followed by the property
        // list and the list definition when there is one.
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("XSI", getDescs()));
        buf.append(dir>0 ? mPLD.toStore() :  mPLD.toXml());
        if (mListDef != null) buf.append(dir>0 ? mListDef.toStore() :  mListDef.toXml());
        StringUtil.ln(buf, XmlParserUtil.toEndElement("XSI"));        
        // access mode
        if (m_mode != null) buf.append(dir>0 ? m_mode.toStore() : m_mode.toXml());
        return buf.toString();
    }

    protected void starte(String uri, String ln, String qn, Map atts) throws SAXException {
        // An AccessMode element builds m_mode with this object as its back handler, and all other
        // elements go to the superclass; a second AccessMode replaces the first.
        if ("AccessMode".equals(ln)) m_mode = new OmAccessMode(mItem, this, atts);
        else
            super.starte(uri, ln, qn, atts);
    }

    /*
     * Access mode
     */
    private OmAccessMode m_mode;

    public IAccessMode getAccessMode() {
        return m_mode;
    }

    /**
     * Shared by all instances, filled once by the static block below and read only by morph.
     */
    private static Map s_pp = new HashMap();

    static {
        // Fragment name to "pollingInterval|enabled" property names
        s_pp.put("scheduler", "bc.task.scheduler.pollingInterval|bc.task.scheduler.enabled");
        s_pp.put("queue", "bc.queue.poller.pollingInterval|bc.queue.poller.enabled");
        s_pp.put("mdn", "bc.mdn.poller.pollingInterval|bc.mdn.poller.enabled");
        s_pp.put("cancel", "bc.tx.terminator.pollingInterval|bc.tx.terminator.enabled");
        s_pp.put("resend", "bc.tx.resend.pollingInterval|bc.tx.resend.enabled");
        s_pp.put("hibernation", "bc.hibernation.pollingInterval|bc.hibernation.enabled");
        s_pp.put("alerter", "bc.alerter.pollingInterval|bc.alerter.enabled");
        s_pp.put("ftp", "bc.ftpget.pollingInterval|bc.ftpget.poller.enabled");
        // The file and SFWS entries name interval and enabled properties that have no typed getter
        // in this class, so morph is the only code here that reads them.
        s_pp.put("file", "bc.file.pollingInterval|bc.file.poller.enabled");
        s_pp.put("SFWS", "bc.sfws.poller.pollingInterval|bc.sfws.poller.enabled");
        s_pp.put("SFExpiry", "bc.sf.pollingInterval|bc.sf.enabled");
        s_pp.put("Jasper", "bc.external.reporting.poller.pollingInterval|bc.external.reporting.poller.enabled");
    }
}
