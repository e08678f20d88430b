/*
 * Static helpers for reading configuration from XML and writing it back, and for summing up
 * migration content. The import side pulls one element out of a StAX stream into a DOM element,
 * either with its attributes only or with its whole subtree. Every such element is created from
 * one document kept in a static field, which getImportRoot creates on first use. closeImportRoot
 * then skips forward past the matching end tag. importDmzTransport applies an element's attributes
 * to a transport channel, resolving credential and file references through the channel's
 * repository, and the remaining methods pick participants, group migrateable items into modules,
 * and format sizes and percentages.
 */
package com.tibco.ax.fw.impl.xi.ngix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmCertificateCredential;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmInterCommInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.xi.mix.IXInstallation;
import com.tibco.ax.fw.impl.xi.mix.IXInterface;
import com.tibco.ax.fw.impl.xi.mix.IXJasperReport;
import com.tibco.ax.fw.impl.xi.mix.IXPartnerProfile;
import com.tibco.ax.fw.impl.xi.mix.IXUAC;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.cfgix.modules.IXModule;
import com.tibco.ax.fw.util.cfgix.modules.Installation;
import com.tibco.ax.fw.util.cfgix.modules.Interface;
import com.tibco.ax.fw.util.cfgix.modules.JasperReport;
import com.tibco.ax.fw.util.cfgix.modules.Profile;
import com.tibco.ax.fw.util.cfgix.modules.UAC;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Utils implements BCConstants
{
	/**
	 * Shared by all import calls; getElement and buildElement depend on it, so getImportRoot must
	 * have run before either of them.
	 */
	private static Document doc;
	
	/**
	 * The channel named by _id is looked up on the DMZ if one is given, otherwise on the server's
	 * intercomponent info. Each attribute is then matched against the credential and file names
	 * and is also tried as a plain channel property.
	 */
	public static void importDmzTransport(Element trp, IDmzInfo dmz, IServerInfo si, BCTrace trace) throws B2BException
	{
		String id = trp.getAttribute("_id");
		String t = trp.getAttribute("_type");
		boolean enabled = Boolean.valueOf(trp.getAttribute("isEnabled")).booleanValue();
		OmChannelInfo ci;
		IRepository repo;
		Iterator<Attr> it;
		if (dmz != null)
			ci = (OmChannelInfo) dmz.getTransportByName(id);
		else if (si != null)
		{
			OmInterCommInfo ici = (OmInterCommInfo) si.getIntercomponentsInfo();
			ci = (OmChannelInfo) ici.getTransportByName(id);
		}
		else
			throw new B2BException("Unknown owner");
		// Only a DMZ owner creates a missing channel of type _type; a server transport that is not
		// found ends in the exception below.
		if (ci == null && dmz != null) 
			ci = (OmChannelInfo) dmz.addTransport(id, BCTransportType.fromString(t));
		if (ci == null)
			throw new B2BException("Unknown transport " + id);
		repo = ci.getItemStore().getRepository();
		ci.setEnabled(enabled);
		// Every attribute, including _id, _type and isEnabled, goes through both the name checks
		// and the generic property step, and that step only sets names the channel already
		// defines.
		for (it = getAttributes(trp); it.hasNext();)
		{
			Attr attr = it.next();
			String p = attr.getName();
			String o = attr.getValue();
			String oid = MiscUtil.nullToBlank(o);
			if ("SSLServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid))
			{
				// SSL credentials are normally looked up under the DMZ or server, but for a JMS
				// transport the channel itself is the owner.
				IStoreItem owner = dmz != null ? (IStoreItem) dmz : (IStoreItem) si;
				if (ci instanceof IJmsTransport)
					owner = ci;
				OmCertificateCredential cred = (OmCertificateCredential) repo.getKeyStore().getCredentialByName(owner, oid, true);
				if (cred != null) 
					ci.setCert(cred);
			}
			else if ("SSHServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid))
			{
				// The SSH and authentication lookups pass dmz as the owner whichever owner was
				// given.
				ci.setCert((OmKeyStoreItem) (repo.getKeyStore().getCredentialByName(dmz, oid, true)));
			}
			else if (("authenticationCredentialName".equals(p) || "hostHttpsServerIdentityId".equals(p)) && StringUtils.isNotEmpty(oid))
			{
				ci.setKey((OmKeyStoreItem) (repo.getKeyStore().getCredentialByName(dmz, oid, true)));
			}
			else if (("FileScriptsFile".equals(p) || "FtpScriptsFile".equals(p)) 
			         && StringUtils.isNotEmpty(oid) )	
			{
				OmUploadedFile uf = (OmUploadedFile) repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(oid);
				if (uf != null)
					ci.setFile(uf);
			} 
			// Any exception from the lookup, decoding or setting is swallowed, so a bad attribute
			// never stops the import of the rest.
			try  // attributes that cannot be set as channel properties are skipped
			{
				OmPropertyValue pv = (OmPropertyValue) ci.getPropertyByName(p);
				// Password-flavored properties arrive encoded and are decoded before being set.
				if (pv != null && pv.getDefinition().getFlavor() == BCPropertyDataType.PASSWORD)
					o = MiscUtil.decodeSecret(o);
				if (pv != null)
					ci.setProperty(p, o);
			}
			catch (Exception ign)
			{
			}
		}
		// Only the presence of this attribute is checked, yet the Url and Content siblings are
		// read without a check, so both are required. The content is compressed base64 and is
		// stored as a new non-reference uploaded file, and the property then points at that file.
		if (getAttributesMap(trp).get("trustedCertificatesFolder") != null) 
		{
			String tcfUrl = (getAttributesMap(trp).get("trustedCertificatesFolderUrl")).getValue();
			String tcfContent = (getAttributesMap(trp).get("trustedCertificatesFolderContent")).getValue();
			IUploadedFile up = ci.getItemStore().getRepository().getCommonStore().getUploadedFileCatalog().addUploadedFile();
			up.setReference(false);
			up.setUrl(tcfUrl);
			up.setContent(CompressionUtil.fromCompressedBase64(tcfContent));
			IPropertyValue tcfPv = ci.getPropertyByName("trustedCertificatesFolder") ;
			if (tcfPv != null)
				ci.setProperty("trustedCertificatesFolder", up);			
		}
	}
	
	public static boolean isHost(IParticipant party)
	{
		return 	party == null ? false : party.getFlavor() == BCParticipantCategory.HOST;
	}

	public static boolean isPartner(IParticipant party)
	{
		// GS participants count as partners too; a null participant is neither host nor partner.
		return 	party == null ? false : party.getFlavor() == BCParticipantCategory.PARTNER || party.getFlavor() == BCParticipantCategory.GS;
	}

	public static IParticipant getPartner(IParticipant[] parties)
	{
		// Returns the first match in array order, or null if there is none; the array itself must
		// not be null.
		for (IParticipant p: parties) if (isPartner(p)) return p;
		return null;
	}

	public static IParticipant getHost(IParticipant[] parties)
	{
		for (IParticipant p: parties) if (isHost(p)) return p;
		return null;
	}
	
	public static Element getImportRoot(XMLStreamReader reader, String rootName) throws B2BException
	{
		return getImportRoot(reader, rootName, false);
	}
	
	/**
	 * Walks tags, keeping level as the depth relative to the start position, and returns the first
	 * start tag whose local name matches, where "*" matches any. The reader is left on that start
	 * tag, or past the subtree when deep is set. Text other than whitespace makes nextTag throw,
	 * and that is rethrown as B2BException.
	 */
	public static Element getImportRoot(XMLStreamReader reader, String rootName, boolean deep) throws B2BException
	{
		try
		{
			if (doc == null)
			{
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				doc = builder.newDocument();
			}
			int level = 0;
			boolean start = false, end = false;
			boolean isWild = "*".equals(rootName);
			while (reader.hasNext()) 
			{
				switch (reader.nextTag()) 
				{
					case XMLStreamConstants.START_ELEMENT:
						level++;
						start = true;
						end = false;
						break;
					case XMLStreamConstants.END_ELEMENT:
						level--;
						end = true;
						start = false;
						break;
				}
				if (start && (isWild || rootName.equals(reader.getLocalName())))
				{
					Element elem = getElement(reader);
					if (deep) elem = buildElement(reader, elem);
					return elem;
				}
				else if (end && rootName.equals(reader.getLocalName()))
					level++;
				// A negative level means the enclosing element has closed, so the search returns
				// null instead of reading into sibling content.
				if (level < 0) break;
			}
			return null;
		}
		catch (Exception e)
		{
			throw new B2BException(e);
		}
	}

	/**
	 * Consumes everything up to and including the next end tag named rootName, or stops at the end
	 * of the stream.
	 */
	public static void closeImportRoot(XMLStreamReader reader, String rootName) throws B2BException
	{
		boolean ok = false;
		try 
		{
			while (!ok && reader.hasNext()) 
			{
				switch (reader.nextTag()) 
				{
					case XMLStreamConstants.END_ELEMENT:
						if (reader.isEndElement() && rootName.equals(reader.getLocalName()))
							ok = true;
				}
			}
		}
		catch (Exception e)
		{
			throw new B2BException(e);
		}
	}

	/**
	 * Each child start tag recurses, and that call consumes through the child's own end tag, so
	 * the END_ELEMENT seen here belongs to elem. Only elements and attributes are copied.
	 */
	private static Element buildElement(XMLStreamReader reader, Element elem) throws B2BException
	{
		try
		{
			while (true) 
			{
				switch (reader.nextTag()) 
				{
					case XMLStreamConstants.START_ELEMENT:
						elem.appendChild(buildElement(reader, getElement(reader)));
						break;
					case XMLStreamConstants.END_ELEMENT:
						return elem;
				}
			}
		}
		catch (Exception e)
		{
			throw new B2BException(e);
		}
	}

	private static Element getElement(XMLStreamReader reader) throws B2BException
	{
		// Attributes are stored by local name only, so namespace prefixes are dropped.
		Element elem = doc.createElement(reader.getLocalName());
		int attNum = reader.getAttributeCount();
		for (int i = 0; i < attNum; i++)
			elem.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		return elem;
	}
	
	/**
	 * The new element is not appended anywhere. With a root it belongs to the root's document so
	 * the caller can attach it; without one, each call makes a fresh document.
	 */
	public static Element getExportRoot(Element root, String rootName) throws B2BException
	{
		try
		{
			Document doc;
			if (root == null)
			{
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				doc = builder.newDocument();
			}
			else
				doc = root.getOwnerDocument();
			return (Element) doc.createElement(rootName);
		}
		catch (Exception e)
		{
			throw new B2BException(e);
		}		
	}
	
	public static Map<String, Attr> getAttributesMap(Element element) 
	{
		// Keyed by qualified name; as a HashMap, the iteration order in getAttributes is not the
		// document order.
		Map<String, Attr> map = new HashMap<String, Attr>();
		NamedNodeMap nl = element.getAttributes();
		int len = nl.getLength();
		for (int i=0; i<len; i++) 
		{
			Attr item = (Attr)nl.item(i);
			map.put(item.getName(), item);
		}
		return map;
	}
	
	public static Iterator<Attr> getAttributes(Element element) 
	{
		return getAttributesMap(element).values().iterator();
	}		

	/**
	 * Produces at most one module of each kind, in the fixed order Installation, Profile, UAC,
	 * JasperReport, Interface. A later item of the same kind replaces an earlier one, and all
	 * interfaces are merged into one map.
	 */
	public static IXModule[] convertMigratables(IMigrateable[] migs) throws B2BException
	{		
		boolean hasIntf = false;
		IXInstallation inst = null;
		IXPartnerProfile prof = null;
		IXUAC uac = null;
		IXJasperReport jr = null;
		Map<String, String> intfMap = new HashMap<String, String>();
		List<IXModule> mods = new LinkedList<IXModule>();
		
		for (IMigrateable im : migs)
		{
			if (im instanceof IXInterface)
			{
				hasIntf = true;
				IXInterface intf = (IXInterface) im;
				String std = intf.getStdPath()[0];
				String path = intf.getStdPath()[1];
				// A null path becomes "/", entries with a null first element are skipped, and a
				// repeated first element keeps the last path.
				path = path == null ? "/" : path;
				if (std != null)
					intfMap.put(std, path);	
			}
			else if (im instanceof IXInstallation)
			{
				inst = (IXInstallation) im;					
			}
			else if (im instanceof IXPartnerProfile)
			{
				prof = (IXPartnerProfile) im;					
			}
			else if (im instanceof IXUAC)
			{
				uac = (IXUAC) im;
			}
			else if (im instanceof IXJasperReport)
			{
				jr = (IXJasperReport) im;
			}
		}
		
		if (inst != null) mods.add(new Installation());
		if (prof != null) mods.add(new Profile(prof.getParties()));
		if (uac != null) mods.add(new UAC(uac.getUsers()));
		if (jr != null) mods.add(new JasperReport(jr.getReports()));
		if (hasIntf)
			mods.add(new Interface(intfMap));
		return mods.toArray(new IXModule[0]);
	}
		
	public final static String getSizeStr(double size)
	{
		String kb = "kB"; String mb = "MB";
		// Values below 1048576 bytes are shown in kB with up to two decimals, for example 1536
		// gives "1.5 kB" and 3145728 gives "3 MB".
		String dim = size < 1048576 ? kb : mb;
		double packSize = dim.equals(kb) ?  size / 1024 : size/1048576;
		return new DecimalFormat ("#.##").format (packSize) + " " + dim; 
	}

	public final static String getPercent(double pos, double total)
	{
		// pos is capped at total, so getPercent(150, 100) gives "100%" and getPercent(1, 3) gives
		// "33.33%".
		pos = Math.min(pos, total);
		return new DecimalFormat ("#.##").format (100 * (pos/total)) + "%"; 
	}

}
