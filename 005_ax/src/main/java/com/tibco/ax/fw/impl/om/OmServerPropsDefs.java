/*
 * Holds server-wide settings as named property definitions, and its typed getters read each
 * definition's default value, falling back to a fixed default when the property is missing.
 * Changes go through setPropertyValueByName, addProperty and removePropertyByName, which call
 * touch() once something has changed. resetProperties parses the bundled bc.props.xml into a
 * temporary instance and copies back only the keys this instance already has. morph uses the
 * static pollingProps table to fill a named fragment. toXXX writes the property list, the list
 * definition and the access mode, and starte captures the AccessMode element while parsing.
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

public class OmServerPropsDefs extends OmXsiTypeDef implements
		IServerProperties, BCConstants {

	/**
	 * Passes the parse handler and attributes to the superclass first, then records the owning
	 * server as the item.
	 */
	public OmServerPropsDefs(OmServerInfo server, XmlHandlerBase handler,
			Map atts) {
		super(handler, atts);
		ini(server);
	}

	/**
	 * Used for a fresh, unparsed set of definitions, as in resetProperties, which parses into it
	 * afterwards.
	 */
	public OmServerPropsDefs(OmServerInfo server) {
		ini(server);
	}

	public boolean isTaskSchedulerEnabled() {
		// The cast assumes the stored value is a Boolean; an absent property reads as disabled.
		Boolean b = (Boolean) getPropertyValue("bc.task.scheduler.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getTaskSchedulerPollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.task.scheduler.pollingInterval");
		// Intervals fall back to 60 when the property is undefined or has a null value.
		return i == null ? 60 : i.intValue();
	}

	public boolean isTaskSchedulerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.task.scheduler.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isQueuePollerEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.queue.poller.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getQueuePollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.queue.poller.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public boolean isQueuePollerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.queue.poller.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isMDNEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.mdn.poller.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getMDNPollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.mdn.poller.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public boolean isMDNPollerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.mdn.poller.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isTxTerminateEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.tx.terminator.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getTxTerminatePollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.tx.terminator.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public boolean isTxTerminateSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.tx.terminator.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isResendEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.tx.resend.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getResendPollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.tx.resend.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public boolean isResendSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.tx.resend.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public int getResendMessagesPerPoll() {
		Integer count = (Integer) getPropertyValue("bc.tx.resend.messagesPerPoll");
		// Falls back to 100 messages per poll when the property is not defined.
		return count == null ? 100 : count.intValue();
	}

	public boolean isHibernationEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.hibernation.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getHibernationPollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.hibernation.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public boolean isHibernationPollerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.hibernation.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isSFPollerEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.sf.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getSFPollerPollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.sf.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public boolean isSFExpiryPollerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.sf.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isSFPollerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.sfws.poller.hangingSimulation");
		return b == null ? false : b.booleanValue();
	}

	public boolean isAlerterEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.alerter.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getAlerterPollingInterval() {
		Integer i = (Integer) getPropertyValue("bc.alerter.pollingInterval");
		// The alerter's fallback is 24, not the 60 used by the other pollers.
		return i == null ? 24 : i.intValue();
	}

	public boolean isAlerterPollerSimulateHang() {
		Boolean b = (Boolean) getPropertyValue("bc.alerter.hangingSimulation");
		return b == null ? false : b.booleanValue();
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
		Integer i = (Integer) getPropertyValue("bc.ftpget.pollingInterval");
		return i == null ? 60 : i.intValue();
	}

	public int getMessageSizeThreshold() {
		Integer i = (Integer) getPropertyValue("bc.message.size.threshold");
		// Falls back to 10000000 when the property is undefined.
		return i == null ? 10000000 : i.intValue();
	}

	public boolean isAuditLogCompressed() {
		String s = (String) getPropertyValue("bc.db.auditlog.style");
		// The comparison ignores case and is null-safe, so a missing style gives false and
		// "compressed" gives true.
		return "Compressed".equalsIgnoreCase(s);
	}

	public boolean isAsyncAuditLog() {
		Boolean b = (Boolean) getPropertyValue("bc.db.auditlog.async");
		// Unlike the other flags, this one defaults to true when the property is absent.
		return b == null ? true : b.booleanValue();
	}

	private void ini(OmServerInfo server) {
		// The server becomes the item that getServerInfo later casts back to IServerInfo.
		setItem(server);
	}

	public IServerInfo getServerInfo() {
		return (IServerInfo) getItem();
	}

	/**
	 * Reads the definition's default value, which serves as the current value; an unknown name
	 * gives null, and every typed getter turns that null into its fallback.
	 */
	public Object getPropertyValue(String name) {
		IPropertyDefinition p = getPropertyByName(name);
		return p == null ? null : p.getDefaultValue();
	}

	/**
	 * An unknown name is ignored and does not mark the object as changed.
	 */
	public void setPropertyValueByName(String name, Object value) {
		OmPropertyDefinition p = (OmPropertyDefinition) getPropertyByName(name);
		if (p != null) {
			p.setDefaultValue(value);
			touch();
		}
	}

	// Unhides an existing property, otherwise adds it as a user defined
	// property.
	public void addProperty(String name, BCPropertyDataType type, Object value,
			String desc) {
		// An empty or null name is ignored, and touch() is not called.
		if (StringUtils.isEmpty(name))
			return;
		OmPropertyDefinition p = (OmPropertyDefinition) getPropertyByName(name);
		if (p != null) {
			// For an existing property only the hidden flag is cleared; its type, value and
			// description stay as they were.
			p.setProperty("isHidden", Boolean.FALSE);
		} else {
			p = new OmPropertyDefinition(name, type);
			p.setDefaultValue(value);
			if (desc != null)
				p.addDesc("description", desc);
			// Marking the new entry as not system-defined is what lets removePropertyByName delete
			// it later.
			p.setProperty("isSystemDefined", "false");
			mPLD.addProperty(p);
		}

		touch();
	}

	public void removePropertyByName(String name) {
		IPropertyDefinition p = getPropertyByName(name);
		if (p != null) {
			// Properties defined by the system cannot be removed, while an unknown name is ignored
			// silently.
			if (p.isSystemDefined())
				throw new BCConstraintException("Property: " + name
						+ " is a not an user defined property, "
						+ "cannot be removed");
			getPLD().removePropertyByName(name);
			touch();
		}
	}

	public boolean isPublicSmartRouteEnabled() {
		Boolean b = (Boolean) getPropertyValue("bc.smartroute.public.enabled");
		return b == null ? false : b.booleanValue();
	}

	public int getSshTunnelMaxCachedLife() {
		Integer b = (Integer) getPropertyValue("bc.sshftp.cache.tunnel");
		// A missing value gives 0.
		return b == null ? 0 : b.intValue();
	}

	public int getFtpMaxWorkers() {
		Integer b = (Integer) getPropertyValue("bc.ftpget.workers");
		// Falls back to a single worker.
		return b == null ? 1 : b.intValue();
	}

	public boolean isUnlimitedJurisdictionEnforced() {
		Boolean b = (Boolean) getPropertyValue("bc.jurisdiction.enforced");
		return b == null ? false : b.booleanValue();
	}

	public void setUnlimitedJurisdictionEnforced(boolean b) {
		// The boolean is autoboxed, so isUnlimitedJurisdictionEnforced reads it back through its
		// Boolean cast.
		setPropertyValueByName("bc.jurisdiction.enforced", b);
	}

	public boolean isHonorLargeFileThreshold() {
		Boolean b = (Boolean) getPropertyValue("bc.honorThreshold");
		return b == null ? false : b.booleanValue();
	}

	public void setHonorLargeFileThreshold(boolean b) {
		setPropertyValueByName("bc.honorThreshold", b);
	}

	public boolean isDisableHttpsSessionCache() {
		Boolean b = (Boolean) getPropertyValue("bc.ssl.disableSessionCache");
		return b == null ? false : b.booleanValue();
	}

	public void setDisableHttpsSessionCache(boolean b) {
		setPropertyValueByName("bc.ssl.disableSessionCache", b);
	}

	public boolean isTunnelDmz() {
		Boolean b = (Boolean) getPropertyValue("bc.http.dmztunnel");
		return b == null ? false : b.booleanValue();
	}

	public String getIpFilterData() {
		String dat = (String) getPropertyValue("bc.ipfilter.data");
		return dat;
	}

	public void setIpFilterData(String dat) {
		setPropertyValueByName("bc.ipfilter.data", dat);
	}

	public String getOutgoingSocketsVendor() {
		String dat = (String) getPropertyValue("bc.securityVendor.sockets");
		return dat;
	}

	public void setOutgoingSocketsVendor(String vendor) {
		setPropertyValueByName("bc.securityVendor.sockets", vendor);
	}

	public String getSecurityLevel() {
		String s = (String) getPropertyValue("bc.securityLevel");
		return s;
	}

	public void setSecurityLevel(String level) {
		setPropertyValueByName("bc.securityLevel", level);
	}

	public String getSecurityRestrictVersion() {
		String s = (String) getPropertyValue("bc.security.restrictVersion");
		return s;
	}

	public void setSecurityRestrictVersion(String version) {
		setPropertyValueByName("bc.security.restrictVersion", version);
	}

	public void setTunnelDmz(boolean b) {
		setPropertyValueByName("bc.http.dmztunnel", b);
	}

	public void setMasterSecretHint(String hint) {
		// Storing "" instead of null makes isMasterSecret report false after a null hint.
		if (hint == null)
			hint = "";
		setPropertyValueByName("_bc.keystore.secured", hint);
	}

	public String getMasterSecretHint() {
		return (String) getPropertyValue("_bc.keystore.secured");
	}

	public boolean isMasterSecret() {
		String s = (String) getPropertyValue("_bc.keystore.secured");
		// Null, empty and whitespace-only hints all count as no master secret; for example "  "
		// trims to "" and gives false.
		return s != null && !"".equals(s.trim());
	}

	
	public int getMaxSmtpMailboxes() {
		Integer val = (Integer) getPropertyValue("bc.smtp.maxmailboxes");
		// Falls back to one mailbox.
		return val == null ? 1 : val.intValue();
	}

	public void onCreate() {
	}

	/**
	 * Builds a fresh set of defaults against the same server, so the parsed definitions belong to
	 * the same item.
	 */
	public void resetProperties() {
		OmServerPropsDefs spdef = new OmServerPropsDefs(
				(OmServerInfo) getServerInfo());
		InputStream in = null;
		try {
			in = MiscUtil.resource2Stream(
					"com/tibco/ax/fw/impl/resource/bc.props.xml", spdef
							.getClass().getClassLoader());
			spdef.parse(in);
		} finally {
			// The resource stream is closed even when parsing throws, and in that case nothing is
			// copied.
			MiscUtil.safeClose(in);
		}
		Map old = getPLD().getPropertiesForEdit();
		Map fresh = spdef.getPLD().getPropertiesForEdit();
		Iterator iter = fresh.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Only keys this instance already has are overwritten, so new keys in the resource are
			// not added and user-added properties absent from it survive.
			if (old.containsKey(key)) {
				old.put(key, fresh.get(key));
			}
		}
		// Empties the temporary instance's map once its entries have been copied.
		fresh.clear();
		touch();
	}

	// fill the fragment with the polling interval and enabled values
	public OmXmlFrag morph(OmXmlFrag frag) {
		// A fragment name not in pollingProps returns null and leaves the fragment untouched.
		String pair = (String) pollingProps.get(frag.getName());
		if (pair == null)
			return null;
		// The first half names the interval property and the second the enabled flag; for example
		// "queue" gives bc.queue.poller.pollingInterval and bc.queue.poller.enabled.
		String[] props = StringUtils.split(pair, "|");
		Object v1 = getPropertyValue(props[0]);
		Object v2 = getPropertyValue(props[1]);
		// The values are copied as stored and are null when a property is undefined, because the
		// getter fallbacks are not applied here.
		frag.setValue("pollingInterval", v1);
		frag.setValue("enabled", v2);
		return frag;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// to xml
	// /////////////////////////////////////////////////////////////////////////

	public String toXml() {
		return toXXX(1);
	}

	public String toStore() {
		return toXXX(-1);
	}

	/**
	 * A positive argument makes each child write its toStore form, and any other value its toXml
	 * form.
	 */
	public String toXXX(int forWhat) {
		StringBuffer sb = StringUtil.sb(1024);
		StringUtil.ln(sb, XmlParserUtil.formXmlElemWithAttrs("XSI",
				getDescs()));
		sb.append(forWhat > 0 ? mPLD.toStore() : mPLD.toXml());
		if (mListDef != null)
			sb.append(forWhat > 0 ? mListDef.toStore() : mListDef.toXml());
		StringUtil.ln(sb, XmlParserUtil.toEndElement("XSI"));
		// The access mode is written after the closing XSI element, so it sits beside that element
		// rather than inside it.
		if (m_mode != null)
			sb.append(forWhat > 0 ? m_mode.toStore() : m_mode.toXml());
		return sb.toString();
	}

	protected void starte(String uri, String localName, String qName, Map atts)
			throws SAXException {
		// Every AccessMode element replaces any earlier one, and all other elements are handled by
		// the superclass.
		if ("AccessMode".equals(localName)) {
			m_mode = new OmAccessMode(mItem, this, atts);
		} else
			super.starte(uri, localName, qName, atts);
	}

	public IAccessMode getAccessMode() {
		// Null until an AccessMode element has been parsed.
		return m_mode;
	}

	private OmAccessMode m_mode;
	// fragment name -> "interval property|enabled property"
	private static Map pollingProps = new HashMap();
	static {
		// The order within each value matters, because morph treats the first half as the interval
		// property and the second as the enabled flag.
		pollingProps.put("scheduler",
				"bc.task.scheduler.pollingInterval|bc.task.scheduler.enabled");
		pollingProps.put("queue",
				"bc.queue.poller.pollingInterval|bc.queue.poller.enabled");
		pollingProps.put("mdn",
				"bc.mdn.poller.pollingInterval|bc.mdn.poller.enabled");
		pollingProps.put("cancel",
				"bc.tx.terminator.pollingInterval|bc.tx.terminator.enabled");
		pollingProps.put("resend",
				"bc.tx.resend.pollingInterval|bc.tx.resend.enabled");
		pollingProps.put("hibernation",
				"bc.hibernation.pollingInterval|bc.hibernation.enabled");
		pollingProps.put("alerter",
				"bc.alerter.pollingInterval|bc.alerter.enabled");
		pollingProps.put("ftp",
				"bc.ftpget.pollingInterval|bc.ftpget.poller.enabled");
		pollingProps.put("file",
				"bc.file.pollingInterval|bc.file.poller.enabled");
		pollingProps.put("SFWS",
				"bc.sfws.poller.pollingInterval|bc.sfws.poller.enabled");
		pollingProps.put("SFExpiry",
				"bc.sf.pollingInterval|bc.sf.enabled");
	}
}
