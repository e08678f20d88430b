/*
 * Models one participant's side of a protocol binding as a stored item whose parent is the
 * binding. It links to the participant's own enabled protocol (the base) and to the counterparty's
 * enabled protocol with the same grammar name. On top of these it keeps its own domain ids,
 * classification codes, credentials, transports, operation bindings and two doc exchanges. Several
 * getters return either the view's own value or the base's default, depending on the repository's
 * resolveBindingProps flag and the override flag. Host or partner property fragments and scheduled
 * transmissions are cached in fields, built lazily from the base plus any bytes stored on the
 * item, and written back by preSave. imp and exp read and write the whole view as one XML element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IXmlFrag;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <!-- begin-model-doc -->
 * This is the <code>IProtocolBindingView</code> interface implementation.
 * <!-- end-model-doc -->
 */
public class OmProtocolBindingView extends OmStoreItem implements BCConstants,
		IProtocolBindingView {
	/**
	 * @return moniker the global moniker.
	 */
	public static String getGlobalMoniker() {
		// Static so that both constructors can pass the moniker to the superclass constructor
		// before the instance exists.
		return MONIKER;
	}

	/**
	 * The moniker.
	 */
	public static final String MONIKER = "ProtocolBindingView";

	/**
	 * Property - the domain identity.
	 */
	public static final String DOMAINIDOID = "domainIdOid";
	/**
	 * Property - the AS2 domain identity.
	 */
	public static final String AS2IDOID = "as2IdOid";
	/**
	 * Property - the PartnerClassification code.
	 */
	public static final String PCCOID = "pccOid";
	/**
	 * Property - the SupplyChainCode code.
	 */
	public static final String SCCOID = "sccOid";
	/**
	 * Property - primary transport.
	 */
	public static final String PRIMARYOID = "primaryOid";
	/**
	 * Property - backup transport.
	 */
	public static final String BACKUPOID = "backupOid";
	/**
	 * Property - error transport.
	 */
	public static final String ERROROID = "errorOid";
	/**
	 * Property - reply transport.
	 */
	public static final String REPLYOID = "replyOid";

	/**
	 * Property - the host properties (bs64 binary)
	 */
	public static final String HPROPS = "hprops";

	/**
	 * Property - the partner properties (base64binary)
	 */
	public static final String PPROPS = "pprops";

	/**
	 * Property - the scheduled transmissions (base64Binary)
	 */
	public static final String STMS = "stms";

	/**
	 * Property - the local enabled protocol (oid)
	 */
	public static final String LEPOID = "lepOid";

	/**
	 * Property - Reference to the remote enabled protocol of the the opposing
	 * participant.
	 */
	public static final String REPOID = "repOid";

	/**
	 * Property - Certificate
	 */
	public static final String CERTOID = "certOid";

	/**
	 * Property - Key
	 */
	public static final String KEYOID = "keyOid";

	/**
	 * Property - SSH Key
	 */
	public static final String KEY2OID = "key2Oid";

	/**
	 * Property - the override setting.
	 * 
	 * @see #setOverrideBase(boolean)
	 * @see #isOverrideBase()
	 */
	public static final String OVERRIDEEP = "overrideEP";

	/**
	 * Names of the two doc-exchange items that onCreate adds under R_DXS; getOutboundDocExchange
	 * and getInboundDocExchange look them up by exactly these names.
	 */
	protected static final String OBDX = "defaultOutboundDocExchange";
	protected static final String IBDX = "defaultInboundDocExchange";

	/**
	 * Relation names used with addi, geti and rel: R_OBS holds operation bindings, R_DXS the two
	 * doc exchanges, and R_IBCS inbound channel infos named after their transport type.
	 */
	public final static String R_OBS = "obs";
	public final static String R_DXS = "dxs";
	public final static String R_IBCS = "ibcs";

	/**
	 * R_LEP points at the local enabled protocol used as the base, and R_REP at the counterparty's
	 * enabled protocol with the same grammar name; setBase fills both.
	 */
	private final static String R_LEP = "lep";
	private final static String R_REP = "rep";

	/**
	 * Single-item relations holding the view's own overrides; R_PCI, R_BCI, R_ECI and R_RCI hold
	 * the primary, backup, error and reply transport picks.
	 */
	private final static String R_DID = "domid";
	private final static String R_AS2 = "as2id";
	protected final static String R_PCI = "pci";
	protected final static String R_BCI = "bci";
	protected final static String R_ECI = "eci";
	protected final static String R_RCI = "rci";
	private final static String R_CERT = "cert";
	private final static String R_KEY = "key";
	private final static String R_KEYSSH = "keyssh";
	private final static String R_PCC = "pcc";
	private final static String R_SCC = "scc";

	/**
	 * Caches built on first use by sti, hostprops and ppprops, serialized to STMS, HPROPS and
	 * PPROPS by preSave, and cleared by postSubsume.
	 */
	private OmSchdTransmissionsInfo mSTI;
	private OmXmlFrag m_hps;
	private OmXmlFrag m_pps;

	/**
	 * <!-- begin-model-doc -->
	 * Constructs the object.
	 * <!-- end-model-doc -->
	 * 
	 * @param binding
	 *            the binding info.
	 * @param alias
	 *            the alias.
	 */
	public OmProtocolBindingView(OmProtocolBinding binding, String alias) {
		// Only this constructor calls onCreate, which seeds the override flag as false and adds
		// the outbound and inbound doc exchanges.
		super(binding, getGlobalMoniker(), alias);
		onCreate();
	}

	/**
	 * <!-- begin-model-doc -->
	 * Constructs the object.
	 * <!-- end-model-doc -->
	 */
	public OmProtocolBindingView() {
		// Leaves the item without the override flag and doc exchanges that the other constructor
		// adds through onCreate.
		super(getGlobalMoniker());
	}

	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOverrideBase() {
		// When resolveBindingProps is on, true makes the domain id, code and property-fragment
		// getters return the view's own values instead of the base's defaults.
		return getValueAsBoolean(OVERRIDEEP);
	}

	/** {@inheritDoc} */
	@Override
	public void setOverrideBase(boolean override) {
		setValue(OVERRIDEEP, new Boolean(override));
	}

	/** {@inheritDoc} */
	@Override
	public IProtocolBinding getBinding() {
		// The cast relies on the parent being the binding passed to the first constructor.
		return (OmProtocolBinding) getParent();
	}

	/** {@inheritDoc} */
	@Override
	public IParticipant getProfile() {
		return getProfile(true);
	}

	/** {@inheritDoc} */
	@Override
	public IParticipant getProfile(boolean sync) {
		// The participant comes from the base enabled protocol, not from the binding, so this is
		// null until setBase has stored a base.
		OmEnabledProtocol ep = getBase(sync);
		return ep == null ? null : ep.getProfile();
	}

	/** {@inheritDoc} */
	@Override
	public void resetProperties() {
		// Replaces both cached fragments with fresh copies of the base's host and partner
		// fragments, discarding any edits made in the view; a side whose base fragment is null
		// keeps its current cache.
		OmEnabledProtocol ba = getBase();
		OmXmlFrag src;

		if ((src = (OmXmlFrag) ba.getHostPropertiesFrag()) != null) {
			m_hps = new OmXmlFrag(this, (OmXsiTypeDef) src.getType());
			m_hps.clone(src);
		}

		if ((src = (OmXmlFrag) ba.getPartnerPropertiesFrag()) != null) {
			m_pps = new OmXmlFrag(this, (OmXsiTypeDef) src.getType());
			m_pps.clone(src);
		}
		// Marking the item modified lets the next save run preSave, which writes the new copies to
		// HPROPS and PPROPS.
		setModified(true);
	}

	/** {@inheritDoc} */
	@Override
	public Map getProperties() {
		// The view's fragment is the host or partner one, chosen by the profile's flavor in
		// props(). When both it and the base's protocol fragment have values, they are merged
		// through filterAndMerge.
		OmXmlFrag ba = (OmXmlFrag) getBase().getProtocolPropertiesFrag();
		OmXmlFrag frag = props();
		Map m = frag == null ? null : frag.getValues();

		Map base = ba == null ? null : ba.getValues();
		if (base != null && m != null)
			m = filterAndMerge(base, m);

		// If the view has no fragment, the result is the empty map even when the base has values.
		return m == null ? MiscUtil.nullEmptyMap() : m;
	}

	/** {@inheritDoc} */
	@Override
	public IPropertyValue getPropertyByName(String prop) {
		// Looks the name up in the merged map from getProperties, so a base value that is not
		// overridable wins over the view's own.
		Map m = getProperties();
		return m == null ? null : (IPropertyValue) m.get(prop);
	}

	/** {@inheritDoc} */
	public OmXmlFrag getProtocolPropertiesFrag() {
		// With resolveBindingProps on and the override flag off, the base's fragment is returned;
		// in every other case the view's own host or partner fragment is returned.
		if ((getItemStore()).getRepository().resolveBindingProps())
			return isOverrideBase() ? (OmXmlFrag) props()
					: (OmXmlFrag) ((OmEnabledProtocol) getBase())
							.getProtocolPropertiesFrag();
		else
			return (OmXmlFrag) props();
	}

	/** {@inheritDoc} */
	@Override
	public ISchdTransmissionsInfo getSchdTransmissionsInfo() {
		// Built on first call by sti() and then reused until postSubsume or resync replaces it.
		return sti();
	}

	/* non-interface */

	/**
	 * <!-- begin-model-doc -->
	 * Sets the base EnabledProtocol the view inherits from.
	 * 
	 * @param ep
	 *            the enabled protocol.
	 * <!-- end-model-doc -->
	 */
	public void setBase(IEnabledProtocol ep) {
		// The grammar name is used to look up the counterparty's enabled
		// protocol.
		seti(R_LEP, ep);

		// getProfile reads the base that seti has just stored, so the base must be set before the
		// counterparty can be found through the agreement.
		IParticipant cp = getBinding().getAgreement().getCounterParty(
				getProfile());
		// The grammar name is the key for finding the counterparty's matching enabled protocol.
		IProtocolGrammar pg = ep.getGrammar();
		String gn = pg.getName();

		if (ep != null) {
			setDescription("Binding view as seen from the perspective of "
					+ ep.getProfile().getName());
		}

		// Without a counterparty, R_REP keeps whatever it already held.
		if (cp != null) {
			IEnabledProtocol rep = cp.getEnabledProtocolByName(gn);
			seti(R_REP, rep);
		}

		set(pg, cp);
	}

	/** {@inheritDoc} */
	@Override
	public IDomainId getDomainIdentity() {
		// Example: with resolveBindingProps true and override false, the base's default domain id
		// is returned even when R_DID is set; with resolveBindingProps false, R_DID is always
		// returned.
		IDomainId id = (IDomainId) geti(R_DID);
		if ((getItemStore()).getRepository().resolveBindingProps())
			return isOverrideBase() ? id
					: ((OmEnabledProtocol) getBase()).getDefaultDomainId();
		else
			return id;
	}

	/** {@inheritDoc} */
	@Override
	public void setDomainIdentity(IDomainId id) {
		// The value is stored either way, but getDomainIdentity only shows it when the override
		// flag is on or resolveBindingProps is off.
		seti(R_DID, id);
	}

	/** {@inheritDoc} */
	@Override
	public IDomainId getAS2DomainIdentity() {
		// Follows the same override rule as getDomainIdentity, using the base's default AS2 id.
		IDomainId id = (IDomainId) geti(R_AS2);
		if ((getItemStore()).getRepository().resolveBindingProps())
			return isOverrideBase() ? id
					: ((OmEnabledProtocol) getBase()).getDefaultAS2DomainId();
		else
			return id;
	}

	/** {@inheritDoc} */
	@Override
	public void setAS2DomainIdentity(IDomainId id) {
		seti(R_AS2, id);
	}

	/** {@inheritDoc} */
	@Override
	public void setAuthenticationKey(IPrivateKeyCredential key) {
		seti(R_KEY, key);
	}

	/** {@inheritDoc} */
	@Override
	public IPrivateKeyCredential getAuthenticationKey() {
		// The stored credential may be swapped for the key store's resolved one; see
		// getAuthKeyFlavor.
		return (IPrivateKeyCredential) getAuthKeyFlavor(R_KEY);
	}

	/** {@inheritDoc} */
	@Override
	public void setSshAuthenticationKey(ISshPrivateKeyCredential key) {
		seti(R_KEYSSH, key);
	}

	/** {@inheritDoc} */
	@Override
	public ISshPrivateKeyCredential getSshAuthenticationKey() {
		return (ISshPrivateKeyCredential) getAuthKeyFlavor(R_KEYSSH);
	}

	/**
	 * Shared by both key getters. It reads the credential from the given relation and, when the
	 * repository auto-resolves shadow credentials, passes it through the key store's
	 * resolveCredential before returning it.
	 */
	private ICredential getAuthKeyFlavor(String relator) {
		ICredential pkc = (ICredential) geti(relator);
		IRepository rp = getItemStore().getRepository();
		if (rp.isAutoResolveShadowCreds())
			pkc = rp.getKeyStore().resolveCredential((ICredential) pkc);

		return pkc;
	}

	/**
	 * <!-- begin-model-doc -->
	 * Sets the SSL server credential
	 * <!-- end-model-doc -->
	 * 
	 * @param cert
	 *            the certificate.
	 */
	@Override
	public void setRemoteServerCredential(ICertificateCredential cert) {
		seti(R_CERT, cert);
	}

	/**
	 * <!-- begin-model-doc -->
	 * Gets the certificate, may return a shadow credential.
	 * <!-- end-model-doc -->
	 * 
	 * @return the certificate.
	 */
	@Override
	public ICertificateCredential getRemoteServerCredential() {
		// Same resolution step as getAuthKeyFlavor, applied to the remote server certificate.
		ICertificateCredential cc = (ICertificateCredential) geti(R_CERT);
		IRepository rp = getItemStore().getRepository();
		if (rp.isAutoResolveShadowCreds())
			cc = (ICertificateCredential) rp.getKeyStore()
					.resolveCredential(cc);

		return cc;
	}

	/**
	 * <!-- begin-model-doc -->
	 * List the primary transports by name
	 * <!-- end-model-doc -->
	 * 
	 * @return list of names.
	 * @modifies none.
	 * @effects none.
	 */
	@Override
	public Map listPrimaryTransports() {
		// The primary, backup, error and reply list methods all return the same map from
		// getAvailableOutboundTransports.
		return getAvailableOutboundTransports(this);
	}

	/**
	 * <!-- begin-model-doc -->
	 * List the backup transports by name
	 * <!-- end-model-doc -->
	 * 
	 * @return list of names.
	 * @modifies none.
	 * @effects none.
	 */
	@Override
	public Map listBackupTransports() {
		return getAvailableOutboundTransports(this);
	}

	/**
	 * <!-- begin-model-doc -->
	 * List the error transports by name
	 * <!-- end-model-doc -->
	 * 
	 * @return list of names.
	 * @modifies none.
	 * @effects none.
	 */
	@Override
	public Map listErrorTransports() {
		return getAvailableOutboundTransports(this);
	}

	/**
	 * <!-- begin-model-doc -->
	 * List the reply transports by name
	 * <!-- end-model-doc -->
	 * 
	 * @return list of names.
	 * @modifies none.
	 * @effects none.
	 */
	@Override
	public Map listReplyTransports() {
		return getAvailableOutboundTransports(this);
	}

	/**
	 * A host profile gets the counterparty enabled protocol's transports, and a partner profile
	 * gets its own base's transports. Any other flavor, or no profile, gets the empty map.
	 */
	protected Map getAvailableOutboundTransports(OmStoreItem parent) {
		Map m = MiscUtil.nullEmptyMap();
		IParticipant p = getProfile();
		if (p != null) {
			boolean tp = BCEnumeration.sameAs(BCParticipantCategory.PARTNER, p
					.getFlavor());

			boolean h = BCEnumeration.sameAs(BCParticipantCategory.HOST, p
					.getFlavor());

			if (h)
				m = ((OmEnabledProtocol) getCounterEP()).getTransports();
			else if (tp)
				m = ((OmEnabledProtocol) getBase()).getTransports();
		}

		// The read-only wrapper stops callers from changing the enabled protocol's transport map
		// through this result.
		return UnmodifiableMap.decorate(m);
	}

	/** {@inheritDoc} */
	@Override
	public IChannelInfo getPrimaryTransport() {
		// The transport getters return the stored relation as is, with no fallback to the base.
		return (IChannelInfo) geti(R_PCI);
	}

	/** {@inheritDoc} */
	@Override
	public void setPrimaryTransport(IChannelInfo ci) {
		seti(R_PCI, ci);
	}

	/** {@inheritDoc} */
	@Override
	public IChannelInfo getBackupTransport() {
		return (IChannelInfo) geti(R_BCI);
	}

	/** {@inheritDoc} */
	@Override
	public void setBackupTransport(IChannelInfo ci) {
		seti(R_BCI, ci);
	}

	/** {@inheritDoc} */
	@Override
	public IChannelInfo getErrorTransport() {
		return (IChannelInfo) geti(R_ECI);
	}

	/** {@inheritDoc} */
	@Override
	public void setErrorTransport(IChannelInfo ci) {
		seti(R_ECI, ci);
	}

	/** {@inheritDoc} */
	@Override
	public IChannelInfo getReplyTransport() {
		return (IChannelInfo) geti(R_RCI);
	}

	/** {@inheritDoc} */
	@Override
	public void setReplyTransport(IChannelInfo ci) {
		seti(R_RCI, ci);
	}

	/** {@inheritDoc} */
	@Override
	public IOperationBinding addOperationToInvoke(IOperationInfo op) {
		// Paths are unique within the view, so a second binding for the same operation path raises
		// BCNameUsedException instead of being added.
		String path = op.getPath();
		if (this.getOperationByPath(path) != null)
			throw new BCNameUsedException(path);

		// The new binding is created under R_OBS with the fixed name "Unnamed" and then linked to
		// the operation; the cast requires an OmOperationInfo.
		OmOperationBinding ob = (OmOperationBinding) addi(R_OBS,
				"Unnamed");

		ob.setOperation((OmOperationInfo) op);

		return ob;
	}

	/* Internals */
	public Map getAllOperations(boolean sync) {
		// Uses the filtered mode, in which the plugin and grammar can narrow the result.
		return getAllOperations(false, sync);
	}

	/** {@inheritDoc} */
	@Override
	public Map getAllOperations() {
		return getAllOperations(true);
	}

	/** {@inheritDoc} */
	@Override
	public Map getAllOperations(boolean retrieveAllEDI, boolean sync) {
		// The TreeMap keeps results sorted by operation path; if two bindings share a path, the
		// later one in iteration order replaces the earlier.
		Map ret = new TreeMap();
		if (retrieveAllEDI == false) {

			// With no base there is no grammar to inspect, so the empty map is returned.
			OmEnabledProtocol protocolBinding = (OmEnabledProtocol) getBase(
					sync);
			if (protocolBinding == null) {
				return ret;
			}
			String pluginName = protocolBinding.getGrammar().getPlugin()
					.getName();
			String grammarName = ((OmEnabledProtocol) getBase(sync)).getName();
			// Plugins other than the three named product monikers get every binding that has an
			// operation. Those three take the grammar-specific branches below.
			if (!BCProductInfo.fromMoniker(pluginName).equals("BC-tibEDI")
					&& !BCProductInfo.fromMoniker(pluginName).equals(
							"BC-tibHIPAA")
					&& !(BCProductInfo.fromMoniker(pluginName)).equals("BC-B2BPlugin")) {
				Map m = rel(R_OBS).getItems(sync);
				for (Iterator it = m.values().iterator(); it.hasNext();) {
					OmOperationBinding ob = (OmOperationBinding) it.next();
					IOperationInfo oi = ob.getOperation();
					if (oi != null)
						ret.put(oi.getPath(), ob);
				}
			} else {
				// The following branches choose bindings by the grammar name's suffix and by the
				// inbox flag read through reflection.
				Class EdirtClass = null;
				Class rtClass = null;
				String inbox = null;

				String opName;
				try {
					Object[] args = {};
					// The runtime class is loaded and its static getAllOperationListforPX is
					// called by reflection. Any failure is swallowed and leaves inbox null, which
					// is handled like any value other than "true".
					rtClass = MiscUtil
							.loadClass(
									"com.tibco.ax.fw.runtime.impl.RuntimeExtension",
									this.getClass().getClassLoader());
					inbox = (java.lang.String) rtClass.getMethod(
							"getAllOperationListforPX").invoke(null, args);
				} catch (Exception ex) {
				}

				// Example: with bindings for paths A and "EDI/Inbound/Interchange", an inbox of
				// "true" yields {A}, and any other inbox yields only {"EDI/Inbound/Interchange"}.
				if (grammarName.endsWith("X12")
						|| grammarName.endsWith("EDIFACT")) {
					if (inbox != null && inbox.equals("true")) {
						Map m = rel(R_OBS).getItems(sync);
						for (Iterator it = m.values().iterator(); it.hasNext();) {
							OmOperationBinding ob = (OmOperationBinding) it
									.next();
							IOperationInfo oi = ob.getOperation();
							if (oi != null)
								ret.put(oi.getPath(), ob);
						}
						ret.remove("EDI/Inbound/Interchange");// Removing
												// EDI/Inbound/Interchange from
												// operation list

					} else {
						try {
							opName = "EDI/Inbound/Interchange";
							Map m = rel(R_OBS).getItems(sync);
							for (Iterator it = m.values().iterator(); it
									.hasNext();) {
								OmOperationBinding ob = (OmOperationBinding) it
										.next();
								IOperationInfo oi = ob.getOperation();
								if (oi != null) {
									if (oi.getPath().equals(opName)) {
										ret.put(oi.getPath(), ob);
									}

								}
							}
						} catch (Exception ex) {
						}
					}
				} else if (grammarName.endsWith("TEXT")
						|| grammarName.endsWith("TRADACOMS")) {
					if (inbox != null && inbox.equals("true")) {
						Map m = rel(R_OBS).getItems(sync);
						for (Iterator it = m.values().iterator(); it.hasNext();) {
							OmOperationBinding ob = (OmOperationBinding) it
									.next();
							IOperationInfo oi = ob.getOperation();
							if (oi != null)
								ret.put(oi.getPath(), ob);
						}
						ret.remove("EDI/Inbound");// Removing EDI/Inbound
														// from operation list

					} else {
						try {
							opName = "EDI/Inbound";
							Map m = rel(R_OBS).getItems(sync);
							for (Iterator it = m.values().iterator(); it
									.hasNext();) {
								OmOperationBinding ob = (OmOperationBinding) it
										.next();
								IOperationInfo oi = ob.getOperation();
								if (oi != null) {
									if (oi.getPath().equals(opName)) {
										ret.put(oi.getPath(), ob);
									}

								}
							}
						} catch (Exception ex) {
						}
					}
				} else if (grammarName.endsWith("Gateway")) {
					Map m = rel(R_OBS).getItems(sync);
					for (Iterator it = m.values().iterator(); it.hasNext();) {
						OmOperationBinding ob = (OmOperationBinding) it.next();
						IOperationInfo oi = ob.getOperation();
						if (oi != null)
							ret.put(oi.getPath(), ob);
					}
				}
			}
		} else {
			// retrieveAllEDI true skips all filtering; exp uses this mode so that every binding is
			// exported.
			Map m = rel(R_OBS).getItems(sync);
			for (Iterator it = m.values().iterator(); it.hasNext();) {
				OmOperationBinding ob = (OmOperationBinding) it.next();
				IOperationInfo oi = ob.getOperation();
				if (oi != null)
					ret.put(oi.getPath(), ob);
			}

		}
		// The result is read-only, so callers cannot add or drop bindings through it.
		return UnmodifiableMap.decorate(ret);
	}

	/** {@inheritDoc} */
	@Override
	public IOperationBinding getOperationByPath(String path) {
		// A linear scan that returns the first binding whose operation path matches, and null when
		// none does; bindings without an operation are skipped.
		Map m = getItems(R_OBS);
		for (Iterator it = m.values().iterator(); it.hasNext();) {
			OmOperationBinding ob = (OmOperationBinding) it.next();
			IOperationInfo oi = ob.getOperation();
			if (oi != null && oi.getPath().equals(path))
				return ob;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void removeOperationByPath(String path) {
		// An unknown path gives null, which removeOperation ignores.
		removeOperation((OmOperationBinding) getOperationByPath(path));
	}

	/** {@inheritDoc} */
	@Override
	public void removeOperation(IOperationBinding ob) {
		if (ob == null)
			return;

		OmStoreItem ii = (OmStoreItem) ob;
		// The binding is removed from R_OBS by its "nid" value, not by its path.
		deli(R_OBS, ii.getValueAsString("nid"));
	}

	/** {@inheritDoc} */
	@Override
	public IChannelInfo getInboundTransportByType(BCTransportType type) {
		// Channels are named after their transport type in set(), so the type's string form is the
		// lookup key.
		return (IChannelInfo) geti(R_IBCS, type.toString());
	}

	/** {@inheritDoc} */
	@Override
	public Map getInboundTransports() {
		return getInboundTransports(true);
	}

	/** {@inheritDoc} */
	public Map getInboundTransports(boolean sync) {
		// Keyed by channel name and includes disabled channels; getAllowedInboundTransports
		// returns only the enabled ones.
		Map ret = new HashMap();
		for (Iterator it = rel(R_IBCS).getItems(sync).values().iterator(); it
				.hasNext();) {
			OmChannelInfo ci = (OmChannelInfo) it.next();
			ret.put(ci.getName(), ci);
		}
		return UnmodifiableMap.decorate(ret);
	}

	/** {@inheritDoc} */
	@Override
	public Map getAllowedInboundTransports() {
		// Only enabled channels are included; set() creates FTP, SSH FTP and HTTPS-CA channels
		// disabled, so those appear here only after being enabled.
		Map ret = new HashMap();
		for (Iterator it = getItems(R_IBCS).values().iterator(); it.hasNext();) {
			OmChannelInfo ci = (OmChannelInfo) it.next();
			if (ci.isEnabled())
				ret.put(ci.getName(), ci);
		}
		return UnmodifiableMap.decorate(ret);
	}

	/** {@inheritDoc} */
	public IDocExchange setOutboundDocExchange(ISigningInfo si,
			IEncryptionInfo ei) {
		// Changes the doc exchange that onCreate created rather than making a new one, and returns
		// that same object.
		OmDocExchange de = (OmDocExchange) getOutboundDocExchange();
		de.setSigner((ISigningInfo) si);
		de.setEncrypter((IEncryptionInfo) ei);
		return de;
	}

	/** {@inheritDoc} */
	public IDocExchange setInboundDocExchange(ISigningInfo si,
			IEncryptionInfo ei) {
		OmDocExchange de = (OmDocExchange) getInboundDocExchange();
		de.setSigner((ISigningInfo) si);
		de.setEncrypter((IEncryptionInfo) ei);
		return de;
	}

	/** {@inheritDoc} */
	@Override
	public IDocExchange getOutboundDocExchange() {
		return getOutboundDocExchange(true);
	}

	/** {@inheritDoc} */
	public IDocExchange getOutboundDocExchange(boolean sync) {
		// Fetched by its fixed name from R_DXS; the sync flag is passed through to the store
		// lookup.
		return (IDocExchange) geti(R_DXS, OBDX, sync);
	}

	/** {@inheritDoc} */
	@Override
	public IDocExchange getInboundDocExchange() {
		return getInboundDocExchange(true);
	}

	/** {@inheritDoc} */
	public IDocExchange getInboundDocExchange(boolean sync) {
		return (IDocExchange) geti(R_DXS, IBDX, sync);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		// Runs from the first constructor: the override flag starts off, and both doc exchanges
		// exist from creation on.
		setValue(OVERRIDEEP, Boolean.FALSE);
		addi(R_DXS, OBDX);
		addi(R_DXS, IBDX);
	}

	/**
	 * Rebuilds the inbound channels from the grammar's allowed inbound types, then picks a default
	 * primary transport from the counterparty's enabled protocol.
	 */
	private void set(IProtocolGrammar pg, IParticipant cp) {
		IProtocolSettingsMeta psm = pg.getProtocolSettingsMeta();
		BCTransportType[] tts = psm.getAllowedInBoundTransports();

		// Clearing first means a repeated setBase leaves no channels from an earlier grammar.
		delItems(R_IBCS);

		// Channels are created only when the counterparty is a partner; otherwise R_IBCS stays
		// empty after the clear.
		if (cp.getFlavor() == BCParticipantCategory.PARTNER) {
			// stub out the host endpoint
			for (int i = 0; i < tts.length; i++) {
				OmChannelInfo ci = OmUtil.createCI(this, tts[i].toString(),
						tts[i], BCFlowDirection.INBOUND);
				if (ci != null) {
					// Example: an FTP channel makes the parenthesised test true, so it is stored
					// disabled; an HTTP channel makes it false, so it is enabled.
					ci.setEnabled(((ci instanceof OmFtpTransport)
							|| (ci instanceof OmSshFtpTransport)
							|| (ci instanceof OmHttpsCaTransport)) == false);

					addi(R_IBCS, ci);
				}
			}
		}

		// setup cross-refs to outbound chans
		xrefInit(getCounterEP());
	}

	@Override
	public void preSave(SOStore conn) {
		// Each cache that has been built is serialized with the preamble and stored as bytes. A
		// cache that was never built leaves the stored bytes unchanged.
		if (mSTI != null) {
			setValue(STMS, StringUtil
					.stringToBytes(OmUtil.wrapBCPreamble(mSTI.getFrag()
							.toStore())));
		}

		if (m_hps != null) {
			setValue(HPROPS, StringUtil.stringToBytes(OmUtil
					.wrapBCPreamble(m_hps.toStore())));
		}

		if (m_pps != null) {
			setValue(PPROPS, StringUtil.stringToBytes(OmUtil
					.wrapBCPreamble(m_pps.toStore())));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setPartnerClassificationCode(IPartnerCCode c) {
		seti(R_PCC, c);
	}

	/** {@inheritDoc} */
	@Override
	public IPartnerCCode getPartnerClassificationCode() {
		return getPartnerClassificationCode(true);
	}

	/** {@inheritDoc} */
	public IPartnerCCode getPartnerClassificationCode(boolean sync) {
		// Follows the same override rule as getDomainIdentity but returns null when no base is
		// set.
		IPartnerCCode cc = (IPartnerCCode) geti(R_PCC, sync);
		if ((getItemStore()).getRepository().resolveBindingProps())
			return isOverrideBase() ? cc
					: getBase(sync) != null ? ((OmEnabledProtocol) getBase(sync))
							.getPartnerClassificationCode() : null;
		else
			return cc;
	}

	/** {@inheritDoc} */
	@Override
	public void setSupplyChainCode(ISupplyCCode c) {
		seti(R_SCC, c);
	}

	/** {@inheritDoc} */
	@Override
	public ISupplyCCode getSupplyChainCode() {
		return getSupplyChainCode(true);
	}

	/** {@inheritDoc} */
	public ISupplyCCode getSupplyChainCode(boolean sync) {
		// Same override rule and null-base handling as getPartnerClassificationCode.
		ISupplyCCode scc = (ISupplyCCode) geti(R_SCC, sync);
		if ((getItemStore()).getRepository().resolveBindingProps())
			return isOverrideBase() ? scc
					: getBase(sync) != null ? ((OmEnabledProtocol) getBase(sync))
							.getSupplyChainCode() : null;
		else
			return scc;
	}

	/**
	 * <!-- begin-model-doc -->
	 * Refreshes the scheduled transmissions from the counterparty's enabled
	 * protocol.
	 * <!-- end-model-doc -->
	 */
	public void resync() {
		// Replaces the scheduled transmissions cache with a copy of the counterparty enabled
		// protocol's fragment, which discards values parsed from STMS. If the counterparty has no
		// fragment, the cache is kept.
		OmEnabledProtocol ep = getCounterEP();
		OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo) ep
				.getSchdTransmissionsInfo();
		OmXmlFrag src = si == null ? null
				: (OmXmlFrag) si.getFrag();
		if (src != null) {
			OmXmlFrag f = new OmXmlFrag(this, (OmXsiTypeDef) src.getType());
			f.clone(src);
			mSTI = new OmSchdTransmissionsInfo(f, this);
		}
	}

	/* internal */

	private void xrefInit(OmEnabledProtocol ep) {
		// The first value in the map's iteration order becomes the primary transport; an empty map
		// leaves the primary transport unchanged.
		Map m = ep.getTransports();
		if (m.size() > 0) {
			setPrimaryTransport((IChannelInfo) new Vector(m.values()).get(0));
		}
	}

	private OmEnabledProtocol getCounterEP() {
		return (OmEnabledProtocol) geti(R_REP);
	}

	private OmEnabledProtocol getBase() {
		return getBase(true);
	}

	private OmEnabledProtocol getBase(boolean sync) {
		return (OmEnabledProtocol) geti(R_LEP, sync);
	}

	/**
	 * Uses a double-checked lazy build, so concurrent first callers create one cache. The fragment
	 * takes the base's type and is filled from STMS bytes when present. Unlike the property
	 * fragments, it is not cloned from the base when the bytes are empty.
	 */
	private OmSchdTransmissionsInfo sti() {
		if (mSTI != null)
			return mSTI;

		synchronized (this) {
			if (mSTI == null) {
				OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo) getBase()
						.getSchdTransmissionsInfo();
				OmXmlFrag src = si == null ? null
						: (OmXmlFrag) si.getFrag();

				// With no base fragment there is nothing to type the copy with, so the method
				// returns null and tries again on the next call.
				if (src != null) {
					OmXmlFrag f = new OmXmlFrag(this,
							(OmXsiTypeDef) src.getType());
					byte[] b = getValueAsBytes(STMS);
					if (!MiscUtil.isEmptyArray(b))
						f.parse(CompressionUtil.getBytesAsStream(b));

					OmSchdTransmissionsInfo x = new OmSchdTransmissionsInfo(f,
							this);
					mSTI = x;
				}
			}
		}
		return mSTI;
	}

	/**
	 * props() builds only the cache that matches the profile's flavor. For a host profile this can
	 * therefore return null unless resetProperties or postSubsume built the partner cache.
	 */
	public OmXmlFrag getPartnerPropertiesFrag() {
		props();
		return m_pps;
	}

	/**
	 * For a partner profile this can likewise be null unless the host cache was built elsewhere.
	 */
	public OmXmlFrag getHostPropertiesFrag() {
		props();
		return m_hps;
	}

	@Override
	protected void postSubsume(MDynaObj other) {
		// The caches must be cleared first, or the lazy builders would return the values from
		// before subsuming instead of reading the newly taken bytes.
		m_hps = null;
		m_pps = null;
		mSTI = null;
		props();
		sti();
	}

	/**
	 * A HOST profile uses the host fragment; every other flavor uses the partner fragment.
	 */
	private OmXmlFrag props() {
		return getProfile().getFlavor() == BCParticipantCategory.HOST ? hostprops()
				: ppprops();
	}

	/**
	 * Bytes stored under HPROPS take precedence over the base. When none are stored, the cache
	 * starts as a clone of the base's host fragment.
	 */
	private OmXmlFrag hostprops() {
		if (m_hps != null)
			return m_hps;

		synchronized (this) {
			if (m_hps == null) {
				OmXmlFrag src = (OmXmlFrag) getBase()
						.getHostPropertiesFrag();
				if (src != null) {
					OmXmlFrag x = new OmXmlFrag(this, (OmXsiTypeDef) src
							.getType());
					byte[] b = getValueAsBytes(HPROPS);
					if (MiscUtil.isEmptyArray(b))
						x.clone(src);
					else
						x
								.parse(com.tibco.ax.fw.util.CompressionUtil
										.getBytesAsStream(b));
					m_hps = x;
				}
			}
		}
		return m_hps;
	}

	/**
	 * Same rules as hostprops, using PPROPS and the base's partner fragment.
	 */
	private OmXmlFrag ppprops() {
		if (m_pps != null)
			return m_pps;

		synchronized (this) {
			if (m_pps == null) {
				OmXmlFrag src = (OmXmlFrag) getBase()
						.getPartnerPropertiesFrag();
				if (src != null) {
					OmXmlFrag x = new OmXmlFrag(this, (OmXsiTypeDef) src
							.getType());
					byte[] b = getValueAsBytes(PPROPS);
					if (MiscUtil.isEmptyArray(b))
						x.clone(src);
					else
						x
								.parse(com.tibco.ax.fw.util.CompressionUtil
										.getBytesAsStream(b));
					m_pps = x;
				}
			}
		}
		return m_pps;
	}

	// base are those that are not flagged overridable.
	private Map filterAndMerge(Map base, Map overrides) {
		Map ret = new HashMap();
		for (Iterator it = base.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			IPropertyValue pv = (IPropertyValue) base.get(key);
			if (pv != null && !pv.isOverridable())
				ret.put(key, pv);
		}
		for (Iterator it = overrides.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			IPropertyValue pv = (IPropertyValue) overrides.get(key);
			if (pv != null && ret.containsKey(key) == false)
				ret.put(key, pv);
		}
		return UnmodifiableMap.decorate(ret);
	}

	@Override
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		// The descriptor supplies the BindingView element; attributes that are missing read as
		// empty strings and are skipped below.
		Element impElem = (Element) descr.getDescriptor();
		IPProfileStore store = getItemStore().getRepository()
				.getPProfileStore();

		ICredential cc = null;

		String override = impElem.getAttribute("overrideBase");
		String as2 = impElem.getAttribute("_as2Id");
		String did = impElem.getAttribute("_domId");

		String pcc = impElem.getAttribute("_pcc");
		String scc = impElem.getAttribute("_scc");

		String key = impElem.getAttribute("authenticationCredentialName");
		String keyssh = impElem.getAttribute("authenticationSSHCredentialName");
		String cert = impElem.getAttribute("SSLServerCredentialName");

		// A missing or non-"true" attribute turns the override flag off.
		setOverrideBase("true".equalsIgnoreCase(override));

		// authentication key
		if (StringUtils.isNotEmpty(key)
				&& (cc = getProfile().getCredentialByName(key)) instanceof IPrivateKeyCredential)
			setAuthenticationKey((IPrivateKeyCredential) cc);

		// SSH authentication key
		if (StringUtils.isNotEmpty(keyssh)
				&& (cc = getProfile().getCredentialByName(keyssh)) instanceof ISshPrivateKeyCredential)
			setSshAuthenticationKey((ISshPrivateKeyCredential) cc);

		// certificate
		if (StringUtils.isNotEmpty(cert)
				&& (cc = getBinding().getAgreement()
						.getCounterParty(getProfile())
						.getCredentialByName(cert)) instanceof ICertificateCredential)
			setRemoteServerCredential((ICertificateCredential) cc);

		// pcc, scc
		if (StringUtils.isNotEmpty(pcc))
			setPartnerClassificationCode(store.getPartnerCCodeCatalog()
					.getPartnerClassificationCodeByName(pcc));

		if (StringUtils.isNotEmpty(scc))
			setSupplyChainCode(store.getSupplyCCodeCatalog()
					.getSupplyChainCodeByName(scc));

		if (StringUtils.isNotEmpty(as2))
			setAS2DomainIdentity(((OmParticipant) getProfile())
					.getDomainIdByName(as2));

		if (StringUtils.isNotEmpty(did))
			setDomainIdentity(((OmParticipant) getProfile())
					.getDomainIdByName(did));

		// property fragments to import, by element name
		OmSchdTransmissionsInfo f = (OmSchdTransmissionsInfo) getSchdTransmissionsInfo();
		// Pairs each XML element name with the fragment that receives its Property values; the
		// scheduled transmissions entry is null when no such info exists.
		Object[][] ids = { { "hostProtocolBindingDefs", (IXmlFrag) getHostPropertiesFrag() },
				{ "protocolBindingDefs", (IXmlFrag) getPartnerPropertiesFrag() },
				{ "ScheduledTransmission", f == null ? null : f.getFrag() }, };
		IMigrationController mc = descr.getMigrationController();

		for (int idx = 0; idx < ids.length; idx++) {
			IXmlFrag frag = (IXmlFrag) ids[idx][1];

			// Only the first Properties element is read; every matching child under it and every
			// Property inside is applied.
			NodeList props = ((Element) impElem
					.getElementsByTagName("Properties").item(0))
					.getElementsByTagName((String) ids[idx][0]);

			for (int outer = 0; outer < props.getLength(); outer++) {
				NodeList pInner = ((Element) props.item(outer))
						.getElementsByTagName("Property");
				for (int i = 0; i < pInner.getLength(); i++) {
					Element p = (Element) pInner.item(i);
					String id = p.getAttribute("_id");
					String value = p.getAttribute("value");
					String xptr = p.getAttribute("_xptr");

					OmPropertyValue vv = (OmPropertyValue) frag
							.getValueByName(id);

					// When a migration controller is present it may take over a property. It fills
					// the list with the names of the properties that should receive the original
					// value.
					if (mc != null) {
						LinkedList<String> list = new LinkedList<String>();
						boolean handled = mc.processBindingViewProperty(
								getBinding().getGrammar().getName(), // grammar
								vv, // binding view prop
								id, // prop id
								value, // orig value
								xptr, // orig value ptr
								list); // values to apply here.

						// A handled property is applied to each listed name that exists, and the
						// default path by id is skipped.
						if (handled) {
							for (String name : list) {
								vv = (OmPropertyValue) frag
										.getValueByName(name);
								if (vv != null)
									vv.setValueFromXml(value, xptr);
							}
							// refresh the scheduled transmissions once the
							// scheduled dates are set.
							if ("ScheduledDates".equals(id) && f != null)
								f.resync();

							continue; // consumed.
						}
					}

					if (vv != null) {
						vv.setValueFromXml(value, xptr);

						// see above.
						if ("ScheduledDates".equals(id) && f != null)
							f.resync();
					}
				}
			}
		}

		NodeList dex = ((Element) impElem.getElementsByTagName("DocExchanges")
				.item(0)).getElementsByTagName("DocExchange");

		for (int i = 0; i < dex.getLength(); i++) {
			Element dxElem = (Element) dex.item(i);
			// A positive direction selects the outbound doc exchange and a negative one the
			// inbound doc exchange.
			int dir = Integer.parseInt(dxElem.getAttribute("direction"));

			IDocExchange dx = dir > 0 ? getOutboundDocExchange()
					: dir < 0 ? getInboundDocExchange() : null;
			// The shared descriptor is pointed at the child element before delegating, since the
			// child's imp reads its element from it.
			descr.setDescriptor(dxElem);
			dx.imp(reader, descr);
		}

		// fails if no transports are specified
		Element trps = (Element) impElem.getElementsByTagName("Transports").item(0);
		// Transport names are resolved against the enabled protocol of the party returned by the
		// descriptor, matched by the binding's grammar name.
		IParticipant view = descr.getParty(true);

		IEnabledProtocol ep = view.getEnabledProtocolByName(getBinding()
				.getGrammar().getName()); // ref grammar name == enabledprot

		// Each element name maps to one transport setter; a missing element leaves that transport
		// as it was, and an unknown id stores null.
		String[] types = { "Primary", "Backup", "Error", "AsyncReply" };

		for (String t : types) {
			Element ciElem = (Element) trps.getElementsByTagName(t).item(0);
			if (ciElem != null) {
				IChannelInfo ci = ep.getTransportByName(ciElem
						.getAttribute("_id"));

				if ("Primary".equals(t))
					setPrimaryTransport(ci);
				else if ("Backup".equals(t))
					setBackupTransport(ci);
				else if ("Error".equals(t))
					setErrorTransport(ci);
				else if ("AsyncReply".equals(t))
					setReplyTransport(ci);
			}
		}

		// Each child element names a transport type, and the matching inbound channel created in
		// set() imports its settings from it; types without a channel are skipped.
		Element aib = (Element) trps.getElementsByTagName("AllowedInbound").item(0);
		NodeList nl = aib.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Element trp = (Element) nl.item(i);

			IChannelInfo ci = getInboundTransportByType(BCTransportType
					.fromString(trp.getAttribute("_type")));
			if (ci != null) {
				// Example: if the importer is the host, the importer owns keys and the counter
				// importer owns certificates; otherwise the two roles are swapped.
				descr.setKeyOwner(Utils.isHost(descr.getImporter()) ? descr
						.getImporter() : descr.getCounterImporter());
				descr.setCertOwner(Utils.isHost(descr.getImporter()) ? descr
						.getCounterImporter() : descr.getImporter());
				descr.setDescriptor(trp);
				ci.imp(reader, descr);
			}
		}

		Element opElem = (Element) impElem.getElementsByTagName("Operations")
				.item(0);
		NodeList ops = opElem.getElementsByTagName("Operation");
		for (int i = 0; i < ops.getLength(); i++) {
			Element op = (Element) ops.item(i);
			String id = op.getAttribute("_id");

			IProtocolGrammar pg = getBinding().getGrammar();

			// For EZComm, a two-part id gains a middle "Empty" segment, so "A/B" becomes
			// "A/Empty/B"; ids of any other length are kept.
			String[] idparts = StringUtils.split(id, "/");
			if (pg != null && pg.getName().equals("EZComm")
					&& idparts.length == 2) {
				id = idparts[0] + "/" + "Empty" + "/" + idparts[1];
			}
			IOperationInfo oi = pg == null ? null
					: (IOperationInfo) pg.getInterfaceComponentByPath(id);

			// Operations that the grammar does not know are skipped.
			if (oi == null)
				continue;

			// addOperationToInvoke throws if the operation already exists.
			IOperationBinding ob = getOperationByPath(oi.getPath());
			// An already bound operation is left untouched and not re-imported, since
			// addOperationToInvoke would throw for it.
			if (ob == null) {
				// The operation binding's import receives both this view and its XML element
				// through the descriptor.
				descr.setDescriptor(new Object[] { this, op });
				addOperationToInvoke(oi).imp(reader, descr);
			}
		}
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		// The descriptor holds the participant whose view is exported; p2 is its counterparty in
		// the binding's agreement.
		IParticipant p1 = (IParticipant) descr.getDescriptor();
		IParticipant p2 = getBinding().getAgreement().getCounterParty(p1);

		Element rootElem = getExportRoot(element, "BindingView");
		rootElem.setAttribute("_id", p1.getName());

		// credential names
		ICredential cred = getAuthenticationKey();
		// The getters apply the override and shadow-credential rules, so the exported names are
		// the effective values; absent values write no attribute.
		if (cred != null)
			rootElem.setAttribute("authenticationCredentialName", cred.getName());

		cred = getSshAuthenticationKey();
		if (cred != null)
			rootElem.setAttribute("authenticationSSHCredentialName", cred.getName());

		cred = getRemoteServerCredential();
		if (cred != null)
			rootElem.setAttribute("SSLServerCredentialName", cred.getName());

		IDomainId did = getAS2DomainIdentity();
		if (did != null)
			rootElem.setAttribute("_as2Id", did.getName());

		did = getDomainIdentity();
		if (did != null)
			rootElem.setAttribute("_domId", did.getName());

		IPartnerCCode pcc = getPartnerClassificationCode();
		if (pcc != null)
			rootElem.setAttribute("_pcc", pcc.getName());

		ISupplyCCode scc = getSupplyChainCode();
		if (scc != null)
			rootElem.setAttribute("_scc", scc.getName());

		// Written on every export, so import always finds an explicit override value.
		rootElem.setAttribute("overrideBase", Boolean
				.toString(isOverrideBase()));

		Element propsElem = (Element) rootElem.appendChild(getExportRoot(
				rootElem, "Properties"));

		// The inner loop drains the iterator, so the outer loop runs at most once, and the wrapper
		// element is created only when at least one property exists.
		for (Iterator itp = getProperties().values().iterator(); itp != null
				&& itp.hasNext();) {
			// Host views write their properties under hostProtocolBindingDefs and others under
			// protocolBindingDefs, matching the names imp reads.
			String name = Utils.isHost(p1) ? "hostProtocolBindingDefs" : "protocolBindingDefs";
			Element propElem = (Element) propsElem.appendChild(getExportRoot(
					rootElem, name));

			for (; itp.hasNext();) {
				IPropertyValue p = (IPropertyValue) itp.next();
				p.exp(propElem, descr);
			}
		}

		OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo) getSchdTransmissionsInfo();

		OmXmlFrag f = si == null ? null
				: (OmXmlFrag) si
						.getFrag();

		Map m = f == null ? null : ((OmXmlFrag) f).getValues();
		// Same single-pass pattern as above: the ScheduledTransmission element appears only when
		// the fragment has values.
		for (Iterator itp = m == null ? null : m.values().iterator(); itp != null
				&& itp.hasNext();) {

			Element propElem = (Element) propsElem.appendChild(getExportRoot(
					rootElem, "ScheduledTransmission"));
			for (; itp.hasNext();) {
				IPropertyValue p = (IPropertyValue) itp.next();
				p.exp(propElem, descr);
			}
		}

		Element xElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"DocExchanges"));

		// The descriptor carries the direction code to each doc exchange's exp: 1 for outbound,
		// then 2 for inbound.
		descr.setDescriptor(1);

		this.getOutboundDocExchange().exp(xElem, descr);

		descr.setDescriptor(2);

		this.getInboundDocExchange().exp(xElem, descr);

		Element tElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"Transports"));

		// Each transport element is written only when that transport is set.
		IChannelInfo ci = getPrimaryTransport();
		if (ci != null)
			setupTransportAtts((Element) tElem.appendChild(getExportRoot(
					rootElem, "Primary")), ci, p2, descr);

		ci = getBackupTransport();
		if (ci != null)
			setupTransportAtts((Element) tElem.appendChild(getExportRoot(
					rootElem, "Backup")), ci, p2, descr);

		ci = getErrorTransport();
		if (ci != null)
			setupTransportAtts((Element) tElem.appendChild(getExportRoot(
					rootElem, "Error")), ci, p2, descr);

		ci = getReplyTransport();
		if (ci != null)
			setupTransportAtts((Element) tElem.appendChild(getExportRoot(
					rootElem, "AsyncReply")), ci, p2, descr);

		// Allowed inbounds
		Element aElem = (Element) tElem.appendChild(getExportRoot(rootElem,
				"AllowedInbound"));
		// local -> remote ib
		for (Iterator it = getProfile().getFlavor() == BCParticipantCategory.PARTNER ? null
				: getInboundTransports().values().iterator(); it != null
				&& it.hasNext();) {
			IStoreItem ii = (IStoreItem) it.next();
			ii.exp(aElem, descr);
		}

		// op bindings
		Element opsElem = (Element) rootElem.appendChild(getExportRoot(
				rootElem, "Operations"));

		// retrieveAllEDI true exports every operation binding, without the plugin and inbox
		// filtering.
		for (Iterator it = getAllOperations(true, true).values().iterator(); it != null
				&& it.hasNext();) {
			IStoreItem ii = (IStoreItem) it.next();
			ii.exp(opsElem, descr);
		}

		// The root is attached to the given parent when one is passed and is returned in every
		// case.
		if (element != null)
			element.appendChild(rootElem);

		return rootElem;
	}

	private void setupTransportAtts(Element rootElem, IChannelInfo ci,
			IParticipant p, XDesc descr) {
		// Writes the name, URL, type, prefix and enabled flag; _id is the name that imp later
		// resolves with getTransportByName.
		rootElem.setAttribute("_id", ci.getName());
		rootElem.setAttribute("URL", ci.getUrl());
		rootElem.setAttribute("_type", ci.getFlavor().toString());
		rootElem.setAttribute("prefix", ci.getProtocolPrefix());
		rootElem.setAttribute("isEnabled", ci.isEnabled() ? "true"
				: "false");

		// A transport that points at a partner is also registered with the descriptor under the
		// descriptor's counter participant.
		if (p != null
				&& p.getFlavor() == BCParticipantCategory.PARTNER)
			descr.addTransports(descr.getCounter(), ci);
	}
}
