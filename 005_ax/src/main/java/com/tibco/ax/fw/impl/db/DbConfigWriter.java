/*
 * Applies single edits to a database-backed configuration repository and exports the whole
 * installation to a file. The edits cover participant status and proxies, business-agreement
 * bindings and their views, inbound and outbound transports, credentials, operation paths and
 * properties, alerter and server settings. Most public update methods resolve their target through
 * the private lookups getBA, getEP, getOI and getOB, which fetch items from the profile, operation
 * or system store and lock them for edit. They then change the locked objects and finish with
 * maybeCommit. With autocommit on, which is the default, maybeCommit applies the repository and
 * unlocks every item. With it off, edits and locks build up until the caller applies them. The
 * protocol standard name in m_std selects the binding, enabled protocol and grammar used by the
 * methods that take no protocol argument.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCBadParamException;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.factory.IConfigWriter;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.systems.IAlertInfo;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.impl.xi.mix.IXInstallation;
import com.tibco.ax.fw.impl.xi.mix.IXInterface;
import com.tibco.ax.fw.impl.xi.mix.IXPartnerProfile;
import com.tibco.ax.fw.impl.xi.mix.IXUAC;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.IXMode;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

/**
 * IConfigWriter implementation based on DB persisted configuration.
 */
public class DbConfigWriter implements IConfigWriter {
	/**
	 * Repository session through which every store lookup, lock, apply and unlock in this class
	 * goes. The constructor requires it to be present and writable. Being transient, it is skipped
	 * by Java serialization.
	 */
	private transient DbRepository	m_repo;

	// protocol std name.
	private String					m_std;

	// autocommit
	private boolean					m_auto;

	// constructor
	public DbConfigWriter(final DbRepository repo, final String std) {
		// Rejects a missing or read-only session up front, so no update method has to check
		// writability before it locks items and applies changes.
		if (repo == null || repo.isReadOnly()) {
			throw new BCBadParamException("DbConfigWriter",
					"repo session not writable");
		}
		m_repo = repo;
		m_std = std;
		// Autocommit starts on, so each update applies and unlocks as soon as it finishes unless
		// setAutoCommit(false) is called first.
		m_auto = true;
	}

	@Override
	public void setAutoCommit(final boolean auto) {
		// With autocommit off, maybeCommit does nothing. Edits and locks from successive calls
		// then stay pending until the caller applies and unlocks the repository.
		m_auto = auto;
	}

	/**
	 * Collects one migratable per grammar in the operation store plus the IXInstallation,
	 * IXPartnerProfile and IXUAC migratables, all bound to this session. It exports them through
	 * ConfigIX in EXPORT mode and copies the resulting stream byte for byte into exportFile.
	 */
	public void exportInstallation(final String exportFile,
			final boolean outputZip) {

		try {
			IXUAC uac = new IXUAC();
			uac.setRepoHandler(m_repo);
			IXPartnerProfile pps = new IXPartnerProfile();
			IXInstallation inst = new IXInstallation();

			inst.setRepoHandler(m_repo);
			pps.setRepoHandler(m_repo);

			IOperationStore opStore = m_repo.getOperationStore();
			Map mp = opStore.getCompleteSetOfGrammars();
			// The array is sized for every grammar plus the three fixed entries added after the
			// loop. With 4 grammars it has 7 slots: indices 0 to 3 hold interfaces and 4 to 6 hold
			// inst, pps and uac.
			IMigrateable[] migs = new IMigrateable[mp.size() + 3];
			Iterator itr = mp.values().iterator();
			int i = 0;

			while (itr.hasNext()) {
				IProtocolGrammar grm = (IProtocolGrammar) itr.next();
				// Each grammar is exported as an interface rooted at "/" and tied to the same
				// repository session as the other migratables.
				IXInterface intf = new IXInterface(grm.getName(), "/");
				migs[i] = intf;
				intf.setRepoHandler(m_repo);
				i++;
			}

			// After the loop, i equals the number of grammars, so the three fixed migratables fill
			// exactly the last three slots, in the order inst, pps, uac.
			migs[i] = inst;
			i++;
			migs[i] = pps;
			i++;
			migs[i] = uac;

			// The configuration is built from the current server info. outputZip is passed
			// straight through and decides whether the export stream is zipped.
			ConfigIX cix = new ConfigIX(m_repo.getSystemStore().getServerInfo(),
					null, outputZip, IXMode.EXPORT, null);

			InputStream is = cix.exportCSX(Utils.convertMigratables(migs));

			// Copies in 1024-byte chunks. read may return fewer bytes than the buffer holds, so
			// only r bytes are written, and it returns -1 only at end of stream.
			byte[] buff = new byte[1024];

			BufferedOutputStream os = null;
			try {
				os = new BufferedOutputStream(
						new FileOutputStream(exportFile));

				int r = 0;
				while ((r = is.read(buff)) != -1) {
					os.write(buff, 0, r);
				}
			} finally {
				// The nested finally blocks close the input stream even when closing the output
				// stream throws.
				try {
					if (os != null) {
						os.close();
					}
				} finally {
					is.close();
				}
			}
		}
	    catch (Exception e)
        {
            // Every failure, checked or runtime, including I/O and export errors, is traced and
            // then turned into BCImportExportException. Only the original message goes into the
            // new exception text, together with the target file name.
            TracerFactory.getTracer().error(e);
            throw new BCImportExportException (
            	"Failed to export installation to file " + exportFile 
            	+ ": " + e.getMessage());
        }			
	}

	public boolean isAutoCommit() {
		return m_auto;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// public API starts here
	//
	public void updateParticipantStatus(final String participantName,
			final boolean isActive) {
		// A blank name is ignored silently. Only a name that is given but does not resolve raises
		// BCBadParamException.
		if (StringUtils.isBlank(participantName)) {
			return;
		}
		IPProfileStore ps = m_repo.getPProfileStore();
		IParticipant p = ps.getProfileByName(participantName);
		// The profile is locked for edit before setActive. The lookup result is checked only after
		// the lock call.
		p = (IParticipant) ps.lockForEdit(p);
		if (p == null) {
			throw new BCBadParamException("updateParticipantStatus",
					"no such participant: " + participantName);
		}
		p.setActive(isActive);
		maybeCommit();
	}

	public void updatePartnerPreferredProxies(final String partner,
			final boolean useProxy, final String http, final String smtp) {
		if (StringUtils.isBlank(partner)) {
			return;
		}
		IPProfileStore ps = m_repo.getPProfileStore();
		IParticipant p = ps.getProfileByName(partner);

		// Only a profile whose flavor is PARTNER qualifies, so a host name is reported as missing.
		// Only a qualifying profile is locked.
		if (p == null
				|| !BCEnumeration.sameAs(BCParticipantCategory.PARTNER, p
						.getFlavor())) {
			p = null;
		} else {
			p = (IParticipant) ps.lockForEdit(p);
		}
		if (p == null) {
			throw new BCBadParamException("updatePartnerPreferredProxies",
					"no such partner: " + partner);
		}

		// The proxy-used flag is written even when useProxy is false. In that case the preferred
		// proxies are left as they are.
		p.setProxyUsed(useProxy);

		if (useProxy) {
			ISystemStore ss = m_repo.getSystemStore();
			IServerInfo si = ss.getServerInfo();
			IProxyInfo pi;
			// Each proxy argument follows the same rule. A blank value keeps the current
			// preference, and "none" in any case clears it to null. Any other name must match a
			// proxy in the server info or the call fails. Example: http="None" with smtp="" clears
			// the HTTP proxy and keeps the SMTP one.
			if (StringUtils.isNotBlank(http)) {
				if ("none".equalsIgnoreCase(http)) {
					pi = null;
				} else {
					pi = si.getProxyInfoByName(http);
					if (pi == null) {
						throw new BCBadParamException(
								"updatePartnerPreferredProxies",
								"no such proxy: " + http);
					}
				}
				p.setPreferredHttpProxy(pi);
			}

			if (StringUtils.isNotBlank(smtp)) {
				if ("none".equalsIgnoreCase(smtp)) {
					pi = null;
				} else {
					pi = si.getProxyInfoByName(smtp);
					if (pi == null) {
						throw new BCBadParamException(
								"updatePartnerPreferredProxies",
								"no such proxy: " + smtp);
					}
				}
				p.setPreferredSmtpProxy(pi);
			}
		}
		// commit
		maybeCommit();
	}

	public void updateBizAgmtFlags(final String host, final String partner,
			final String protocol, final boolean allowAllOps, final boolean nr) {
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner)
				|| StringUtils.isBlank(protocol)) {
			return;
		}
		// getBA fills pas with the host and partner profiles. This method only needs the locked
		// binding it returns.
		IParticipant[] pas = new IParticipant[2];
		// With editable true, getBA locks the agreement. It throws when either the agreement or
		// the named protocol binding is missing.
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);

		// Both flags are always written together, so a caller cannot change one without supplying
		// the other.
		pb.setAllowAllOps(allowAllOps);
		pb.setNREnabled(nr);
		// commit
		maybeCommit();
	}

	public void updateDefaultHost(final String host) {
		if (StringUtils.isBlank(host)) {
			return;
		}
		IPProfileStore ps = m_repo.getPProfileStore();
		IParticipant p = ps.getProfileByName(host);

		// Only a HOST-flavored profile can become the default host. The profile itself is not
		// locked; only the server info that refers to it is.
		if (p == null
				|| !BCEnumeration.sameAs(BCParticipantCategory.HOST, p
						.getFlavor())) {
			p = null;
		}

		if (p == null) {
			throw new BCBadParamException("updateDefaultHost", "no such host: "
					+ host);
		}
		ISystemStore ss = m_repo.getSystemStore();
		IServerInfo si = ss.getServerInfo();
		// The server info is locked before setDefaultHost, and maybeCommit then applies and
		// unlocks it.
		si = (IServerInfo) ss.lockForEdit(si);
		si.setDefaultHost(p);

		maybeCommit();
	}

	public void updateServerInfoProxies(final String http, final String smtp) {
		// The call returns early only when both arguments are blank. If either is given, the
		// server info is locked and edited.
		if (StringUtils.isBlank(http) && StringUtils.isBlank(smtp)) {
			return;
		}
		ISystemStore ss = m_repo.getSystemStore();
		IServerInfo si = ss.getServerInfo();

		si = (IServerInfo) ss.lockForEdit(si);

		// Proxies are stored on the DMZ info of the locked server info, while lookup by name goes
		// through the server info itself.
		IDmzInfo dmz = si.getDmzInfo();
		IProxyInfo pi;

		// A blank argument keeps the current proxy. "none" in any case sets it to null, and any
		// other name must resolve or the call fails before anything is committed.
		if (StringUtils.isNotBlank(http)) {
			pi = null;

			if (!"none".equalsIgnoreCase(http)) {
				pi = si.getProxyInfoByName(http);

				if (pi == null) {
					throw new BCBadParamException("updateServerInfoProxies",
							"no such proxy: " + http);
				}

			}
			dmz.setHttpProxy(pi);
		}

		if (StringUtils.isNotBlank(smtp)) {
			pi = null;

			if (!"none".equalsIgnoreCase(smtp)) {
				pi = si.getProxyInfoByName(smtp);

				if (pi == null) {
					throw new BCBadParamException("updateServerInfoProxies",
							"no such proxy: " + smtp);
				}

			}

			dmz.setSmtpProxy(pi);
		}

		// commit
		maybeCommit();
	}

	public void updateBizAgmtHostProperty(final String host,
			final String partner, final String protocol,
			final boolean enableOverride, final String prop, final Object val) {
		// Edits the host's view of the binding by passing the HOST category as the viewpoint.
		updateBizAgmtAdvProperty(host, partner, protocol,
				BCParticipantCategory.HOST, enableOverride, prop, val);
	}

	public void updateBizAgmtPartnerProperty(final String host,
			final String partner, final String protocol,
			final boolean enableOverride, final String prop, final Object val) {
		// Edits the partner's view of the binding by passing the PARTNER category as the
		// viewpoint.
		updateBizAgmtAdvProperty(host, partner, protocol,
				BCParticipantCategory.PARTNER, enableOverride, prop, val);
	}

	public void updateBizAgmtAdvProperty(final String host,
			final String partner, final String protocol,
			final BCParticipantCategory viewpt, final boolean enableOverride,
			final String prop, final Object val) {
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner)
				|| StringUtils.isBlank(protocol)) {
			return;
		}
		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		// getBA stores the host profile in pas[0] and the partner profile in pas[1]. A HOST
		// viewpoint therefore selects the host's view, and any other category selects the
		// partner's.
		IProtocolBindingView pbv = pb
				.getView(BCEnumeration.sameAs(BCParticipantCategory.HOST,
						viewpt) ? pas[0] : pas[1]);

		// The override flag is always written. A property value changes only when override is on
		// and a property name is given, so turning override off keeps existing values.
		pbv.setOverrideBase(enableOverride);

		if (enableOverride && StringUtils.isNotBlank(prop)) {
			// The property must already exist on the view. An unknown name raises
			// BCBadParamException instead of adding a new property.
			IPropertyValue pv = pbv.getPropertyByName(prop);

			if (pv == null) {
				throw new BCBadParamException("updateBizAgmtAdvProperty",
						"no such property: " + prop);
			}
			pv.setValue(val);
		}

		// commit
		maybeCommit();
	}

	public void updateBizAgmtMDNReply(final String host,
			final String partner, final String protocol, final String MDNreply) {

		// Any blank argument makes the call a silent no-op. MDNreply must be given, and "none" is
		// how the reply transport is cleared.
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;
		if (StringUtils.isBlank(protocol)) {
			return;
		}
		if (StringUtils.isBlank(MDNreply)) {
			return;
		}

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);

		// The reply transport is looked up among the partner's (pas[1]) transports for this
		// protocol, but it is stored on the host's view.
		IEnabledProtocol ep = (pas[1] == null) ? null :
            pas[1].getEnabledProtocolByName(protocol);

		IChannelInfo ci = null;

		// "none" is compared case-sensitively here and leaves ci null, which clears the reply
		// transport. Any other name must resolve among the partner's transports.
		if (!"none".equals(MDNreply)) {
			ci = (ep == null) ? null : ep.getTransportByName(MDNreply);

			if (ci == null) {
				throw new BCBadParamException("updateBizAgmtMDNReply",
						"no such transport: " + MDNreply);
			}
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);

		// If the binding has no host view, nothing is stored and no commit is made by this call.
		if (pbv != null) {			
			pbv.setReplyTransport(ci);			
			maybeCommit();
		}
	}

	public void updateBizAgmtOBTransportClientAuthId(final String host,
			final String partner, final String protocol, final String hostKey) {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;
		if (StringUtils.isBlank(protocol))
			return;
		if (StringUtils.isBlank(hostKey)) {
			return;
		}

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);

		ICredential key = null;

		// "none", matched case-sensitively, stores a null key; the cast further down accepts null.
		if (!"none".equals(hostKey)) {
			// The client key must be one of the host's credentials and of type
			// IPrivateKeyCredential. A missing name and a credential of another type fail with the
			// same message.
			key = (pas[0] == null) ? null : pas[0].getCredentialByName(hostKey);

			if (!(key instanceof IPrivateKeyCredential)) {
				throw new BCBadParamException(
						"updateBizAgmtOBTransportClientAuthId",
						"no such key: " + hostKey);
			}
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);

		if (pbv != null) {
			pbv.setAuthenticationKey((IPrivateKeyCredential) key);
			maybeCommit();
		}
	}

	public void updateBizAgmtOBTransportClientAuthIdForSSHFTP(
			final String host, final String partner, final String protocol,
			final String hostKey) {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;
		if (StringUtils.isBlank(protocol))
			return;
		if (StringUtils.isBlank(hostKey))
			return;

		IParticipant[] pas = new IParticipant[2];
		// This follows the same flow as updateBizAgmtOBTransportClientAuthId, but the host
		// credential must be an ISshPrivateKeyCredential and is stored as the view's SSH key.
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);

		ICredential key = null;

		if (!"none".equals(hostKey)) {
			key = (pas[0] == null) ? null : pas[0].getCredentialByName(hostKey);

			if (!(key instanceof ISshPrivateKeyCredential)) {
				throw new BCBadParamException(
						"updateBizAgmtOBTransportClientAuthIdForSSHFTP",
						"no such key: " + hostKey);
			}
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);

		if (pbv != null) {
			pbv.setSshAuthenticationKey((ISshPrivateKeyCredential) key);
			maybeCommit();
		}
	}

	public void updateBizAgmtOBTransportAS2RemoteServerId(final String host,
			final String partner, final String protocol, final String certName) {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;
		if (StringUtils.isBlank(protocol))
			return;
		if (StringUtils.isBlank(certName))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);

		ICredential cert = null;

		if (!"none".equals(certName)) {
			// The remote server certificate comes from the partner's credentials (pas[1]) and must
			// be a certificate credential. It is stored on the host's view.
			cert = (pas[1] == null) ? null : pas[1]
					.getCredentialByName(certName);

			if (!(cert instanceof ICertificateCredential)) {
				throw new BCBadParamException(
						"updateBizAgmtOBTransportAS2RemoteServerId",
						"no such cert: " + certName);
			}
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);

		if (pbv != null) {
			pbv.setRemoteServerCredential((ICertificateCredential) cert);
			maybeCommit();
		}
	}

	public void updateBizAgmtIBTransportHTTPSCA(final String host,
			final String partner, final String protocol, final boolean enable,
			final String certName) {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;

		if (StringUtils.isBlank(protocol))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		ICredential cert = null;
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// Takes the inbound HTTPSCA transport from the host view. The cast expects that transport
		// to come back as IHttpsTransport.
		IHttpsTransport t = (pbv == null) ? null : (IHttpsTransport) pbv
				.getInboundTransportByType(BCTransportType.HTTPSCA);

		// With no such transport, or no host view, nothing changes and no commit is made.
		if (t != null) {
			t.setEnabled(enable);
			// Disabling leaves the stored remote identity as it is. When enabling, a blank or
			// "none" certName stores a null identity, and any other name must be one of the
			// partner's certificates.
			if (enable) {
				// need remote cert
				if (!StringUtils.isBlank(certName) && !"none".equals(certName)) {
					cert = (pas[1] == null) ? null : pas[1]
							.getCredentialByName(certName);

					if (!(cert instanceof ICertificateCredential)) {
						throw new BCBadParamException(
								"updateBizAgmtIBTransportHTTPSCA",
								"no such cert: " + certName);
					}
				}

				t.setRemoteServerIdentity((ICertificateCredential) cert);
			}
			maybeCommit();
		}
	}

	public void updateBizAgmtIBTransportHTTP(final String host,
			final String partner, final String protocol,
			final boolean enableHTTPS, final boolean enableHTTP) {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;

		if (StringUtils.isBlank(protocol))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The HTTPS and HTTP inbound transports are handled independently and either may be
		// absent. touched records whether at least one flag was written.
		IHttpTransport t = (pbv == null) ? null : (IHttpTransport) pbv
				.getInboundTransportByType(BCTransportType.HTTPS);
		boolean touched = false;
		if (t != null) {
			t.setEnabled(enableHTTPS);
			touched = true;
		}
		t = (pbv == null) ? null : (IHttpTransport) pbv
				.getInboundTransportByType(BCTransportType.HTTP);
		if (t != null) {
			touched = true;
			t.setEnabled(enableHTTP);
		}

		// If neither transport exists there is nothing to apply, but with autocommit on the locks
		// taken by getBA are still released.
		if (touched) {
			maybeCommit();
		} else if (m_auto) {
			rp().unlockItems();
		}
	}

	public void updateBizAgmtIBTransportEMAIL(final String host,
			final String partner, final String protocol, final boolean enable) {
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;

		if (StringUtils.isBlank(protocol))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// Only an existing inbound SMTP transport on the host view is toggled. Otherwise the call
		// changes and commits nothing.
		ISmtpTransport t = (pbv == null) ? null : (ISmtpTransport) pbv
				.getInboundTransportByType(BCTransportType.SMTP);

		if (t != null) {
			t.setEnabled(enable);
			// commit
			maybeCommit();
		}
	}

	public void updateBizAgmtIBTransportFile(final String host,
			final String partner, final String protocol, final boolean enable,
			final String prop, final Object val) {
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;

		if (StringUtils.isBlank(protocol))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		IProtocolBindingView pbv = pb.getView(pas[0]);
		IFileTransport t = (pbv == null) ? null : (IFileTransport) pbv
				.getInboundTransportByType(BCTransportType.FILE);

		if (t != null) {
			t.setEnabled(enable);

			// A property is written only while enabling and only when named. It must already exist
			// on the transport.
			if (enable && StringUtils.isNotBlank(prop)) {
				// check if the destination dir exists? Not for now.

				IPropertyValue pv = t.getPropertyByName(prop);

				if (pv == null) {
					throw new BCBadParamException(
							"updateBizAgmtIBTransportFile", "no such property: "
									+ prop);
				}
				pv.setValue(val);
			}
			// commit
			maybeCommit();
		}
	}

	public void updateBizAgmtIBTransportFtp(final String host,
			final String partner, final String protocol, final boolean enable,
			final boolean isSecure, final String prop, final Object val) {
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;

		if (StringUtils.isBlank(protocol))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// isSecure selects the FTPS transport instead of FTP. Both are handled through
		// IFtpTransport with the same property rules as the file variant.
		IFtpTransport t = (pbv == null) ? null : (IFtpTransport) pbv
				.getInboundTransportByType(isSecure ? BCTransportType.FTPS
						: BCTransportType.FTP);

		if (t != null) {
			t.setEnabled(enable);

			if (enable && StringUtils.isNotBlank(prop)) {
				// check if the destination dir exists? Not for now.

				IPropertyValue pv = t.getPropertyByName(prop);

				if (pv == null) {
					throw new BCBadParamException(
							"updateBizAgmtIBTransportFile", "no such property: "
									+ prop);
				}
				pv.setValue(val);
			}
			// commit
			maybeCommit();
		}
	}

	public void updateBizAgmtIBTransportSSHFtp(final String host,
			final String partner, final String protocol, final boolean enable,
			final String prop, final Object val) {
		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner))
			return;

		if (StringUtils.isBlank(protocol))
			return;

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// Same pattern as the file and FTP variants, applied to the inbound SSHFTP transport of
		// the host view.
		ISshFtpTransport t = (pbv == null) ? null : (ISshFtpTransport) pbv
				.getInboundTransportByType(BCTransportType.SSHFTP);

		if (t != null) {
			t.setEnabled(enable);

			if (enable && StringUtils.isNotBlank(prop)) {
				// check if the destination dir exists? Not for now.

				IPropertyValue pv = t.getPropertyByName(prop);

				if (pv == null) {
					throw new BCBadParamException(
							"updateBizAgmtIBTransportSSHFtp",
							"no such property: " + prop);
				}
				pv.setValue(val);
			}
			// commit
			maybeCommit();
		}
	}

	public void updateCredentialAlerter(final boolean enable, final int poll,
			final String grp, final int threshold, String emails) {

		// system properties
		ISystemStore ss = m_repo.getSystemStore();
		IServerInfo si = ss.getServerInfo();
		// The server info is locked first. All alerter settings live in its BC properties and its
		// key store alert infos.
		si = (IServerInfo) ss.lockForEdit(si);
		IServerProperties props = si.getBcProperties();

		// The enabled flag is set before poll is checked. A bad poll throws before maybeCommit, so
		// this call applies nothing.
		props.setPropertyValueByName("bc.alerter.enabled", new Boolean(enable));

		// The polling interval is not optional: zero and negative values are rejected.
		if (poll <= 0) {
			throw new BCBadParamException("updateCredentialAlerter",
					"bad polling interval: " + poll);
		}
		props.setPropertyValueByName("bc.alerter.pollingInterval", new Integer(
				poll));

		// The group threshold changes only when a group name is given. The group must exist in the
		// key store alert map and the threshold must be positive; for example grp set with
		// threshold 0 fails.
		if (StringUtils.isNotBlank(grp)) {
			Map m = si.getKeyStoreAlertInfos();
			IAlertInfo a = (IAlertInfo) m.get(grp);

			if (a == null) {
				throw new BCBadParamException("updateCredentialAlerter",
						"no such group: " + grp);
			}

			if (threshold <= 0) {
				throw new BCBadParamException("updateCredentialAlerter",
						"bad group threshold: " + threshold);
			}

			a.setExpiryThreshold(threshold);
		}

		// Blank emails keeps the current list. "none" in any case is stored as an empty string,
		// which clears the list.
		if (StringUtils.isNotBlank(emails)) {
			if ("none".equalsIgnoreCase(emails)) {
				emails = "";
			}
			props.setPropertyValueByName("bc.alerter.email", emails);
		}

		// commit
		maybeCommit();
	}

	public void updateOperationPath(final String protocol,
			final String curOpPath, final String newOpPath) {

		// A blank protocol or current path is ignored. newOpPath is not checked for blankness, but
		// it must split into the same number of levels.
		if (StringUtils.isBlank(protocol) || StringUtils.isBlank(curOpPath)) {
			return;
		}

		IOperationStore os = m_repo.getOperationStore();
		IProtocolGrammar pg = os.getGrammarByName(protocol);

		if (pg == null) {
			throw new BCBadParamException("updateOperationPath",
					"no such protocol: " + protocol);
		}

		// The whole current path must resolve in the grammar before anything is locked.
		IInterfaceComponent ic = pg.getInterfaceComponentByPath(curOpPath);

		if (ic == null) {
			throw new BCBadParamException("updateOperationPath",
					"no such curOpPath: " + curOpPath);
		}

		// StringUtils.split drops empty segments, so "/A/B/" and "A/B" both give [A, B].
		String[] cur = StringUtils.split(curOpPath, "/");
		String[] nw = StringUtils.split(newOpPath, "/");
		int cnt = cur.length;

		// Renaming works level by level: "a/b/c" can become "a/x/c" but not "a/x".
		if (cur.length != nw.length) {
			throw new BCBadParamException("updateOperationPath",
					"number of levels must match");
		}

		// Only the top-level branch is locked. Deeper components are reached from that locked
		// branch rather than locked one by one.
		IInterfaceDir dir = os.getInterfaceBranch(protocol, cur[0]);

		// lock the top dir for editing
		dir = (IInterfaceDir) os.lockForEdit(dir);

		// find each of the components along the path down to leaf
		Stack stk = new Stack();

		// The stack ends up with one component per level, top branch first. Popping therefore
		// returns the leaf first, and n counts down in step with it.
		stk.push(dir);
        ic = dir;

		for (int i = 1; i < cnt; i++) {
			// Every component before the last must be a directory. Reaching an operation early
			// means curOpPath has more levels than the tree beneath it.
			if (!(ic instanceof IInterfaceDir)) {
				// must be operation
				throw new BCBadParamException("updateOperationPath",
						"incorrect curOpPath: " + curOpPath);
			}

			IInterfaceDir d = (IInterfaceDir) ic;

			// A leaf directory holds operations and other directories hold subdirectories, so the
			// parent's kind decides which lookup is used.
			if (d.isLeaf()) {
                ic = d.getOperationByName(cur[i]);
			} else {
                ic = d.getDirByName(cur[i]);
			}
			stk.push(ic);
		}

		// rename component by component
		int n = cnt - 1;

		// Example: with cur=[A,B,op1] and nw=[A,C,op2], op1 is popped first (n=2) and renamed op2,
		// then B (n=1) becomes C, then A (n=0) stays. Segments that differ only in letter case are
		// not renamed.
		while (!stk.isEmpty()) {
            ic = (IInterfaceComponent) stk.pop();
            
			if (!cur[n].equalsIgnoreCase(nw[n])) {
                ic.rename(nw[n]);
			}
			n--;
		}

		maybeCommit();
	}

	public void updateBizAgmtPartnerDomainId(final String host,
			final String partner, final String protocol, final boolean override,
			final boolean as2, final String domain, final String id) {

		// Edits the partner's view and picks the identity from the partner's domain ids.
		updateBizAgmtDomainId(host, partner, protocol,
				BCParticipantCategory.PARTNER, override, as2, domain, id);
	}

	public void updateBizAgmtHostDomainId(final String host,
			final String partner, final String protocol, final boolean override,
			final boolean as2, final String domain, final String id) {

		// Edits the host's view and picks the identity from the host's domain ids.
		updateBizAgmtDomainId(host, partner, protocol,
				BCParticipantCategory.HOST, override, as2, domain, id);
	}

	private void updateBizAgmtDomainId(final String host,
			final String partner, final String protocol,
			final BCParticipantCategory type, final boolean override,
			final boolean as2, final String domain, final String id) {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(partner)) {
			return;
		}

		if (StringUtils.isBlank(protocol)) {
			return;
		}

		IParticipant[] pas = new IParticipant[2];
		IProtocolBinding pb = getBA(host, partner, protocol, pas, true);
		IProtocolBindingView pbv = null;
		IDomainId did = null;
		// HOST selects the host view and the host's domain ids (pas[0]). Any other category
		// selects the partner's (pas[1]).
		if (BCEnumeration.sameAs(BCParticipantCategory.HOST, type)) {
			pbv = pb.getView(pas[0]);
		} else {
			pbv = pb.getView(pas[1]);
		}

		// If there is no view for that participant, locks are released under autocommit and the
		// call stops without writing anything.
		if (pbv == null) {
			if (m_auto) {
				rp().unlockItems();
			}
			return;
		}

		// When both domain and id are blank, only the override flag is written.
		if (StringUtils.isBlank(domain) && StringUtils.isBlank(id)) {
			// nothing to do
		} else {
			// A domain identity is looked up and stored only with override on. as2 decides whether
			// it becomes the AS2 identity or the general domain identity.
			if (override) {
				if (BCEnumeration.sameAs(BCParticipantCategory.HOST, type)) {
					did = pas[0].getDomainIdByName(domain, id);
				} else {
					did = pas[1].getDomainIdByName(domain, id);
				}

				if (did == null) {
					throw new BCBadParamException("updateBizAgmtDomainId",
							"cannot locate domain/id: " + domain + "/" + id);
				}

				if (as2) {
					pbv.setAS2DomainIdentity(did);
				} else {
					pbv.setDomainIdentity(did);
				}
			}
		}

		// This is written on every path that reaches here, so override=false turns the view's
		// override off without clearing a stored identity.
		pbv.setOverrideBase(override);

		// commit
		maybeCommit();
	}

	public void updateActionProperty(final String opID,
			final String actionType, final String prop, final Object val) {
		// opID is a slash-separated path in the current protocol's interface tree. getOI resolves
		// it and locks its top-level branch.
		IOperationInfo oi = getOI(opID, true);
		if (oi == null) {
			throw new BCBadParamException("updateActionProperty",
					"no such opID: " + opID);
		}
		IActionInfo ai = oi.getActionByType(actionType);

		if (ai == null) {
			throw new BCBadParamException("updateActionProperty",
					"no such action: " + actionType);
		}

		// Action values are keyed by property name in the action's value map, and only existing
		// keys can be set.
		IPropertyValue pv = (IPropertyValue) ai.getValues().get(prop);

		if (pv == null) {
			throw new BCBadParamException("updateActionProperty",
					"no such property: " + prop);
		}

		pv.setValue(val);
		maybeCommit();
	}

	public void updateBizAgmtBackupTransport(final String host,
			final String partner, final String txName) {
		IParticipant[] pas = new IParticipant[2];
		// These methods use the binding named by m_std rather than a protocol argument. The
		// transport must be one the partner enables for that protocol.
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException("updateBizAgmtBackupTransport",
					"no such binding: " + m_std);
		}
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The partner (pas[1]) supplies the transports, while the choice is stored on the host's
		// view.
		IEnabledProtocol ep = pas[1].getEnabledProtocolByName(m_std);
		IChannelInfo ci = (ep == null) ? null : ep.getTransportByName(txName);

		if (ci == null) {
			throw new BCBadParamException("updateBizAgmtBackupTransport",
					"no such transport: " + txName);
		}

		pbv.setBackupTransport(ci);
		maybeCommit();
	}

	public void updateBizAgmtDigSigVerifier(final String host,
			final String partner, final String verifier) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException("updateBizAgmtDigSigVerifier",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The verifier is a partner credential. A credential of the wrong type is rejected unless
		// the name is "None" in any case. A name that finds nothing passes the check and stores
		// null.
		ICredential c = pas[1].getCredentialByName(verifier);

		if (c != null && !(c instanceof ICertificateCredential)
				&& !StringUtils.equalsIgnoreCase(verifier, "None")) {
			throw new BCBadParamException("updateBizAgmtDigSigVerifier",
					"no such credential: " + verifier);
		}

		// The credential goes to the signer of the inbound document exchange on the host view.
		pbv.getInboundDocExchange().getSigner().setCredential(c);
		maybeCommit();
	}

	public void updateBizAgmtDecrypter(final String host,
			final String partner, final String decrypter) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException("updateBizAgmtDecrypter",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The decrypter is a host credential and must be a private key, with the same "None" and
		// not-found handling as the verifier.
		ICredential c = pas[0].getCredentialByName(decrypter);

		if (c != null && !(c instanceof IPrivateKeyCredential)
				&& !StringUtils.equalsIgnoreCase(decrypter, "None")) {
			throw new BCBadParamException("updateBizAgmtDecrypter",
					"no such credential: " + decrypter);
		}

		// The credential goes to the encrypter of the inbound document exchange on the host view.
		pbv.getInboundDocExchange().getEncrypter().setCredential(c);
		maybeCommit();
	}

	public void updateBizAgmtEncrypter(final String host,
			final String partner, final String encrypter, final String algo) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException("updateBizAgmtEncrypter",
					"no such binding: " + m_std);
		}
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The encrypter is a partner credential and must be a certificate. It is stored on the
		// outbound document exchange.
		ICredential c = pas[1].getCredentialByName(encrypter);

		if (c != null && !(c instanceof ICertificateCredential)
				&& !StringUtils.equalsIgnoreCase(encrypter, "None")) {
			throw new BCBadParamException("updateBizAgmtEncrypter",
					"no such credential: " + encrypter);
		}

		IEncryptionInfo ei = pbv.getOutboundDocExchange().getEncrypter();

		ei.setCredential(c);

		// The algorithm changes only when algo is given. BCEncryptionAlgo.fromString converts the
		// text.
		if (algo != null) {
			ei.setAlgorithm(BCEncryptionAlgo.fromString(algo));
		}

		maybeCommit();
	}

	public void updateBizAgmtDigSigSigner(final String host,
			final String partner, final String signer, final String algo) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException("updateBizAgmtDigSigSigner",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The signer is a host private-key credential, stored on the outbound signer. The
		// algorithm is replaced only when algo is not null.
		ICredential c = pas[0].getCredentialByName(signer);

		if (c != null && !(c instanceof IPrivateKeyCredential)
				&& !StringUtils.equalsIgnoreCase(signer, "None")) {
			throw new BCBadParamException("updateBizAgmtDigSigSigner",
					"no such credential: " + signer);
		}

		ISigningInfo si = pbv.getOutboundDocExchange().getSigner();

		si.setCredential(c);

		if (algo != null) {
			si.setAlgorithm(BCSigningAlgo.fromString(algo));
		}

		maybeCommit();
	}

	public void updateBizAgmtEndDate(final String host, final String partner,
			final Date end) {
		// No participant array is needed, so null is passed and getBA does not fill one in.
		IBizAgreement ba = getBA(host, partner, null, true);

		ba.setValidEnd(end);

		// commit
		maybeCommit();
	}

	public void updateBizAgmtErrorTransport(final String host,
			final String partner, final String txName) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException("updateBizAgmtErrorTransport",
					"no such binding: " + m_std);
		}
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The error transport is resolved among the partner's m_std transports and stored on the
		// host view, like the backup transport.
		IEnabledProtocol ep = pas[1].getEnabledProtocolByName(m_std);
		IChannelInfo ci = (ep == null) ? null : ep.getTransportByName(txName);

		if (ci == null) {
			throw new BCBadParamException("updateBizAgmtErrorTransport",
					"no such transport: " + txName);
		}

		pbv.setErrorTransport(ci);
		maybeCommit();
	}

	public void updateBizAgmtOperationBackupTransport(final String host,
			final String partner, final boolean override, final String opID,
			final String txName) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationBackupTransport",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		// getOB returns the view's existing binding for opID, or adds one for the grammar
		// operation at that path. Overriding an operation therefore creates its binding on first
		// use.
		IOperationBinding ob = getOB(pbv, opID);
        
		// A transport is resolved and stored only with override on and a name given. The
		// overridden flag is written either way, so override=false clears the flag and leaves any
		// stored transport in place.
		if (override && StringUtils.isNotBlank(txName)) {
			IEnabledProtocol ep = pas[1].getEnabledProtocolByName(m_std);
            
			IChannelInfo ci =
                (ep == null) ? null : ep.getTransportByName(txName);

			if (ci == null) {
				throw new BCBadParamException(
						"updateBizAgmtOperationBackupTransport",
						"no such transport: " + txName);
			}

            ob.setBackupTransport(ci);
		}

        ob.setTransportOverridden(override);
		// commit
		maybeCommit();
	}

	public void updateBizAgmtOperationErrorTransport(final String host,
			final String partner, final boolean override, final String opID,
			final String txName) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationErrorTransport",
					"no such binding: " + m_std);
		}
		IProtocolBindingView pbv = pb.getView(pas[0]);
		IOperationBinding ob = getOB(pbv, opID);

		// This uses the same rule as the backup transport variant, but the resolved transport
		// becomes the operation's error transport.
		if (override && StringUtils.isNotBlank(txName)) {
			IEnabledProtocol ep = pas[1].getEnabledProtocolByName(m_std);
            
			IChannelInfo ci =
                (ep == null) ? null : ep.getTransportByName(txName);

			if (ci == null) {
				throw new BCBadParamException(
						"updateBizAgmtOperationErrorTransport",
						"no such transport: " + txName);
			}

			ob.setErrorTransport(ci);
		}

        ob.setTransportOverridden(override);

        maybeCommit();
	}

	public void updateBizAgmtOperationPrimaryTransport(final String host,
			final String partner, final boolean override, final String opID,
			final String txName) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationPrimaryTransport",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		IOperationBinding ob = getOB(pbv, opID);
        
		// This uses the same rule again, but the resolved transport becomes the operation's
		// primary transport.
		if (override && StringUtils.isNotBlank(txName)) {
			IEnabledProtocol ep = pas[1].getEnabledProtocolByName(m_std);
            
			IChannelInfo ci =
                (ep == null) ? null : ep.getTransportByName(txName);

			if (ci == null) {
				throw new BCBadParamException(
						"updateBizAgmtOperationPrimaryTransport",
						"no such transport: " + txName);
			}

            ob.setPrimaryTransport(ci);
		}

        ob.setTransportOverridden(override);
        
        maybeCommit();
	}

	public void updateBizAgmtOperationDecrypter(final String host,
			final String partner, final boolean override, final String opID,
			final String decrypter) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationDecrypter",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		IOperationBinding ob = getOB(pbv, opID);
        
		// With override on, a blank decrypter stores null and a named one must be a host private
		// key. If the operation has no inbound document exchange or encrypter, the credential is
		// not stored.
		if (override) {             
            Object obj = null;
            if (StringUtils.isNotBlank(decrypter)) {
                obj = pas[0].getCredentialByName(decrypter);

                if (!(obj instanceof IPrivateKeyCredential)) {
                    throw new BCBadParamException(
                            "updateBizAgmtOperationDecrypter",
                            "no such decrypter: " + decrypter);
                }
            }

            final IDocExchange dx = ob.getInboundDocExchange();
            final IEncryptionInfo ei = (dx == null) ? null : dx.getEncrypter();            
            if (ei != null){
                ei.setCredential((ICredential) obj);
            }
		}

        // The document exchange override flag is written in every case, including override=false.
        ob.setDocExOverridden(override);
        maybeCommit();
	}

	public void updateBizAgmtOperationDigSigSigner(final String host,
			final String partner, final boolean override, final String opID,
			final String signer, final String algo) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationDigSigSigner",
					"no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		IOperationBinding ob = getOB(pbv, opID);
        
		if (override) {             
            Object obj = null;
            if (StringUtils.isNotBlank(signer)) {
                // The signer must be a host private key. A blank name stores null on the outbound
                // signer.
                obj = pas[0].getCredentialByName(signer);

                if (!(obj instanceof IPrivateKeyCredential)) {
                    throw new BCBadParamException(
                            "updateBizAgmtOperationDigSigSigner",
                            "no such signer: " + signer);
                }
            }

            final IDocExchange dx = ob.getOutboundDocExchange();
            final ISigningInfo si = (dx == null) ? null : dx.getSigner();
            if (si != null){
                si.setCredential((ICredential) obj);
                // The algorithm changes only when a signer was set and algo is given, so clearing
                // the signer leaves the previous algorithm.
                if (obj != null && StringUtils.isNotBlank(algo)) {
                    si.setAlgorithm(BCSigningAlgo.fromString(algo));
                }
            }
		}

        ob.setDocExOverridden(override);
        maybeCommit();
	}

	public void updateBizAgmtOperationDigSigVerifier(final String host,
			final String partner, final boolean override, final String opID,
			final String verifier) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationDigSigVerifier",
                    "no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		IOperationBinding ob = getOB(pbv, opID);
        
		if (override) {             
            Object obj = null;
            if (StringUtils.isNotBlank(verifier)) {
                // The verifier must be a partner certificate. It is stored on the operation's
                // inbound signer when one exists.
                obj = pas[1].getCredentialByName(verifier);

                if (!(obj instanceof ICertificateCredential)) {
                    throw new BCBadParamException(
                                "updateBizAgmtOperationDigSigVerifier",
                                "no such verifier: " + verifier);
                }
            }

            final IDocExchange dx = ob.getInboundDocExchange();
            final ISigningInfo si = (dx == null) ? null : dx.getSigner();
            if (si != null){
                si.setCredential((ICredential) obj);                
            }
        }

        ob.setDocExOverridden(override);

		maybeCommit();
	}

	public void updateBizAgmtOperationEncrypter(final String host,
			final String partner, final boolean override, final String opID,
			final String encrypter, final String algo) {
		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationEncrypter",
                    "no such binding: " + m_std);
		}

		IProtocolBindingView pbv = pb.getView(pas[0]);
		IOperationBinding ob = getOB(pbv, opID);
        
		if (override) {             
            Object obj = null;
            if (StringUtils.isNotBlank(encrypter)) {
                // The encrypter must be a partner certificate. The algorithm is updated under the
                // same rule as the operation signer.
                obj = pas[1].getCredentialByName(encrypter);

                if (!(obj instanceof ICertificateCredential)) {
                    throw new BCBadParamException(
                                "updateBizAgmtOperationEncrypter",
                                "no such encrypter: " + encrypter);
                }
            }

            final IDocExchange dx = ob.getOutboundDocExchange();
            final IEncryptionInfo ei = (dx == null) ? null : dx.getEncrypter();
            if (ei != null){
                ei.setCredential((ICredential) obj);                
                if (obj != null && StringUtils.isNotBlank(algo)) {                    
                    ei.setAlgorithm(BCEncryptionAlgo.fromString(algo));
                }
            }
        }

        ob.setDocExOverridden(override);
        maybeCommit();
	}

	public void updateBizAgmtOperationProperty(final String invoker,
			final String receiver, final boolean override, final String opID,
			final String prop, final Object val) {
		// Participants are passed to getBA as invoker then receiver. The view is the invoker's,
		// looked up again by name because no pas array is filled here.
		IBizAgreement ba = getBA(invoker, receiver, null, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationProperty",
                    "no such binding: " + m_std);
		}

		IProtocolBindingView pbv =
            pb.getView(ps().getProfileByName(invoker));
		IOperationBinding ob = getOB(pbv, opID);

        if (ob == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationProperty",
                    "no such binding: " + opID);
		}

		// Overriding values come from the operation binding's overriding operation info map. Only
		// existing names can be set.
		if (override && StringUtils.isNotBlank(prop)) {
            final IPropertyValue pv =
                (IPropertyValue) ob.getOverridingOperationInfo().get(prop);
			if (pv == null) {
				throw new BCBadParamException(
                        "updateBizAgmtOperationProperty",
                        "no such property: " + prop);
			}
			pv.setValue(val);
		}

        // The operation info override flag is always written, so override=false keeps the stored
        // values but turns the override off.
        ob.setOperationInfoOverridden(override);
        maybeCommit();
	}

	public void updateBizAgmtOperationActionProperty(final String invoker,
			final String receiver, final boolean override, final String opID,
			final String actionType, final String prop, final Object val) {
		IBizAgreement ba = getBA(invoker, receiver, null, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

		if (pb == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationActionProperty",
                    "no such binding: " + m_std);
		}

		IProtocolBindingView pbv =
            pb.getView(ps().getProfileByName(invoker));
		IOperationBinding ob = getOB(pbv, opID);

        if (ob == null) {
			throw new BCBadParamException(
					"updateBizAgmtOperationActionProperty",
                    "no such binding: " + opID);
		}

		if (override && StringUtils.isNotBlank(actionType) &&
                StringUtils.isNotBlank(prop)) {
            
            Map acts = null;
            
            // Any exception from getOverridingActionInfo is reported as an unknown action type. A
            // null map is treated the same as a missing property.
            try {
                acts = ob.getOverridingActionInfo(actionType);
            } catch (Exception e) {
                throw new BCBadParamException(
                        "updateBizAgmtOperationActionProperty",
                        "no such action: " + actionType);

            }
            
            IPropertyValue pv = null;

            if (acts != null) {
                pv = (IPropertyValue) acts.get(prop);
            }
            
            if (pv == null) {
                throw new BCBadParamException(
                        "updateBizAgmtOperationActionProperty",
                        "no such property: " + prop);
            }
            pv.setValue(val);
		}

        // The actions override flag is always written, whether or not a value was changed.
        ob.setActionsOverridden(override);
        maybeCommit();
	}

	public void updateBizAgmtPrimaryTransport(final String host,
			final String partner, final String txName) {

		IParticipant[] pas = new IParticipant[2];
		IBizAgreement ba = getBA(host, partner, pas, true);
		IProtocolBinding pb = ba.getBindingByName(m_std);

        if (pb == null) {
            throw new BCBadParamException(
                    "updateBizAgmtPrimaryTransport",
                    "no such binding: " + m_std);
        }
		IProtocolBindingView pbv = pb.getView(pas[0]);
		// The primary transport is resolved among the partner's m_std transports and stored on the
		// host view.
		IEnabledProtocol ep = pas[1].getEnabledProtocolByName(m_std);
		IChannelInfo ci = (ep == null) ? null : ep.getTransportByName(txName);

		if (ci == null) {
			throw new BCBadParamException("updateBizAgmtPrimaryTransport",
					"no such transport: " + txName);
		}

		pbv.setPrimaryTransport(ci);
		maybeCommit();
	}

	public void updateBizAgmtStartDate(final String host,
			final String partner, final Date start) {
		// Only the agreement is needed, so no participant array is passed.
		IBizAgreement ba = getBA(host, partner, null, true);
		ba.setValidStart(start);
		// commit
		maybeCommit();
	}

	public void updateBizAgmtValidity(final String host,
			final String partner, final boolean isValid) {
		// The agreement is locked by getBA, and the validity flag is written directly on it.
		IBizAgreement ba = getBA(host, partner, null, true);
		ba.setValid(isValid);
		maybeCommit();
	}

	public void updateHostProtocolProperty(final String host,
			final String prop, final Object val) {
		// getEP locks the named participant and returns its m_std enabled protocol, failing if
		// there is none. It does not check the flavor, so this works the same way as the partner
		// variant.
		IEnabledProtocol ep = getEP(host, true);
        IPropertyValue pv = ep.getPropertyByName(prop);
        
		if (pv == null) {
			throw new BCBadParamException(
                    "updateHostProtocolProperty",
                    "no such property: " + prop);
		}
        pv.setValue(val);
		// commit
		maybeCommit();
	}

	public void updateInterfaceComponentProperty(final String path,
			final String prop, final Object val) {
		// The operation path is resolved the same way as in updateActionProperty, but the value
		// goes into the operation's own property map.
		IOperationInfo oi = getOI(path, true);
		final Map m = oi.getProperties();
		final IPropertyValue pv =
            (IPropertyValue) m.get(prop);

		if (pv == null) {
			throw new BCBadParamException(
                    "updateInterfaceComponentProperty",
                    "no such property: " + prop);
		}
        pv.setValue(val);
        maybeCommit();
	}

	public void updatePartnerProtocolProperty(final String partner,
			final String prop, final Object val) {
		// Resolved and locked through getEP exactly as for a host. The property must already exist
		// on the enabled protocol.
		IEnabledProtocol ep = getEP(partner, true);

        IPropertyValue pv = ep.getPropertyByName(prop);
		if (pv == null) {
			throw new BCBadParamException(
                    "updatePartnerProtocolProperty",
                    "no such property: " + prop);
		}
        pv.setValue(val);
        maybeCommit();
	}

	public void updateOutboundTransportProperties(final String partner,
			final String txName, Map propsAndValues) {
		IEnabledProtocol ep = getEP(partner, true);
		final IChannelInfo ci = ep.getTransportByName(txName);

		if (ci == null) {
			throw new BCBadParamException(
                    "updateOutboundTransportProperties",
                    "no such transport: " + txName);
		}

        // Each entry is written through setProperty in the map's iteration order.
        Iterator it = propsAndValues.keySet().iterator();
        while (it.hasNext()) {
            final String prop = (String) it.next();
            final Object val = propsAndValues.get(prop);

            ci.setProperty(prop, val);	
            
            // special case: also resolve the SSL server credential by name
            if (StringUtils.equals(prop, "SSLServerCredentialName")
                    && ci instanceof IHttpsTransport) {

                final IHttpsTransport https = (IHttpsTransport) ci;
                // "None" in any case clears the HTTPS remote identity. Any other value is looked
                // up among the credentials of the participant that owns this enabled protocol and
                // cast to a certificate credential.
                if (StringUtils.equalsIgnoreCase((String) val, "None")) {
                    https.setRemoteServerIdentity(null);
                              
                } else {
                    final ICertificateCredential cred =
                        (ICertificateCredential) ep.getProfile().
                        getCredentialByName((String) val);
                    https.setRemoteServerIdentity(cred);
                }
            } 
        }                
		maybeCommit();
	}

	public void updateOutboundTransportProperty(final String partner,
			final String txName, final String prop, final Object val) {
	    // Wraps the single pair in a one-entry map so both entry points share the same
	    // special-case handling.
	    Map m = new HashMap();
	    m.put(prop, val);
	    updateOutboundTransportProperties(partner, txName, m);
	}
	/**
	 * Replace the host or port of a url string with the new provided values.
	 * Assumes the format of the url has been validated. e.g. http://host:port/
	 * or //host:port/
	 * 
	 * @param url
	 * @param host new host string, null if same as original
	 * @param port new port, 0 if same as original
	 */
	private String replaceTransportUrl(final String url, String host, int port) {
		String parts[] = StringUtils.split(url, ":");
		// only when there are exactly 3 parts
		if (parts.length == 3) {
			if (StringUtils.isNotEmpty(host)) {
				// The host part keeps the leading "//" that the split leaves attached.
				parts[1] = "//" + host; 
			}
			
			// Only the port digits are replaced and anything after the first slash is kept. Port
			// 8443 turns "80/a/b" into "8443/a/b" and "80" into "8443".
			if (port > 0) {
				String suffix = StringUtils.substringAfter(parts[2], "/");
				boolean hasSlash = parts[2].indexOf('/') >= 0;
				parts[2] = Integer.toString(port); 
				if (hasSlash) {
					parts[2] += "/" + suffix;
				}
			}
			
			return StringUtils.join(parts, ":");
		}
		
		return url;
	}
	
    /**
     * The requested type acts as a family. HTTP also matches AS2_HTTP channels, and HTTPS matches
     * AS2_HTTPS and HTTPSCA. The AS2 types match only themselves, and any other requested type or
     * a null channel gives false.
     */
    private boolean isMatchTransportType(IChannelInfo ci, BCTransportType type) {
        if (ci == null) {
            return false;
        }
        
        BCTransportType flavor = ci.getFlavor();
        boolean match = false;
        
        if (type == BCTransportType.HTTP) {
            match = (flavor == BCTransportType.HTTP)
                        || (flavor == BCTransportType.AS2_HTTP);
        } 
        else if (type == BCTransportType.HTTPS) {
            match = (flavor == BCTransportType.HTTPS)
                        || (flavor == BCTransportType.AS2_HTTPS)
                        || (flavor == BCTransportType.HTTPSCA);
        }
        else if (type == BCTransportType.AS2_HTTP) {
            match = (flavor == BCTransportType.AS2_HTTP);
        }
        else if (type == BCTransportType.AS2_HTTPS) {
            match = (flavor == BCTransportType.AS2_HTTPS);
        }
        
        return match;
    }
    
    /**
     * An empty result leaves the channel's URL untouched.
     */
    private void updateChannelUrl(IChannelInfo ci, String host, int port) {
        String url = replaceTransportUrl(ci.getUrl(), host, port);
        if (StringUtils.isNotEmpty(url)) {
            ci.setUrl(url);
        }
    }
    
    /**
     * Rewrites one named transport of the enabled protocol if its flavor matches, then commits.
     */
    private void updateOneOutboundTransportUrl(BCTransportType type,
            IEnabledProtocol ep, String txName,
            String host, int port) {
        IChannelInfo ci = ep.getTransportByName(txName);
        if (isMatchTransportType(ci, type)) {
            updateChannelUrl(ci, host, port);
        }
        
        maybeCommit();        
    }
    
    /**
     * Rewrites every transport of the enabled protocol whose flavor matches the requested family.
     */
    private void updateProtocolOutboundTransportUrl(BCTransportType type,
            IEnabledProtocol ep,
            String host, int port) {        
        Map cis = ep.getTransports();
        Iterator it = cis.values().iterator();
        
        while(it.hasNext()) {
            IChannelInfo ci = (IChannelInfo) it.next();
            if (isMatchTransportType(ci, type)) {
                updateChannelUrl(ci, host, port);
            }
        }
        
        maybeCommit();
    }
    
    private void updateAllOutboundTransportUrl(BCTransportType type,
                String host, int port) {
        // Every participant profile is locked. Matching transports are rewritten only for PARTNER
        // profiles that enable m_std.
        Map profiles = ps().getParticipantProfiles();
        Iterator it = profiles.values().iterator();
        
        while(it.hasNext()) {
            IParticipant p =
                (IParticipant) ps().lockForEdit((IContextItem) it.next());
            
            if (p.getFlavor() == BCParticipantCategory.PARTNER) {
                IEnabledProtocol ep = p.getEnabledProtocolByName(m_std);
                if (ep != null) {
                    updateProtocolOutboundTransportUrl(type, ep, host, port);
                }
            }
        }
        maybeCommit();
    }
    
    private void updateOutboundTransportUrl (BCTransportType type,
            String partner, String txName, String host, int port) {
        
        // The scope depends on which arguments are null. Partner and txName give one transport,
        // partner alone gives all of its transports, and a null partner gives all partners, even
        // when a txName is supplied.
        if ((partner != null) && (txName != null)) {
            IEnabledProtocol ep = getEP(partner, true);
            
            updateOneOutboundTransportUrl(type, ep, txName, host, port);
        } else if (partner != null) {
            IEnabledProtocol ep = getEP(partner, true);
            updateProtocolOutboundTransportUrl(type, ep, host, port);
        } else {
            updateAllOutboundTransportUrl(type, host, port);
        }
    }

	public void updateOutboundHttpTransportUrl(final String partner,
			final String txName, final String host, final int port) {
        // HTTP matching also covers AS2_HTTP channels.
        updateOutboundTransportUrl(BCTransportType.HTTP, partner, txName, host,
                port);

	}

	public void updateOutboundHttpsTransportUrl(final String partner,
			final String txName, final String host, final int port) {
        // HTTPS matching also covers AS2_HTTPS and HTTPSCA channels.
        updateOutboundTransportUrl(BCTransportType.HTTPS, partner, txName, host,
                port);
	}
    
    /**
     * Rewrites the return receipt URL with the same host and port rules as the transport URL.
     */
    private void updateReceiptUrl(IAS2HttpTransport ci, String host, int port) {
        String url = replaceTransportUrl(ci.getReturnReceiptUrl(), host, port);
        if (StringUtils.isNotEmpty(url)) {
            ci.setReturnReceiptUrl(url);
        }
    }
    
    private void updateOneOutboundTransportReceiptUrl(BCTransportType type,
            IEnabledProtocol ep, String txName,
            String host, int port) {
        IChannelInfo ci = ep.getTransportByName(txName);
        // Only channels that have a matching flavor and are AS2 HTTP transports have a return
        // receipt URL to rewrite.
        if (isMatchTransportType(ci, type) &&
                (ci instanceof IAS2HttpTransport)) {

            updateReceiptUrl((IAS2HttpTransport) ci, host, port);
        }
        
        maybeCommit();        
    }
    
    private void updateProtocolOutboundTransportReceiptUrl(BCTransportType type,
            IEnabledProtocol ep,
            String host, int port) {        
        Map cis = ep.getTransports();
        Iterator it = cis.values().iterator();
        
        while(it.hasNext()) {
            IChannelInfo ci = (IChannelInfo) it.next();
            if (isMatchTransportType(ci, type) &&
                    (ci instanceof IAS2HttpTransport)) {
                updateReceiptUrl((IAS2HttpTransport) ci, host, port);
            }
        }
        
        maybeCommit();
    }
    
    private void updateAllOutboundTransportReceiptUrl(BCTransportType type,
                String host, int port) {
        // Same walk as for transport URLs: every profile is locked, and only PARTNER profiles with
        // m_std enabled are changed.
        Map profiles = ps().getParticipantProfiles();
        Iterator it = profiles.values().iterator();
        
        while(it.hasNext()) {
            IParticipant p =
                (IParticipant) ps().lockForEdit((IContextItem) it.next());
            
            if (p.getFlavor() == BCParticipantCategory.PARTNER) {
                IEnabledProtocol ep = p.getEnabledProtocolByName(m_std);
                if (ep != null) {
                    updateProtocolOutboundTransportReceiptUrl(type, ep, host, port);
                }
            }
        }
        maybeCommit();
    }
    
    private void updateOutboundTransportReceiptUrl (BCTransportType type,
            String partner, String txName, String host, int port) {
        
        // Uses the same null-based scope rules as updateOutboundTransportUrl.
        if ((partner != null) && (txName != null)) {
            IEnabledProtocol ep = getEP(partner, true);
            
            updateOneOutboundTransportReceiptUrl(type, ep, txName, host, port);
        } else if (partner != null) {
            IEnabledProtocol ep = getEP(partner, true);
            updateProtocolOutboundTransportReceiptUrl(type, ep, host, port);
        } else {
            updateAllOutboundTransportReceiptUrl(type, host, port);
        }
    }
    
    public void updateOutboundAS2HttpTransportReceiptUrl(final String partner,
            final String txName, final String host, final int port) {
        updateOutboundTransportReceiptUrl(BCTransportType.AS2_HTTP, partner,
                txName, host, port);
    }

    public void updateOutboundAS2HttpsTransportReceiptUrl(final String partner,
        final String txName, final String host, final int port) {
        updateOutboundTransportReceiptUrl(BCTransportType.AS2_HTTPS, partner,
                txName, host, port);
    }
    
    /**
     * Writes any BC server property by name. This method does not validate the value.
     */
    public void updateBCProperty(String prop, Object val) {
        IServerInfo si = ss().getServerInfo();
        si = (IServerInfo) ss().lockForEdit(si);
        
        IServerProperties props = si.getBcProperties();        
        props.setPropertyValueByName(prop, val);        
        maybeCommit();
    }

	public void updatePluginProperty(final String prop, final Object val) {
		// Changes the default value of a protocol property definition on the plugin of the current
		// m_std grammar. The plugin is locked through the operation store.
		IPluginInfo pi = getPlugin();

		pi = (IPluginInfo) os().lockForEdit(pi);

		final IPropertyDefinition pd = (pi == null) ? null
                : (IPropertyDefinition) pi.getProtocolProperties()
                .getProperties().get(prop);

		if (pd == null) {
			throw new BCBadParamException("updatePluginProperty",
					"no such property: " + prop);
		}

		pd.setDefaultValue(val);
		maybeCommit();
	}

	// //////////////////////////////////////////////////////////////////
	//
	// internal support
	//

	// set protocol std
	public void setPlugin(final IPluginInfo pi, final String std) {
		// Switches the protocol standard used by every m_std-based lookup that follows.
		m_std = std;
	}

	public IRepository repo() {
		return rp();
	}

	public IProtocolGrammar getGrammar() {
		return gm();
	}

	public IPluginInfo getPlugin() {
		final IProtocolGrammar g = gm();
		// Returns null when no grammar is registered under m_std.
		return (g == null) ? null : g.getPlugin();
	}

	private IProtocolGrammar gm() {
		// Looked up again on each call, so a changed m_std takes effect at once.
		return rp().getOperationStore().getGrammarByName(m_std);
	}

	private DbRepository rp() {
		return m_repo;
	}

	private IOperationStore os() {
		return rp().getOperationStore();
	}

	private IPProfileStore ps() {
		return rp().getPProfileStore();
	}

	private ISystemStore ss() {
		return rp().getSystemStore();
	}

	/**
	 * Walks the slash-separated path. The first token picks a top-level branch of the m_std
	 * interface tree, locked when editable. Later tokens go down through subdirectories until a
	 * leaf directory, where the next token names the operation. Example: "Orders/Buy/Submit" with
	 * Buy a leaf returns Submit, and any tokens after it are ignored.
	 */
	private IOperationInfo getOI(final String opID, final boolean editable) {
		final String[] ids = StringUtils.split(opID, "/");

		IInterfaceDir dir = null;
		IOperationInfo oi = null;
		for (int i = 0; ids != null && i < ids.length; i++) {
			final String tkn = ids[i];
			if (dir == null) {
				dir = os().getInterfaceBranch(m_std, tkn);
				if (editable) {
					dir = (IInterfaceDir) os().lockForEdit(dir);
				}
			} else {
				if (dir.isLeaf()) {
					oi = dir.getOperationByName(tkn);
					break;
				} else {
					dir = dir.getDirByName(tkn);
					if (dir == null) {
						break;
					}
				}
			}
		}

		// A path that ends on a directory, hits an unknown name or is empty ends here.
		if (oi == null) {
			throw new BCBadParamException("updateOperationProp",
					"no such operation: " + opID);
		}

		return oi;
	}

	/**
	 * Resolves the agreement and then its binding for the named protocol, and fails if either is
	 * missing.
	 */
	private IProtocolBinding getBA(final String a, final String b,
			final String protocol, final IParticipant[] pas,
			final boolean editable) {
		IBizAgreement ba = getBA(a, b, pas, editable);
		final IProtocolBinding pb = ba.getBindingByName(protocol);

		if (pb == null) {
			throw new BCBadParamException("getBA",
					"no such protocol binding: " + protocol + " between: " + a
							+ ", " + b);
		}

		return pb;
	}

	private IBizAgreement getBA(final String a, final String b,
			final IParticipant[] pas, final boolean editable) {
		// Names are looked up without checking flavor. The order a, b is passed to the agreement
		// catalog and copied into pas, so callers rely on pas[0] being a and pas[1] being b.
		final IParticipant pa = ps().getProfileByName(a);
		final IParticipant pb = ps().getProfileByName(b);
		IBizAgreement ba = ps().getBizAgreementCatalog()
				.getAgreementByParticipants(pa, pb);

		// The agreement is locked before the null check. pas is filled only once the agreement is
		// known to exist.
		if (editable) {
			ba = (IBizAgreement) ps().lockForEdit(ba);
		}

		if (ba == null) {
			throw new BCBadParamException("getBA", "no such agreement: " + a
					+ ", " + b);
		}
		if (pas != null) {
			pas[0] = pa;
			pas[1] = pb;
		}
		return ba;
	}

	private IOperationBinding getOB(final IProtocolBindingView pbv,
			final String opID) {
		// Prefers an existing operation binding and otherwise adds one for the grammar's operation
		// at opID.
		IOperationBinding ob = pbv.getOperationByPath(opID);

		if (ob == null) {
			ob = pbv.addOperationToInvoke(gm().getOperationByPath(opID));
		}
		if (ob == null) {
			throw new BCBadParamException("getOB", "no such opID: " + opID);
		}

		return ob;
	}

	private IEnabledProtocol getEP(final String a, final boolean editable) {
		IParticipant p = ps().getProfileByName(a);
		// Locks the participant when editable before taking its m_std enabled protocol. Hosts and
		// partners are handled the same way.
		if (editable) {
			p = (IParticipant) ps().lockForEdit(p);
		}
		final IEnabledProtocol ep = (p == null) ? null : p
				.getEnabledProtocolByName(m_std);

		if (ep == null) {
			throw new BCBadParamException("getEP",
					"no such protocol enabled: " + m_std);
		}

		return ep;
	}

	// /////////////////////////////////////////////////////////
	//
	// helper for autocommit
	//
	private void maybeCommit() {
		// apply runs only under autocommit, and the finally releases locks even when apply throws.
		if (m_auto) {
			try {
				rp().apply();
			} finally {
				rp().unlockItems();
			}
		}
	}
}
