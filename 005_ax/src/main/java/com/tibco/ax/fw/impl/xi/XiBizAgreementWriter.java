/*
 * Serializes the business agreements of one named profile to XML and writes the text to a URL, a
 * file or a stream. The first two overloads only open a stream and pass it to the third. The
 * document is built as a string from nested pieces: each agreement holds its protocol bindings,
 * and each binding holds its document exchanges, transports and operations. Operations optionally
 * hold their property overrides. Attribute maps are TreeMaps, so attributes are kept in sorted key
 * order.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.util.IBizAgreementWriter;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizAgreementCatalog;
import com.tibco.ax.fw.impl.om.OmDocExchange;
import com.tibco.ax.fw.impl.om.OmEncryptionInfo;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSigningInfo;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class XiBizAgreementWriter
		implements BCConstants, IBizAgreementWriter
{
	public XiBizAgreementWriter()
	{
	}
	
	public void write(IPProfileStore ps, String alias, URL out)
	{
		try
		{
			URLConnection conn = out.openConnection();
			// URLConnection refuses getOutputStream unless output has been enabled first.
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream())
			{
				write(ps, alias, os);
			}
		}
		catch (IOException e)
		{
			// An IOException from opening or writing is rethrown unchecked as
			// BCImportExportException, and try-with-resources closes the stream either way.
			throw new BCImportExportException(e);
		}
	}

	public void write(IPProfileStore ps, String alias, File out)
	{
		try (OutputStream os = new FileOutputStream(out))
		{
			write(ps, alias, os);
		}
		catch (IOException e)
		{
			throw new BCImportExportException(e);
		}
	}

	/**
	 * Flushes but does not close out, so closing stays with the caller; the URL and File overloads
	 * close theirs through try-with-resources.
	 */
	public void write(IPProfileStore ps, String alias, OutputStream out)
	{
		OmBizAgreementCatalog bac = (OmBizAgreementCatalog) ps.getBizAgreementCatalog();
		OmParticipant pp = (OmParticipant) ps.getProfileByName(alias);
		// The whole document is built in memory before the first byte is written, so a failure
		// while building writes nothing.
		String s = writeAgreements(bac, pp);
		try
		{
			out.write(StringUtil.stringToBytes(s));
			out.flush();
		}
		catch (IOException e)
		{
			throw new BCImportExportException(e);
		}
	}
	
	private String writeAgreements(OmBizAgreementCatalog bac, OmParticipant pp)
	{
		// Only agreements in which pp takes part are written. They are wrapped in a single
		// BC.PProfile element with part="BizAgreement", which is still emitted when there are
		// none.
		Iterator it = bac.getAgreementsWith(pp).values().iterator();
		StringBuffer buf = StringUtil.sb(1024);

		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("BC.PProfile", 
				"part", 
				"BizAgreement"));

		while (it.hasNext())
		{
			OmBizAgreement ba = (OmBizAgreement) it.next();
			buf.append(writeOneAgreement(pp, ba));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("BC.PProfile"));
		return buf.toString();
	}
	
	protected String writeOneAgreement(OmParticipant pp, OmBizAgreement ba)
	{
		StringBuffer buf = StringUtil.sb(256);
		Iterator iter = ba.getBindings().values().iterator();
		OmParticipant cp = (OmParticipant) ba.getCounterParty(pp);
		Map m = new TreeMap();
		// partyA is always the exported profile and partyB the other side of the agreement,
		// whichever side pp holds in it.
		m.put("partyA", pp.getName());
		m.put("partyB", cp.getName());
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Agreement", m));
		StringUtil.ln(buf, XmlParserUtil.toStartElement("ProtocolBindings"));

		while (iter.hasNext())
		{
			OmProtocolBinding pb = (OmProtocolBinding) iter.next();
			// Each binding is written through pp's view of it, not through the counterparty's.
			buf.append(writeOnePB((OmProtocolBindingView) pb.getView(pp)));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("ProtocolBindings"));
		StringUtil.ln(buf, XmlParserUtil.toEndElement("Agreement"));
		return buf.toString();
	}
	
	protected String writeOnePB(OmProtocolBindingView pbv)
	{
		IProtocolBinding pb = pbv.getBinding();
		StringBuffer buf = StringUtil.sb(1024);
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr(
				"ProtocolBinding", 
				"_id", 
				pb.getGrammar().getName()));
		buf.append(writeDocExs(pbv));
		buf.append(writeTransports(pbv));
		buf.append(writeOBs(pbv));
		StringUtil.ln(buf, XmlParserUtil.toEndElement("ProtocolBinding"));
		return buf.toString();
	}
	
	protected String writeTransports(OmProtocolBindingView pbv)
	{
		StringBuffer buf = StringUtil.sb(1024);
		IChannelInfo p = pbv.getPrimaryTransport();
		IChannelInfo b = pbv.getBackupTransport();
		IChannelInfo e = pbv.getErrorTransport();
		Iterator it = pbv.getAllowedInboundTransports().values().iterator();

		StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
		// Primary, Backup and Error carry only the channel name in _id. The E variant of the
		// element builder is used wherever no end element follows.
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Primary", 
				"_id", 
				OmUtil.safeGetName(p)));
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Backup", 
				"_id", 
				OmUtil.safeGetName(b)));
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Error", 
				"_id", 
				OmUtil.safeGetName(e)));
		StringUtil.ln(buf, XmlParserUtil.toStartElement("AllowedInbound"));

		while (it.hasNext())
		{
			IChannelInfo ci = (IChannelInfo) it.next();
			// _id holds the transport flavor rather than a name, and isEnabled holds the channel's
			// flag; the transports handler reads both back by type.
			String id = ci.getFlavor().toString();
			boolean on = ci.isEnabled();
			
			Map m = new TreeMap();
			m.put("_id", id);
			m.put("isEnabled", new Boolean(on));
			
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Transport", m));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("AllowedInbound"));
		StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
		return buf.toString();
	}
	
	protected String writeDocExs(OmProtocolBindingView pbv)
	{
		StringBuffer buf = StringUtil.sb(256);
		StringUtil.ln(buf, XmlParserUtil.toStartElement("DocExchanges"));
		OmDocExchange dx = (OmDocExchange) pbv.getOutboundDocExchange();
		buf.append(writeOneDocEx(dx, "Outbound"));
		dx = (OmDocExchange) pbv.getInboundDocExchange();
		buf.append(writeOneDocEx(dx, "Inbound"));
		StringUtil.ln(buf, XmlParserUtil.toEndElement("DocExchanges"));
		return buf.toString();
	}
	
	protected String writeOneDocEx(OmDocExchange dx, String dir)
	{
		StringBuffer buf = StringUtil.sb(256);
		OmEncryptionInfo ei = (OmEncryptionInfo) dx.getEncrypter();
		OmSigningInfo si = (OmSigningInfo) dx.getSigner();

		Map m = new TreeMap();

		// The signer and encrypter attribute pairs appear only when a credential is present. For
		// example, a signer with credential k1 and no encrypter gives, in sorted order, _id,
		// direction, signer and signer.algo.
		ICredential c = si == null ? null : si.getCredential();

		if (c != null)
		{
			m.put("signer", c.getName());
			m.put("signer.algo", si.getAlgorithm().toString());
		}

		c = ei == null ? null : ei.getCredential();
		if (c != null)
		{
			m.put("encrypter", c.getName());
			m.put("encrypter.algo", ei.getAlgorithm().toString());
		}

		m.put("_id", dx.getName());
		m.put("direction", dir);
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("DocExchange", m));
		return buf.toString();
	}
	
	protected String writeOBs(OmProtocolBindingView pbv)
	{
		StringBuffer buf = new StringBuffer(256);
		// Each operation binding returned here becomes one Operation element.
		Iterator iter = pbv.getAllOperations(true, true).values().iterator();

		StringUtil.ln(buf, XmlParserUtil.toStartElement("Operations"));

		while (iter.hasNext())
		{
			OmOperationBinding ob = (OmOperationBinding) iter.next();
			buf.append(writeOneOB(ob));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("Operations"));
		return buf.toString();
	}
	
	protected String writeOneOB(OmOperationBinding ob)
	{
		StringBuffer buf = StringUtil.sb(256);
		IOperationInfo oi = ob.getOperation();

		boolean overrideOI = ob.isOperationInfoOverridden();
		boolean overrideAI = ob.isActionsOverridden();

		Map m = new TreeMap();
		// The operation is identified by its path. The two flags tell a reader whether override
		// sections follow, and each section below is written only when its flag is true.
		m.put("_id", oi.getPath());
		m.put("operationInfoOverride", new Boolean(overrideOI));
		m.put("actionInfoOverride", new Boolean(overrideAI));

		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Operation", m));
		
		if (overrideOI)
		{
			buf.append(writeOO(ob));
		}
		
		if (overrideAI)
		{
			buf.append(writeAO(ob));
		}
		
		StringUtil.ln(buf, XmlParserUtil.toEndElement("Operation"));
		return buf.toString();
	}
	
	protected String writeOO(OmOperationBinding ob)
	{
		StringBuffer buf = StringUtil.sb(256);
		Iterator iter = ob.getOverridingOperationInfo().values().iterator();
		// One map is reused for every property; clearing it first keeps the previous property's
		// attributes from carrying over.
		Map m = new TreeMap();

		StringUtil.ln(buf, XmlParserUtil.toStartElement("OperationOverrides"));

		while (iter.hasNext())
		{
			OmPropertyValue pv = (OmPropertyValue) iter.next();
			m.clear();
			m.put("_id", pv.getName());
			m.put("value", pv.getValue());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("OperationOverrides"));
		return buf.toString();
	}
	
	protected String writeAO(OmOperationBinding ob)
	{
		StringBuffer buf = StringUtil.sb(256);
		// Each entry maps an action id to its own map of property values, and each entry becomes
		// one ActionOverrides element inside actions.
		Iterator iter = ob.getOverridingActionInfos().entrySet().iterator();

		StringUtil.ln(buf, XmlParserUtil.toStartElement("actions"));

		while (iter.hasNext())
		{
			Map.Entry me = (Map.Entry) iter.next();
			String key = (String) me.getKey();
			StringUtil.ln(buf, writeOneAO(key, (Map) me.getValue()));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("actions"));
		return buf.toString();
	}
	
	protected String writeOneAO(String id, Map aos)
	{
		StringBuffer buf = StringUtil.sb(256);
		Iterator iter = aos.values().iterator();
		Map m = new TreeMap();
		// id becomes the _id of ActionOverrides, and each property value gives one Property
		// element with _id and value.
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("ActionOverrides", "_id", id));

		while (iter.hasNext())
		{
			OmPropertyValue pv = (OmPropertyValue) iter.next();
			m.clear();
			m.put("_id", pv.getName());
			m.put("value", pv.getValue());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
		}

		StringUtil.ln(buf, XmlParserUtil.toEndElement("ActionOverrides"));
		return buf.toString();
	}
	
	// writes the agreements of profile args[0] to the file args[1]
	public static void main(String[] args)
	{
		// rc stays -1 unless every step succeeds. Missing arguments also throw inside the try and
		// are only printed. finz runs in either case, and then the process exits with rc.
		int rc = -1;
		try
		{
			ConfigurationRepository.init();

			// The store is written to args[1] before the repository is closed.
			IRepository repo = ConfigurationRepository.dft().open(null);
			new XiBizAgreementWriter().write(repo.getPProfileStore(), args[0], new File(args[1]));
			repo.close();
			rc = 0;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			ConfigurationRepository.finz();
		}
		System.exit(rc);
	}
}
