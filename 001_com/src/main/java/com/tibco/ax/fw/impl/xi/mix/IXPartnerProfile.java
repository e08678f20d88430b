/*
 * Moves participant profiles between the repository and a smart-migration document. On export the
 * framework calls provideObjectProperty once per element; each populate method checks the
 * element's path, fills the particle's attributes and asks for one more sibling with
 * setMoreOfThis(1), or drops the element with setDelete(true). Repeated elements share one
 * iterator, which the first sibling stores in the context and later siblings read back. Export
 * registers participants in mPartners and agreements in mAgreements, and queues files, credentials
 * and transports for the PresavedResources subtree. Import sends each received element through the
 * receive methods, with mIP and mICP holding the party and counterparty in work. setRepoHandler
 * and setLogger must come first, and the completion methods clear all state.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCSmtpConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IXmlFrag;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.IRoleBinding;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.om.OmAS1Transport;
import com.tibco.ax.fw.impl.om.OmAS2HttpTransport;
import com.tibco.ax.fw.impl.om.OmAS2HttpsTransport;
import com.tibco.ax.fw.impl.om.OmCertificateCredential;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmFileTransport;
import com.tibco.ax.fw.impl.om.OmFtpTransport;
import com.tibco.ax.fw.impl.om.OmFtpsTransport;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.impl.om.OmHttpsTransport;
import com.tibco.ax.fw.impl.om.OmJmsTransport;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmPasswordCredential;
import com.tibco.ax.fw.impl.om.OmPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.impl.om.OmSharedSecretCredential;
import com.tibco.ax.fw.impl.om.OmSmtpTransport;
import com.tibco.ax.fw.impl.om.OmSshFtpTransport;
import com.tibco.ax.fw.impl.om.OmSshPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmSshPublicKeyCredential;
import com.tibco.ax.fw.impl.om.OmTibrvTransport;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.cfgix.VersionReport;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.ax.fw.util.smartmigration.MetaDeltaException;
import com.tibco.ax.fw.util.smartmigration.ObjectLocator;
import com.tibco.ax.fw.util.smartmigration.ProcessedParticle;
import com.tibco.ax.fw.util.smartmigration.SmartMigUtils;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Acts as both the migrator and the migrateable component for the BC.PProfile root. One instance
 * carries the state of one export or one import pass. That state spans many framework calls,
 * because nested elements read what their parent elements stored in the fields below and in the
 * context holder.
 */
public class IXPartnerProfile implements ISmartMigrator, IMigrateable, BCConstants {
	private IRepository mRepo;
	/**
	 * Participants to export. startExport fills it from the profile store when it is null and
	 * reorders it so hosts come last. The BC.Participant element at order n reads index n-1.
	 */
	private IParticipant[] mParties;
	/**
	 * Counts participants whose export has finished. It is only used in the progress message
	 * written when a participant's CounterPartyResources element is reached.
	 */
	private int mPartyPos = 0;
	/**
	 * Participant being imported. receiveParticipant sets it, and the credential, domain id,
	 * location, protocol and agreement receivers that follow use it as the target.
	 */
	private IParticipant mIP;
	/**
	 * Counterparty locked for edit during import. It is set from a CounterParty resource element
	 * or from an agreement's counterParty attribute. Binding views, doc-exchange security settings
	 * and allowed inbound transports resolve credential names against it.
	 */
	private IParticipant mICP;
	/**
	 * Counterparties of the agreements exported for the current participant, in export order. The
	 * list is copied and cleared when that participant's CounterPartyResources are written.
	 */
	private Vector mECP = new Vector();
	private Logger mLogger;
	/**
	 * Maps a participant name to a map of uploaded files keyed by GUID. The files are found in
	 * transports and file-valued properties during export, written under
	 * PresavedResources/FileResources, and then the participant's entry is removed.
	 */
	private Map mPreFiles = new HashMap();
	/**
	 * Maps a counterparty name to a map of credentials keyed by name. The credentials are
	 * referenced by doc exchanges or transports exported for the current participant, and they are
	 * written under that counterparty's CounterPartyResources element.
	 */
	private Map mPreCreds = new HashMap();
	/**
	 * Maps a counterparty name to a map of transports keyed by name. The transports are used by
	 * exported binding views and are written under CounterPartyResources/CounterParty/Transports.
	 */
	private Map mPreTrans = new HashMap();
	/**
	 * Maps each imported credential that carried shadow data to its shadow name and time.
	 * adjustCreds resolves the entries and clears the map when an Agreements element arrives.
	 */
	private Map mRecCreds = new HashMap();
	private BCTrace mTrace = TracerFactory.getTracer();
	/**
	 * Scheduled transmission info of the last protocol or binding view received. resyncSchdTrans
	 * resyncs it once when a ScheduledDates property is set, then forgets it.
	 */
	private OmSchdTransmissionsInfo mSTI;
	/**
	 * Participant count announced by the root element's quantity attribute. Zero means the count
	 * is unknown, and the progress messages then leave out the "of total" part.
	 */
	private int mTotalPackage = 0;
	/**
	 * Participants received so far. When the count is a positive multiple of 50, the repository is
	 * applied before the next participant is processed.
	 */
	private int mTotalImp = 0;
	/**
	 * Maps an agreement's element order to a pair {counterparty, iterator over the agreement's
	 * protocol bindings} for the participant being exported. The map is cleared when that
	 * participant's resources are done.
	 */
	private Map mAgreements = new HashMap();
	/**
	 * Exported participants keyed by their BC.Participant element order, so nested elements can
	 * find their owner through getParty.
	 */
	private Map mPartners = new HashMap();
	/**
	 * Maps a counterparty name to the set of partner names that already exported an agreement with
	 * it. A host uses it to skip agreements that were already written from the partner side.
	 */
	private Map mExpdAgs = new HashMap();
	/**
	 * Maps a plugin name to its migration controller and that controller's per-grammar wishes.
	 * startImport builds the entries, and the protocol and binding receivers consult them.
	 */
	private Map<String,ControllerDescriptor> mPluginMigrators = new HashMap<String,ControllerDescriptor>();
	/**
	 * Maps a plugin name to the incoming document's version reports for that plugin, keyed by
	 * grammar name. ControllerDescriptor reads them while it is being built.
	 */
	private Map<String,Map<String,VersionReport>> mPluginReports = new HashMap<String,Map<String,VersionReport>>();

	public IXPartnerProfile() {
	}

	public IXPartnerProfile(Logger logger) {
		mLogger = logger;
	}

	/**
	 * Limits the export to the given participants. startExport queries the store only when this
	 * array is null.
	 */
	public IXPartnerProfile(IParticipant[] partyNames) {
		mParties = partyNames;
	}

	public IParticipant[] getParties() {
		return mParties;
	}

	// ------------------------------------------------------------------------
	// Interface ISmartMigrator
	// ------------------------------------------------------------------------

	public void provideObjectProperty(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		// Every populate method sees every element and returns unless the element's path lies in
		// its own subtree. startExport runs first because populateParticipant and the progress
		// messages read the mParties array it rebuilds.
		startExport(pp,xpath,context);
		populateParticipant(pp,xpath,context);
		populateDomainIds(pp,xpath,context);
		populateCredentials(pp,xpath,context);
		populateLocations(pp,xpath,context);
		populateProtocols(pp,xpath,context);
		populateBizAgreements(pp,xpath,context);
		populatePresavedResources(pp,xpath,context);
	}

	private void startExport(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		// Acts only on the root element, so the participant list is settled once per export.
		if ( !xpath.matches("/BC/BC.PProfile") ) return;
		// Without a preset list, every profile in the store is exported, templates and inactive
		// ones included.
		if ( mParties == null ) {
			Vector names = new Vector();
			Iterator it = mRepo.
			getPProfileStore().
			getParticipantProfiles().values().iterator();
			while ( it.hasNext() ) {
				IParticipant party = (IParticipant) it.next();
				names.add(party);
			}
			mParties = (IParticipant[]) names.toArray(new IParticipant[0]);
		}
		// hosts are exported after all other participants
		TreeSet main = new TreeSet();
		// TreeSet sorts each group by the participants' natural ordering and drops entries that
		// compare equal. Participants must therefore be Comparable, or add throws
		// ClassCastException.
		TreeSet hosts = new TreeSet();
		for ( int idx=0; idx<mParties.length; idx++ ) {
			IParticipant expp = mParties[idx];
			if ( isHost(expp) )
				hosts.add(expp);
			else
				main.add(expp);
		}
		// Rebuilds the array as all non-hosts followed by all hosts. For example, with three
		// partners and two hosts, indices 0 to 2 hold the sorted partners and indices 3 and 4 the
		// sorted hosts. Agreement de-duplication in populateBizAgreements relies on partners
		// coming before hosts.
		mParties = new IParticipant[main.size()+hosts.size()];
		System.arraycopy(main.toArray(new IParticipant[0]),0,mParties,0,main.size());
		System.arraycopy(hosts.toArray(new IParticipant[0]),0,mParties,main.size(),hosts.size());
		main.clear();
		hosts.clear();
		main = null;
		hosts = null;
		// The quantity attribute lets the importer report progress as "participant n of total".
		pp.putAttribute("quantity",Integer.toString(mParties.length));
		String msg = "Exporting " + mParties.length + " participant(s)...";
		mTrace.info(msg);
		mLogger.addLog(msg);
	}

	private void populateParticipant(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if ( xpath.matches("//BC.Participant") ) {
			// With nothing to export, the BC.Participant element is removed instead of filled.
			if ( mParties.length == 0 ) {
				pp.setDelete(true);
				return;
			}
			// Element order is 1-based, so the first BC.Participant element reads mParties[0].
			int pos = xpath.getElementOrder();
			IParticipant party = mParties[pos-1];
			pp.putAttribute("_id",party.getName());
			pp.putAttribute("desc",party.getDescription());
			pp.putAttribute("isActive",party.isActive()?"true":"false");
			pp.putAttribute("isTemplate",party.isTemplate()?"true":"false");
			pp.putAttribute("isDual",party.isHubHost()?"true":"false");
			pp.putAttribute("category",party.getFlavor().toString());
			pp.putAttribute("isProxyUsed",party.getProxyUsed()?"true":"false");
			IProxyInfo pi = party.getPreferredHttpProxy();
			if ( pi != null ) pp.putAttribute("_httpProxy",pi.getName());
			pi = party.getPreferredFtpProxy();
			if ( pi != null ) pp.putAttribute("_ftpProxy",pi.getName());
			pi = party.getPreferredSmtpProxy();
			if ( pi != null ) pp.putAttribute("_smtpProxy",pi.getName());
			// Registers the participant under its element order. Credential, location, protocol,
			// agreement and resource elements nested below it can then find it through getParty.
			Integer i = new Integer(xpath.getElementOrder());
			mPartners.put(i,party);
			pp.setReverseFill(true);
			// Asks for one more BC.Participant element while parties remain. For example, with 3
			// parties, positions 1 and 2 request another element and position 3 does not.
			if ( pos < mParties.length ) pp.setMoreOfThis(1);
		}
	}

	private void populateCredentials(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		populateCredentials(pp,xpath,"//BC.Participant",context,null,null);
	}

	/**
	 * Serves both the participant's own credentials and the credentials exported for a
	 * counterparty. In the second case newparty replaces the party from the context and credmap
	 * replaces its credential map. Each credential type is its own repeating element: the first
	 * sibling stores an iterator filtered by type, and later siblings take the next credential
	 * from it.
	 */
	private void populateCredentials(ProcessedParticle pp, ObjectLocator xpath, String prepath, IContextHolder context, IParticipant newparty, Map credmap) {
		if ( !xpath.matches(prepath+"/Credentials//*") ) return;
		ICredential cred = null;
		IParticipant party = newparty == null ? getParty(context) : newparty;
		if ( xpath.matches(prepath+"/Credentials/PrivateKeyCredential") ) {
			Iterator it;
			// The first element of a type starts a fresh iterator. Following siblings continue it
			// through the context object, so the elements of one type must come one after another.
			if ( xpath.isFirst() ) {
				Map creds = credmap == null ? party.getCredentials() : credmap;
				it = OmUtil.getCredentialTypeAsIterator(creds,BCCredentialType.PRIVATEKEY);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				cred = (OmPrivateKeyCredential) it.next();
				// Looks the credential up again in the key store by name for this party, and
				// exports from the instance the key store returns.
				cred = mRepo.
				getKeyStore().
				getCredentialByName(party,cred.getName(),true);
				pp.putAttribute("fileType",
						((OmPrivateKeyCredential)cred).
						getCertFlavor().toString());
				// The same password goes into the particle and protects the PKCS#12 export. Import
				// decodes it with MiscUtil.decodeSecret to reopen the content.
				String p = ((OmPrivateKeyCredential)cred).getPasswordAsString();
				pp.putAttribute("password",((OmPrivateKeyCredential)cred).getPassword());
				try {
					// Exports the key with its full certificate path as PKCS#12, compressed and
					// Base64 encoded. A failure is only traced, and the element keeps its other
					// attributes but gets no content attribute.
					String cont = CompressionUtil.
					toCompressedBase64(((OmPrivateKeyCredential)cred).
							export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH,p));
					if ( cont == null ) {
						throw new BCSecurityException("Content couldn't be built.");
					}
					pp.putAttribute("content",cont);
				} catch (Exception e) {
					mTrace.error(e);
					mTrace.error("Unable to populate content of private key" +
					" for credential: "+cred.getName()+
					" of party '"+getParty(context).getName()+"'.");
				}
				// Always requests another element of this type. The following call deletes that
				// element if the iterator is already exhausted, so a list of n credentials leaves
				// n filled elements and one removed.
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/Credentials/SshPrivateKeyCredential") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				Map creds = credmap == null ? party.getCredentials() : credmap;
				it = OmUtil.getCredentialTypeAsIterator(creds,BCCredentialType.SSHPRIVATEKEY);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				cred = (OmSshPrivateKeyCredential) it.next();
				cred = mRepo.
				getKeyStore().
				getCredentialByName(party,cred.getName(),true);
				pp.putAttribute("password",((OmSshPrivateKeyCredential)cred).getPassword());
				try {
					// SSH private key bytes are exported as stored, compressed and Base64 encoded,
					// next to the key's password.
					String cont = CompressionUtil.
					toCompressedBase64(((OmSshPrivateKeyCredential)cred).getContent());
					if ( cont == null ) {
						throw new BCSecurityException("Content couldn't be built.");
					}
					pp.putAttribute("content",cont);
				} catch (Exception e) {
					mTrace.error(e);
					mTrace.error("Unable to populate content of ssh private key" +
					" for credential: "+cred.getName()+
					" of party '"+getParty(context).getName()+"'.");
				}
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/Credentials/SshPublicKeyCredential") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				Map creds = credmap == null ? party.getCredentials() : credmap;
				it = OmUtil.getCredentialTypeAsIterator(creds,BCCredentialType.SSHPUBLICKEY);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				cred = (OmSshPublicKeyCredential) it.next();
				cred = mRepo.
				getKeyStore().
				getCredentialByName(party,cred.getName(),true);
				try {
					// Public SSH keys carry only their content, with no password attribute.
					String cont = CompressionUtil.
					toCompressedBase64(((OmSshPublicKeyCredential)cred).getContent());
					if ( cont == null ) {
						throw new BCSecurityException("Content couldn't be built.");
					}
					pp.putAttribute("content",cont);
				} catch (Exception e) {
					mTrace.error(e);
					mTrace.error("Unable to populate content of certificate" +
					" for ssh credential: "+cred.getName()+
					" of party '"+getParty(context).getName()+"'.");
				}
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/Credentials/CertificateCredential") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				Map creds = credmap == null ? party.getCredentials() : credmap;
				it = OmUtil.getCredentialTypeAsIterator(creds,BCCredentialType.CERTIFICATE);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				cred = (OmCertificateCredential) it.next();
				cred = mRepo.
				getKeyStore().
				getCredentialByName(party,cred.getName(),true);
				// Certificates go out as PKCS#7 with every certificate in the path, compressed and
				// Base64 encoded.
				try {
					String cont = CompressionUtil.
					toCompressedBase64(((OmCertificateCredential)cred).
							exportCertificate(BCCertExportFormat.PKCS7_WITH_ALL_CERTS_IN_PATH,true));
					if ( cont == null ) {
						throw new BCSecurityException("Content couldn't be built.");
					}
					pp.putAttribute("content",cont);
				} catch (Exception e) {
					mTrace.error(e);
					mTrace.error("Unable to populate content of certificate" +
					" for credential: "+cred.getName()+
					" of party '"+getParty(context).getName()+"'.");
				}
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/Credentials/PasswordCredential") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				Map creds = credmap == null ? party.getCredentials() : credmap;
				it = OmUtil.getCredentialTypeAsIterator(creds,BCCredentialType.PASSWORD);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				// Password credentials are written from the iterator's own object. There is no
				// key-store reload as for key material, and the username and password are stored
				// as attributes.
				cred = (OmPasswordCredential) it.next();
				pp.putAttribute("username",((OmPasswordCredential)cred).getUsername());
				pp.putAttribute("password",((OmPasswordCredential)cred).getPassword());
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/Credentials/SharedSecretCredential") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				Map creds = credmap == null ? party.getCredentials() : credmap;
				it = OmUtil.getCredentialTypeAsIterator(creds,BCCredentialType.SHAREDSECRET);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				cred = (OmSharedSecretCredential) it.next();
				// The shared secret is read from the credential's "password" value and written as
				// the secret attribute.
				pp.putAttribute("secret",
						(String)((OmSharedSecretCredential)cred).getValue("password"));
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		// cred is still null when the path named none of the handled types, or when the matching
		// iterator ran out. In both cases the element is removed.
		if ( cred == null ) {
			pp.setDelete(true);
			return;
		}
		// Attributes common to every credential type, written after the type-specific ones.
		pp.putAttribute("_id",cred.getName());
		pp.putAttribute("desc",cred.getDescription());
		pp.putAttribute("category",cred.getFlavor().toString());
		pp.putAttribute("url",cred.getUrl());
		// A shadow link is exported as the shadow's name and its time in milliseconds. Import
		// keeps both in mRecCreds until adjustCreds restores the link.
		ICredential shadow = (ICredential) cred.lookupShadow();
		if (shadow != null) {
			pp.putAttribute("shadowId", shadow.getName());
			pp.putAttribute("shadowTime", Long.toString(cred.getShadowTime().getTime()));
		}
	}

	private void populateDomainIds(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		// One DomainId element is written per identity of the current participant, using the
		// shared-iterator pattern.
		if ( xpath.matches("//DomainIds/DomainId") ) {
			Iterator it = null;
			if ( xpath.isFirst() ) {
				it = getParty(context).getDomainIdentities().values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IDomainId did = (IDomainId) it.next();
				pp.putAttribute("_id",did.getName());
				pp.putAttribute("desc",did.getDescription());
				// The domain type goes out by name. Import creates the type when the target
				// repository does not know it.
				pp.putAttribute("domain",did.getDomainType().getName());
				pp.putAttribute("domId",did.getIdentity());
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
	}

	private void populateLocations(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if ( !xpath.matchesOrWithin("//BC.Participant/Locations/Location") ) return;
		IParticipant party = getParty(context);
		if ( xpath.matches("//Location") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = party.getLocations().values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IBizLocation loc = (IBizLocation) it.next();
				pp.putAttribute("_id",loc.getName());
				pp.putAttribute("desc",loc.getDescription());
				pp.putAttribute("addr1",loc.getAddr1());
				pp.putAttribute("addr2",loc.getAddr2());
				pp.putAttribute("addr3",loc.getAddr3());
				pp.putAttribute("city",loc.getCity());
				pp.putAttribute("zip",loc.getZip());
				pp.putAttribute("state",loc.getState());
				pp.putAttribute("country",loc.getCountry());
				pp.putAttribute("fax",loc.getFax());
				pp.putAttribute("phone",loc.getPhone());
				pp.putAttribute("email",loc.getEmail());
				pp.putAttribute("webUrl",loc.getWebUrl());
				IBizContact sc = loc.getSupportContact();
				// Support and legal contacts are referenced by name only. Import compares these
				// names with each contact's _id to restore the two roles.
				if ( sc != null ) pp.putAttribute("support",sc.getName());
				IBizContact lc = loc.getLegalContact();
				if ( lc != null ) pp.putAttribute("legal",lc.getName());
				// Keeps the location for the nested Contact elements, which read it back with
				// getForLocation(null) on their first sibling.
				context.putForLocation("//Contact",loc);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//Contacts/Contact") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				IBizLocation loc = (IBizLocation) context.getForLocation(null);
				if ( loc == null ) return;
				it = loc.getContacts().values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IBizContact cont = (IBizContact) it.next();
				pp.putAttribute("_id",cont.getName());
				pp.putAttribute("desc",cont.getDescription());
				pp.putAttribute("category",cont.getContactFlavor().toString());
				pp.putAttribute("fname",cont.getFirstName());
				pp.putAttribute("lname",cont.getLastName());
				pp.putAttribute("email",cont.getEmail());
				pp.putAttribute("phone",cont.getPhone());
				pp.putAttribute("pager",cont.getPager());
				pp.putAttribute("fax",cont.getFax());
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
	}

	private void populateProtocols(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if ( !xpath.matchesOrWithin("//BC.Participant/Protocols") ) return;
		IParticipant party = getParty(context);
		if ( xpath.matches("//Protocols/Protocol") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				// One Protocol element is written per enabled protocol of the participant.
				it = party.
				getEnabledProtocols(true).values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IEnabledProtocol ep = (IEnabledProtocol) it.next();
				pp.putAttribute("_id",ep.getName());
				pp.putAttribute("desc",ep.getDescription());
				pp.putAttribute("isEnabled",ep.isActive()?"true":"false");
				IDomainId did = ep.getDefaultAS2DomainId();
				if ( did != null ) pp.putAttribute("_as2Id",did.getName());
				did = ep.getDefaultDomainId();
				if ( did != null ) pp.putAttribute("_domId",did.getName());
				String monis = ep.getInboundEmailMonikersAsString();
				if ( monis != null ) pp.putAttribute("_emailMonikers",monis);
				IPartnerCCode pcc = ep.getPartnerClassificationCode();
				if ( pcc != null) pp.putAttribute("_pcc",pcc.getName());
				ISupplyCCode scc = ep.getSupplyChainCode();
				if ( scc != null) pp.putAttribute("_scc",scc.getName());
				// Stores the protocol for the nested Properties, RoleBindings and PublicTransports
				// elements, which fetch it as "Protocol".
				context.putForLocation("",ep);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		// Host property definitions are exported only for hosts. For other participants the
		// iterator is null and the element is removed.
		if (xpath.matches("//Properties/hostProtocolBindingDefs/Property")) {
			Iterator it;
			if (xpath.isFirst()) {
				IEnabledProtocol ep = (IEnabledProtocol) context.
				getForLocation("Protocol");
				if (ep == null) {
					return;
				}
				it = isHost(party) ? ep.getProperties().values().iterator() : null;
				context.setObject(it);
			} else {
				it = (Iterator) context.getObject();
			}
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			} else {
				pp.setDelete(true);
			}
		}
		// Partner property definitions are exported only for partners and gateway servers, the
		// categories isPartner accepts.
		if (xpath.matches("//Properties/protocolBindingDefs/Property")) {
			Iterator it;
			if (xpath.isFirst()) {
				IEnabledProtocol ep = (IEnabledProtocol) context.
				getForLocation("Protocol");
				if (ep == null) {
					return;
				}
				it = isPartner(party) ? ep.getProperties().values().iterator() : null;
				context.setObject(it);
			} else {
				it = (Iterator) context.getObject();
			}
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			} else {
				pp.setDelete(true);
			}
		}
		// Scheduled transmission properties come from the protocol's transmission info, then its
		// fragment, then the fragment's values. A null at any step leaves the iterator null, and
		// the element is removed.
		if (xpath.matches("//Properties/ScheduledTransmission/Property")) {
			Iterator it;
			if (xpath.isFirst()) {
				IEnabledProtocol ep = (IEnabledProtocol) context.
				getForLocation("Protocol");
				if (ep == null) {
					return;
				}
				OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo) ep.
				getSchdTransmissionsInfo();
				OmXmlFrag f = si == null ? null : (OmXmlFrag) si.getFrag();
				Map m = f == null ? null : f.getValues();
				it = m == null ? null : m.values().iterator();
				context.setObject(it);
			} else {
				it = (Iterator) context.getObject();
			}
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			} else {
				pp.setDelete(true);
			}
		}
		// The three property checks above are separate if statements, so this chain is still
		// tested after one of them matched. Only one of the paths can match a given element.
		if ( xpath.matches("//RoleBindings/RoleBinding") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				IEnabledProtocol ep = (IEnabledProtocol) context.getForLocation("Protocol");
				if ( ep == null ) return;
				it = ep.getRoleBindings().values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IRoleBinding rb = (IRoleBinding) it.next();
				pp.putAttribute("_id",rb.getName());
				pp.setMoreOfThis(1);
			}
			else pp.setDelete(true);
		}
		else if ( xpath.matches("//Protocol/PublicTransports//*") ) {
			// Public transports are written by populateTransports from the protocol's transport
			// map, under the protocol's PublicTransports path.
			IEnabledProtocol ep = (IEnabledProtocol) context.getForLocation("Protocol");
			if ( ep != null )
				populateTransports(pp,xpath,"//Protocols/Protocol/PublicTransports",context,ep.getTransports());
		}
		else if ( xpath.matches("//Protocol/Defaults//*") ) {
			// Defaults elements are never exported.
			pp.setDelete(true);
		}
	}

	private void populateBizAgreements(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if ( !xpath.matchesOrWithin("//BC.Participant/Agreements/Agreement") ) return;
		IParticipant party = getParty(context);
		if ( party == null ) return;
		Iterator it = null;
		// Agreement elements iterate every agreement the catalog holds with the current
		// participant.
		if ( xpath.matches("//Agreement") ) {
			if ( xpath.isFirst() ) {
				it = mRepo.
				getPProfileStore().
				getBizAgreementCatalog().
				getAgreementsWith(party).values().iterator();
				context.setObject(it);
			}
			else
				it= (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IBizAgreement agmt = (IBizAgreement) it.next();
				// an agreement already exported from the partner side is skipped on the host side
				if ( isPartner(party) ) {
					// A partner records each counterparty it exports an agreement with:
					// mExpdAgs[counterparty] gains the partner's name. Hosts are exported last, so
					// a host later finds its own entry. For example, partner P exporting with host
					// H stores mExpdAgs[H] = {P}, and when H is exported its agreement with P is
					// skipped.
					String cpname = agmt.getCounterParty(party).getName();
					Map m = (Map) mExpdAgs.get(cpname);
					if ( m == null ) {
						mExpdAgs.put(cpname,m=new HashMap());
					}
					m.put(party.getName(),"");
				}
				else {
					Map m = (Map) mExpdAgs.get(party.getName());
					// Skips every agreement whose counterparty already exported it. If the
					// iterator runs out while skipping, the element is removed.
					while ( m != null && m.get(agmt.getCounterParty(party).getName()) != null ) {
						if ( !it.hasNext() ) {
							pp.setDelete(true);
							return;
						}
						agmt = (IBizAgreement) it.next();
					}
				}
				pp.putAttribute("desc",agmt.getDescription());
				IParticipant expCP = agmt.getCounterParty(party);
				// Queues the counterparty so that the CounterPartyResources element writes it
				// along with its queued credentials and transports.
				mECP.add(expCP);
				pp.putAttribute("counterParty",expCP.getName());
				pp.putAttribute("isValid",agmt.isValid()?"true":"false");
				Date dt = agmt.getValidStart();
				if ( dt != null ) {
					pp.putAttribute("validStart",Long.toString(dt.getTime()));
				}
				dt = agmt.getValidEnd();
				if ( dt != null ) {
					pp.putAttribute("validEnd",Long.toString(dt.getTime()));
				}
				// Saves the counterparty and a fresh iterator over the agreement's bindings under
				// this agreement's order. ProtocolBinding elements and getCounterParty read this
				// entry.
				Integer p = new Integer(xpath.getElementOrder());
				mAgreements.put(p,new Object[]{expCP,agmt.getBindings().values().iterator()});
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//ProtocolBindings") ) {
			if ( isHost(party) ) {
				IParticipant cp = getCounterParty(context);
				if ( cp == null ) return;
				String msg = "  Exporting biz agreement between " +
				"'"+party.getName()+"' and '"+cp.getName()+"'" ;
				mTrace.info(msg);
				mLogger.addLog(msg);
			}
			// Clears context entries kept for the next Agreement position. For example, while the
			// second agreement's bindings are handled, values stored under Agreement[3] are
			// dropped.
			int agrpos = xpath.getElementOrder("Agreement");
			context.clearLocations("Agreement["+(agrpos+1)+"]");
		}
		else if ( xpath.matches("//ProtocolBindings/ProtocolBinding") ) {
			if ( xpath.isFirst() ) {
				Integer i = new Integer(xpath.getElementOrder("Agreement"));
				// Reuses the binding iterator saved with the agreement rather than reading the
				// bindings again.
				Object[] o = (Object[]) mAgreements.get(i);
				it = o == null ? null : (Iterator) o[1];
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IProtocolBinding pb = (IProtocolBinding) it.next();
				pp.putAttribute("_id",pb.getGrammar().getName());
				pp.putAttribute("desc",pb.getDescription());
				pp.putAttribute("allOps",pb.isAllowAllOps()?"true":"false");
				pp.putAttribute("nrOps",pb.isNREnabled()?"true":"false");
				// Stores the binding for both BindingView elements, which fetch it as
				// "ProtocolBinding".
				context.putForLocation("",pb);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//BindingView[1]") ) {
			// BindingView[1] describes the exported participant's own view of the binding.
			// BindingView[2], below, describes the counterparty's view.
			party = getParty(context);
			IProtocolBinding pb = (IProtocolBinding) context.getForLocation("ProtocolBinding");
			if ( pb == null ) return;
			buildBindingView(pp,xpath,context,pb,party);
			// Only the first view requests another element, which creates the slot that
			// BindingView[2] fills.
			pp.setMoreOfThis(1);
		}
		else if ( xpath.matches("//BindingView[2]") ) {
			party = getParty(context);
			IProtocolBinding pb = (IProtocolBinding) context.getForLocation("ProtocolBinding");
			if ( pb == null ) return;
			// Switches to the agreement's other party so that the second view is read from the
			// counterparty's side.
			party = pb.getAgreement().getCounterParty(party);
			buildBindingView(pp,xpath,context,pb,party);
		}
		else if (xpath.matches("//Properties/hostProtocolBindingDefs/Property")) {
			// Property branches under a binding view filter by the exported participant's
			// category, not by the view owner's. Host definitions go out only for hosts, and
			// partner definitions only for partners and gateway servers.
			if (xpath.isFirst()) {
				IProtocolBindingView bv = (IProtocolBindingView) context.
				getForLocation("BindingView");
				if (bv == null) {
					return;
				}
				it = isHost(party) ? bv.getProperties().values().iterator() : null;
				context.setObject(it);
			} else {
				it = (Iterator) context.getObject();
			}
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			} else {
				pp.setDelete(true);
			}
		}
		else if (xpath.matches("//Properties/protocolBindingDefs/Property")) {
			if (xpath.isFirst()) {
				IProtocolBindingView bv = (IProtocolBindingView) context.
				getForLocation("BindingView");
				if (bv == null) {
					return;
				}
				it = isPartner(party) ? bv.getProperties().values().iterator() : null;
				context.setObject(it);
			} else {
				it = (Iterator) context.getObject();
			}
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			} else {
				pp.setDelete(true);
			}
		}
		else if (xpath.matches("//Properties/ScheduledTransmission/Property")) {
			if (xpath.isFirst()) {
				IProtocolBindingView bv = (IProtocolBindingView) context.
				getForLocation("BindingView");
				if (bv == null) {
					return;
				}
				// Scheduled properties of a view follow the same null-tolerant chain as for
				// protocols: info, then fragment, then values.
				OmSchdTransmissionsInfo f = (OmSchdTransmissionsInfo) bv.
				getSchdTransmissionsInfo();
				OmXmlFrag frag = f == null ? null : (OmXmlFrag) f.getFrag();
				it = frag == null ? null : frag.getValues().values().iterator();
				context.setObject(it);
			} else {
				it = (Iterator) context.getObject();
			}
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			} else {
				pp.setDelete(true);
			}
		}
		else if ( xpath.matches("//BindingView/DocExchanges//*") ) {
			// Doc exchanges of the view are written from the exchanges that buildBindingView
			// stored for DocExchange[1] and DocExchange[2].
			buildDocExchange(pp,xpath,"//BindingView",context);
		}
		else if ( xpath.matches("//BindingView/Transports//*") ) {
			IProtocolBindingView bv = (IProtocolBindingView) context.
			getForLocation("BindingView");
			// Transport references of the view are written by buildTransportTypes. The view may be
			// null there, in which case nothing is written.
			buildTransportTypes(pp,xpath,bv,context);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation") ) {
			if ( xpath.isFirst() ) {
				IProtocolBindingView bv = (IProtocolBindingView) context.
				getForLocation("BindingView");
				if ( bv == null ) return;
				// Every operation binding of the view is iterated, and each one is stored in the
				// context for its Transports, DocExchanges, OperationOverrides and Actions
				// elements.
				it = bv.getAllOperations(true,true).values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmOperationBinding ob = (OmOperationBinding) it.next();
				pp.putAttribute("_id",ob.getName());
				pp.putAttribute("desc",ob.getDescription());
				pp.putAttribute("operationInfoOverride",ob.isOperationInfoOverridden()?"true":"false");
				pp.putAttribute("actionInfoOverride",ob.isActionsOverridden()?"true":"false");
				pp.putAttribute("docSecurityOverride",ob.isDocExOverriden()?"true":"false");
				pp.putAttribute("transportOverride",ob.isTransportOverriden()?"true":"false");
				context.putForLocation("",ob);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Transports//*") ) {
			OmOperationBinding ob = (OmOperationBinding) context.
			getForLocation("Operation");
			if ( ob != null )
				buildTransportTypes(pp,xpath,ob,context);
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/DocExchanges//*") ) {
			OmOperationBinding ob = (OmOperationBinding) context.
			getForLocation("Operation");
			if ( ob != null ) {
				// Under an operation, the first DocExchange element is its outbound exchange and
				// the second its inbound one. The exchange is stored before buildDocExchange reads
				// it back with getForLocation(null).
				IDocExchange dx = xpath.getElementOrder()==1 ?
						ob.getOutboundDocExchange() : ob.getInboundDocExchange();
						context.putForLocation("",dx);
						buildDocExchange(pp,xpath,"//BindingView/Operations/Operation",context);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/OperationOverrides/Property") ) {
			if ( xpath.isFirst() ) {
				OmOperationBinding ob = (OmOperationBinding) context.getForLocation("Operation");
				if ( ob != null ) {
					it = ob.getOverridingOperationInfo().values().iterator();
					context.setObject(it);
				}
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Actions") ) {
			// Hands an iterator over the operation's overriding action infos to the
			// ActionOverrides elements below.
			OmOperationBinding ob = (OmOperationBinding) context.getForLocation("Operation");
			if ( ob != null )
				context.putForLocation("/ActionOverrides",
						ob.getOverridingActionInfos().values().iterator());
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Actions/ActionOverrides") ) {
			if ( xpath.isFirst() ) {
				// The first ActionOverrides element moves the iterator from its location entry
				// into the context object, where later siblings find it.
				it = (Iterator) context.getForLocation(null);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmXmlFrag frag = (OmXmlFrag) it.next();
				pp.putAttribute("_id",frag.getName());
				// Each action override passes its property map to its nested Property elements.
				context.putForLocation("/Property",frag.getValues());
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Actions/ActionOverrides/Property") ) {
			if ( xpath.isFirst() ) {
				Map m   = (Map) context.getForLocation(null);
				it = m == null ? null : m.values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmPropertyValue pv = (OmPropertyValue) it.next();
				setProps(pp,pv,context);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
	}

	/**
	 * Writes the Primary, Backup, Error and AsyncReply channel references of a binding view or an
	 * operation binding, or the AllowedInbound list. Only a view has a reply channel.
	 * AllowedInbound stores the inbound map for its children, which populateTransports writes in
	 * full. isat marks these paths so that the summary attributes below are skipped and the
	 * element is not deleted.
	 */
	private void buildTransportTypes(ProcessedParticle pp, ObjectLocator xpath, Object obj, IContextHolder context) {
		OmChannelInfo ci = null;
		IProtocolBindingView bv = obj instanceof IProtocolBindingView ?
				(IProtocolBindingView) obj : null;
				IOperationBinding ob = obj instanceof IOperationBinding ?
						(IOperationBinding) obj : null;
						if ( bv == null && ob == null ) return;
						boolean isat = false;
						if ( xpath.matches("//Primary") ) {
							ci = bv != null ?
									(OmChannelInfo) bv.getPrimaryTransport() :
										(OmChannelInfo) ob.getPrimaryTransport();
						}
						else if ( xpath.matches("//Backup") ) {
							ci = bv != null ?
									(OmChannelInfo) bv.getBackupTransport() :
										(OmChannelInfo) ob.getBackupTransport();
						}
						else if ( xpath.matches("//Error") ) {
							ci = bv != null ?
									(OmChannelInfo) bv.getErrorTransport() :
										(OmChannelInfo) ob.getErrorTransport();
						}
						else if ( xpath.matches("//AsyncReply") ) {
							ci = bv != null ?
									(OmChannelInfo) bv.getReplyTransport() : null;
						}
						else if ( xpath.matches("//AllowedInbound") ) {
							isat = true;
							Map m = bv != null ?	bv.getInboundTransports() : null;
							if (isPartner(bv.getProfile())) {
								// a partner's binding view exports no allowed inbound transports
								m = new HashMap();
							}
							// Children of AllowedInbound read this map back with
							// getForLocation(null).
							context.putForLocation("/*",m);
						}
						else if ( xpath.matches("//AllowedInbound/*") ) {
							isat = true;
							Map allowed = (Map) context.getForLocation(null);
							populateTransports(pp,xpath,"//AllowedInbound",context,allowed);
						}
						// Channel references carry only identity attributes. Import resolves them
						// by name against the counterparty's enabled protocol.
						if ( ci != null && !isat ) {
							pp.putAttribute("_id",ci.getName());
							pp.putAttribute("URL",ci.getUrl());
							pp.putAttribute("_type",ci.getFlavor().toString());
							pp.putAttribute("prefix",ci.getProtocolPrefix());
							pp.putAttribute("isEnabled",ci.isEnabled()?"true":"false");
							// Channels used with a partner or gateway-server counterparty are
							// queued in mPreTrans and written under that counterparty's resources.
							IParticipant cp = getCounterParty(context);
							if ( cp != null && isPartner(cp) ) {
								addPreTrans(cp,ci);
							}
						}
						else if ( ci == null && !isat ) {
							pp.setDelete(true);
						}
	}

	/**
	 * DocExchange[1] takes the outbound exchange and is marked INIT2RESP; DocExchange[2] takes the
	 * inbound exchange and is marked RESP2INIT. The exchange comes from the context, where
	 * buildBindingView or the operation branch stored it. SigningInfo and EncryptionInfo then
	 * write the algorithm and the credential name.
	 */
	private void buildDocExchange(ProcessedParticle pp, ObjectLocator xpath, String prepath, IContextHolder context) {
		if ( xpath.matches(prepath+"/DocExchanges/DocExchange[1]") ) {
			IDocExchange dxo = (IDocExchange) context.getForLocation(null);
			if ( dxo == null ) return;
			ICredential sc = dxo.getSigner().getCredential();
			ICredential ec = dxo.getEncrypter().getCredential();
			// An exchange with neither a signing nor an encryption credential is dropped as a
			// whole.
			if ( sc == null && ec == null ) {
				pp.setDelete(true);
				return;
			}
			IParticipant p = getParty(context);
			IParticipant cp = getCounterParty(context);
			// For outbound, a partner's signing credential and a host's encryption credential are
			// queued in mPreCreds under the counterparty's name. The inbound branch below swaps
			// the roles: a host queues the signer and a partner the encrypter.
			if ( isPartner(p) ) {
				if ( sc != null ) {
					addPreCred(cp,sc);
				}
			}
			else if ( isHost(p) ) {
				if ( ec != null ) {
					addPreCred(cp,ec);
				}
			}
			pp.putAttribute("_id",dxo.getName());
			pp.putAttribute("direction",Integer.toString(BCDocExDirection.INIT2RESP.getDirection()));
			context.putForLocation("",dxo);
			// Only the outbound element requests another one, which gives the inbound
			// DocExchange[2] its slot.
			pp.setMoreOfThis(1);
		}
		else if ( xpath.matches(prepath+"/DocExchanges/DocExchange[2]") ) {
			IDocExchange dxi = (IDocExchange) context.getForLocation(null);
			if ( dxi == null ) return;
			ICredential sc = dxi.getSigner().getCredential();
			ICredential ec = dxi.getEncrypter().getCredential();
			if ( sc == null && ec == null ) {
				pp.setDelete(true);
				return;
			}
			IParticipant p = getParty(context);
			IParticipant cp = getCounterParty(context);
			if ( isHost(p) ) {
				if ( sc != null ) {
					addPreCred(cp,sc);
				}
			}
			else if ( isPartner(p) ) {
				if ( ec != null ) {
					addPreCred(cp,ec);
				}
			}
			pp.putAttribute("_id",dxi.getName());
			pp.putAttribute("direction",Integer.toString(BCDocExDirection.RESP2INIT.getDirection()));
			context.putForLocation("",dxi);
		}
		else if ( xpath.matches(prepath+"/DocExchanges/DocExchange/SigningInfo") ) {
			// Reads the exchange that was stored for the enclosing DocExchange element.
			IDocExchange dx = (IDocExchange) context.getForLocation("DocExchange");
			if ( dx == null ) {
				pp.setDelete(true);
				return;
			}
			pp.putAttribute("_id",dx.getName());
			ISigningInfo sig = dx.getSigner();
			if ( sig != null ) {
				pp.putAttribute("algorithm",sig.getAlgorithm().toString());
				ICredential cred = sig.getCredential();
				// A signer without a credential leaves nothing to import, so the element is
				// removed.
				if ( cred != null ) {
					pp.putAttribute("credential",cred.getName());
				}
				else
					pp.setDelete(true);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/DocExchanges/DocExchange/EncryptionInfo") ) {
			IDocExchange dx = (IDocExchange) context.getForLocation("DocExchange");
			if ( dx == null ) {
				pp.setDelete(true);
				return;
			}
			pp.putAttribute("_id",dx.getName());
			IEncryptionInfo enc = dx.getEncrypter();
			if ( enc != null ) {
				pp.putAttribute("algorithm",enc.getAlgorithm().toString());
				ICredential cred = enc.getCredential();
				if ( cred != null ) {
					pp.putAttribute("credential",cred.getName());
				}
				else
					pp.setDelete(true);
			}
			else
				pp.setDelete(true);
		}
	}

	/**
	 * Writes one party's view of a binding: the authentication, SSH and server credentials, domain
	 * identities and classification codes, all by name. It then stores the view and its outbound
	 * and inbound exchanges, which the view's children and the DocExchange[1] and DocExchange[2]
	 * elements read.
	 */
	private void buildBindingView(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, IProtocolBinding pb, IParticipant party) {
		IProtocolBindingView bv = pb.getView(party);
		pp.putAttribute("_id",party.getName());
		ICredential cred = bv.getAuthenticationKey();
		if ( cred != null ) pp.putAttribute("authenticationCredentialName",cred.getName());
		cred = bv.getSshAuthenticationKey();
		if ( cred != null ) pp.putAttribute("authenticationSSHCredentialName",cred.getName());
		cred = bv.getRemoteServerCredential();
		if ( cred != null ) pp.putAttribute("SSLServerCredentialName",cred.getName());
		IDomainId did = bv.getAS2DomainIdentity();
		if ( did != null ) pp.putAttribute("_as2Id",did.getName());
		did = bv.getDomainIdentity();
		if ( did != null ) pp.putAttribute("_domId",did.getName());
		IPartnerCCode pcc = bv.getPartnerClassificationCode();
		if ( pcc != null ) pp.putAttribute("_pcc",pcc.getName());
		ISupplyCCode scc = bv.getSupplyChainCode();
		if ( scc != null ) pp.putAttribute("_scc",scc.getName());
		pp.putAttribute("overrideBase",Boolean.toString(bv.isOverrideBase()));
		context.putForLocation("",bv);
		context.putForLocation("//DocExchange[1]",bv.getOutboundDocExchange());
		context.putForLocation("//DocExchange[2]",bv.getInboundDocExchange());
	}

	private void populateTransports(ProcessedParticle pp, ObjectLocator xpath, String prepath, IContextHolder context, Map trs) {
		populateTransports(pp,xpath,prepath,context,trs,null);
	}

	/**
	 * Writes one repeating element per transport type present in trs, using the first-sibling
	 * iterator pattern. Each type branch adds its own settings and sets ci, and the common
	 * identity attributes follow at the end. Uploaded files referenced by file, FTP, FTPS and SSH
	 * FTP transports are queued in mPreFiles for the current participant.
	 */
	private void populateTransports(ProcessedParticle pp, ObjectLocator xpath, String prepath, IContextHolder context, Map trs, String enprot) {
		if ( !xpath.matchesOrWithin(prepath+"/*") ) return;
		OmChannelInfo ci = null;
		if ( xpath.matches(prepath+"/FileTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.FILE);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmFileTransport fci = (OmFileTransport) it.next();
				// File transports export their monitored directory, polling, mask and error
				// settings, the scripts file GUID and the transport file.
				pp.putAttribute("fileToMonitorForFile",fci.getDirToMonitor());
				pp.putAttribute("pollingIntervalForFile",Long.toString(fci.getPollingInterval()));
				pp.putAttribute("deleteFlagForFilePoller",fci.getDeleteFileFlag()?"true":"false");
				BCIOMaskOption mo = fci.getMaskOption();
				if ( mo != null ) pp.putAttribute("maskOption",mo.toString());
				pp.putAttribute("FileMaskProperties",fci.getFileMaskProperties());
				OmUploadedFile ul = (OmUploadedFile) fci.getScriptsFile();
				if ( ul != null ) pp.putAttribute("FileScriptsFile",ul.getGUID());
				pp.putAttribute("errorDir",fci.getErrorDir());
				pp.putAttribute("ignoreCurrent",fci.getIgnoreCurrentFiles()?"true":"false");
				ul = fci.getFile();
				if (ul != null) {
					pp.putAttribute("_file",ul.getGUID());
					addPreFile(getParty(context),ul);
				}
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/FtpTransport") ) {
			Iterator it;
			if (xpath.isFirst()) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.FTP);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmFtpTransport fci = (OmFtpTransport) it.next();
				pp.putAttribute("username",fci.getUsername());
				// Passwords are written through MiscUtil.encodeClearText. Import decodes values of
				// PASSWORD-typed properties with MiscUtil.decodeSecret.
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				BCIOMaskOption mo = fci.getMaskOption();
				if (mo != null) pp.putAttribute("maskOption",mo.toString());
				BCFtpConstant m = fci.getTransferMode();
				if (m != null) pp.putAttribute("FtpTransferMode",m.toString());
				pp.putAttribute("FtpMaskProperties",fci.getMaskProperties());
				OmUploadedFile ul = (OmUploadedFile) fci.getScriptsFile();
				if (ul != null) pp.putAttribute("FtpScriptsFile",ul.getName());
				pp.putAttribute("StartTime",Long.toString(fci.getStartTime()));
				pp.putAttribute("EndTime",Long.toString(fci.getEndTime()));
				pp.putAttribute("FtpGetPollingInterval",Long.toString(fci.getPollingInterval()));
				pp.putAttribute("FtpGetIfFileDeleteOk",fci.getDeleteRemoteFile()?"true":"false");
				pp.putAttribute("IncludeFileFullPath",fci.getFullFilePath()?"true":"false");
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				ul = fci.getFile();
				if (ul != null) {
					pp.putAttribute("_file",ul.getGUID());
					addPreFile(getParty(context),ul);
				}
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/FtpsTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.FTPS);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmFtpsTransport fci = (OmFtpsTransport) it.next();
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("maskOption",fci.getMaskOption().toString());
				BCFtpConstant m = fci.getTransferMode();
				if ( m != null ) pp.putAttribute("FtpTransferMode",m.toString());
				pp.putAttribute("FtpMaskProperties",fci.getMaskProperties());
				OmUploadedFile ul = (OmUploadedFile) fci.getScriptsFile();
				if ( ul != null ) pp.putAttribute("FtpScriptsFile",ul.getName());
				pp.putAttribute("StartTime",Long.toString(fci.getStartTime()));
				pp.putAttribute("EndTime",Long.toString(fci.getEndTime()));
				pp.putAttribute("FtpGetPollingInterval",Long.toString(fci.getPollingInterval()));
				pp.putAttribute("FtpGetIfFileDeleteOk",fci.getDeleteRemoteFile()?"true":"false");
				pp.putAttribute("IncludeFileFullPath",fci.getFullFilePath()?"true":"false");
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				ul = fci.getFile();
				if (ul != null) {
					pp.putAttribute("_file",ul.getGUID());
					addPreFile(getParty(context),ul);
				}
				pp.putAttribute("secureMode",fci.getSecureMode().toString());
				ICredential cred = fci.getRemoteServerIdentity();
				if (cred != null) {
					pp.putAttribute("SSLServerCredentialName",cred.getName());
				}
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/HttpTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.HTTP);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmHttpTransport fci = (OmHttpTransport) it.next();
				pp.putAttribute("host",fci.getHost());
				// HTTP transports carry host, port, basic-auth, retry and timeout settings, plus
				// the PGP, GISB/NAESB and CAQH packaging options.
				pp.putAttribute("port",fci.getPort());
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("useHTTPBasicAuthentication",fci.getUserHttpBasicAuthentication()?"true":"false");
				pp.putAttribute("realm",fci.getRealm());
				IUser u = fci.getTrustedUser();
				if (u != null) pp.putAttribute("authuser",u.getDisplayName());
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				pp.putAttribute("socketTimeout",Long.toString(fci.getSocketTimeout()));
				pp.putAttribute("pgpSign",fci.getPgpSign()?"true":"false");
				pp.putAttribute("pgpEncrypt",fci.getPgpEnc()?"true":"false");
				pp.putAttribute("pgpCompress",fci.getPgpCompress()?"true":"false");
				pp.putAttribute("pgpCompressAlgo",fci.getPgpCompressionAlgo().toString());
				pp.putAttribute("pgpAsciiArmour",fci.getPgpAsciiArmor()?"true":"false");
				pp.putAttribute("gisbNaesbPackage",fci.getGisbNaesb()?"true":"false");
				pp.putAttribute("gisbNaesbVersion",fci.getGisbVersion().toString());
				pp.putAttribute("gisbReceiptSignature",fci.getGisbReceiptSign()?"true":"false");
				pp.putAttribute("CAQHPackageType",fci.getCaqhPackageType().toString());
				pp.putAttribute("CAQHPackage",fci.getCaqhPackage()?"true":"false");
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/AS2HttpTransport") ) {
			Iterator it;
			if (xpath.isFirst()) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.AS2_HTTP);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmAS2HttpTransport fci = (OmAS2HttpTransport) it.next();
				pp.putAttribute("host",fci.getHost());
				pp.putAttribute("port",fci.getPort());
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("useHTTPBasicAuthentication",fci.getUserHttpBasicAuthentication()?"true":"false");
				pp.putAttribute("realm",fci.getRealm());
				IUser u = fci.getTrustedUser();
				if (u != null) pp.putAttribute("authuser",u.getDisplayName());
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				pp.putAttribute("socketTimeout",Long.toString(fci.getSocketTimeout()));
				// AS2 over HTTP adds the AS2 addressing, signing, encryption, receipt and
				// compression settings to the common HTTP ones.
				pp.putAttribute("httpAs2From",fci.getAS2From());
				pp.putAttribute("httpAs2To",fci.getAS2To());
				pp.putAttribute("httpCanEncrypt",fci.getEncrypt()?"true":"false");
				pp.putAttribute("httpIsNRRequired",fci.getNRR()?"true":"false");
				pp.putAttribute("httpReceiptTimeout",Long.toString(fci.getReceiptTimeout()));
				pp.putAttribute("httpMimeSubject",fci.getMimeSubject());
				pp.putAttribute("httpCanSign",fci.getSign()?"true":"false");
				pp.putAttribute("signChoice",fci.getSignScheme().name());
				pp.putAttribute("rsaEncryptionChoice",fci.getRSAEncryptionScheme());
				pp.putAttribute("httpRequestReceipt",fci.getRequestReceipt().toString());
				pp.putAttribute("httpReturnReceiptURL",fci.getReturnReceiptUrl());
				pp.putAttribute("httpCompressionChoice",fci.getCompressionChoice().toString());
				pp.putAttribute("httpCanCompress",fci.getCompress()?"true":"false");
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/AS2HttpsTransport") ) {
			Iterator it;
			if (xpath.isFirst()) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.AS2_HTTPS);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmAS2HttpsTransport fci = (OmAS2HttpsTransport) it.next();
				pp.putAttribute("host",fci.getHost());
				pp.putAttribute("port",fci.getPort());
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("useHTTPBasicAuthentication",fci.getUserHttpBasicAuthentication()?"true":"false");
				pp.putAttribute("realm",fci.getRealm());
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				IUser u = fci.getTrustedUser();
				if (u != null) pp.putAttribute("authuser",u.getDisplayName());
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				pp.putAttribute("socketTimeout",Long.toString(fci.getSocketTimeout()));
				pp.putAttribute("httpAs2From",fci.getAS2From());
				pp.putAttribute("httpAs2To",fci.getAS2To());
				pp.putAttribute("httpCanEncrypt",fci.getEncrypt()?"true":"false");
				pp.putAttribute("httpIsNRRequired",fci.getNRR()?"true":"false");
				pp.putAttribute("httpReceiptTimeout",Long.toString(fci.getReceiptTimeout()));
				pp.putAttribute("httpMimeSubject",fci.getMimeSubject());
				pp.putAttribute("httpCanSign",fci.getSign()?"true":"false");
				pp.putAttribute("signChoice",fci.getSignScheme().name());
				pp.putAttribute("rsaEncryptionChoice",fci.getRSAEncryptionScheme());
				pp.putAttribute("httpRequestReceipt",fci.getRequestReceipt().toString());
				pp.putAttribute("httpReturnReceiptURL",fci.getReturnReceiptUrl());
				pp.putAttribute("httpCompressionChoice",fci.getCompressionChoice().toString());
				pp.putAttribute("httpCanCompress",fci.getCompress()?"true":"false");
				ICredential cred = fci.getRemoteServerIdentity();
				if (cred != null) {
					pp.putAttribute("SSLServerCredentialName",cred.getName());
				}
				cred = fci.getAuthenticationIdentity();
				// The client authentication credential of AS2 over HTTPS is queued in mPreCreds
				// under the current participant.
				if ( cred != null ) {
					pp.putAttribute("authenticationCredentialName",cred.getName());
					addPreCred(getParty(context),cred);
				}
				pp.putAttribute("disableSessionCache",fci.isSessionCacheDisabled()?"true":"false");
				pp.putAttribute("cipherGrade",fci.getCipherGrade().toString());
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/HttpsTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.HTTPS);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmHttpsTransport fci = (OmHttpsTransport) it.next();
				pp.putAttribute("host",fci.getHost());
				pp.putAttribute("port",fci.getPort());
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("useHTTPBasicAuthentication",fci.getUserHttpBasicAuthentication()?"true":"false");
				pp.putAttribute("realm",fci.getRealm());
				IUser u = fci.getTrustedUser();
				if (u != null) pp.putAttribute("authuser",u.getDisplayName());
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				pp.putAttribute("socketTimeout",Long.toString(fci.getSocketTimeout()));
				pp.putAttribute("pgpSign",fci.getPgpSign()?"true":"false");
				pp.putAttribute("pgpEncrypt",fci.getPgpEnc()?"true":"false");
				pp.putAttribute("pgpCompress",fci.getPgpCompress()?"true":"false");
				pp.putAttribute("pgpCompressAlgo",fci.getPgpCompressionAlgo().toString());
				pp.putAttribute("pgpAsciiArmour",fci.getPgpAsciiArmor()?"true":"false");
				pp.putAttribute("gisbNaesbPackage",fci.getGisbNaesb()?"true":"false");
				pp.putAttribute("gisbNaesbVersion",fci.getGisbVersion().toString());
				pp.putAttribute("gisbReceiptSignature",fci.getGisbReceiptSign()?"true":"false");
				pp.putAttribute("CAQHPackageType",fci.getCaqhPackageType().toString());
				pp.putAttribute("CAQHPackage",fci.getCaqhPackage()?"true":"false");
				ICredential cred = fci.getHostIdentity();
				cred = fci.getRemoteServerIdentity();
				if (cred != null) {
					pp.putAttribute("SSLServerCredentialName",cred.getName());
				}
				pp.putAttribute("disableSessionCache",fci.isSessionCacheDisabled()?"true":"false");
				pp.putAttribute("cipherGrade",fci.getCipherGrade().toString());
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/HttpsCATransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.HTTPSCA);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmHttpsTransport fci = (OmHttpsTransport) it.next();
				pp.putAttribute("host",fci.getHost());
				pp.putAttribute("port",fci.getPort());
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("useHTTPBasicAuthentication",fci.getUserHttpBasicAuthentication()?"true":"false");
				pp.putAttribute("realm",fci.getRealm());
				IUser u = fci.getTrustedUser();
				if (u != null) pp.putAttribute("authuser",u.getDisplayName());
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				pp.putAttribute("socketTimeout",Long.toString(fci.getSocketTimeout()));
				// For the HTTPS CA variant, both the host's server identity and the client
				// authentication credential are queued in mPreCreds under the current participant.
				ICredential cred = fci.getHostIdentity();
				if ( cred != null ) {
					pp.putAttribute("hostHttpsServerIdentityId",cred.getName());
					addPreCred(getParty(context),cred);
				}
				cred = fci.getRemoteServerIdentity();
				if (cred != null) {
					pp.putAttribute("SSLServerCredentialName",cred.getName());
				}
				cred = fci.getAuthenticationIdentity();
				if ( cred != null ) {
					pp.putAttribute("authenticationCredentialName",cred.getName());
					addPreCred(getParty(context),cred);
				}
				pp.putAttribute("disableSessionCache",fci.isSessionCacheDisabled()?"true":"false");
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/SmtpTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.SMTP);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmSmtpTransport fci = (OmSmtpTransport) it.next();
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				// SMTP transports export the POP3 server, polling interval, receipt, subject,
				// signing, encryption and encoding settings.
				pp.putAttribute("smtpPopServer",fci.getPop3());
				pp.putAttribute("pollingIntervalForSmtp",Long.toString(fci.getPollingInterval()));
				BCSmtpConstant c = fci.getRequestReceipt();
				if (c != null) pp.putAttribute("SmtpRequestReceipt",c.toString());
				pp.putAttribute("smtpIsNRRequired",fci.getNRRequired()?"true":"false");
				pp.putAttribute("SmtpSubject",fci.getSubject());
				pp.putAttribute("SmtpCanEncrypt",fci.getEncrypt()?"true":"false");
				pp.putAttribute("SmtpCanSendAttachment",fci.getSendAttachment()?"true":"false");
				pp.putAttribute("SmtpReceiptTimeout",Long.toString(fci.getReceiptTimeout()));
				pp.putAttribute("SmtpCanUseFilenameAsSubject",fci.getUseFilenameAsSubject()?"true":"false");
				pp.putAttribute("SmtpCanSign",fci.getSign()?"true":"false");
				pp.putAttribute("signChoice",fci.getSignScheme().name());
				pp.putAttribute("rsaEncryptionChoice",fci.getRSAEncryptionScheme());
				pp.putAttribute("SmtpCanBase64Encode",fci.getBase64Encode()?"true":"false");
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/AS1EmailTransport") ) {
			Iterator it;
			if (xpath.isFirst()) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.AS1_EMAIL);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if (it != null && it.hasNext()) {
				OmAS1Transport fci = (OmAS1Transport) it.next();
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				pp.putAttribute("smtpPopServer",fci.getPop3());
				pp.putAttribute("pollingIntervalForSmtp",Long.toString(fci.getPollingInterval()));
				pp.putAttribute("SmtpRequestReceipt",fci.getRequestReceipt().toString());
				pp.putAttribute("smtpIsNRRequired",fci.getNRRequired()?"true":"false");
				pp.putAttribute("SmtpSubject",fci.getSubject());
				pp.putAttribute("SmtpCanEncrypt",fci.getEncrypt()?"true":"false");
				pp.putAttribute("SmtpCanSendAttachment",fci.getSendAttachment()?"true":"false");
				pp.putAttribute("SmtpReceiptTimeout",Long.toString(fci.getReceiptTimeout()));
				pp.putAttribute("SmtpCanUseFilenameAsSubject",fci.getUseFilenameAsSubject()?"true":"false");
				pp.putAttribute("SmtpCanSign",fci.getSign()?"true":"false");
				pp.putAttribute("signChoice",fci.getSignScheme().name());
				pp.putAttribute("rsaEncryptionChoice",fci.getRSAEncryptionScheme());
				pp.putAttribute("SmtpCanBase64Encode",fci.getBase64Encode()?"true":"false");
				pp.putAttribute("SmtpCanCompress",fci.canCompress()?"true":"false");
				pp.putAttribute("SmtpCompressionChoice",fci.getCompressionChoice().toString());
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/SshFtpTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.SSHFTP);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmSshFtpTransport fci = (OmSshFtpTransport) it.next();
				// SSH FTP transports carry the authentication mode and the preferred cipher,
				// digest and compression, besides the usual FTP-style settings.
				pp.putAttribute("authMode",fci.getAuthenticationMode().toString());
				pp.putAttribute("username",fci.getUsername());
				pp.putAttribute("password",MiscUtil.encodeClearText(fci.getPassword()));
				ICredential cred = fci.getRemoteServerIdentity();
				if (cred != null) {
					pp.putAttribute("SSHServerCredentialName",cred.getName());
				}
				cred = fci.getAuthenticationIdentity();
				if (cred != null) {
					pp.putAttribute("authenticationCredentialName",cred.getName());
				}
				pp.putAttribute("cipher",fci.getPreferredCipher().toString());
				pp.putAttribute("digest",fci.getPreferredDigest().toString());
				pp.putAttribute("compression",fci.getPreferredCompression().toString());
				BCIOMaskOption mo = fci.getMaskOption();
				if ( mo != null ) pp.putAttribute("maskOption",mo.toString());
				pp.putAttribute("SshFtpMaskProperties",fci.getMaskProperties());
				OmUploadedFile ul = fci.getFile();
				if (ul != null) {
					pp.putAttribute("_file",ul.getGUID());
					addPreFile(getParty(context),ul);
				}
				ul = (OmUploadedFile) fci.getScriptsFile();
				if ( ul != null ) pp.putAttribute("FtpScriptsFile",ul.getName());
				pp.putAttribute("StartTime",Long.toString(fci.getStartTime()));
				pp.putAttribute("EndTime",Long.toString(fci.getEndTime()));
				pp.putAttribute("FtpGetPollingInterval",Long.toString(fci.getPollingInterval()));
				pp.putAttribute("FtpGetIfFileDeleteOk",fci.getDeleteRemoteFile()?"true":"false");
				pp.putAttribute("IncludeFileFullPath",fci.getFullFilePath()?"true":"false");
				pp.putAttribute("retryCount",Long.toString(fci.getRetryCount()));
				pp.putAttribute("retryInterval",Long.toString(fci.getRetryInterval()));
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/JmsTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.JMS);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmJmsTransport fci = (OmJmsTransport) it.next();
				// JMS settings are exported as plain attributes. Only the two passwords are
				// encoded.
				pp.putAttribute("queueConnFactory",fci.getQueueConnFactory());
				pp.putAttribute("jndiContextFactory",fci.getJndiContextFactory());
				pp.putAttribute("topicConnFactory",fci.getTopicConnFactory());
				pp.putAttribute("jndiName",fci.getJndiName());
				pp.putAttribute("jmsUserName",fci.getJmsUsername());
				pp.putAttribute("jndiContextURL",fci.getJndiContextUrl());
				pp.putAttribute("jndiPassword",MiscUtil.encodeClearText(fci.getJndiPassword()));
				pp.putAttribute("jmsPassword",MiscUtil.encodeClearText(fci.getJmsPassword()));
				pp.putAttribute("reconnectDuration",Integer.toString(fci.getReconnectMaxDuration()));
				pp.putAttribute("useSSL",fci.isUseSSL()?"true":"false");
				pp.putAttribute("verifyHost",fci.isVerifyHost()?"true":"false");
				ICertificateCredential cred = fci.getRemoteServerIdentity();
				if (cred != null)
					pp.putAttribute("SSLServerCredentialName",cred.getName());
				pp.putAttribute("expectedHost",fci.getExpectedHost());
				pp.putAttribute("strongCipherOnly",fci.isStrongCiphersOnly()?"true":"false");
				pp.putAttribute("useTrace",fci.isTrace()?"true":"false");
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches(prepath+"/TibrvTransport") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				it = OmUtil.getTransportTypeAsIterator(trs,BCTransportType.TIBRV);
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmTibrvTransport fci = (OmTibrvTransport) it.next();
				pp.putAttribute("qos",fci.getQos().toString());
				pp.putAttribute("service",fci.getService());
				pp.putAttribute("network",fci.getNetwork());
				pp.putAttribute("daemonHost",fci.getDaemonHost());
				pp.putAttribute("daemonPort",fci.getDaemonPort());
				String[] ss = fci.getSubjects();
				// Subjects are joined with commas; for example {a, b, c} becomes "a,b,c". The
				// first subject is also written alone as the subject attribute.
				if ( ss != null ) {
					StringBuffer ts = new StringBuffer();
					for ( int i=0; i<ss.length; i++ ) {
						ts.append(ss[i]).append(i==ss.length-1?"":",");
					}
					pp.putAttribute("subjects",ts.toString());
				}
				pp.putAttribute("cmName",fci.getCmName());
				pp.putAttribute("cmLedgerFile",fci.getCmLedger());
				pp.putAttribute("cmLedgerFileDir",fci.getCmLedgerFileDir());
				pp.putAttribute("cmqSchedulerWeight",Long.toString(fci.getCmqSchedulerWeight()));
				pp.putAttribute("cmqSchedulerHeartBeat",Long.toString(fci.getCmqSchedulerHeartbeat()));
				pp.putAttribute("cmqSchedulerActivation",Long.toString(fci.getCmqSchedulerActivation()));
				pp.putAttribute("cmqWorkerTasks",Long.toString(fci.getCmqWorkerTasks()));
				pp.putAttribute("cmqWorkerWeight",Long.toString(fci.getCmqWorkerWeight()));
				if ( ss != null && ss.length > 0 ) pp.putAttribute("subject",ss[0]);
				pp.putAttribute("cmPreReqs",fci.getCmPrereqs());
				ci = fci;
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		// ci is null when no transport type matched or the iterator was exhausted. In both cases
		// the element goes.
		if ( ci == null ) {
			pp.setDelete(true);
			return;
		}
		pp.putAttribute("_id",ci.getName());
		pp.putAttribute("desc",ci.getDescription());
		pp.putAttribute("URL",ci.getUrl());
		pp.putAttribute("_type",ci.getFlavor().toString());
		pp.putAttribute("direction",ci.getFlow().toString());
		pp.putAttribute("prefix",ci.getProtocolPrefix());
		pp.putAttribute("isEnabled",ci.isEnabled()?"true":"false");
		// _ep names the owning enabled protocol when the transport belongs to one.
		Object pt = ci.getParent();
		if ( pt instanceof IEnabledProtocol ) {
			pp.putAttribute("_ep",((IEnabledProtocol) pt).getName());
		}
	}

	private void populatePresavedResources(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if ( ! xpath.matchesOrWithin("//BC.Participant/PresavedResources") ) return;
		// Writes the uploaded files queued for this participant. Reference files carry only their
		// URL, and the others also carry their content as Base64.
		if ( xpath.matches("//FileResources/UploadedFile") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				Map m = (Map) mPreFiles.get(getParty(context).getName());
				it = m == null ? null : m.values().iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				OmUploadedFile ul = (OmUploadedFile) it.next();
				pp.putAttribute("_id",ul.getGUID());
				pp.putAttribute("url",ul.getUrl());
				boolean ref = ul.isReference();
				pp.putAttribute("isReference",ref?"true":"false");
				if ( !ref ) {
					pp.putAttribute("content",IXUtils.getBase64String(ul),true);
				}
				pp.setMoreOfThis(1);
			}
			else {
				// Once every file is written, the participant's entry is removed, so later
				// participants do not repeat its files.
				mPreFiles.remove(getParty(context).getName());
				pp.setDelete(true);
			}
		}
		if ( xpath.matches("//CounterPartyResources") ) {
			// CounterPartyResources closes the participant: progress is logged, and the state of
			// the previous participant position is released.
			String msg = "Exported participant #"+(++mPartyPos)+" of "+mParties.length+
			": "+getParty(context).getName()+".";
			mTrace.info(msg);
			mLogger.addLog(msg);
			// Uses i-1, so at participant 3 the context, and the mPartners entry, of participant 2
			// are dropped. The current participant stays registered for the CounterParty elements
			// below.
			int i = xpath.getElementOrder("BC.Participant");
			context.clearLocations("BC.Participant["+(i-1)+"]");
			mAgreements.clear(); // clear per-party agreements
			Integer p = new Integer(i-1);
			mPartners.remove(p);
		}
		else if ( xpath.matches("//CounterPartyResources/CounterParty") ) {
			Iterator it;
			if ( xpath.isFirst() ) {
				// The queue is copied and cleared, so agreements of the next participant start
				// from an empty list while this iterator continues over the copy.
				Vector ecps = (Vector) mECP.clone();
				mECP.clear();
				it = ecps.iterator();
				context.setObject(it);
			}
			else
				it = (Iterator) context.getObject();
			if ( it != null && it.hasNext() ) {
				IParticipant ecp = (IParticipant) it.next();
				pp.putAttribute("_id",ecp.getName());
				context.putForLocation("",ecp);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//CounterPartyResources/CounterParty/Credentials/*") ) {
			IParticipant ecp = (IParticipant) context.getForLocation("CounterParty");
			if ( ecp != null ) {
				// Counterparty credentials come from the map queued in mPreCreds. When nothing was
				// queued, the map is null and populateCredentials falls back to all of the
				// counterparty's credentials.
				populateCredentials(pp,xpath,"//CounterParty",context,
						ecp,(Map)mPreCreds.get(ecp.getName()));
			}
			else
				pp.setDelete(true);
		}
		else if ( xpath.matches("//CounterPartyResources/CounterParty/Transports") ) {
			IParticipant ecp = (IParticipant) context.getForLocation("CounterParty");
			if ( ecp != null ) {
				// Hands the counterparty's queued transports to the Transports children. Without
				// queued transports the children are deleted.
				Map eps = (Map) mPreTrans.get(ecp.getName());
				context.putForLocation("/*",eps);
			}
		}
		else if ( xpath.matches("//CounterPartyResources/CounterParty/Transports/*") ) {
			Map m = (Map) context.getForLocation(null);
			if ( m == null ) {
				pp.setDelete(true);
				return;
			}
			populateTransports(pp,xpath,"//CounterParty/Transports",context,m);
		}
	}

	/**
	 * Writes a property's name, string value and _xptr. A non-null _xptr marks a file-valued
	 * property, whose uploaded file is queued in mPreFiles for the current participant.
	 */
	private void setProps(ProcessedParticle pp, OmPropertyValue pv, IContextHolder context) {
		pp.putAttribute("_id",   pv.getName());
		pp.putAttribute("value", pv.getStringValue());
		String xptr = pv.toXptr();
		pp.putAttribute("_xptr", xptr);
		if ( xptr != null ) {
			OmUploadedFile ul = (OmUploadedFile) pv.getValue();
			addPreFile(getParty(context),ul);
		}
	}

	/**
	 * Import counterpart of provideObjectProperty. Each receive method returns unless the
	 * element's path lies in its own subtree.
	 */
	public void receivedObjectProperty(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		startImport(pp,xpath,context,obi);
		receivePresavedResources(pp,xpath,context,obi);
		receiveParticipant(pp,xpath,context,obi);
		receiveCredentials(pp,xpath,context,obi);
		receiveDomainIds(pp,xpath,context,obi);
		receiveLocations(pp,xpath,context,obi);
		receiveProtocols(pp,xpath,context,obi);
		receiveBizAgreements(pp,xpath,context,obi);
	}

	private void startImport(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( xpath.matches("//BC.PProfile") ) {
			String quant = pp.getAttribute("quantity");
			if ( quant != null ) mTotalPackage = Integer.parseInt(quant);
			String detail = mTotalPackage == 0 ? "" :
				"with "+mTotalPackage+" elements";
			String msg = "Receiving participant component "+detail+"...";
			mTrace.info(msg);
			mLogger.addLog(msg);
			// Switches on the key store's ignore-validity flag for the whole import.
			// completedComponentImport switches it off again.
			mRepo.getKeyStore().setIgnoreValidity(true);
			// For each installed plugin, the version reports must be stored before the descriptor
			// is built, because the ControllerDescriptor constructor reads them through
			// getVersionReports.
			Iterator i = mRepo.getOperationStore().getPlugins().values().iterator();
			while ( i.hasNext() ) {
				IPluginInfo pi = (IPluginInfo) i.next();
				mPluginReports.put(pi.getName(),SmartMigUtils.getVersionReports(pi,obi));
				ControllerDescriptor cd = new ControllerDescriptor(
						SmartMigUtils.getMigrationController(pi),pi);
				mPluginMigrators.put(pi.getName(),cd);
			}
		}
	}

	private void receivePresavedResources(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( !xpath.matchesOrWithin("//BC.Participant/PresavedResources") ) return;
		OmUploadedFileCatalog cat = (OmUploadedFileCatalog)
		mRepo.getCommonStore().getUploadedFileCatalog();
		if ( xpath.matches("//BC.Participant/PresavedResources/FileResources/UploadedFile") ) {
			// An incoming file is matched by GUID. An existing file keeps its URL and content and
			// only takes the reference flag, while a new file also takes the URL and, unless it is
			// a reference, its decompressed content.
			String guid = pp.getAttribute("_id");
			if ( guid == null ) return;
			OmUploadedFile ul = (OmUploadedFile) cat.getUploadedFileByGUID(guid);
			boolean ref = "true".equalsIgnoreCase(pp.getAttribute("isReference"));
			String con = pp.getAttribute("content");
			String url = pp.getAttribute("url");
			if ( ul == null ) {
				ul = (OmUploadedFile) cat.addUploadedFile();
				ul.setGUID(guid);
				ul.setUrl(url);
				if ( !ref ) ul.setContent(CompressionUtil.fromCompressedBase64(con));
			}
			ul.setReference(ref);
		}
		if ( xpath.matches("//BC.Participant/PresavedResources/CounterPartyResources/CounterParty") ) {
			String name = pp.getAttribute("_id");
			IPProfileStore store = mRepo.getPProfileStore();
			// The named counterparty is locked for edit and becomes mICP. Its credentials below
			// are attached to it, and a failure to lock aborts the import with a runtime
			// exception.
			try {
				mICP = (IParticipant)
				store.lockForEdit(store.getProfileByName(name));
			} catch (Exception e) {
				throw new BCRuntimeException("Unable to lock profile store for updating: "+e.getMessage());
			}
		}
		if ( xpath.matches("//BC.Participant/PresavedResources/CounterPartyResources/CounterParty/Credentials/*") ) {
			receiveCredentials(pp,xpath,context,mICP,
					"//CounterPartyResources/CounterParty",obi);
		}
	}

	private void receiveCredentials(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		receiveCredentials(pp,xpath,context,mIP,"//BC.Participant",obi);
	}

	/**
	 * Adds a credential to the key store and attaches it to party. Key material arrives compressed
	 * and Base64 encoded, and passwords and secrets are decoded with MiscUtil.decodeSecret. Import
	 * problems with key material are logged and skipped so the import can continue.
	 */
	private void receiveCredentials(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, IParticipant party, String prepath, ObjectIX obi) {
		if ( !xpath.matchesOrWithin(prepath+"/Credentials") ) return;
		if ( party == null ) return;
		String id = pp.getAttribute("_id");
		ICredential cred = party.getCredentialByName(id);
		// An element without _id is ignored. A credential the party already holds under that name
		// is kept unchanged.
		if ( id == null || cred != null ) return;
		IKeyStore ks = mRepo.getKeyStore();
		if ( xpath.matches(prepath+"/Credentials/PrivateKeyCredential") ) {
			String p = pp.getAttribute("password");
			byte[] content = CompressionUtil.
			fromCompressedBase64(pp.getAttribute("content"));
			// Content that cannot be decoded skips this credential and leaves the rest of the
			// import running.
			if (content==null) {
				String msg = "No content for credential '"+id+"', skipping its import...";
				mTrace.debug(msg);
				mLogger.addLog(msg);
				return;
			}
			try {
				cred =
					ks.addPrivateKeyCredential(id,new
							ByteArrayInputStream(content),
							MiscUtil.decodeSecret(p));
			} catch ( Exception e ) {
				String msg = "Private key '"+id+"' import for participant '"+mIP.getName()+
				"' was unsuccessful, the import process continues...";
				mTrace.warn(msg);
				mLogger.addLog(msg);
				mTrace.error(e.getMessage());
				return;
			}
		}
		else if ( xpath.matches(prepath+"/Credentials/SshPrivateKeyCredential") ) {
			String p = pp.getAttribute("password");
			byte[] content = CompressionUtil.
			fromCompressedBase64(pp.getAttribute("content"));
			if (content==null) {
				String msg = "No content for credential '"+id+"', skipping its import...";
				mTrace.debug(msg);
				mLogger.addLog(msg);
				return;
			}
			try {
				cred =
					ks.addSshPrivateKeyCredential(id,
							new ByteArrayInputStream(content),
							MiscUtil.decodeSecret(p));
			} catch ( Exception e ) {
				String msg = "Ssh Private key '"+id+"' import for participant '"+mIP.getName()+
				"' was unsuccessful, the import process continues...";
				mTrace.warn(msg);
				mLogger.addLog(msg);
				mTrace.error(e.getMessage());
				return;
			}
		}
		else if ( xpath.matches(prepath+"/Credentials/SshPublicKeyCredential") ) {
			byte[] content = CompressionUtil.
			fromCompressedBase64(pp.getAttribute("content"));
			if (content==null) {
				mTrace.warn("No content for credential '"+id+"', skipping its import...");
				return;
			}
			try {
				cred =
					ks.addSshPublicKeyCredential(id,
							new ByteArrayInputStream(content));
			} catch ( Exception e ) {
				String msg = "Ssh Public Key '"+id+"' import for participant '"+mIP.getName()+
				"' was unsuccessful, the import process continues...";
				mTrace.warn(msg);
				mLogger.addLog(msg);
				mTrace.error(e.getMessage());
				return;
			}
		}
		else if ( xpath.matches(prepath+"/Credentials/CertificateCredential") ) {
			byte[] content = CompressionUtil.
			fromCompressedBase64(pp.getAttribute("content"));
			if (content==null) {
				mTrace.warn("No content for credential '"+id+"', skipping its import...");
				return;
			}
			try {
				cred =
					ks.addCertificateCredential(id,
							new ByteArrayInputStream(content));
			} catch ( Exception e ) {
				String msg = "Certificate '"+id+"' import for participant '"+mIP.getName()+
				"' was unsuccessful, the import process continues...";
				mTrace.warn(msg);
				mLogger.addLog(msg);
				mTrace.error(e.getMessage());
				return;
			}
		}
		else if ( xpath.matches(prepath+"/Credentials/PasswordCredential") ) {
			String username = pp.getAttribute("username");
			String p = pp.getAttribute("password");
			// Password and shared secret credentials need no content, so they are added directly
			// from their attributes.
			cred = ks.addPasswordCredential(id,username,MiscUtil.decodeSecret(p));
		}
		else if ( xpath.matches(prepath+"/Credentials/SharedSecretCredential") ) {
			String s = pp.getAttribute("secret");
			cred = ks.addSharedSecretCredential(id,MiscUtil.decodeSecret(s));
		}
		else
			return;
		// cred is only null here if the key store returned no object; nothing is attached in that
		// case.
		if ( cred == null ) return;
		cred.setUrl(pp.getAttribute("url"));
		String shn = pp.getAttribute("shadowId");
		String sht = pp.getAttribute("shadowTime");
		// Shadow data is held until adjustCreds runs at the Agreements element, when the
		// participant's credentials have been received.
		if(shn != null && sht != null) {
			mRecCreds.put(cred, new RecCred(shn, Long.parseLong(sht)));
		}
		party.attachCredential(cred);
	}

	private void receiveParticipant(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( xpath.matches("//BC.Participant") ) {
			// Each participant starts from an empty context, so values stored for the previous
			// participant cannot leak into this one.
			context.clearLocations();
			// Applies pending changes every 50 participants, that is, before the 51st, 101st and
			// so on are processed.
			if ( mTotalImp > 0 && mTotalImp % 50 == 0 ) {
				mRepo.apply(true);
			}
			String name = pp.getAttribute("_id");
			String cat = pp.getAttribute("category");
			IPProfileStore store = mRepo.getPProfileStore();
			IParticipant party = store.getProfileByName(name);
			// A missing profile is created according to its category: HOST gives a host, GS a
			// gateway server, and anything else a partner.
			if (party == null) {
				boolean ishost = BCParticipantCategory.HOST ==
					BCParticipantCategory.fromString(cat);
				boolean isgs = BCParticipantCategory.GS ==
					BCParticipantCategory.fromString(cat);
				party = ishost ? store.addHostProfile(name,false) :
					isgs ? store.addGatewayServerProfile(name) :
						store.addPartnerProfile(name);
			} else {
				// An existing profile is locked for edit only when its category string matches the
				// incoming one. Otherwise the store's instance is updated as it was returned.
				if ( party.getFlavor().toString().equals(cat) ) {
					try {
						party = (IParticipant)store.lockForEdit(party);
					} catch (Exception e) {
						throw new BCRuntimeException("Unable to lock profile store for updating: "+e.getMessage());
					}
				}
			}
			// Boolean.valueOf yields false for a missing attribute, so absent flags switch the
			// setting off.
			party.setActive(Boolean.valueOf(pp.getAttribute("isActive")));
			party.setTemplate(Boolean.valueOf(pp.getAttribute("isTemplate")));
			party.setHubHost(Boolean.valueOf(pp.getAttribute("isDual")));
			party.setProxyUsed(Boolean.valueOf(pp.getAttribute("isProxyUsed")));
			IServerInfo si = mRepo.getSystemStore().getServerInfo();
			// Proxies are resolved by name in the server info. An unknown or absent name yields
			// whatever getProxyInfoByName returns for it.
			party.setPreferredHttpProxy(si.getProxyInfoByName(pp.getAttribute("_httpProxy")));
			party.setPreferredFtpProxy(si.getProxyInfoByName(pp.getAttribute("_ftpProxy")));
			party.setPreferredSmtpProxy(si.getProxyInfoByName(pp.getAttribute("_smtpProxy")));
			mTotalImp++;
			String msg = mTotalPackage != 0 ? 	"Processing participant #"+mTotalImp+" " +
			"of "+mTotalPackage+": '"+party.getName()+"'" :
				"Processing participant '"+party.getName()+"'";
			mTrace.info(msg);
			mLogger.addLog(msg);
			// Makes the profile the target of every nested element that follows.
			mIP = party;
		}
	}

	private void receiveDomainIds(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( xpath.matches("//BC.Participant/DomainIds/DomainId") ) {
			IPProfileStore pstore = mRepo.getPProfileStore();
			String id = pp.getAttribute("_id");
			String domain = pp.getAttribute("domain");
			String domid = pp.getAttribute("domId");
			if (domain == null) return;
			IDomainType dt = pstore.getDomainTypeCatalog().
			getDomainTypeByName(domain);
			IDomainId did = null;
			// A newly created domain type cannot yet have an identity, so the lookup is needed
			// only when the type exists. A matching identity, same domain and same value, is kept
			// as it is.
			if (dt == null) {
				dt = pstore.getDomainTypeCatalog().addDomainType(domain);
			} else {
				did = mIP.getDomainIdByName(domain,domid);
			}
			if (did == null) {
				try {
					did = mIP.addDomainId(dt,domid);
					// The new identity is renamed to the exported _id. A failure is logged and the
					// import continues without it.
					did.rename(id);
				}
				catch ( Exception e ) {
					String msg =
					"Failed to add domain ID for participant '"+mIP.getName()+
					"': "+e.getMessage();
					mTrace.info(msg);
					mLogger.addLog(msg);
				}
			}
		}
	}

	private void receiveLocations(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( xpath.matches("//BC.Participant/Locations/Location") ) {
			String id = pp.getAttribute("_id");
			String addr1 = pp.getAttribute("addr1");
			String addr2 = pp.getAttribute("addr2");
			String addr3 = pp.getAttribute("addr3");
			String city = pp.getAttribute("city");
			String state = pp.getAttribute("state");
			String zip = pp.getAttribute("zip");
			String cty = pp.getAttribute("country");
			String email = pp.getAttribute("email");
			String fax = pp.getAttribute("fax");
			String phone = pp.getAttribute("phone");
			String sc = pp.getAttribute("support");
			String lc= pp.getAttribute("legal");
			String u = pp.getAttribute("webUrl");
			if (id == null) return;
			// Holds the support name at index 0 and the legal name at index 1 for the Contact
			// children.
			String[] conts = new String[] {sc,lc};
			IBizLocation loc = mIP.getLocationByName(id);
			// A location with the same name is reused and overwritten with the incoming address
			// data.
			if (loc == null) {
				loc = mIP.addLocation(id);
			}
			loc.setAddr3(addr3);
			loc.setAddr2(addr2);
			loc.setAddr1(addr1);
			loc.setCity(city);
			loc.setState(state);
			loc.setZip(zip);
			loc.setCountry(cty);
			loc.setEmail(email);
			loc.setFax(fax);
			loc.setPhone(phone);
			loc.setWebUrl(u);
			// Stores the location for its contacts and, under the Contacts/Contact path, the two
			// role names.
			context.putForLocation("",loc);
			context.putForLocation("/Contacts/Contact",conts);
		}
		else if ( xpath.matches("//Locations/Location/Contacts/Contact") ) {
			String id = pp.getAttribute("_id");
			IBizLocation loc = (IBizLocation) context.getForLocation("Location");
			if ( id == null || loc == null ) return;
			String sc= ((String[]) context.getForLocation(null))[0];
			String lc= ((String[]) context.getForLocation(null))[1];
			String fn = pp.getAttribute("fname");
			String ln = pp.getAttribute("lname");
			String email = pp.getAttribute("email");
			String fax = pp.getAttribute("fax");
			String pager = pp.getAttribute("pager");
			String phone = pp.getAttribute("phone");
			String t = pp.getAttribute("category");
			IBizContact c = null;
			if ( c == null ) {
				c = loc.addContact(fn,ln,
						BCBizContactType.fromString(t));
			}
			c.setEmail(email);
			c.setFax(fax);
			c.setPager(pager);
			c.setPhone(phone);
			// Contacts are always added, never matched. A contact named both support and legal
			// becomes only the support contact.
			if ( ObjectUtils.equals(sc,id) ) {
				loc.setSupportContact(c);
			}
			else if ( ObjectUtils.equals(lc,id) ) {
				loc.setLegalContact(c);
			}
		}
	}

	private void receiveProtocols(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( xpath.matches("//BC.Participant/Protocols/Protocol") ) {
			IPProfileStore store = mRepo.getPProfileStore();
			String id = pp.getAttribute("_id");
			IProtocolGrammar pg =
				store.getRepository().
				getOperationStore().
				getGrammarByName(id);
			// Protocols whose grammar is not installed are skipped, together with their
			// properties.
			if ( pg == null ) return;
			boolean skip = false;
			OmEnabledProtocol ep;
			// An enabled protocol that already exists on a persistent participant keeps its
			// settings. It is still stored in the context, so its role bindings and public
			// transports are received, but its attributes and property targets are skipped, and
			// its Property elements then find nothing.
			if ( (ep = (OmEnabledProtocol) mIP.getEnabledProtocolByName(id)) != null) {
				if ( mIP.isPersistent() ) {
					skip = true;
				}
			}
			else
				ep = (OmEnabledProtocol) mIP.addEnabledProtocol(pg);
			context.putForLocation("",ep);
			if ( skip ) return;
			OmParticipant om = (OmParticipant) mIP;
			String desc = pp.getAttribute("desc");
			String as2 = pp.getAttribute("_as2Id");
			String did = pp.getAttribute("_domId");
			String email = pp.getAttribute("_emailMonikers");
			String pcc = pp.getAttribute("_pcc");
			String scc = pp.getAttribute("_scc");
			// Classification and supply chain codes are looked up by name and created when
			// missing. A failed creation of a classification code leaves it null on the protocol.
			if ( pcc != null ) {
				IPartnerCCode obj = store.getPartnerCCodeCatalog().
				getPartnerClassificationCodeByName(pcc);
				if ( obj == null ) {
					try {
						obj = store.getPartnerCCodeCatalog().
						addPartnerClassificationCode(pcc);
					} catch ( Exception e ) {}
				}
				ep.setPartnerClassificationCode(obj);
			}
			if ( scc != null ) {
				ISupplyCCode obj = store.getSupplyCCodeCatalog().
				getSupplyChainCodeByName(scc);
				if ( obj == null )
					obj = store.getSupplyCCodeCatalog().addSupplyChainCode(scc);
				ep.setSupplyChainCode(obj);
			}
			if ( as2 != null ) {
				ep.setDefaultAS2DomainId(om.getDomainIdByName(as2));
			}
			if ( did != null ) {
				ep.setDefaultDomainId(om.getDomainIdByName(did));
			}
			ep.setDescription(desc);
			ep.setInboundEmailMonikers(email);
			ep.setActive(true);
			IPluginInfo pi = pg.getPlugin();
			// The plugin's controller is used only when it asked for protocol property migration
			// for this grammar; otherwise mc becomes null. mPluginMigrators must hold the plugin,
			// or the lookup yields null and the call throws.
			IMigrationController mc = getMigController(pi);
			mc = mc == null ? null : mPluginMigrators.get(pi.getName()).
			isWantPP(ep.getName()) ? mc : null;
			// Both property paths receive {fragment, controller or null, protocol name}. The
			// Property branch reads the fragment at index 0, the controller at index 1 and the
			// name at index 2.
			context.putForLocation("//hostProtocolBindingDefs/Property",
					new Object[]{ep.getHostPropertiesFrag(),mc,ep.getName()});
			context.putForLocation("//protocolBindingDefs/Property",
					new Object[]{ep.getPartnerPropertiesFrag(),mc,ep.getName()});
			OmSchdTransmissionsInfo f = (OmSchdTransmissionsInfo) ep.
			getSchdTransmissionsInfo();
			if ( f != null ) {
				// Scheduled properties get {fragment, null}. With no controller, the Property
				// branch never reads the missing third slot.
				mSTI = f;
				context.putForLocation("//ScheduledTransmission/Property",
						new Object[]{f.getFrag(),null});
			}
		}
		else if (xpath.matches("//BC.Participant/Protocols/Protocol/Properties/*/Property")) {
			// A controller may take over a property and list other property names that get the
			// same value. For example, if it returns handled with the list [A, B], A and B each
			// receive value and _xptr, and the incoming property itself is set only if it is
			// listed. Without a controller, or when the controller declines, the property of the
			// same name is set.
			Object[] ops = (Object[]) context.getForLocation(null);
			if (ops == null) return;
			OmXmlFrag frag = (OmXmlFrag) ops[0];
			IMigrationController mc = (IMigrationController) ops[1];
			String id = pp.getAttribute("_id");
			String value = pp.getAttribute("value");
			String xptr = pp.getAttribute("_xptr");
			OmPropertyValue vv = (OmPropertyValue) frag.getValueByName(id);
			boolean handled = false;
			if ( mc != null ) {
				LinkedList<String> list = new LinkedList<String>();
				handled = mc.processProtocolProperty((String)ops[2],vv,id,value,xptr,list);
				if ( handled ) {
					Iterator<String> it = list.iterator();
					while ( it.hasNext() ) {
						String p = it.next();
						vv = (OmPropertyValue) frag.getValueByName(p);
						if ( vv != null ) vv.setValueFromXml(value,xptr);
					}
					// Setting ScheduledDates triggers a single resync of the last stored
					// transmission info.
					if ( "ScheduledDates".equals(id) ) resyncSchdTrans();
					return;
				}
			}
			if ( vv != null ) {
				vv.setValueFromXml(value,xptr);
				if ( "ScheduledDates".equals(id) ) resyncSchdTrans();
			}
		}
		else if ( xpath.matches("//BC.Participant/Protocols/Protocol/RoleBindings/RoleBinding") ) {
			IEnabledProtocol ep = (IEnabledProtocol) context.getForLocation("Protocol");
			if ( ep == null ) return;
			IPProfileStore store = mRepo.getPProfileStore();
			String id = pp.getAttribute("_id");
			// Missing roles are created. Failures while creating or binding a role are silently
			// ignored.
			IRole r = store.getRoleCatalog().getRoleByName(id);
			if ( r == null ) {
				try {
					r = store.getRoleCatalog().addRole(id);
				}
				catch ( Exception e ) {}
			}
			try {
				ep.addRoleBinding(r);
			} catch ( Exception e ) {}
		}
		else if ( xpath.matches("//BC.Participant/Protocols/Protocol/PublicTransports/*") ) {
			IPProfileStore store = mRepo.getPProfileStore();
			IEnabledProtocol ep = (IEnabledProtocol) context.getForLocation("Protocol");
			if ( ep == null ) return;
			// Only the exact string "true" enables the transport.
			boolean b = "true".equals(pp.getAttribute("isEnabled"));
			String id = pp.getAttribute("_id");
			String t = pp.getAttribute("_type");
			String key = pp.getAttribute("authenticationCredentialName");
			String cert = pp.getAttribute("SSLServerCredentialName");
			String certssh = pp.getAttribute("SSHServerCredentialName");
			String url = pp.getAttribute("URL");
			String scf = pp.getAttribute("_file");
			store.getRepository().getOperationStore();
			IEnabledProtocol p = ep;
			// A transport that already exists on the protocol is kept, and the incoming one is
			// dropped.
			if ( p == null || p.getTransportByName(id)!=null ) return;
			OmChannelInfo ci =
				(OmChannelInfo) p.addTransport(id,BCTransportType.fromString(t));
			String pk = null;
			String pc = null;
			String pf = null;
			// credential and file properties are resolved after all plain properties are set
			Iterator it = pp.getAttributesAsLocal().keySet().iterator();
			// Each attribute that names a property of the new channel is sorted by the property's
			// data type. Private-key, certificate and file properties only have their names
			// remembered, passwords are decoded and set, and every other value is set as text.
			while ( it.hasNext() ) {
				String s = (String) it.next();
				String v = pp.getAttribute(s);
				OmPropertyValue pv = (OmPropertyValue) ci.getPropertyByName(s);
				if ( pv == null ) continue;
				OmPropertyDefinition pd = (OmPropertyDefinition) pv.getDefinition();
				if ( BCPropertyDataType.CRED_PKEY == pd.getFlavor() ) {
					pk = s;
				}
				else
					if ( BCPropertyDataType.CRED_CERT == pd.getFlavor() ) {
						pc = s;
					}
					else
						if ( BCPropertyDataType.UPLOADED_FILE == pd.getFlavor() ) {
							pf = s;
						}
						else
							if ( BCPropertyDataType.PASSWORD == pd.getFlavor() ) {
								if ( StringUtils.isNotEmpty(v) ) {
									v = MiscUtil.decodeSecret(v);
									pv.setValue(v);
								}
							}
							else {
								ci.setProperty(s,pp.getAttribute(s));
							}
			}
			// Credential names resolve against mIP's credentials. Both the SSL and the SSH server
			// names target the one certificate-typed property, so when both are present the SSH
			// credential is set last and stays.
			if ( StringUtils.isNotEmpty(key) ) {
				OmKeyStoreItem c = (OmKeyStoreItem) mIP.getCredentialByName(key);
				if (pk != null) {
					ci.setProperty(pk,c);
				}
			}
			if ( StringUtils.isNotEmpty(cert) ) {
				OmKeyStoreItem c = (OmKeyStoreItem) mIP.getCredentialByName(cert);
				if (pc != null) {
					ci.setProperty(pc,c);
				}
			}
			if ( StringUtils.isNotEmpty(certssh) ) {
				OmKeyStoreItem c = (OmKeyStoreItem) mIP.getCredentialByName(certssh);
				if (pc != null) {
					ci.setProperty(pc,c);
				}
			}
			// The uploaded file is fetched from the catalog by the exported GUID.
			if ( StringUtils.isNotEmpty(scf) ) {
				OmUploadedFileCatalog cat = (OmUploadedFileCatalog)
				store.getRepository().
				getCommonStore().getUploadedFileCatalog();
				if ( pf != null ) {
					ci.setProperty(pf,(OmUploadedFile) cat.getUploadedFileByGUID(scf));
				}
			}
			// The enabled flag and URL are set after every property.
			ci.setEnabled(b);
			ci.setUrl(url);
		}
	}

	private void receiveBizAgreements(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		if ( ! xpath.matchesOrWithin("//BC.Participant/Agreements") ) return;
		if ( xpath.matches("//BC.Participant/Agreements") ) {
			// The Agreements element resolves the shadows of the credentials received so far,
			// looking the shadows up under mIP.
			adjustCreds(mIP);
		}
		if ( xpath.matches("//BC.Participant/Agreements/Agreement") ) {
			// Clears context entries kept below Agreements, so each agreement starts without the
			// previous binding or view.
			context.clearLocations("Agreements");
			String cp = pp.getAttribute("counterParty");
			if (cp!=null && isHost(mIP)) {
				String msg = "  Building Host's Biz Agreement with: "+cp;
				mTrace.info(msg);
				mLogger.addLog(msg);
			}
			String v = pp.getAttribute("isValid");
			String vs = pp.getAttribute("validStart");
			String ve = pp.getAttribute("validEnd");
			IPProfileStore store = mRepo.getPProfileStore();
			// The counterparty named in the agreement becomes mICP and is locked for edit. A lock
			// failure aborts the import with a runtime exception.
			try {
				mICP = (IParticipant) store.lockForEdit(store.getProfileByName(cp));
			} catch (Exception e) {
				throw new BCRuntimeException("Unable to lock profile store for updating: "+e.getMessage());
			}
			if (mICP != null) {
				IBizAgreement ba = store.getBizAgreementCatalog().
				getAgreementByParticipants(mIP,mICP);
				// A new agreement takes the exported validity and start and end times in
				// milliseconds. An existing agreement is locked and keeps its own values.
				if (ba == null) {
					ba = store.getBizAgreementCatalog().addAgreement(mIP,mICP);
					ba.setValid("true".equals(v));
					if (StringUtils.isNotEmpty(vs)) {
						ba.setValidStart(new Date(Long.parseLong(vs)));
					}
					if (StringUtils.isNotEmpty(ve)) {
						ba.setValidEnd(new Date(Long.parseLong(ve)));
					}
				} else {
					try {
						ba = (IBizAgreement)store.lockForEdit(ba);
					} catch (Exception e) {
						throw new BCRuntimeException("Unable to lock profile store for updating: "+e.getMessage());
					}
				}
				context.putForLocation("",ba);
			}
		}
		else if (xpath.matches("//BC.Participant/Agreements/Agreement/ProtocolBindings/ProtocolBinding")) {
			IPProfileStore store = mRepo.getPProfileStore();
			IBizAgreement ba = (IBizAgreement) context.getForLocation("Agreement");
			if (ba == null) {
				return;
			}
			IProtocolGrammar gm = store.getRepository().
			getOperationStore().
			getGrammarByName(pp.getAttribute("_id"));
			IProtocolBinding bd = null;
			if (gm != null) {
				// For a new binding, the grammar is first enabled on both companies of the
				// agreement, then the binding is added.
				bd = ba.getBindingByName(gm.getName());
				if (bd == null) {
					ba.getCompanyA().addEnabledProtocol(gm);
					ba.getCompanyB().addEnabledProtocol(gm);
					bd = ba.addBinding(gm);
				}
			}
			if ( bd == null ) return;
			String allowOps = pp.getAttribute("allOps");
			String nrOps = pp.getAttribute("nrOps");
			bd.setAllowAllOps("true".equals(allowOps));
			bd.setNREnabled("true".equals(nrOps));
			ControllerDescriptor cd = getControllerDescriptor(gm.getPlugin());
			// Stores {binding, descriptor, binding-view flag, operation-override flag,
			// action-override flag}. Later branches read index 2 for view properties, 3 for
			// operation overrides and 4 for action overrides.
			context.putForLocation("",new Object[]{bd,cd,cd.isWantBVP(gm.getName()),
					cd.isWantOOP(gm.getName()),cd.isWantAOP(gm.getName())});
		}
		else if (xpath.matches("//ProtocolBinding/BindingView")) {
			receiveBindingView(pp,xpath,context,obi);
		}
		else if (xpath.matches("//BindingView/Properties/*/Property")) {
			String id = pp.getAttribute("_id");
			String value = pp.getAttribute("value");
			String xptr = pp.getAttribute("_xptr");
			OmXmlFrag frag = (OmXmlFrag) context.getForLocation(null);
			if ( frag == null ) return;
			// Reads the array stored for the enclosing ProtocolBinding, which gives the binding,
			// the controller and the flags.
			Object[] obs = (Object[]) context.getForLocation("ProtocolBinding");
			IProtocolBinding pb = obs.length == 0 ? null : (IProtocolBinding) obs[0];
			ControllerDescriptor cd = obs.length == 0 ? null : (ControllerDescriptor) obs[1];
			OmPropertyValue vv = (OmPropertyValue) frag.getValueByName(id);
			boolean handled = false;
			// The controller is asked only when it wants binding-view properties for this grammar.
			// The handled-list rule matches the one used for protocol properties.
			if ( obs.length > 0 && (Boolean) obs[2] ) {
				LinkedList<String> list = new LinkedList<String>();
				handled = cd.getController().
				processBindingViewProperty(pb.getGrammar().getName(),vv,id,value,xptr,list);
				if ( handled ) {
					Iterator<String> it = list.iterator();
					while ( it.hasNext() ) {
						String p = it.next();
						vv = (OmPropertyValue) frag.getValueByName(p);
						if ( vv != null ) vv.setValueFromXml(value,xptr);
					}
					if ( "ScheduledDates".equals(id) ) resyncSchdTrans();
					return;
				}
			}
			if ( vv != null ) {
				vv.setValueFromXml(value,xptr);
				if ( "ScheduledDates".equals(id) ) resyncSchdTrans();
			}
		}
		else if ( xpath.matches("//BindingView/DocExchanges/DocExchange") ) {
			// Stores the direction as a number. The DocExchange children read it back: above zero
			// means the outbound exchange, below zero the inbound one, and zero neither.
			int dir = MiscUtil.getAsInt(pp.getAttribute("direction"),0);
			context.setObject("BindingView/DocExchanges/DocExchange",new Integer(dir));
		}
		else if ( xpath.matches("//BindingView/DocExchanges/DocExchange/*") ) {
			IProtocolBindingView bv = (IProtocolBindingView) context.getForLocation("BindingView");
			if ( bv == null ) return;
			String elem = xpath.getElementName();
			String alg = pp.getAttribute("algorithm");
			String cred = pp.getAttribute("credential");
			int dir = ((Integer)context.getObject("BindingView/DocExchanges/DocExchange")).intValue();
			IDocExchange dx = dir > 0 ? bv.getOutboundDocExchange() :
				dir < 0 ? bv.getInboundDocExchange() : null;
				if ( dx == null )  return;
				ISecurityInfo si = "SigningInfo".equals(elem) ? dx.getSigner() :
					"EncryptionInfo".equals(elem) ? dx.getEncrypter() : null;
					if ( si != null ) {
						si.setAlgorithm(si instanceof ISigningInfo ?
								BCSigningAlgo.fromString(alg) :
									BCEncryptionAlgo.fromString(alg));
						// pick the credential owner from the direction and the security role
						IParticipant party = null;
						IParticipant pA = null;
						IParticipant pB = null;
						// pA is mICP and pB is mIP when a partner or gateway server is imported,
						// and the reverse when a host is imported. Outbound signing uses pA's
						// credential and outbound encryption pB's, and inbound swaps them. For
						// example, when a partner is imported, an inbound SigningInfo resolves its
						// credential name on the partner itself.
						if ( isPartner(mIP) ) {
							pA = mICP;
							pB = mIP;
						}
						if ( isHost(mIP) ) {
							pA = mIP;
							pB = mICP;
						}
						if ( dir > 0 ) {
							party = si instanceof ISigningInfo ? pA : pB;
						}
						else
							if ( dir < 0 ) {
								party = si instanceof ISigningInfo ? pB : pA;
							}
						ICredential c = null;
						if ( party != null ) {
							c = party.getCredentialByName(cred);
						}
						if ( c != null ) {
							si.setCredential(c);
						}
					}
		}
		else if ( xpath.matches("//BindingView/Transports/*") ) {
			String elem = xpath.getElementName();
			if ( "AllowedInbound".equals(elem) ) return;
			IProtocolBindingView bv = (IProtocolBindingView) context.getForLocation("BindingView");
			if ( bv == null ) return;
			// Channel references resolve by name on the enabled protocol, for the binding's
			// grammar, of the view owner's counterparty, that is, on channels received as that
			// party's public transports.
			IParticipant viewcounter = bv.getBinding().getAgreement().getCounterParty(bv.getProfile());
			IEnabledProtocol ep = viewcounter.getEnabledProtocolByName(bv.getBinding().getGrammar().getName());
			IChannelInfo ci = ep.getTransportByName(pp.getAttribute("_id"));
			if ( "Primary".equals(elem) ) {
				bv.setPrimaryTransport(ci);
			}
			else
				if ( "Backup".equals(elem) ) {
					bv.setBackupTransport(ci);
				}
				else
					if ( "Error".equals(elem) ) {
						bv.setErrorTransport(ci);
					}
					else
						if ( "AsyncReply".equals(elem) ) {
							bv.setReplyTransport(ci);
						}
		}
		else if ( xpath.matches("//BindingView/Transports/AllowedInbound/*") ) {
			IProtocolBindingView bv = (IProtocolBindingView) context.getForLocation("BindingView");
			if ( bv == null ) return;
			// Allowed inbound settings update the view's existing inbound transport of the same
			// type. No transport is created, and an unknown type is ignored.
			OmChannelInfo ci = (OmChannelInfo) bv.
			getInboundTransportByType(BCTransportType.fromString(pp.getAttribute("_type")));
			if ( ci == null ) return;
			IPProfileStore store = mRepo.getPProfileStore();
			boolean b = "true".equals(pp.getAttribute("isEnabled"));
			String key = pp.getAttribute("authenticationCredentialName");
			String cert = pp.getAttribute("SSLServerCredentialName");
			String certssh = pp.getAttribute("SSHServerCredentialName");
			String scf = pp.getAttribute("_file");
			String pk = null;
			String pc = null;
			String pf = null;
			Iterator it = pp.getAttributesAsLocal().keySet().iterator();
			while ( it.hasNext() ) {
				String s = (String) it.next();
				String v = pp.getAttribute(s);
				OmPropertyValue pv = (OmPropertyValue) ci.getPropertyByName(s);
				if ( pv == null ) continue;
				OmPropertyDefinition pd = (OmPropertyDefinition) pv.getDefinition();
				if ( BCPropertyDataType.CRED_PKEY == pd.getFlavor() ) {
					pk = s;
				}
				else
					if ( BCPropertyDataType.CRED_CERT == pd.getFlavor() ) {
						pc = s;
					}
					else
						if ( BCPropertyDataType.UPLOADED_FILE == pd.getFlavor() ) {
							pf = s;
						}
						else
							if ( BCPropertyDataType.PASSWORD == pd.getFlavor() ) {
								if ( StringUtils.isNotEmpty(v) ) {
									v = MiscUtil.decodeSecret(v);
									pv.setValue(v);
								}
							}
							else
							{
								ci.setProperty(s,pp.getAttribute(s));
							}
			}
			// The authentication key resolves on the host side and server certificates on the
			// other side. When a host is imported, the key comes from mIP and the certificates
			// from mICP; when a partner is imported, it is the other way round.
			if ( StringUtils.isNotEmpty(key) ) {
				IParticipant credowner = isHost(mIP) ? mIP : mICP;
				OmKeyStoreItem c = (OmKeyStoreItem) credowner.getCredentialByName(key);
				if (pk != null) {
					ci.setProperty(pk,c);
				}
			}
			if ( StringUtils.isNotEmpty(cert) ) {
				IParticipant credowner = isHost(mIP) ? mICP : mIP;
				OmKeyStoreItem c = (OmKeyStoreItem) credowner.getCredentialByName(cert);
				if (pc != null) {
					ci.setProperty(pc,c);
				}
			}
			if ( StringUtils.isNotEmpty(certssh) ) {
				IParticipant credowner = isHost(mIP) ? mICP : mIP;
				OmKeyStoreItem c = (OmKeyStoreItem) credowner.getCredentialByName(certssh);
				if (pc != null) {
					ci.setProperty(pc,c);
				}
			}
			if ( StringUtils.isNotEmpty(scf) ) {
				OmUploadedFileCatalog cat = (OmUploadedFileCatalog)
				store.getRepository().
				getCommonStore().
				getUploadedFileCatalog();
				if ( pf != null ) {
					ci.setProperty(pf,(OmUploadedFile) cat.getUploadedFileByGUID(scf));
				}
			}
			ci.setEnabled(b);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation") ) {
			boolean oo = "true".equals(pp.getAttribute("operationInfoOverride"));
			boolean ao = "true".equals(pp.getAttribute("actionInfoOverride"));
			boolean to = "true".equals(pp.getAttribute("transportOverride"));
			boolean xo = "true".equals(pp.getAttribute("docSecurityOverride"));
			IProtocolBindingView bv = (IProtocolBindingView) context.getForLocation("BindingView");
			if ( bv == null ) return;
			String id = pp.getAttribute("_id");
			IProtocolGrammar pg = bv.getBinding().getGrammar();
			String[] idparts = StringUtils.split(id,"/");
			// For example, an EZComm id "A/B" becomes "A/Empty/B" before the grammar lookup. Ids
			// with any other number of parts are used as given.
			if ( pg != null && pg.getName().equals("EZComm") && idparts.length == 2 ) {
				// two-part EZComm operation paths get an "Empty" middle segment
				id = idparts[0]+"/"+"Empty"+"/"+idparts[1];
			}
			IOperationInfo oi = pg == null ? null :
				(IOperationInfo) pg.getInterfaceComponentByPath(id);
			if ( oi == null ) return;
			// An operation the view already binds is kept unchanged, and its children then find no
			// new operation binding.
			IOperationBinding ob = bv.getOperationByPath(oi.getPath());
			if ( ob != null ) return;
			ob = bv.addOperationToInvoke(oi);
			ob.setOperationInfoOverridden(oo);
			ob.setActionsOverridden(ao);
			ob.setTransportOverridden(to);
			ob.setDocExOverridden(xo);
			context.putForLocation("",ob);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Transports/*") ) {
			String elem = xpath.getElementName();
			IOperationBinding ob = (IOperationBinding) context.getForLocation("Operation");
			if ( ob == null ) return;
			String n = pp.getAttribute("_id");
			IProtocolGrammar pg = ob.getOperation().getGrammar();
			String gn = pg.getName();
			IProtocolBindingView bv = (IProtocolBindingView) context.getForLocation("BindingView");
			// A view owned by a partner takes channels from the partner's own protocol. Any other
			// owner takes them from its counterparty. Gateway servers fall in the second group
			// here.
			IParticipant viewcounter = bv.getProfile().getFlavor()==BCParticipantCategory.PARTNER ?
					bv.getProfile() : bv.getBinding().getAgreement().getCounterParty(bv.getProfile());
					IEnabledProtocol ep = viewcounter.getEnabledProtocolByName(gn);
					IChannelInfo ci = ep.getTransportByName(n);
					if ( "Primary".equals(elem) ) {
						ob.setPrimaryTransport(ci);
					}
					else if ( "Backup".equals(elem) ) {
						ob.setBackupTransport(ci);
					}
					else if ( "Error".equals(elem) ) {
						ob.setErrorTransport(ci);
					}
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/DocExchanges/DocExchange") ) {
			int dir = MiscUtil.getAsInt(pp.getAttribute("direction"),0);
			context.setObject("Operation/DocExchanges/DocExchange",new Integer(dir));
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/DocExchanges/DocExchange/*") ) {
			IOperationBinding ob = (IOperationBinding) context.getForLocation("Operation");
			if ( ob == null ) return;
			String elem = xpath.getElementName();
			String alg = pp.getAttribute("algorithm");
			String cred = pp.getAttribute("credential");
			// Uses the direction stored by the operation's DocExchange element, kept apart from
			// the view-level direction under its own key.
			int dir = ((Integer)context.getObject("Operation/DocExchanges/DocExchange")).intValue();
			IDocExchange dx = dir > 0 ? ob.getOutboundDocExchange() :
				dir < 0 ? ob.getInboundDocExchange() : null;
				if ( dx == null ) return;
				ISecurityInfo si = "SigningInfo".equals(elem) ? dx.getSigner() :
					"EncryptionInfo".equals(elem) ? dx.getEncrypter() : null;
					if ( si != null ) {
						si.setAlgorithm(si instanceof ISigningInfo ?
								BCSigningAlgo.fromString(alg) :
									BCEncryptionAlgo.fromString(alg));
						IParticipant party = null;
						IParticipant pA = null;
						IParticipant pB = null;
						if ( isPartner(mIP) ) {
							pA = mICP;
							pB = mIP;
						}
						if ( isHost(mIP) ) {
							pA = mIP;
							pB = mICP;
						}
						if ( dir > 0 ) {
							party = si instanceof ISigningInfo ? pA : pB;
						}
						else if ( dir < 0 ) {
							party = si instanceof ISigningInfo ? pB : pA;
						}
						ICredential c = null;
						if ( party != null ) {
							c = party.getCredentialByName(cred);
						}
						if ( c != null ) {
							si.setCredential(c);
						}
					}
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/OperationOverrides/Property") ) {
			IOperationBinding ob = (IOperationBinding) context.getForLocation("Operation");
			if ( ob == null ) return;
			Object[] obs = (Object[])context.getForLocation("ProtocolBinding");
			String id = pp.getAttribute("_id");
			String value = pp.getAttribute("value");
			String xptr = pp.getAttribute("_xptr");
			OmPropertyValue vv = (OmPropertyValue) ob.getOverridingOperationInfo().get(id);
			boolean handled = false;
			ControllerDescriptor cd = obs.length == 0 ? null : (ControllerDescriptor) obs[1];
			// The controller is asked only if it exists and wants operation-override properties
			// for this grammar, which is index 3 of the binding array.
			if ( obs.length > 0 && cd.getController() != null && (Boolean)obs[3] ) {
				LinkedList<String> list = new LinkedList<String>();
				handled = cd.getController().processOperationOverrideProperty(
						ob.getOperation().getGrammar().getName(),vv,id,value,xptr,list);
				if ( handled ) {
					Iterator<String> it = list.iterator();
					while ( it.hasNext() ) {
						String p = it.next();
						vv = (OmPropertyValue) ob.getOverridingOperationInfo().get(p);
						if ( vv != null ) vv.setValueFromXml(value,xptr);
					}
					return;
				}
			}
			if ( vv != null ) vv.setValueFromXml(value,xptr);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Actions/ActionOverrides") ) {
			IOperationBinding ob = (IOperationBinding) context.getForLocation("Operation");
			if ( ob == null ) return;
			IOperationInfo oi = ob.getOperation();
			// _id is an action code. The action's type name selects the overriding property map,
			// which is handed to the Property children.
			IActionInfo ai = oi.getActionByCode(pp.getAttribute("_id"));
			String n = ai.getActionTypeName();
			Map m = ob.getOverridingActionInfo(n);
			context.putForLocation("/Property",m);
		}
		else if ( xpath.matches("//BindingView/Operations/Operation/Actions/ActionOverrides/Property") ) {
			Map m   = (Map) context.getForLocation(null);
			if ( m == null ) return;
			String id = pp.getAttribute("_id");
			String value = pp.getAttribute("value");
			String xptr = pp.getAttribute("_xptr");
			OmPropertyValue vv = (OmPropertyValue) m.get(id);
			Object[] obs = (Object[])context.getForLocation("ProtocolBinding");
			ControllerDescriptor cd = obs.length == 0 ? null : (ControllerDescriptor) obs[1];
			if ( obs.length > 0 && cd.getController() != null && (Boolean)obs[4] ) {
				boolean handled = false;
				IProtocolBinding pb = (IProtocolBinding) obs[0];
				LinkedList<String> list = new LinkedList<String>();
				handled = cd.getController().processActionOverrideProperty(
						pb.getGrammar().getName(),vv,id,value,xptr,list);
				if ( handled ) {
					Iterator<String> it = list.iterator();
					while ( it.hasNext() ) {
						String p = it.next();
						vv = (OmPropertyValue) m.get(p);
						if ( vv != null ) vv.setValueFromXml(value,xptr);
					}
					return;
				}
			}
			if ( vv != null ) {
				BCPropertyDataType type = vv.getDefinition().getFlavor();
				// File-valued action properties are set only when an _xptr came with them. Other
				// types are always set.
				if ( type != BCPropertyDataType.UPLOADED_FILE || ( type == BCPropertyDataType.UPLOADED_FILE && xptr != null ) ) {
					vv.setValueFromXml(value,xptr);
				}
			}
		}
	}

	/**
	 * BindingView[1] is owned by mIP and BindingView[2] by mICP, and the other party is the
	 * counter. Keys resolve on the owner and are set only if they have the expected credential
	 * type, while the server certificate resolves on the counter. Both the host and partner
	 * property paths point at one fragment, chosen by the owner's category.
	 */
	private void receiveBindingView(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		int order = xpath.getElementOrder();
		OmParticipant owner = order == 1 ? (OmParticipant) mIP : (OmParticipant) mICP;
		OmParticipant counter = order == 2 ? (OmParticipant) mIP : (OmParticipant) mICP;
		IPProfileStore store = mRepo.getPProfileStore();
		Object[] obs = (Object[]) context.getForLocation("ProtocolBinding");
		if ( obs == null ) return;
		IProtocolBinding bd = obs.length == 0 ? null : (IProtocolBinding) obs[0];
		if ( bd == null ) return;
		OmProtocolBindingView bv = (OmProtocolBindingView) bd.getView(owner);
		ICredential cc = null;
		String override = pp.getAttribute("overrideBase");
		String as2 = pp.getAttribute("_as2Id");
		String did = pp.getAttribute("_domId");
		String pcc = pp.getAttribute("_pcc");
		String scc = pp.getAttribute("_scc");
		String key = pp.getAttribute("authenticationCredentialName");
		String keyssh = pp.getAttribute("authenticationSSHCredentialName");
		String cert = pp.getAttribute("SSLServerCredentialName");
		// Only the string "true", in any case, sets overrideBase; anything else clears it.
		bv.setOverrideBase("true".equalsIgnoreCase(override));
		if ( StringUtils.isNotEmpty(key) ) {
			if ( (cc=owner.getCredentialByName(key)) instanceof IPrivateKeyCredential )
				bv.setAuthenticationKey((IPrivateKeyCredential)cc);
		}
		if ( StringUtils.isNotEmpty(keyssh) ) {
	         if ( (cc=owner.getCredentialByName(keyssh)) instanceof ISshPrivateKeyCredential)
	           { bv.setSshAuthenticationKey((ISshPrivateKeyCredential)cc);}
	      }
		if ( StringUtils.isNotEmpty(cert) ) {
			// The server certificate belongs to the other party, so it is looked up on counter
			// rather than owner.
			if ( (cc=counter.getCredentialByName(cert)) instanceof ICertificateCredential )
				bv.setRemoteServerCredential((ICertificateCredential)cc);
		}
		if (StringUtils.isNotEmpty(pcc)) {
			bv.setPartnerClassificationCode(
					store.getPartnerCCodeCatalog().getPartnerClassificationCodeByName(pcc));
		}
		if (StringUtils.isNotEmpty(scc)) {
			bv.setSupplyChainCode(
					store.getSupplyCCodeCatalog().getSupplyChainCodeByName(scc));
		}
		if ( StringUtils.isNotEmpty(as2) ) {
			bv.setAS2DomainIdentity(owner.getDomainIdByName(as2));
		}
		if ( StringUtils.isNotEmpty(did) ) {
			bv.setDomainIdentity(owner.getDomainIdByName(did));
		}
		context.putForLocation("",bv);
		// Both property paths share this fragment, so a host's view never receives partner-side
		// properties, and a partner's view never receives host-side ones.
		IXmlFrag frag = isHost(owner) ? bv.getHostPropertiesFrag() :
			bv.getPartnerPropertiesFrag();
		context.putForLocation("//hostProtocolBindingDefs/Property",frag);
		context.putForLocation("//protocolBindingDefs/Property",frag);
		OmSchdTransmissionsInfo f = (OmSchdTransmissionsInfo) bv.getSchdTransmissionsInfo();
		if ( f != null ) {
			mSTI = f;
			context.putForLocation("//ScheduledTransmission/Property",f.getFrag());
		}
	}

	/**
	 * Files are keyed by participant name and then by GUID, so a file used by several transports
	 * is written once.
	 */
	private void addPreFile(IParticipant party, OmUploadedFile ul) {
		if ( ul == null ) return;
		Map m = (Map) mPreFiles.get(party.getName());
		if ( m == null ) {
			mPreFiles.put(party.getName(),m=new HashMap());
		}
		m.put(ul.getGUID(),ul);
	}

	/**
	 * Keyed by counterparty name and then credential name, so repeated references collapse into
	 * one entry.
	 */
	private void addPreCred(IParticipant party, ICredential cred) {
	  if ( cred == null ) return;
	  Map m = (Map) mPreCreds.get(party.getName());
	  if ( m == null ) {
	     mPreCreds.put(party.getName(),m=new HashMap());
	  }
	  m.put(cred.getName(),cred);
	}

	/**
	 * Keyed by counterparty name and then channel name; a later channel with the same name
	 * replaces the earlier one.
	 */
	private void addPreTrans(IParticipant party, IChannelInfo ci) {
		Map partymap = (Map) mPreTrans.get(party.getName());
		if ( partymap == null) {
			mPreTrans.put(party.getName(),partymap=new HashMap());
		}
		partymap.put(ci.getName(),ci);
	}

	/**
	 * Finds the exported participant from the current locator's BC.Participant position. The
	 * result is null when that position was never registered or has already been released.
	 */
	private IParticipant getParty(IContextHolder context) {
		Integer i = new Integer(context.getLocator().getElementOrder("BC.Participant"));
		return (IParticipant) mPartners.get(i);
	}

	/**
	 * Finds the counterparty of the agreement at the current locator's Agreement position. The
	 * result is null outside an agreement or once mAgreements was cleared.
	 */
	private IParticipant getCounterParty(IContextHolder context) {
		Integer i = new Integer(context.getLocator().getElementOrder("Agreement"));
		Object[] o = (Object[]) mAgreements.get(i);
		return o == null ? null : (IParticipant) o[0];
	}

	/**
	 * Links every credential received with shadow data to the shadow found by name for party,
	 * using the exported time in milliseconds. All pending entries are then forgotten, whatever
	 * the outcome.
	 */
	private void adjustCreds(IParticipant party) {
		IKeyStore ks = mRepo.getKeyStore();
		Iterator it = mRecCreds.keySet().iterator();
		while(it.hasNext()) {
			IKeyStoreItem cred = (IKeyStoreItem) it.next();
			RecCred rc = (RecCred) mRecCreds.get(cred);
			IKeyStoreItem sh = ks.getCredentialByName(party, rc.shadowName, true);
			cred.setShadow(sh, new Date(rc.shadowTime),true);
		}
		mRecCreds.clear();
	}

	public String getMetaReference() {
		return null;
	}

	public String getRoot() {
		return "BC.PProfile";
	}

	public String getID() {
		return "Profile-01";
	}

	public String getDescription() {
		return "Profile export";
	}

	public ClassLoader getClassLoader() {
		return null;
	}

	public OutputStream sendImportResultsTo() {
		return null;
	}

	/**
	 * Logs the received count, switches the key store flag off, then nulls the repository, logger,
	 * tracer and every collection. The setters restore only the repository and the logger, so the
	 * instance serves a single pass.
	 */
	public void completedComponentImport(ObjectIX obj) {
		String msg = "Received "+mTotalImp+" participant(s).";
		mTrace.info(msg);
		mLogger.addLog(msg);
		mRepo.getKeyStore().setIgnoreValidity(false);
		// reset all the fields, enable GC
		mRepo = null;
		mParties = null;
		mIP = null;
		mICP = null;
		if (mECP != null) mECP.clear();
		mECP = null;
		mLogger = null;
		if (mPreFiles != null) mPreFiles.clear();
		mPreFiles = null;
		if (mPreCreds != null) mPreCreds.clear();
		mPreCreds = null;
		if (mPreTrans != null) mPreTrans.clear();
		mPreTrans = null;
		if (mRecCreds != null) mRecCreds.clear();
		mRecCreds = null;
		mTrace = null;
		if (mAgreements != null) mAgreements.clear();
		mAgreements = null;
		if (mAgreements != null) mAgreements.clear();
		mAgreements = null;
		if (mPartners != null) mPartners.clear();
		mPartners = null;
		if (mExpdAgs != null) mExpdAgs.clear();
		mExpdAgs = null;
		if (mPluginMigrators != null) mPluginMigrators.clear();
		mPluginMigrators = null;
		if (mPluginReports != null) mPluginReports.clear();
		mPluginReports = null;
	}

	/**
	 * Switches the key store flag off and nulls the export state. The plugin maps are left as they
	 * are.
	 */
	public void completedComponentExport(ObjectIX obj) {
		// reset all the fields, enable GC
		mRepo.getKeyStore().setIgnoreValidity(false);
		mRepo = null;
		mParties = null;
		mIP = null;
		mICP = null;
		if (mECP != null) mECP.clear();
		mECP = null;
		mLogger = null;
		if (mPreFiles != null) mPreFiles.clear();
		mPreFiles = null;
		if (mPreCreds != null) mPreCreds.clear();
		mPreCreds = null;
		if (mPreTrans != null) mPreTrans.clear();
		mPreTrans = null;
		if (mRecCreds != null) mRecCreds.clear();
		mRecCreds = null;
		mTrace = null;
		if (mAgreements != null) mAgreements.clear();
		mAgreements = null;
		if (mAgreements != null) mAgreements.clear();
		mAgreements = null;
		if (mPartners != null) mPartners.clear();
		mPartners = null;
		if (mExpdAgs != null) mExpdAgs.clear();
		mExpdAgs = null;
	}

	/**
	 * A reported meta delta does not stop the element: it is received normally, and the exception
	 * itself is not examined.
	 */
	public void handleDeltaAdvisory(ProcessedParticle pp, ObjectLocator location, IContextHolder context, ObjectIX obi, MetaDeltaException mde) {
		// pass to this IXPartnerProfile.receivedObjectProperty()
		receivedObjectProperty(pp,location,context,obi);
	}

	public void setRepoHandler(IRepository repo) {
		mRepo = repo;
	}

	public void setLogger(Logger logger) {
		mLogger = logger;
	}

	/**
	 * Accepts any list without throwing.
	 */
	public void testPluginDeltaTolerance(List list) throws B2BException {
	}

	// ------------------------------------------------------------------------
	// Utility
	// ------------------------------------------------------------------------

	private void resyncSchdTrans() {
		// Resyncs at most once per stored info. mSTI is cleared after use, so another
		// ScheduledDates property does nothing until a protocol or view stores new info.
		if ( mSTI != null ) {
			mSTI.resync();
			mSTI = null;
		}
	}

	private boolean isHost(IParticipant party) {
		return party.getFlavor() == BCParticipantCategory.HOST;
	}

	/**
	 * Gateway servers are grouped with partners everywhere this class checks a participant's side.
	 */
	private boolean isPartner(IParticipant party) {
		return party.getFlavor() == BCParticipantCategory.PARTNER || party.getFlavor() == BCParticipantCategory.GS;
	}

	private ControllerDescriptor getControllerDescriptor(IPluginInfo pi) {
		return mPluginMigrators.get(pi.getName());
	}

	/**
	 * Requires a descriptor for the plugin in mPluginMigrators, or the lookup yields null and the
	 * call throws.
	 */
	private IMigrationController getMigController(IPluginInfo pi) {
		return mPluginMigrators.get(pi.getName()).getController();
	}

	private Map<String,VersionReport> getVersionReports(IPluginInfo pi) {
		return mPluginReports.get(pi.getName());
	}

	/**
	 * Caches, per grammar of one plugin, whether its migration controller wants to handle
	 * protocol, binding-view, operation-override and action-override properties. Each grammar is
	 * asked once, with that grammar's version report. A plugin without a controller records
	 * nothing, so every check answers false.
	 */
	private class ControllerDescriptor {
		private static final String PP = "pp";
		private static final String BVP = "pbp";
		private static final String OOP = "oop";
		private static final String AOP = "aop";

		private IMigrationController mc;
		private Map<String,Map<String,Boolean>> protoPref = new HashMap<String,Map<String,Boolean>>();

		private ControllerDescriptor(IMigrationController mc, IPluginInfo pi) {
			this.mc = mc;
			if ( mc == null ) return;
			// Walks every grammar the plugin provides and passes each grammar's version report,
			// which may be null, to the controller's four questions.
			Iterator i = pi.getGrammars().keySet().iterator();
			while ( i.hasNext() ) {
				String p = (String) i.next();
				VersionReport vr = (VersionReport)
				IXPartnerProfile.this.getVersionReports(pi).get(p);
				addProtoPref(p,PP,mc.needProtocolPropertyMigration(p,vr));
				addProtoPref(p,BVP,mc.needBindingViewPropertyMigration(p,vr));
				addProtoPref(p,OOP,mc.needOperationOverridePropertyMigration(p,vr));
				addProtoPref(p,AOP,mc.needActionOverridePropertyMigration(p,vr));
			}
		}

		private IMigrationController getController() {
			return mc;
		}

		private boolean isWantPP(String proto) {
			// A missing controller, grammar or flag reads as false. For example, a grammar the
			// plugin did not list answers false to all four checks.
			Map<String,Boolean> m = mc == null ? null : protoPref.get(proto);
			Boolean b = m == null ? new Boolean(false) : m.get(PP);
			return b == null ? false : b.booleanValue();
		}

		private boolean isWantBVP(String proto) {
			Map<String,Boolean> m = mc == null ? null : protoPref.get(proto);
			Boolean b = m == null ? new Boolean(false) : m.get(BVP);
			return b == null ? false : b.booleanValue();
		}

		private boolean isWantOOP(String proto) {
			Map<String,Boolean> m = mc == null ? null : protoPref.get(proto);
			Boolean b = m == null ? new Boolean(false) : m.get(OOP);
			return b == null ? false : b.booleanValue();
		}

		private boolean isWantAOP(String proto) {
			Map<String,Boolean> m = mc == null ? null : protoPref.get(proto);
			Boolean b = m == null ? new Boolean(false) : m.get(AOP);
			return b == null ? false : b.booleanValue();
		}

		private void addProtoPref(String proto, String prefType, boolean val) {
			// Creates the per-grammar map on first use, then records the flag under the given type
			// key.
			Map<String,Boolean> m = null;
			if ( (m=protoPref.get(proto)) == null ) {
				protoPref.put(proto,m = new HashMap<String,Boolean>());
			}
			m.put(prefType,val);
		}
	}

	/**
	 * Holds a received credential's shadow name and shadow time in milliseconds until adjustCreds
	 * restores the link.
	 */
	private class RecCred {
		String shadowName;
		long shadowTime;

		private RecCred(String name, long time) {
			shadowName = name;
			shadowTime = time;
		}
	}
}
