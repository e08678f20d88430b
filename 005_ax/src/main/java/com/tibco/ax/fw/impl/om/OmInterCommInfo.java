/*
 * Models the communication channels of one server, each a channel item kept in the "cis" relation
 * and looked up by a fixed key naming its route between the DMZ, MSH, BMH and private-process
 * sides. Creating it with a server runs onCreate, which stores the deployment model and
 * private-process transport type defaults and adds sixteen channels. The bulk setters then fetch
 * those channels by key and push service, network, daemon and certified-name settings into groups
 * of them. imp and exp move the channels, plus the certificate credentials owned by the JMS
 * outbound private-process channel, to and from XML, with credentials handled before transports.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCDeploymentModel;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTibrvQosType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MAssoc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmInterCommInfo extends OmStoreItem implements IInterCommInfo,
		BCConstants
{

	public static final String			MONIKER				= "InterCommInfo";

	public static final String			DFN					= "_dfn_";

	// Repository configuration alerts - special
	public static final String			CFG_REPO_ALERTS		= "_config_repo_updatealerts_";

	/**
	 * Keys of the channel items in the cis relation; onCreate adds one channel under each of these
	 * keys and CFG_REPO_ALERTS, and the getters fetch them back through geti with the same key.
	 */
	public static final String			DMZ_OUTTO_MSH		= "_dmz_outto_msh_";
	public static final String			DMZ_INTO_MSH		= "_dmz_into_msh_";

	public static final String			MSH_OUTTO_BMH		= "_msh_outto_bmh_";
	public static final String			BMH_INTO_MSH		= "_bmh_into_msh_";

	public static final String			MSH_OUTTO_DMZ		= "_msh_outto_dmz_";
	public static final String			MSH_INTO_BMH		= "_msh_into_bmh_";
	public static final String			BMH_OUTTO_MSH		= "_bmh_outto_msh_";

	public static final String			BMH_OUTTO_PP_TIBRV	= "_bmh_outto_pp_tibrv_";
	public static final String			BMH_OUTTO_PP_JMS	= "_bmh_outto_pp_jms_";
	public static final String			BMH_OUTTO_PP_FILE	= "_bmh_outto_pp_file_";
	public static final String			PP_INTO_BMH_TIBRV	= "_pp_into_bmh_tibrv_";
	public static final String			PP_INTO_BMH_JMS		= "_pp_into_bmh_jms_";
	public static final String			PP_INTO_BMH_FILE	= "_pp_into_bmh_file_";
	public static final String			BMH_OUTTO_PP_CFI	= "_bmh_outto_pp_cfi_";
	public static final String			PP_INTO_BMH_CFI		= "_pp_into_bmh_cfi_";

	/**
	 * Value keys in this item's own store for the private-process transport type and the
	 * deployment model, both kept as the enums' toString text.
	 */
	public static final String			P_PPTYPE			= "ppType";
	public static final String			DEP_MODEL			= "deploymentModel";

	private static final long			serialVersionUID	= 3433846390512495879L;

	/**
	 * Certified names given by onCreate to the inbound RVCMQ channels: DMZ_MSH_Q for DMZ into MSH,
	 * BMH_MSH_Q for BMH into MSH, MSH_BMH_Q for MSH into BMH.
	 */
	private static final String			DMZ_MSH_Q			= "DMZMSH_Q";
	private static final String			BMH_MSH_Q			= "BMHMSH_Q";
	private static final String			MSH_BMH_Q			= "MSHBMH_Q";

	/**
	 * PP_BMH_Q is the certified name of the inbound TIBRV private-process channel; BMH_PP_CM is
	 * the certified name of the outbound one and the base of its ledger name.
	 */
	private static final String			PP_BMH_Q			= "pp-cmq";
	private static final String			BMH_PP_CM			= "PP-CM";
	/**
	 * Relation name under which every channel is stored; geti, rel and getTransports all go
	 * through it.
	 */
	private static final String			R_CIS				= "cis";


	public static String getGlobalMoniker()
	{
		return MONIKER;
	}

	/**
	 * Unlike the server constructor, onCreate is not run here, so no defaults are stored and the
	 * relation starts with no channels.
	 */
	public OmInterCommInfo()
	{
		super(getGlobalMoniker());
	}

	/**
	 * onCreate runs right after the super call so that every channel the getters and bulk setters
	 * look up by key exists once construction ends.
	 */
	public OmInterCommInfo(OmServerInfo server, String alias)
	{
		super(server, getGlobalMoniker(), alias);
		// now create the defaults.
		onCreate();
	}

	/**
	 * The parent is cast to OmServerInfo, so this throws ClassCastException when the parent is of
	 * another type.
	 */
	public IServerInfo getServerInfo()
	{
		return (OmServerInfo) getParent();
	}

	@Override
	protected String getMoniker()
	{
		return MONIKER;
	}

	public String getMessageSuffix(String msgID)
	{
		return UtilFactory.dft().getMessageSuffix(msgID);
	}

	public BCDeploymentModel getDeploymentFlavor()
	{
		return BCDeploymentModel.fromString(getValueAsString(DEP_MODEL));
	}

	public void setDeploymentFlavor(BCDeploymentModel m)
	{
		setValue(DEP_MODEL, m.toString());
	}

	/**
	 * With the DMZ_DUAL_FW default from onCreate this gives true while getMshDeployed and
	 * getBmhDeployed give false; DMZ_MSH_BMH makes all three true, and DMZMSH_BMH makes only
	 * getBmhDeployed true.
	 */
	public boolean getDmzDeployed()
	{
		BCDeploymentModel m = getDeploymentFlavor();
		return (BCDeploymentModel.DMZ_DUAL_FW == m || BCDeploymentModel.DMZ_MSH_BMH == m);
	}

	public boolean getMshDeployed()
	{
		return (BCDeploymentModel.DMZ_MSH_BMH == getDeploymentFlavor());
	}

	public boolean getBmhDeployed()
	{
		BCDeploymentModel m = getDeploymentFlavor();
		return (BCDeploymentModel.DMZMSH_BMH == m || BCDeploymentModel.DMZ_MSH_BMH == m);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setPrivProcType(com.tibco.ax.fw.cfg.common.BCTransportType)
	 */
	public void setPrivProcType(BCTransportType t)
	{
		// Stored as the enum's text; getPrivProcType turns it back with
		// BCTransportType.fromString.
		this.setValue(P_PPTYPE, t.toString());
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getPrivProcType()
	 */
	public BCTransportType getPrivProcType()
	{
		String s = getValueAsString(P_PPTYPE);
		return BCTransportType.fromString(s);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setGlobalCommonService(java.lang.String)
	 */
	public void setGlobalCommonService(String s)
	{
		// Sets the same service on all ten TIBRV channels, including the TIBRV private-process
		// pair, which must be cast since their getters return IChannelInfo; the JMS, FILE and CFI
		// channels are not touched.
		getRepositoryUpdateAlert().setService(s);
		getDmzOutToMsh().setService(s);
		getDmzIntoMsh().setService(s);
		getMshOutToBmh().setService(s);
		getMshIntoBmh().setService(s);
		((ITibrvTransport) getBmhOutToPrivProc(BCTransportType.TIBRV))
				.setService(s);
		((ITibrvTransport) getPrivProcIntoBmh(BCTransportType.TIBRV))
				.setService(s);
		getBmhOutToMsh().setService(s);
		getBmhIntoMsh().setService(s);
		getMshOutToDmz().setService(s);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setDmzMshCommonService(java.lang.String)
	 */
	public void setDmzMshCommonService(String s)
	{
		// Covers only the three channels between DMZ and MSH; the repository alert channel is set
		// with the MSH and BMH group instead.
		getDmzOutToMsh().setService(s);
		getDmzIntoMsh().setService(s);
		getMshOutToDmz().setService(s);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setMshBmhCommonService(java.lang.String)
	 */
	public void setMshBmhCommonService(String s)
	{
		getRepositoryUpdateAlert().setService(s);
		getMshOutToBmh().setService(s);
		getMshIntoBmh().setService(s);
		getBmhOutToMsh().setService(s);
		getBmhIntoMsh().setService(s);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setBmhPrivProcCommonService(java.lang.String)
	 */
	public void setBmhPrivProcCommonService(String s)
	{
		((ITibrvTransport) getBmhOutToPrivProc(BCTransportType.TIBRV))
				.setService(s);
		((ITibrvTransport) getPrivProcIntoBmh(BCTransportType.TIBRV))
				.setService(s);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setDmzConfig(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void setDmzConfig(String n, String dh, String dp)
	{
		// Only the DMZ's outbound channel gets these values; its inbound counterpart is set by
		// setMshConfig.
		setTibrvProps(getDmzOutToMsh(), n, dh, dp);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setMshConfig(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void setMshConfig(String n, String dh, String dp)
	{
		// setMshConfig and setBmhConfig each apply network, daemon host and daemon port to four
		// channels, and setDmzConfig to one; none of the three covers the repository alert
		// channel.
		setTibrvProps(getDmzIntoMsh(), n, dh, dp);
		setTibrvProps(getMshOutToDmz(), n, dh, dp);
		setTibrvProps(getMshOutToBmh(), n, dh, dp);
		setTibrvProps(getBmhIntoMsh(), n, dh, dp);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setBmhConfig(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void setBmhConfig(String n, String dh, String dp)
	{
		// The private-process pair is addressed through its TIBRV variant only, so the JMS, FILE
		// and CFI channels keep their settings.
		setTibrvProps(getMshIntoBmh(), n, dh, dp);
		setTibrvProps((ITibrvTransport) getBmhOutToPrivProc(BCTransportType.TIBRV), n, dh, dp);
		setTibrvProps((ITibrvTransport) getPrivProcIntoBmh(BCTransportType.TIBRV), n, dh, dp);
		setTibrvProps(getBmhOutToMsh(), n, dh, dp);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setDmzIntoMshQueueName(java.lang.String)
	 */
	public void setDmzIntoMshQueueName(String name)
	{
		// Replaces the DMZ_MSH_Q certified name set by onCreate.
		getDmzIntoMsh().setCmName(name);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setMshIntoBmhQueueName(java.lang.String)
	 */
	public void setMshIntoBmhQueueName(String name)
	{
		// Replaces the MSH_BMH_Q certified name set by onCreate.
		getMshIntoBmh().setCmName(name);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setBmhOutToPrivProcCmName(java.lang.String)
	 */
	public void setBmhOutToPrivProcCmName(String name)
	{
		((ITibrvTransport) getBmhOutToPrivProc(BCTransportType.TIBRV)).setCmName(name);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setPrivateProcIntoBmhQueueName(java.lang.String)
	 */
	public void setPrivateProcIntoBmhQueueName(String name)
	{
		((ITibrvTransport) getPrivProcIntoBmh(BCTransportType.TIBRV)).setCmName(name);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#setBmhIntoMshQueueName(java.lang.String)
	 */
	public void setBmhIntoMshQueueName(String name)
	{
		// Replaces the BMH_MSH_Q certified name set by onCreate.
		getBmhIntoMsh().setCmName(name);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getDmzOutToMsh()
	 */
	public ITibrvTransport getDmzOutToMsh()
	{
		// onCreate creates each of the keys behind these getters as a TIBRV channel, which the
		// cast to ITibrvTransport relies on.
		return (ITibrvTransport) geti(R_CIS, DMZ_OUTTO_MSH);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getDmzIntoMsh()
	 */
	public ITibrvTransport getDmzIntoMsh()
	{
		return (ITibrvTransport) geti(R_CIS, DMZ_INTO_MSH);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getMshOutToDmz()
	 */
	public ITibrvTransport getMshOutToDmz()
	{
		return (ITibrvTransport) geti(R_CIS, MSH_OUTTO_DMZ);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getMshOutToBmh()
	 */
	public ITibrvTransport getMshOutToBmh()
	{
		return (ITibrvTransport) geti(R_CIS, MSH_OUTTO_BMH);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getBmhIntoMsh()
	 */
	public ITibrvTransport getBmhIntoMsh()
	{
		return (ITibrvTransport) geti(R_CIS, BMH_INTO_MSH);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getMshIntoBmh()
	 */
	public ITibrvTransport getMshIntoBmh()
	{
		return (ITibrvTransport) geti(R_CIS, MSH_INTO_BMH);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getBmhOutToMsh()
	 */
	public ITibrvTransport getBmhOutToMsh()
	{
		return (ITibrvTransport) geti(R_CIS, BMH_OUTTO_MSH);
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getBmhOutToPrivProc(com.tibco.ax.fw.cfg.common.BCTransportType)
	 */
	public IChannelInfo getBmhOutToPrivProc(BCTransportType type)
	{
		// Picks the key by transport type; any other type, including null, returns null without a
		// lookup.
		IChannelInfo ci = null;
		if (BCTransportType.TIBRV == type)
		{
			ci = (IChannelInfo) geti(R_CIS, BMH_OUTTO_PP_TIBRV);
		}
		else if (BCTransportType.JMS == type)
		{
			ci = (IChannelInfo) geti(R_CIS, BMH_OUTTO_PP_JMS);
		}
		else if (BCTransportType.FILE == type)
		{
			ci = (IChannelInfo) geti(R_CIS, BMH_OUTTO_PP_FILE);
		}
		else if (BCTransportType.CFI == type)
		{
			ci = (IChannelInfo) geti(R_CIS, BMH_OUTTO_PP_CFI);
		}
		return ci;
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getPrivProcIntoBmh(com.tibco.ax.fw.cfg.common.BCTransportType)
	 */
	public IChannelInfo getPrivProcIntoBmh(BCTransportType type)
	{
		// Same selection as getBmhOutToPrivProc, over the inbound keys.
		IChannelInfo ci = null;
		if (BCTransportType.TIBRV == type)
		{
			ci = (IChannelInfo) geti(R_CIS, PP_INTO_BMH_TIBRV);

		}
		else if (BCTransportType.JMS == type)
		{
			ci = (IChannelInfo) geti(R_CIS, PP_INTO_BMH_JMS);
		}
		else if (BCTransportType.FILE == type)
		{
			ci = (IChannelInfo) geti(R_CIS, PP_INTO_BMH_FILE);
		}
		else if (BCTransportType.CFI == type)
		{
			ci = (IChannelInfo) geti(R_CIS, PP_INTO_BMH_CFI);
		}
		return ci;
	}

	/**
	 * @see com.tibco.ax.fw.cfg.systems.IInterCommInfo#getRepositoryUpdateAlert()
	 */
	public ITibrvTransport getRepositoryUpdateAlert()
	{
		return (ITibrvTransport) geti(R_CIS, CFG_REPO_ALERTS);
	}

	public Map getTransports()
	{
		// Returns the relation's item map, whose values exp walks to export each channel.
		return rel(R_CIS).getItems();
	}
	
	public IChannelInfo getTransportByName(String n)
	{
		// Accepts any key, such as one of the route constants; the cast fails for an item that is
		// not an IChannelInfo.
		return (IChannelInfo) geti(R_CIS, n);
	}

	/**
	 * @see com.tibco.ax.fw.impl.om.OmStoreItem#onCreate()
	 */
	@Override
	public void onCreate()
	{
		OmTibrvTransport rv;
		OmChannelInfo ci;
		// Defaults go first, then sixteen channels are built by OmUtil.createCI with this item as
		// parent and added to the relation one by one.
		MAssoc assoc = rel(R_CIS);

		// Now create the channels on this server
		setDeploymentFlavor(BCDeploymentModel.DMZ_DUAL_FW);

		// Defaulting to TibRV
		setPrivProcType(BCTransportType.TIBRV);

		// Repository alert channel
		rv = (OmTibrvTransport) OmUtil.createCI(this, CFG_REPO_ALERTS,
				BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
		assoc.addItem(rv);

		// DMZ -> MSH outgoing
		rv = (OmTibrvTransport) OmUtil.createCI(this, DMZ_OUTTO_MSH,
				BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
		assoc.addItem(rv);

		// DMZ -> MSH incoming is Reliable & Certified
		rv = (OmTibrvTransport) OmUtil.createCI(this, DMZ_INTO_MSH,
				BCTransportType.TIBRV, BCFlowDirection.INBOUND);
		// Inbound TIBRV channels get RVCMQ with scheduler activation 15, heartbeat 5 and a fixed
		// certified name; outbound ones keep whatever createCI gives them.
		rv.setQos(BCTibrvQosType.RVCMQ);
		rv.setCmqSchedulerActivation(15);
		rv.setCmqSchedulerHeartbeat(5);
		rv.setCmName(DMZ_MSH_Q);
		assoc.addItem(rv);

		// MSH -> DMZ outgoing
		rv = (OmTibrvTransport) OmUtil.createCI(this, MSH_OUTTO_DMZ,
				BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
		assoc.addItem(rv);

		// MSH -> BMH outgoing
		rv = (OmTibrvTransport) OmUtil.createCI(this, MSH_OUTTO_BMH,
				BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
		assoc.addItem(rv);

		// BMH -> MSH incoming is Reliable & Certified
		rv = (OmTibrvTransport) OmUtil.createCI(this, BMH_INTO_MSH,
				BCTransportType.TIBRV, BCFlowDirection.INBOUND);
		rv.setQos(BCTibrvQosType.RVCMQ);
		rv.setCmqSchedulerActivation(15);
		rv.setCmqSchedulerHeartbeat(5);
		rv.setCmName(BMH_MSH_Q);
		assoc.addItem(rv);

		// MSH -> BMH incoming is Reliable & Certified
		rv = (OmTibrvTransport) OmUtil.createCI(this, MSH_INTO_BMH,
				BCTransportType.TIBRV, BCFlowDirection.INBOUND);
		rv.setQos(BCTibrvQosType.RVCMQ);
		rv.setCmqSchedulerActivation(15);
		rv.setCmqSchedulerHeartbeat(5);
		rv.setCmName(MSH_BMH_Q);
		assoc.addItem(rv);

		// BMH -> MSH outgoing
		rv = (OmTibrvTransport) OmUtil.createCI(this, BMH_OUTTO_MSH,
				BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
		assoc.addItem(rv);

		// BMH -> PP outgoing is Reliable & Certified
		rv = (OmTibrvTransport) OmUtil.createCI(this, BMH_OUTTO_PP_TIBRV,
				BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
		// The single outbound channel with certified settings uses RVCM rather than RVCMQ, with
		// BMH_PP_CM as its name and that name plus ".ldg", PP-CM.ldg, as its ledger.
		rv.setQos(BCTibrvQosType.RVCM);
		rv.setCmName(BMH_PP_CM);
		rv.setCmLedger(BMH_PP_CM + ".ldg");
		assoc.addItem(rv);

		// BMH -> PP JMS outgoing
		ci = OmUtil.createCI(this, BMH_OUTTO_PP_JMS, BCTransportType.JMS,
				BCFlowDirection.OUTBOUND);
		// The createCI result is kept as OmChannelInfo with no cast, since JMS, FILE and CFI
		// channels get no RV settings.
		assoc.addItem(ci);

		// BMH -> PP FILE outgoing
		ci = OmUtil.createCI(this, BMH_OUTTO_PP_FILE, BCTransportType.FILE,
				BCFlowDirection.OUTBOUND);
		assoc.addItem(ci);

		// PP -> BMH incoming is Reliable & Certified
		rv = (OmTibrvTransport) OmUtil.createCI(this, PP_INTO_BMH_TIBRV,
				BCTransportType.TIBRV, BCFlowDirection.INBOUND);
		rv.setQos(BCTibrvQosType.RVCMQ);
		rv.setCmqSchedulerActivation(15);
		rv.setCmqSchedulerHeartbeat(5);
		rv.setCmName(PP_BMH_Q);
		assoc.addItem(rv);

		// PP JMS into BMH
		ci = OmUtil.createCI(this, PP_INTO_BMH_JMS, BCTransportType.JMS,
				BCFlowDirection.INBOUND);
		assoc.addItem(ci);

		// PP FILE into BMH
		ci = OmUtil.createCI(this, PP_INTO_BMH_FILE, BCTransportType.FILE,
				BCFlowDirection.INBOUND);
		assoc.addItem(ci);

		// PP CFI into BMH
		ci = OmUtil.createCI(this, PP_INTO_BMH_CFI, BCTransportType.CFI,
				BCFlowDirection.INBOUND);
		assoc.addItem(ci);

		// BMH -> PP CFI outgoing
		ci = OmUtil.createCI(this, BMH_OUTTO_PP_CFI, BCTransportType.CFI,
				BCFlowDirection.OUTBOUND);
		assoc.addItem(ci);
	}

	/**
	 * Note the argument order network, host, port, while the setters run host, port, network.
	 */
	private void setTibrvProps(ITibrvTransport t, String n, String dh, String dp)
	{
		t.setDaemonHost(dh);
		t.setDaemonPort(dp);
		t.setNetwork(n);
	}

	private String cmLedger(String cm)
	{
		String n = getServerInfo().getName();
		return new StringBuffer(n).append(".").append(cm).append(".ldg")
				.toString();
	}

	private String _cmName(String cm)
	{
		String n = getServerInfo().getName();
		return new StringBuffer(n).append(".").append(cm).toString();
	}
	
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException
	{
		// The root is read first and checked by closeCheck at the end; in between the Credentials
		// section is read before Transports, the order exp writes them.
		Element base = getImportRoot(reader, MONIKER);
		NodeList creds, trps;

		creds = getImportRoot(reader, "Credentials", true)
				.getElementsByTagName("CertificateCredential");
		for (int x = 0; x < creds.getLength(); x++)
		{
			String id;
			OmJmsTransport jms;
			Element cred = (Element) creds.item(x);

			jms = (OmJmsTransport) this
					.getBmhOutToPrivProc(BCTransportType.JMS);
			id = cred.getAttribute("_id");
			// Decodes the content attribute from compressed base64; when that gives null the
			// credential is skipped with no warning.
			byte[] content = CompressionUtil.fromCompressedBase64(cred
					.getAttribute("content"));
			if (content != null)
			{
				OmKSHelper ks = null;
				try
				{
					ks = (OmKSHelper) getItemStore().getRepository().getKeyStore();
					// If the JMS transport already owns this id, this credential is skipped and
					// the remaining credentials, the Transports section and closeCheck are still
					// processed.
					if (null != ks.getCredentialsByOwner(jms).get(id))
					{
						continue;
					}
					// The custom anchor makes the JMS outbound private-process channel the owner
					// of the added credential; the finally block resets it to null on every path,
					// including the continue and any exception.
					ks.setCustomAnchor(jms);
					ks.addCertificateCredential(id, new ByteArrayInputStream(content));
				}
				catch (Exception e)
				{
					TracerFactory.getTracer().warn("Certificate credential '" + id + "' import was unsuccessful, the import process continues: " + e.getMessage());
				}
				finally
				{
					if (null != ks)
					{
						ks.setCustomAnchor(null);
					}
				}
			}
		}
		
		trps = getImportRoot(reader, "Transports", true).getChildNodes();
		for (int x = 0; x < trps.getLength(); x++)
		{
			// Each child node is cast to Element and passed to Utils.importDmzTransport with this
			// server's info and null for the other two arguments.
			Utils.importDmzTransport((Element) trps.item(x), null, getServerInfo(),
									  null);
		}
		closeCheck(reader, base);
	}

	public Element exp(Element e, XDesc d) throws B2BException
	{
		Element ce, te;
		Element e1 = getExportRoot(e, MONIKER);

		// Both section elements are attached to e1 before either is filled, so Credentials
		// precedes Transports in the output.
		ce = (Element) e1.appendChild(getExportRoot(e, "Credentials"));
		te = (Element) e1.appendChild(getExportRoot(e, "Transports"));

		// Credentials come from the repository key store, selected by owner, the JMS outbound
		// private-process channel that imp anchors them to, and then filtered to the CERTIFICATE
		// type.
		Map m = this
				.getItemStore()
				.getRepository()
				.getKeyStore()
				.getCredentialsByOwner(getBmhOutToPrivProc(BCTransportType.JMS),
									   true);

		// certificate credentials owned by the JMS transport
		for (Iterator<IStoreItem> it = OmUtil.getCredentialTypeAsIterator(m,
												BCCredentialType.CERTIFICATE); it.hasNext();)
		{
			it.next().exp(ce, d);
		}

		// transports
		for (Iterator<IStoreItem> it = this.getTransports().values().iterator(); it.hasNext();)
		{
			it.next().exp(te, d);
		}

		// e1 is attached to e only when e is given, and it is returned in either case.
		if (null != e)
		{
			e.appendChild(e1);
		}
		return e1;
	}
}
