/*
 * Serializes the server info of an ISystemStore as one XML document with the element names
 * XiSystemReader looks for. Each public write overload ends in write(ss, OutputStream), which
 * builds the whole text in memory through writeServerInfo and writes it as bytes in one call.
 * writeServerInfo emits the Installation element and calls one private writer per section in a
 * fixed order. DmzInfo and InterCommInfo share writeOneTransport and scanProps for their
 * transports. The class has no fields, so one instance can write many stores. main writes the
 * system store of the repository it opens to a file.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IInstallationInfo;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.cfg.util.ISystemWriter;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmInterCommInfo;
import com.tibco.ax.fw.impl.om.OmJdbcInfo;
import com.tibco.ax.fw.impl.om.OmPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmProductRegistry;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * XiSystemWriter.java
 *  
 */
public class XiSystemWriter implements ISystemWriter, BCConstants {
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.util.ISystemWriter#write(com.tibco.ax.fw.cfg.systems.ISystemStore, java.io.File) */
	public void write(ISystemStore ss, File out) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			write(ss, fos);
			// The explicit close lets a close failure surface as BCImportExportException, while
			// safeClose in finally covers the paths where write threw before reaching it.
			fos.close();
		}
		catch(FileNotFoundException fnfe) {
			throw new BCImportExportException(fnfe);
		}
		catch(IOException ioe) {
			throw new BCImportExportException(ioe);
		}
		finally {
			MiscUtil.safeClose(fos);
		}
	}
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.util.ISystemWriter#write(com.tibco.ax.fw.cfg.systems.ISystemStore, java.net.URL) */
	public void write(ISystemStore ss, URL out) {
		OutputStream os = null;
		try {
			URLConnection conn = out.openConnection();
			// Output has to be enabled on the connection before getOutputStream is called;
			// URLConnection implementations such as HTTP refuse an output stream otherwise.
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			write(ss, os);
			os.close();
		}
		catch(IOException ioe) {
			throw new BCImportExportException(ioe);
		}
		finally {
			MiscUtil.safeClose(os);
		}
	}
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.util.ISystemWriter#write(com.tibco.ax.fw.cfg.systems.ISystemStore, java.io.OutputStream) */
	public void write(ISystemStore ss, OutputStream out) {
		// The full document is built before any byte is written, so a failure while reading the
		// store leaves the stream untouched; the stream is flushed but not closed, which stays
		// with the caller.
		String s = writeServerInfo(ss.getServerInfo());
		try {
			out.write(StringUtil.stringToBytes(s));
			out.flush();
		}
		catch(IOException ioe) {
			throw new BCImportExportException(ioe);
		}
	}
	
	//-----------------------------------------------------------	
	// NON PUBLIC
	//-----------------------------------------------------------	
	private String writeServerInfo(IServerInfo si) {
		// Section order: preamble, the Installation start tag with _id, _type and prefix, then
		// ProductRegistry, Properties, ProxyInfos, JdbcInfos, MonitoringAndLog, DmzInfo and
		// InterCommInfo, then the Installation and BC end tags. No BC start tag is written in this
		// method, only its end.
		StringBuffer sb = StringUtil.sb(512);
		StringUtil.ln(sb, OmUtil.writeBCPreamble());
		StringUtil.ln(sb, XmlParserUtil.formXmlElemWithAttrs("Installation", writeAttrs(si)));
		// These casts assume the Om implementations; a product registry or inter-component info of
		// another class raises ClassCastException here.
		sb.append(writeIInfo((OmProductRegistry)si.getItemStore().getRepository().getProductRegistry()));
		sb.append(writeProps(si.getBcProperties()));
		sb.append(writeProxies(si.getProxyInfos()));
		sb.append(writeJdbcs(si.getJdbcInfos()));
		sb.append(writeMonAndLog(si.getMonAndLog()));
		sb.append(writeDmz(si.getDmzInfo()));
		sb.append(writeICI((OmInterCommInfo)si.getIntercomponentsInfo()));	
		StringUtil.ln(sb, XmlParserUtil.toEndElement("Installation"));
		StringUtil.ln(sb, XmlParserUtil.toEndElement("BC"));
		return sb.toString();
	}

	private String writeProps(IServerProperties props) {
		StringBuffer buf = StringUtil.sb(512);
		StringUtil.ln(buf, XmlParserUtil.toStartElement("Properties"));
		// Each property definition becomes one Property element whose value attribute is the
		// definition's default value; an empty property map still yields the Properties start and
		// end tags.
		for(Iterator i = props.getProperties().values().iterator(); i.hasNext();) {
			IPropertyDefinition pd = (IPropertyDefinition)i.next();
			Map m = MiscUtil.newListMap();
			m.put("_id", pd.getName());
			m.put("value", pd.getDefaultValue());
			m.put("_type", pd.getFlavor());
			m.put("description", pd.getDescription());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement("Properties"));
		return buf.toString();
	}
	
	private String writeProxies(Map pxys) {
		StringBuffer buf = StringUtil.sb(512);
		StringUtil.ln(buf, XmlParserUtil.toStartElement("ProxyInfos"));
		for(Iterator i = pxys.values().iterator(); i.hasNext();) {
			OmProxyInfo pi = (OmProxyInfo)i.next();
			Map m = MiscUtil.newListMap();
			m.put("_id",       pi.getName());
			m.put("host",      pi.getHost());
			m.put("port",      pi.getPort());
			m.put("username",  pi.getUsername());
			m.put("password",  pi.getPassword());
			m.put("_type",     pi.getProxyFlavor());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("ProxyInfo", m));
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement("ProxyInfos"));
		return buf.toString();
	}
	
	private String writeJdbcs(Map jdbcs) {
		StringBuffer buf = StringUtil.sb(512);
		StringUtil.ln(buf, XmlParserUtil.toStartElement("JdbcInfos"));
		for(Iterator i = jdbcs.values().iterator(); i.hasNext();) {
			OmJdbcInfo ji = (OmJdbcInfo)i.next();
			Map m = MiscUtil.newListMap();
			m.put("_id",           ji.getName());
			m.put("jdbcDriver",    ji.getJdbcDriver());
			m.put("jdbcUrl",       ji.getJdbcUrl());
			m.put("username",      ji.getUsername());
			m.put("password",      ji.getPassword());
			// maxConns is the only value this method turns into a string itself; the other
			// attributes are put as the getters return them.
			m.put("maxConns",      Integer.toString(ji.getMaxConnections()));
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("JdbcInfo", m));
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement("JdbcInfos"));
		return buf.toString();	
	}
	
	private String writeMonAndLog(IMonitoringAndLog mal) {
		StringBuffer buf = StringUtil.sb(512);
		// logWithMsg is written as the string true or false, and the element opened here stays
		// open for the DBMapping children until the end tag below.
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr(  "MonitoringAndLog", "logWithMsg", Boolean.toString(mal.getLogWithMsg())));
		for(Iterator i = mal.getDBMaps().values().iterator(); i.hasNext();) {
			IDBMapping db = (IDBMapping)i.next();
			Map m = MiscUtil.newListMap();
			IJdbcInfo ji = db.getJdbcInfo();
			m.put("_id",     db.getName());
			// A mapping without a JDBC info gets an empty jdbc attribute; otherwise the JDBC info
			// is referenced by its name.
			m.put("jdbc",    ji == null ? "" : ji.getName());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("DBMapping", m));	
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement("MonitoringAndLog"));
		return buf.toString();
	}

	private String writeDmz(IDmzInfo dmz) {
		StringBuffer buf = StringUtil.sb(512);
		StringUtil.ln(buf, XmlParserUtil.toStartElement("DmzInfo"));
		IPrivateKeyCredential def = dmz.getDefaultKey();
		// With no default key defOid is empty, and each credential's isDefault comes from
		// comparing its oid with defOid: for keys with oids abc and def and default abc, the flags
		// are true and false.
		String defOid = def == null ? "" : def.getOidAsString();
		
		// 1. credentials.		
		StringBuffer kb = StringUtil.sb(512);
		StringUtil.ln(kb, XmlParserUtil.toStartElement("Credentials"));
		for(Iterator i = dmz.getKeys().values().iterator(); i.hasNext();) {
			OmPrivateKeyCredential pk = (OmPrivateKeyCredential)i.next();
			// Each key is exported as PKCS12 with every certificate in its path, using the key's
			// own password, and stored compressed and base64 encoded in the content attribute; a
			// null export leaves content empty.
			byte [] b = pk.export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, pk.getPasswordAsString());
			String oid = pk.getOidAsString();
			String n   = pk.getName();
			boolean d = defOid.equals(oid);
			Map m = MiscUtil.newListMap();
			m.put("_id",  n);
			m.put("_oid", oid);
			m.put("isDefault",   Boolean.toString(d));
			m.put("content",  b == null ? "" : CompressionUtil.toCompressedBase64(b));
			m.put("password", pk.getPassword());
			m.put("_type",  pk.getFlavor());
			StringUtil.ln(kb, XmlParserUtil.formXmlElemWithAttrsE("Credential", m));
		
		}
		StringUtil.ln(kb, XmlParserUtil.toEndElement("Credentials"));

		// 2.transports
		StringBuffer tx = StringUtil.sb(512);
		StringUtil.ln(tx, XmlParserUtil.toStartElement("Transports"));
		for(Iterator i = dmz.getTransports().values().iterator(); i.hasNext();) {
			OmChannelInfo ci = (OmChannelInfo)i.next();
			StringUtil.ln(tx, writeOneTransport(ci));
		}
		StringUtil.ln(tx, XmlParserUtil.toEndElement("Transports"));
		
		// Credentials and Transports are built in separate buffers and appended in that order, so
		// inside DmzInfo all Credential elements come before the Transport elements.
		buf.append(kb).append(tx);
		StringUtil.ln(buf, XmlParserUtil.toEndElement("DmzInfo"));
		return buf.toString();
	}
	
	private String writeICI(OmInterCommInfo ici) {
		StringBuffer buf = StringUtil.sb(512);
		Map m = MiscUtil.newListMap();
		// The InterCommInfo element carries _type and ppType and contains one Transport element
		// per channel, written the same way as the DMZ transports.
		m.put("_type",    ici.getDeploymentFlavor());
		m.put("ppType",   ici.getPrivProcType());
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("InterCommInfo", m));
		for(Iterator i = ici.getTransports().values().iterator(); i.hasNext();) {
			OmChannelInfo ci = (OmChannelInfo)i.next();
			StringUtil.ln(buf, writeOneTransport(ci));
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement("InterCommInfo"));
		return buf.toString();
	}
	
	private String writeIInfo(OmProductRegistry reg) {
		StringBuffer buf = StringUtil.sb(512);
		StringUtil.ln(buf, XmlParserUtil.toStartElement("ProductRegistry"));
		// Each entry of getLastEntries becomes one InstallationInfo element; major, minor and
		// patch are put as Integer objects, build and hotfix as returned.
		List lst = reg.getLastEntries();
		for(int i = 0; i < lst.size(); i++) {
			IInstallationInfo ii = (IInstallationInfo)lst.get(i);
			Map m = MiscUtil.newListMap();
			m.put("_id",      ii.getName());
			m.put("major",    new Integer(ii.getMajor()));
			m.put("minor",    new Integer(ii.getMinor()));
			m.put("patch",    new Integer(ii.getPatch()));
			m.put("build",    ii.getBuild());
			m.put("hotfix",   ii.getHotfix());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("InstallationInfo", m));	
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement("ProductRegistry"));
		return buf.toString();
	}
	private Map writeAttrs(IServerInfo si) {
		Map m = MiscUtil.newListMap();
		m.put("_id",    si.getName());
		m.put("_type",  si.getSystemFlavor());
		m.put("prefix", si.getPrefix());
		return m;
	}
	private String writeOneTransport(OmChannelInfo ci) {
		return XmlParserUtil.formXmlElemWithAttrsE("Transport", scanProps(ci));
	}
	private Map scanProps(OmChannelInfo ci) {
		Map m = MiscUtil.newListMap();
		m.put("_id",   ci.getName());
		m.put("_type", ci.getFlavor());
		// A property named _id or _type replaces the value put just above, since the map keeps one
		// value per key.
		for(Iterator i2 = ci.getProperties().values().iterator(); i2.hasNext();) {
			IPropertyValue pv = (IPropertyValue)i2.next();
			String n = pv.getName();
			Object v = pv.getValue();
			// store items are referenced by their oid
			if(v instanceof OmStoreItem) {
				v = ((OmStoreItem)v).getOidAsString();
			}
			m.put(n,v);
		}
		return m;
	}

	public static void main(String args []) {
		IRepository rp = null;
		try {
			// init is called before dft, and finz always runs in finally. A missing args[0] throws
			// ArrayIndexOutOfBoundsException, which the Throwable handler prints before the
			// finally block closes the repository.
			ConfigurationRepository.init();
			rp = ConfigurationRepository.dft().open(null);
			XiSystemWriter out = new XiSystemWriter();
			out.write(rp.getSystemStore(),new File(args[0]));
		}
		catch(Throwable t) {
			t.printStackTrace();
			return;
		}
		finally {
			BCUtils.safeClose(rp);
			ConfigurationRepository.finz();
		}
	}
	
}
