/*
 * Manages participant profiles, host and partner, in a configuration repository reached through
 * the connection given to the constructor. It covers the profiles themselves, their business
 * locations and contacts, enabled protocols with their property values, transports, and the
 * key-store credentials attached to a profile. Most mutating methods follow one order: look the
 * profile up by name in the profile store, lock it for edit, change the locked instance, then call
 * apply on the repository. Several failure paths call undo and unlockItems before throwing, so
 * pending edits are dropped and locks released. Read methods take no lock and copy repository
 * objects into plain Location, Contact, Credential, PropertyDefinition and Transport values.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPgpPrivateKeyCredential;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Keeps no state besides the connection. Every method fetches the repository through
 * getRepository() on each use, so it works on whatever repository that call returns at the time.
 */
public class ParticipantsHelperImpl extends HelperBase implements IParticipants {

	/**
	 * Only the constructor assigns this. Every profile, key store, operation store and common
	 * store access in this class goes through it.
	 */
	private RepositoryConnection repositoryConnection;

	/**
	 * ParticipantsHelperImpl class Constructor
	 * 
	 * @param connection Holds AX repository connection details
	 */
	public ParticipantsHelperImpl(RepositoryConnection connection) {
		this.repositoryConnection = connection;
	}
	
	/**
	 * Create a new Host/Partner Profile. <br/>
	 * @param name Name of new Profile
	 * @param isActive Is Profile active
	 * @param isHost Profile is Host?
	 */
	@Override
	public void createParticipant(String name, boolean isActive, boolean isHost) {
		// addHostProfile and addPartnerProfile return the new profile, so the active flag is set
		// on that object before apply stores both the creation and the flag.
		if (isHost){
			repositoryConnection.getRepository().getPProfileStore().addHostProfile(name).setActive(isActive);		
		}
		else {
			repositoryConnection.getRepository().getPProfileStore().addPartnerProfile(name).setActive(isActive);
		}
		// Every mutating method here ends with apply on the repository. Here it commits the
		// profile added in either branch.
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Delete a Host or Partner Profile
	 * @param name Name of Profile
	 */
	@Override
	public void deleteParticipant(String name) {
		// No existence check is made. The name goes straight to removeProfileByName, and apply
		// then runs whatever that call left pending.
		repositoryConnection.getRepository().getPProfileStore().removeProfileByName(name);
		repositoryConnection.getRepository().apply();
	}
	
	/**
	 * Create Practice Profile business location<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param location          Location object
	 * @throws ConfigException 
	 */
	@Override
	public void createParticipantBusinessLocation(
			String participantName, Location location) throws ConfigException {
		// Lookup by name gives null for an unknown profile. The else branch turns that into a
		// ConfigException naming the profile.
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			// lockForEdit returns the instance to edit, and ip is reassigned to it. addLocation
			// and the setters below therefore act on the locked instance, not on the one returned
			// by the lookup.
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			// The Location's name becomes the new location's name. Every other field is then
			// copied one to one: three address lines, city, state, zip, country, phone, fax, email
			// and web URL.
			IBizLocation ibl = ip.addLocation(location.getLocationName());
			ibl.setAddr1(location.getAddress1());
			ibl.setAddr2(location.getAddress2());
			ibl.setAddr3(location.getAddress3());
			ibl.setCity(location.getCity());
			ibl.setState(location.getState());
			ibl.setZip(location.getZip());
			ibl.setCountry(location.getCountry());
			ibl.setPhone(location.getPhone());
			ibl.setFax(location.getFax());
			ibl.setEmail(location.getEmail());
			ibl.setWebUrl(location.getWebUrl());
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}
	
	/**
	 * Retrieve Practice Profile business location<br/>
	 * @param  participantName   Host or Partner Profile name 
	 * @param  locationName      Business location
	 * @return Location          Location object
	 * @throws ConfigException 
	 */
	@Override
	public Location retrieveParticipantBusinessLocation(
			String participantName, String locationName) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			// No lock is taken because nothing is changed. A missing location is reported with its
			// own message, separate from a missing participant.
			IBizLocation ibl = ip.getLocationByName(locationName);
			if (ibl == null) {
				throw new ConfigException("Location " + locationName + 
						" does not exist for participant " + participantName);
			}
			// The returned Location gets the address and contact fields, but setLocationName is
			// not called, so the caller already holds the name it asked for.
			Location location = new Location();
			location.setAddress1(ibl.getAddr1());
			location.setAddress2(ibl.getAddr2());
			location.setAddress3(ibl.getAddr3());
			location.setCity(ibl.getCity());
			location.setState(ibl.getState());
			location.setZip(ibl.getZip());
			location.setCountry(ibl.getCountry());
			location.setPhone(ibl.getPhone());
			location.setFax(ibl.getFax());
			location.setEmail(ibl.getEmail());
			location.setWebUrl(ibl.getWebUrl());
			return location;
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}
	
	/**
	 * Delete Practice Profile business location<br/>
	 * @param participantName    Host or Partner Profile name 
	 * @param locationName       Business location
	 * @throws ConfigException 
	 */	
	@Override
	public void deleteParticipantBusinessLocation(
			String participantName, String locationName)
	throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			// Unlike the retrieve method, this path does not look up the location first.
			// removeLocationByName receives the name exactly as given.
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			ip.removeLocationByName(locationName);
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}

	/**
	 * Create Practice Profile business location contact<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param locationName      Business location
	 * @param contact           Contact object
	 * @throws ConfigException 
	 */		
	@Override
	public void createParticipantBusinessLocationContact(String participantName,
			String locationName, Contact contact) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			// The location is checked before the contact type is mapped, so a missing location is
			// reported even when the type is also invalid.
			IBizLocation ibl = ip.getLocationByName(locationName);
			if (ibl == null) {
				throw new ConfigException("Business location " + locationName + 
						" does not exist for participant " + participantName);				
			}
			// The API ContactType is mapped to the repository enum by equality checks in a chain.
			// For example, ContactType.LEGAL becomes BCBizContactType.LEGAL, and any type outside
			// the five listed ones becomes null. A null type from the Contact throws
			// NullPointerException at the first equals call.
			ContactType type = contact.getType();
			BCBizContactType contactType =  
					type.equals(ContactType.ADMIN) ? BCBizContactType.ADMIN : 
						(type.equals(ContactType.BUSINESS) ? BCBizContactType.BUSINESS :
							(type.equals(ContactType.GENERAL) ? BCBizContactType.GENERAL :
								(type.equals(ContactType.LEGAL) ? BCBizContactType.LEGAL :
									(type.equals(ContactType.SUPPORT) ? BCBizContactType.SUPPORT: null))));

			// The type is rejected before any lock is taken, so a bad type leaves the profile
			// untouched and unlocked.
			if (contactType == null) {
				throw new ConfigException("Invalid contact type");
			}
			ibl = ip.getLocationByName(locationName);
			if (ibl == null) {
				throw new ConfigException("Business location " + locationName + 
						" does not exist for participant " + participantName);
			}
			// After locking, the location is fetched again from the locked participant. addContact
			// therefore edits the location that belongs to the locked instance, not the one read
			// before the lock.
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			ibl = ip.getLocationByName(locationName);
			// addContact creates the contact with the mapped flavor. Names, email, fax, pager and
			// phone are then copied from the API object before apply.
			IBizContact ibc = ibl.addContact(contactType);
			ibc.setFirstName(contact.getFirstName());
			ibc.setLastName(contact.getLastName());
			ibc.setEmail(contact.getEmail());
			ibc.setFax(contact.getFax());
			ibc.setPager(contact.getPager());
			ibc.setPhone(contact.getPhone());
			repositoryConnection.getRepository().apply();			
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}

	/**
	 * Retrieve Practice Profile business location contacts<br/>
	 * @param  participantName   Host or Partner Profile name 
	 * @param  locationName      Business location
	 * @return Contact[]         Contact array
	 * @throws ConfigException 
	 */	
	@Override
	public Contact[] retrieveParticipantBusinessLocationContacts(
			String participantName, String locationName)
			throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		// contacts could only stay null if bizContacts were null, and toArray does not return
		// null. A location without contacts therefore yields an empty array.
		Contact[] contacts = null;
		if (ip != null) {
			IBizLocation ibl = ip.getLocationByName(locationName);
			if (ibl == null) {
				throw new ConfigException("Business location " + locationName + 
						" does not exist for participant " + participantName);				
			}
			// Only the values of the contacts map are used, so the array order follows that map's
			// iteration order.
			IBizContact[] bizContacts = (IBizContact[]) ibl.getContacts().values().toArray(new IBizContact[0]);
			if (bizContacts != null) {
				contacts = new Contact[bizContacts.length];
				for (int i = 0; i < bizContacts.length; i++) {
					IBizContact ibc = bizContacts[i];
					Contact c = new Contact();
					c.setEmail(ibc.getEmail());
					c.setFax(ibc.getFax());
					c.setFirstName(ibc.getFirstName());
					c.setLastName(ibc.getLastName());
					c.setPager(ibc.getPager());
					c.setPhone(ibc.getPhone());
					
					// This reverses the mapping used when creating contacts. A flavor outside the
					// five known ones leaves the Contact's type null rather than failing the whole
					// call.
					BCBizContactType type = ibc.getContactFlavor();
					ContactType contactType =  
							type.equals(BCBizContactType.ADMIN) ? ContactType.ADMIN : 
								(type.equals(BCBizContactType.BUSINESS) ? ContactType.BUSINESS :
									(type.equals(BCBizContactType.GENERAL) ? ContactType.GENERAL :
										(type.equals(BCBizContactType.LEGAL) ? ContactType.LEGAL :
											(type.equals(BCBizContactType.SUPPORT) ? ContactType.SUPPORT: null))));
					c.setType(contactType);
					contacts[i] = c;
				}
			}
			return contacts;
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}

	/**
	 * Delete Practice Profile business location contact<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param locationName      Business location
	 * @param firstName         Contact first name
	 * @param lastName          Contact last name
	 * @throws ConfigException 
	 */	
	@Override
	public void deleteParticipantBusinessLocationContact(
			String participantName, String locationName, String firstName,
			String lastName) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			IBizLocation ibl = ip.getLocationByName(locationName);
			if (ibl == null) {
				throw new ConfigException("Business location " + locationName + 
						" does not exist for participant " + participantName);
			}
			// The location was checked on the unlocked profile. It is then fetched again after
			// locking, so the removal happens on the locked instance.
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			ibl = ip.getLocationByName(locationName);
			// Contacts are identified by first and last name together. removeContactByName gets
			// both exactly as passed.
			ibl.removeContactByName(firstName, lastName); 
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}
	
	/**
	 * Set Practice Profile business location support contact<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param locationName      Business location
	 * @param firstName         Contact first name
	 * @param lastName          Contact last name
	 * @throws ConfigException 
	 */	
	@Override
	public void updateParticipantBusinessLocationSupportContact(
			String participantName, String locationName, String firstName,
			String lastName) throws ConfigException {
		// false selects the support branch of the shared helper: the contact must have SUPPORT
		// flavor and becomes the location's support contact.
		updateParticipantBusinessLocationContact(participantName, locationName, firstName, lastName, false);
	}

	/**
	 * Set Practice Profile business location legal contact<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param locationName      Business location
	 * @param firstName         Contact first name
	 * @param lastName          Contact last name
	 * @throws ConfigException 
	 */	
	@Override
	public void updateParticipantBusinessLocationLegalContact(
			String participantName, String locationName, String firstName,
			String lastName) throws ConfigException {
		// true selects the legal branch: the contact must have LEGAL flavor and becomes the
		// location's legal contact.
		updateParticipantBusinessLocationContact(participantName, locationName, firstName, lastName, true);
	}

	/**
	 * Set Practice Profile business location support or legal contact<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param locationName      Business location
	 * @param firstName         Contact first name
	 * @param lastName          Contact last name
	 * @param isLegal           Is legal contact
	 * @throws ConfigException 
	 */
	private void updateParticipantBusinessLocationContact(String participantName,
			String locationName, String firstName, String lastName, boolean isLegal) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			IBizLocation ibl = ip.getLocationByName(locationName);
			if (ibl == null) {
				throw new ConfigException("Business location " + locationName + 
						" does not exist for participant " + participantName);
			}
			// getContactByName takes a list as its third argument. A fresh empty ArrayList is
			// passed here, and it is not read afterwards.
			IBizContact ibc = ibl.getContactByName(firstName, lastName, new ArrayList());
			if (ibc == null) {
				throw new ConfigException("Contact " + firstName + " " + lastName + 
						" does not exist for business location " + locationName + 
						" for participant " + participantName);				
			}
			// The stored flavor must match the role. isLegal true needs LEGAL and isLegal false
			// needs SUPPORT. For example, a BUSINESS contact is rejected for either role, and this
			// happens before any lock is taken.
			if (isLegal && !(ibc.getContactFlavor().equals(BCBizContactType.LEGAL))) {
				throw new ConfigException("Contact type must be Legal");				
			}
			if (!isLegal && !(ibc.getContactFlavor().equals(BCBizContactType.SUPPORT))) {
				throw new ConfigException("Contact type must be Support");				
			}
			// All checks above ran on the unlocked profile. After locking, the location and
			// contact are looked up again from the locked instance, so the setter below updates
			// objects that belong to it.
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			ibl = ip.getLocationByName(locationName);
			ibc = ibl.getContactByName(firstName, lastName, new ArrayList());
			if (isLegal) {
				ibl.setLegalContact(ibc);
			}
			else {
				ibl.setSupportContact(ibc);
			}
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}

	}
	
	/**
	 * Add the given protocols as enabled protocols of a Host or Partner Profile<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param protocols         Array of protocol names
	 * @throws ConfigException 
	 */
	@Override
	public void updateDisabledParticipantProtocols(String participantName,
			String[] protocols) throws ConfigException {
		// Each name is resolved to a protocol grammar in the operation store, and the grammar is
		// added to the profile's enabled protocols. All additions go into one apply at the end.
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			for (String protocol : protocols) {
				IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
				// An unknown name stops the loop. apply is not reached, and undo and unlockItems
				// run before the exception. For the names A, missing, B, the addition of A is left
				// pending for undo, and B is not processed.
				if (ipg == null) {
					repositoryConnection.getRepository().undo();
					repositoryConnection.getRepository().unlockItems();
					throw new ConfigException("Protocol " + protocol + " does not exist");						
				}
				ip.addEnabledProtocol(ipg);
			}
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}

	/**
	 * Remove the given protocols from the enabled protocols of a Host or Partner Profile<br/> 
	 * @param participantName   Host or Partner Profile name
	 * @param protocols         Array of protocol names
	 * @throws ConfigException
	 */
	@Override
	public void updateEnabledParticipantProtocols(String participantName,
			String[] protocols) throws ConfigException {
		// The profile is locked before the loop, so all removals belong to the single apply below.
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			for (String protocol : protocols) {
				// Names go straight to removeEnabledProtocolByName with no grammar lookup. Unlike
				// the adding method, this one raises no error of its own for an unknown name.
				ip.removeEnabledProtocolByName(protocol);
			}
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}	

	/**
	 * Update property values of an enabled protocol <br/>
	 * @param participantName   Host or Partner Profile name
	 * @param protocol          Protocol name
	 * @param names             Array of property name
	 * @param values            Array of values 
	 * @throws ConfigException 
	 */
	@Override
	public void updateEnabledProtocolPropertyValues(String participantName,
			String protocol, String[] names, Object[] values)
			throws ConfigException {
		// This check runs first, before any lookup or lock, so names[k] always pairs with
		// values[k]. For example, three names with two values fails without touching the
		// repository.
		if (names.length != values.length) {
			throw new ConfigException("The name and values arrays do not match in length.");						
		}
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);			
			IEnabledProtocol iep = ip.getEnabledProtocolByName(protocol);
			if (iep != null) {
				// i indexes values in step with names. Each branch below advances it exactly once
				// per name.
				int i = 0;
				for (String name : names) {
					IPropertyValue ipv = iep.getPropertyByName(name);
					// An unknown property name aborts the call. Pending edits from earlier names
					// are undone and locks released, and apply is never reached.
					if (ipv == null) {
						repositoryConnection.getRepository().undo();
						repositoryConnection.getRepository().unlockItems();
						throw new ConfigException("Property " + name + " does not exist");						
					}
					// Properties whose definition flavor is UPLOADED_FILE do not take the value
					// directly. The value is treated as Base64 text, decoded into a new entry in
					// the common store's uploaded-file catalog, and that entry becomes the
					// property value.
					boolean isUploadedFile = 
						BCPropertyDataType.UPLOADED_FILE.equals(ipv.getDefinition().getFlavor());
					if (isUploadedFile) {
						// A current file value is removed first, so the property ends up holding
						// only the entry created below.
						IUploadedFile uploadedFile = (IUploadedFile) ipv.getValue();
						if (uploadedFile != null)
							ipv.removeCurrentValue();
						// The catalog entry and its URL are both named "ConfigAPIGenerated-"
						// followed by the property name. For a property named CertFile, both are
						// ConfigAPIGenerated-CertFile. setReference(false) is applied before any
						// content is set.
						uploadedFile = 
							repositoryConnection.getRepository().getCommonStore().getUploadedFileCatalog()
							.addUploadedFile("ConfigAPIGenerated-" + ipv.getName());
						uploadedFile.setReference(false);
						uploadedFile.setUrl("ConfigAPIGenerated-" + ipv.getName());
						try {
							// i is advanced inside the try, before decoding. A null value skips
							// decoding and leaves the new entry without content, but the entry is
							// still assigned to the property below.
							Object value = values[i++];
							if (value != null)
								uploadedFile.setContent(Base64.decode(value.toString()));
						}
						catch (Exception e) {
							// Any exception from decoding or setContent is reported as invalid
							// Base64 for this property, after pending edits are undone and locks
							// released.
							repositoryConnection.getRepository().undo();
							repositoryConnection.getRepository().unlockItems();
							throw new ConfigException("Invalid base64 data specified for " + ipv.getName());
						}
						ipv.setValue(uploadedFile);
					}
					else {
						// Other flavors receive the supplied object as it is. No conversion
						// happens in this method.
						ipv.setValue(values[i++]);
					}
				}
				repositoryConnection.getRepository().apply();
			}
			else {
				// The profile is already locked at this point, so undo and unlockItems run before
				// the missing-protocol error is thrown.
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Protocol " + protocol + " does not exist");						
			}
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}
	
	/**
	 * This is the shared profile lookup for the credential and transport methods. It throws for an
	 * unknown name. With lockForEdit true it returns the result of lock(), which returns an
	 * already locked item as it is instead of locking it again.
	 */
	private IParticipant getParticipant(String participantName, boolean lockForEdit) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip == null) {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
		if (lockForEdit) {
			return (IParticipant) lock(ip);
		}
		else {
			return ip;
		}		
	}
	
	/**
	 * Reads without locking. Callers cast the result to the expected credential interface and turn
	 * a ClassCastException into a ConfigException that names the expected kind.
	 */
	private ICredential getCredential(String participantName, String alias) throws ConfigException {
		IParticipant ip = getParticipant(participantName, false);
		ICredential cred = ip.getCredentialByName(alias);
		if (cred == null) {
			throw new ConfigException("Credential '" + alias + "' does not exist");										
		}
		return cred;
	}

	/**
	 * This is the common path for certificate and SSH public key uploads. credType is compared
	 * with the BCCredentialType strings, and only those two types create a credential.
	 */
	private void createPublicCredential(
			String participantName, String alias, String fileName, String fileContent, String credType) 
	throws ConfigException {
		// Checked before the participant is locked, so a missing upload leaves nothing locked.
		if (fileContent == null) 
			throw new ConfigException("Key File not Uploaded");
		IParticipant ip = getParticipant(participantName, true);
		IKeyStore ks = repositoryConnection.getRepository().getKeyStore();
		ICredential cred=null;
		byte []bytes = Base64.decode(fileContent);
		 // A credType matching neither branch would leave cred null. The two public callers pass
		 // only the CERTIFICATE or SSHPUBLICKEY string.
		 if (BCCredentialType.CERTIFICATE.toString().equals(credType)) {
			cred = ks.addCertificateCredential(alias, new ByteArrayInputStream(bytes));
		}
		else if (BCCredentialType.SSHPUBLICKEY.toString().equals(credType)) {
			cred = ks.addSshPublicKeyCredential(alias, new ByteArrayInputStream(bytes));
		}
		
		// The key store creates the item. Attaching it to the locked participant links it to this
		// profile before apply.
		ip.attachCredential(cred);
		// The stored URL is the bare file name. Take the part after the last "/", otherwise after
		// the last "\\", otherwise the whole name, otherwise the alias plus an extension.
		// substringAfterLast returns an empty string when the separator is absent. For example,
		// C:\\keys\\p1.p7b gives p1.p7b, and a null fileName with alias p1 gives p1.p7b for a
		// certificate or p1.pub for an SSH key.
		String url = StringUtils.substringAfterLast(fileName, "/");
		if (StringUtils.isEmpty(url))
			url = StringUtils.substringAfterLast(fileName, "\\");
		if (StringUtils.isEmpty(url))
			url = fileName;
		if (StringUtils.isEmpty(url))
			url = alias + ((cred instanceof ICertificateCredential) ? ".p7b" : ".pub");
		cred.setUrl(url);

			
		repositoryConnection.getRepository().apply();
	}
	
	/**
	 * Create a certificate credential<br/>
	 * @param participantName   Host or Partner Profile name 
	 * @param alias             Credential alias
	 * @param fileName          File name
	 * @param fileContent       File content with base64 encoding
	 * @throws ConfigException
	 */	
	@Override
	public void createCertificateCredential(String participantName,
			String alias, String fileName, String fileContent)
	throws ConfigException {
		createPublicCredential(participantName, alias, fileName, fileContent, 
				BCCredentialType.CERTIFICATE.toString());
	}

	
	/** Create a SSH public key credential<br/>
	 * @param participantName   Host or Partner Profile name
	 * @param alias             Credential alias
	 * @param fileName          File name
	 * @param fileContent       File content with base64 encoding
	 * @throws ConfigException
	 */	
	@Override
	public void createSshPublicKeyCredential(String participantName,
			String alias, String fileName, String fileContent)
			throws ConfigException {
		createPublicCredential(participantName, alias, fileName, fileContent, 
				BCCredentialType.SSHPUBLICKEY.toString());
	}
	
	@Override
	public void createPgpPublicKeyCredential(String participantName,
			String alias, String fileName, String fileContent, String ascii, boolean isPGPNewAscii)
			throws ConfigException {
		
		// The key comes either from ASCII-armored text, when isPGPNewAscii is true, or from Base64
		// file content. Only the input for the chosen mode must be non-null, and it is checked
		// before any lock.
		if (isPGPNewAscii){
			if (ascii == null) 
				throw new ConfigException("ASCII Armor Formatted Text(Private) cannot be empty");
		}
		else {
			if (fileContent == null) 
				throw new ConfigException("Key File not Uploaded");
		}
		IParticipant ip = getParticipant(participantName, true);
		IKeyStore ks = repositoryConnection.getRepository().getKeyStore();
		ICredential cred=null;
		// Armored text is converted with getBytes() in the platform default charset. File content
		// is Base64-decoded instead.
		byte []bytes = isPGPNewAscii ? ascii.getBytes() : Base64.decode(fileContent);
		
		cred = ks.addPgpPublicKeyCredential(alias, new ByteArrayInputStream(bytes));
		
		ip.attachCredential(cred);
		// A URL is recorded only for file uploads, with the same bare-name derivation and a .pub
		// fallback. Text input leaves the credential's URL as the key store set it.
		if (!isPGPNewAscii){
			String url = StringUtils.substringAfterLast(fileName, "/");
			if (StringUtils.isEmpty(url))
				url = StringUtils.substringAfterLast(fileName, "\\");
			if (StringUtils.isEmpty(url))
				url = fileName;
			if (StringUtils.isEmpty(url))
				url = alias + ".pub";
			cred.setUrl(url);
		}
			
		repositoryConnection.getRepository().apply();
	}


	/**
	 * Private keys need a password, checked before the file content and before any lock. The
	 * password goes to the key store together with the decoded bytes.
	 */
	private void createPrivateKeyCredential(
			String participantName, String alias, String fileName, String fileContent, String password, String credType) 
	throws ConfigException {
		if (password == null)
			throw new ConfigException("Password not Specified");
		if (fileContent == null) 
			throw new ConfigException("Key File not Uploaded");
		IParticipant ip = getParticipant(participantName, true);
		IKeyStore ks = repositoryConnection.getRepository().getKeyStore();
		ICredential cred=null;
		byte []bytes = Base64.decode(fileContent);
		
		// As with public credentials, a credType outside PRIVATEKEY and SSHPRIVATEKEY would leave
		// cred null. The public wrappers pass only those two strings.
		if (BCCredentialType.PRIVATEKEY.toString().equals(credType)) {
			cred = ks.addPrivateKeyCredential(alias, new ByteArrayInputStream(bytes), password);
		}
		else if (BCCredentialType.SSHPRIVATEKEY.toString().equals(credType)) {
			cred = ks.addSshPrivateKeyCredential(alias, new ByteArrayInputStream(bytes), password);
		}
		
		ip.attachCredential(cred);
		String url = StringUtils.substringAfterLast(fileName, "/");
		if (StringUtils.isEmpty(url))
			url = StringUtils.substringAfterLast(fileName, "\\");
		if (StringUtils.isEmpty(url))
			url = fileName;
		// The fallback name adds .p12 only for an IPrivateKeyCredential. An SSH private key with
		// alias k1 and no usable file name is stored with URL k1.
		if (StringUtils.isEmpty(url))
			url = alias + ((cred instanceof IPrivateKeyCredential) ? ".p12" : "");
		cred.setUrl(url);
			
		repositoryConnection.getRepository().apply();
	}
	
	/** Create Private Key Credential<br/>
	 * @param participantName
	 * @param alias
	 * @param fileName
	 * @param fileContent
	 * @param password
	 * @throws ConfigException
	 */
	@Override
	public void createPrivateKeyCredential(String participantName,
			String alias, String fileName, String fileContent, String password)
	throws ConfigException {
		createPrivateKeyCredential(participantName, alias, fileName, fileContent, 
				password, BCCredentialType.PRIVATEKEY.toString());		
	}
	
	/** Create SSH Private Key Credential<br/>
	 * @param participantName
	 * @param alias
	 * @param fileName
	 * @param fileContent
	 * @param password
	 * @throws ConfigException
	 */
	@Override
	public void createSshPrivateKeyCredential(String participantName,
			String alias, String fileName, String fileContent, String password)
	throws ConfigException {
		createPrivateKeyCredential(participantName, alias, fileName, fileContent, 
				password, BCCredentialType.SSHPRIVATEKEY.toString());		
	}

	@Override
	public void createPgpPrivateKeyCredential(String participantName,
			String alias, String fileName, String fileContent, String ascii, String asciiPubForPrv,
			String password, boolean isPGPNewAscii) throws ConfigException {
		
		// The provider name is used only for the registration lookup below.
		String provider = BouncyCastleProvider.PROVIDER_NAME;
		
		// The BC provider is registered once per JVM, before any PGP key material is handled.
		// Security.addProvider appends it after the providers already installed. Later calls find
		// it by name and skip this step.
		if (Security.getProvider(provider) == null) {
			java.security.Security.addProvider(new BouncyCastleProvider());
		}
		
		// The password is required in both modes. After that, only the input for the selected mode
		// is checked, and all of this happens before the participant is locked.
		if (password == null)
			throw new ConfigException("Password not Specified");
		if (isPGPNewAscii){
			if (ascii == null) 
				throw new ConfigException("ASCII Armor Formatted Text(Private) cannot be empty");
		}
		else {
			if (fileContent == null) 
				throw new ConfigException("Key File not Uploaded");
		}
		IParticipant ip = getParticipant(participantName, true);
		IKeyStore ks = repositoryConnection.getRepository().getKeyStore();
		ICredential cred=null;
		byte []bytes = isPGPNewAscii ? ascii.getBytes() : Base64.decode(fileContent);
		// A separate public key is used only in ASCII mode, and only when asciiPubForPrv is
		// non-null and non-empty. In that case the two-stream overload gets both keys. File mode,
		// or an absent public key, uses the single-stream overload.
		byte []bytesPubForPrv = isPGPNewAscii ? asciiPubForPrv != null ? asciiPubForPrv.getBytes() : null : null;
		
		if (bytesPubForPrv != null && bytesPubForPrv.length >0)
			cred = ks.addPgpPrivateKeyCredential(alias, new ByteArrayInputStream(bytes),new ByteArrayInputStream(bytesPubForPrv), password);
		else
			cred = ks.addPgpPrivateKeyCredential(alias, new ByteArrayInputStream(bytes), password);
		
		// Only file uploads record a URL, with .priv as the alias fallback. Here the URL is set
		// before the credential is attached, and both happen before apply.
		if (!isPGPNewAscii){
			String url = StringUtils.substringAfterLast(fileName, "/");
			if (StringUtils.isEmpty(url))
				url = StringUtils.substringAfterLast(fileName, "\\");
			if (StringUtils.isEmpty(url))
				url = fileName;
			if (StringUtils.isEmpty(url))
				url = alias + ".priv";
			cred.setUrl(url);
		}
		ip.attachCredential(cred);
		repositoryConnection.getRepository().apply();
	}

	
	/*
	 *  internal  
	 */
	private void unlock(IContextItem item) {
		// Does nothing for null or already unlocked items. Otherwise it releases the lock through
		// the item's own store, and it skips that step when getItemStore returns null.
		if (item==null) return;
		if (!item.isLocked()) return;
		IStore store = item.getItemStore();
		if (store!=null) store.unlock(item);
	}
	
	private IContextItem lock(IContextItem item) {
		// Returns the instance to edit: null for null, the same item when it is already locked,
		// otherwise the store's lockForEdit result. With no store the item comes back unlocked.
		if (item==null) return null;
		if (item.isLocked()) return item;
		IStore store = item.getItemStore();
		if (store!=null) item = store.lockForEdit(item);
		return item;			
	}
	
	private ICredential lockForEdit(ICredential credential) {
		// Credentials are locked through the repository key store. The update and key-pair methods
		// pair this with unlockForEdit in a finally block.
		return (ICredential) repositoryConnection.getRepository().getKeyStore().lockForEdit(credential);
	}
	
	private void unlockForEdit(ICredential credential) {
		// Releases a credential lock through the key store. It is called from finally blocks, so
		// it also runs after a failed apply.
		repositoryConnection.getRepository().getKeyStore().unlock(credential);
	}


	/*
	 * ---------------------------------------------------------------
	 * Credential related functions
	 * ---------------------------------------------------------------
	 */

	@Override
	public void createPgpKeyPair (
			String participantName, String alias, int keyType, 
			String realName, String email, 
			Date expiryDate, String password, int keySize) throws ConfigException {
		
		// Registers the BouncyCastle provider when it is absent, as the PGP private key import
		// does, before the key store generates PGP keys.
		String provider = BouncyCastleProvider.PROVIDER_NAME;
		
		if (Security.getProvider(provider) == null) {
			java.security.Security.addProvider(new BouncyCastleProvider());
		}
		
		// StringUtils.isEmpty rejects both a null and an empty alias.
		if (StringUtils.isEmpty(alias))
			throw new ConfigException ("The Alias cannot be empty");
		
		// Key generation also rejects an empty password, whereas the import methods reject only
		// null.
		if (password == null || password.length() == 0)
			throw new ConfigException("The Password cannot be empty");
		
		// expiryDate must be strictly after the current moment, so a date equal to now or in the
		// past is rejected. A null expiryDate makes Date.before throw NullPointerException.
		Date today = new Date();
		if (!today.before(expiryDate))
			throw new ConfigException("The Expiry Date must be after today\'s date");

		// A null name or email becomes an empty string before being passed to key generation.
		realName = (realName != null) ? realName : "";
		email = (email != null) ? email : "";

		// The key store takes a calendar, so the Date is wrapped in a GregorianCalendar in the
		// default time zone.
		GregorianCalendar expiryCal = new GregorianCalendar();
		expiryCal.setTime(expiryDate);
			    
		// The participant is locked before generation starts. The finally block below releases it.
		IParticipant ip = getParticipant(participantName, true);
		IKeyStore ks = repositoryConnection.getRepository().getKeyStore();
		
		// -- create keypair --
		ks.createPgpKeyPair(alias, keyType, realName,
				email, expiryCal, password, keySize);
		
		// The first apply stores the generated key pair. Only after it is the private key fetched
		// by alias from the key store's PGPPRIVATEKEY map.
		repositoryConnection.getRepository().apply();
		
		IPgpPrivateKeyCredential ipgp = 
			(IPgpPrivateKeyCredential)ks.getCredentialsByType(BCCredentialType.PGPPRIVATEKEY).get(alias);
		
		// -- attach --
		ipgp = (IPgpPrivateKeyCredential)lockForEdit(ipgp);
		// The try makes the finally release both the credential lock and the participant lock,
		// whether the attach and second apply succeed or throw.
		try {
			((OmPgpPrivateKeyCredential)ipgp).onLoad();
			ip.attachCredential(ipgp);
			repositoryConnection.getRepository().apply();
		}
		finally {
			unlockForEdit(ipgp);
			unlock(ip);
		}
	
	}
	
	/*
	 * --------------------------------------------------------------------------
	 * Update and Delete functions
	 * --------------------------------------------------------------------------
	 */
	
	@Override
	public void updateCertificateCredential(String participantName, String alias,
			String fileName, String fileContent, String newAlias,
			String shadowCertName, Date getby) throws ConfigException {
		// The alias is validated, then the participant is locked. A missing credential releases
		// that lock before the exception.
		if (alias == null || alias.length() == 0)
			throw new ConfigException("Missing or invalid alias");

		IParticipant ip = getParticipant(participantName, true);
		ICertificateCredential cred = (ICertificateCredential) ip.getCredentialByName(alias);
		if (cred == null) {
			unlock(ip);
			throw new ConfigException("Credential '" + alias + "' does not exist");
		}
		
		if (cred.getFlavor() != BCCredentialType.CERTIFICATE)
			throw new ConfigException("Unable to update an existing credential that is not a certificate");
		
		if (fileContent == null)
			throw new ConfigException("Key File not Uploaded");
		
		byte []content = Base64.decode(fileContent);
		
		// Same bare-file-name derivation as on creation, with .p7b as the alias fallback.
		String url = StringUtils.substringAfterLast(fileName, "/");
		if (StringUtils.isEmpty(url))
			url= StringUtils.substringAfterLast(fileName, "\\");
		if (StringUtils.isEmpty(url))
			url = fileName;
		if (StringUtils.isEmpty(url))
			url = alias + ".p7b";
			
		// The shadow is looked up by name on the same participant. The result, which may be null
		// when no credential has that name, goes to setShadow together with getby.
		ICertificate shadowCert = (ICertificate) ip.getCredentialByName(shadowCertName);
		
		// Edits happen on the locked credential. The finally releases both the credential and the
		// participant lock whether apply succeeds or not.
		cred = (ICertificateCredential) lockForEdit(cred);
		try {
			// The certificate content is replaced before the rename. A null newAlias keeps the
			// current alias, and otherwise the credential is renamed.
			cred.updateCert(content);
			cred.setUrl(url);
			if (newAlias != null)
				cred.rename(newAlias);
			cred.setShadow(shadowCert, getby);
			repositoryConnection.getRepository().apply();
		}
		finally {
			unlockForEdit(cred);
			unlock(ip);
		}
	}

	@Override
	public void updateSshPublicKeyCredential(
			String participantName, String alias,
			String fileName, String fileContent, String newAlias) throws ConfigException {

		// Same lock, lookup and release order as the certificate update, but without shadow
		// handling.
		if (alias == null || alias.length() == 0)
			throw new ConfigException("Missing or invalid alias");
		
		IParticipant ip = getParticipant(participantName, true);
		ISshPublicKeyCredential cred = (ISshPublicKeyCredential) ip.getCredentialByName(alias);
		if (cred == null) {
			unlock(ip);
			throw new ConfigException("Credential '" + alias + "' does not exist");
		}
		
		if (cred.getFlavor() != BCCredentialType.SSHPUBLICKEY)
			throw new ConfigException("Unable to update an existing credential that is not a SSH public key");
		
		if (fileContent == null)
			throw new ConfigException("Key File not Uploaded");
		
		byte []content = Base64.decode(fileContent);
		
		// Same bare-file-name derivation, with .pub as the alias fallback.
		String url = StringUtils.substringAfterLast(fileName, "/");
		if (StringUtils.isEmpty(url))
			url = StringUtils.substringAfterLast(fileName, "\\");
		if (StringUtils.isEmpty(url))
			url = fileName;
		if (StringUtils.isEmpty(url))
			url = alias + ".pub";

		cred = (ISshPublicKeyCredential) lockForEdit(cred);
		try {
			// The content is updated first, then the URL, then an optional rename, all in one
			// apply on the locked credential.
			cred.update(content);
			cred.setUrl(url);
			if (newAlias != null)
				cred.rename(newAlias);
			repositoryConnection.getRepository().apply();
		}
		finally {
			unlockForEdit(cred);
			unlock(ip);
		}
		
	}
	
	@Override
	public void updatePrivateKeyCredential(
			String participantName, String alias,
			String fileName, String fileContent, String newAlias, String shadowCertName, Date getby, String password) throws ConfigException {

		// Same validation and lock order as the other updates. The password is passed to updateKey
		// together with the new content.
		if (alias == null || alias.length() == 0)
			throw new ConfigException("Missing or invalid alias");
		
		IParticipant ip = getParticipant(participantName, true);
		IPrivateKeyCredential cred = (IPrivateKeyCredential) ip.getCredentialByName(alias);
		if (cred == null) {
			unlock(ip);
			throw new ConfigException("Credential '" + alias + "' does not exist");
		}
		
		if (cred.getFlavor() != BCCredentialType.PRIVATEKEY)
			throw new ConfigException("Unable to update an existing credential that is not a private key");
		
		if (fileContent == null)
			throw new ConfigException("Key File not Uploaded");
		
		byte []content = Base64.decode(fileContent);
		
		// Same bare-file-name derivation, with .p12 as the alias fallback.
		String url = StringUtils.substringAfterLast(fileName, "/");
		if (StringUtils.isEmpty(url))
			url = StringUtils.substringAfterLast(fileName, "\\");
		if (StringUtils.isEmpty(url))
			url = fileName;
		if (StringUtils.isEmpty(url))
			url = alias + ".p12";
		
		// The shadow is resolved by name on the participant. The result may be null and is passed
		// as is to setShadow.
		ICredential shadowCert = ip.getCredentialByName(shadowCertName);

		cred = (IPrivateKeyCredential)lockForEdit(cred);
		try {
			// Here updateKey runs last, after the URL, rename and shadow, and it takes the
			// password along with the bytes. Everything is committed by one apply.
			cred.setUrl(url);
			if (newAlias != null)
				cred.rename(newAlias);
			cred.setShadow(shadowCert, getby);
			cred.updateKey(content, password);
			repositoryConnection.getRepository().apply();
		}
		finally {
			unlockForEdit(cred);
			unlock(ip);
		}
	
	}
	
	@Override
	public void updateSshPrivateKeyCredential(String participantName, String alias,
			String fileName, String fileContent, String newAlias, String password) throws ConfigException {

		// SSH private key update: same lock and release order, without shadow handling.
		if (alias == null || alias.length() == 0)
			throw new ConfigException("Missing or invalid alias");
		
		IParticipant ip = getParticipant(participantName, true);
		ISshPrivateKeyCredential cred = (ISshPrivateKeyCredential) ip.getCredentialByName(alias);
		if (cred == null) {
			unlock(ip);
			throw new ConfigException("Credential '" + alias + "' does not exist");
		}
		
		if (cred.getFlavor() != BCCredentialType.SSHPRIVATEKEY)
			throw new ConfigException("Unable to update an existing credential that is not a SSH private key");
		
		if (fileContent == null)
			throw new ConfigException("Key File not Uploaded");
		
		byte []content = Base64.decode(fileContent);
		
		String url = StringUtils.substringAfterLast(fileName, "/");
		if (StringUtils.isEmpty(url))
			url = StringUtils.substringAfterLast(fileName, "\\");
		if (StringUtils.isEmpty(url))
			url = fileName;
		// The fallback is the bare alias with no extension, matching the naming on creation.
		if (StringUtils.isEmpty(url))
			url = alias;

		cred = (ISshPrivateKeyCredential) lockForEdit(cred);
		try {
			// The key is updated with the supplied password before the URL and rename, then
			// applied once.
			cred.updateKey(content, password);
			cred.setUrl(url);
			if (newAlias != null)
				cred.rename(newAlias);
			repositoryConnection.getRepository().apply();
		}
		finally {
			unlockForEdit(cred);
			unlock(ip);
		}
	
	}
	
	/*
	 * --------------------------------------------------------------------------
	 * Retrieve functions
	 * --------------------------------------------------------------------------
	 */
	
	@Override
	public List retrieveAllCredentials(String participantName) throws ConfigException {
		
		// Read-only, so no lock is taken. Each attached credential is wrapped in a Credential, in
		// the iteration order of the profile's credential map values.
		IParticipant ip = getParticipant(participantName, false);
		
		ArrayList lst = new ArrayList();
		
		Map mp = ip.getCredentials();
		Iterator credItr = mp.values().iterator();
		while (credItr.hasNext()) {
			ICredential credObj = (ICredential) credItr.next();
			Credential cred = new Credential(credObj);
			lst.add(cred);
		}
		
		return lst;
	}
	
	@Override
	public Credential retrieveCertificateCredential(String participantName, String alias, String format) throws ConfigException {
		ICertificateCredential credObj = null;
		try {
			// The cast failing means a credential exists under this alias but is of another kind.
			// That case is reported separately from a missing alias.
			credObj = (ICertificateCredential) getCredential(participantName, alias);
		} catch (ClassCastException e) {
			throw new ConfigException(alias + " is not a certificate");
		}
		
		Credential cred = new Credential(credObj);
		
		// The format string is converted with BCCertExportFormat.fromString. The exported bytes
		// are Base64-encoded into the public content field.
		byte [] b = credObj.exportCertificate(BCCertExportFormat.fromString(format));
		
		String content = Base64.encode(b);

		cred.setPubCredContent(content);
		
		// A shadow name is reported only when a shadow exists, has a different name than this
		// credential, and is itself a certificate credential.
		IKeyStoreItem item = (IKeyStoreItem) credObj.lookupShadow();
		if (item != null && !item.getName().equals(credObj.getName())
			&& item instanceof ICertificateCredential) {
			ICertificateCredential shadowCredObj = (ICertificateCredential) item;
			cred.setShadowName(shadowCredObj.getName());
		}
		
		return cred;
	}
	
	@Override
	public Credential retrieveSshPublicKeyCredential(String participantName, String alias, boolean sshcom) throws ConfigException {
		ISshPublicKeyCredential credObj = null;
		try {
			credObj = (ISshPublicKeyCredential) getCredential(participantName, alias);
		} catch (ClassCastException e) {
			throw new ConfigException(alias + " is not a SSH public key");
		}
		
		Credential cred = new Credential(credObj);
		
		// sshcom is passed straight to export to choose the output variant. The result is
		// Base64-encoded into the public content field.
		byte [] b = credObj.export(sshcom);

		String content = Base64.encode(b);
		cred.setPubCredContent(content);
		
		return cred;
	}
	
	@Override
	public Credential retrievePgpPublicKeyCredential(String participantName, String alias, boolean isPGPAscii) throws ConfigException {
		
		IPgpPublicKeyCredential credObj = null;
		try {
			
			credObj = (IPgpPublicKeyCredential) getCredential(participantName, alias);
		} catch (ClassCastException e) {
			throw new ConfigException(alias + " is not a PGP public key");
		}
		
		Credential cred = new Credential(credObj);
		
		byte [] b = credObj.export(isPGPAscii);

		String content = null;
		
		// In ASCII mode the exported bytes become a String in the platform default charset.
		// Otherwise they are Base64-encoded. A null export leaves the public content unset.
		if (b != null){
			content = isPGPAscii ? new String(b) : Base64.encode(b);
			cred.setPubCredContent(content);
		}
			
	
		// Key lengths, fingerprints, IDs and algorithms are copied for both the signing and the
		// encryption key.
		cred.setSigningKeyLength	(credObj.getSigningKeyLength());
		cred.setEncryptionKeyLength (credObj.getEncryptionKeyLength());
		cred.setEncryptionKeyFingerprint(credObj.getEncryptionKeyFingerprint());
		cred.setSigningKeyFingerprint(credObj.getSigningKeyFingerprint());
		cred.setEncryptionKeyID		(credObj.getEncryptionKeyId());
		cred.setSigningKeyID		(credObj.getSigningKeyId());
		cred.setEncryptionAlgorithm	(credObj.getEncryptionAlgorithm());
		cred.setSigningAlgorithm	(credObj.getSigningAlgorithm());
			
		// Only the first user ID is kept. A null or empty array, or an empty first ID, leaves the
		// user ID unset.
		String[] arr = credObj.getUserIDs();
		String usrID = ( arr !=null && arr.length >0) ? arr[0] : "";
		if (StringUtils.isNotEmpty(usrID))
			cred.setUserID(usrID);
		cred.setCreationDate	(credObj.getCreationDate());
		cred.setExpiryDate		(credObj.getExpirationDate());

		return cred;
	}
	
	@Override
	public Credential retrievePrivateKeyCredential(String participantName, String alias, String format) throws ConfigException {
		IPrivateKeyCredential credObj = null;
		try {
			credObj = (IPrivateKeyCredential) getCredential(participantName, alias);
		} catch (ClassCastException e) {
			throw new ConfigException(alias + " is not a private key");
		}
		
		Credential cred = new Credential(credObj);
		
		// The stored password is read through the OmKeyStoreItem class. It is used for the export
		// and also returned in the Credential.
		String password = ((OmKeyStoreItem)credObj).getPassword();
		BCCertExportFormat exportFormat = BCCertExportFormat.fromString(format);
		byte[] credBytes = credObj.export(exportFormat, password);
		String credContent = Base64.encode(credBytes);
		
		// The two PKCS12 formats contain the private key, so their output goes into the private
		// content field. Every other format goes into the public field.
		if (BCCertExportFormat.PKCS12.equals(exportFormat) 
				|| BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH.equals(exportFormat))
			cred.setPriCredContent(credContent);
		else
			cred.setPubCredContent(credContent);
		
		cred.setPassword(password);
		
		// Same shadow rule as for certificates, except that the shadow must be an
		// IPrivateKeyCredential.
		IKeyStoreItem item = (IKeyStoreItem) credObj.lookupShadow();
		if (item != null && !item.getName().equals(credObj.getName())
			&& item instanceof IPrivateKeyCredential) {

			IPrivateKeyCredential shadowCredObj = (IPrivateKeyCredential) item;
			cred.setShadowName(shadowCredObj.getName());
		}

		return cred;
	}
	
	@Override
	public Credential retrieveSshPrivateKeyCredential(String participantName, String alias) throws ConfigException {
		ISshPrivateKeyCredential credObj = null;
		try {
			credObj = (ISshPrivateKeyCredential) getCredential(participantName, alias);
		} catch (ClassCastException e) {
			throw new ConfigException(alias + " is not a SSH private key");
		}
		
		Credential cred = new Credential(credObj);
		
		// The stored password drives the export and is also returned. The exported key goes into
		// the private content field only.
		String password = ((OmKeyStoreItem) credObj).getPassword();
		byte [] b = credObj.export(password);
		
		String content = Base64.encode(b);

		cred.setPriCredContent(content);
		
		cred.setPassword(password);
		
		return cred;
	}
	
	@Override
	public Credential retrievePgpPrivateKeyCredential(String participantName, String alias, boolean isPGPAscii) throws ConfigException {
		
		IPgpPrivateKeyCredential credObj = null;
		// load the credential
		try {
			credObj = (IPgpPrivateKeyCredential) getCredential(participantName, alias);
		} catch (ClassCastException e) {
			throw new ConfigException(alias + " is not a PGP private key");
		}
		
		Credential cred = new Credential(credObj);
		
		// The password is returned to the caller in its stored form. export receives the result of
		// MiscUtil.decodeSecret applied to it.
		String encodedPwd = ((OmKeyStoreItem) credObj).getPassword();
		cred.setPassword(encodedPwd);
		
		String password = MiscUtil.decodeSecret(encodedPwd);

		// The two boolean export arguments choose text or binary form and private or public part.
		// Both parts are exported in either mode.
		if (isPGPAscii) {
			byte []pubCredBytes = credObj.export(password, true, false); // as ascii
			byte []priCredBytes = credObj.export(password, true, true);

			// In ASCII mode a null export leaves its field unset. In binary mode the bytes go
			// straight to Base64.encode.
			String pubCredContent = pubCredBytes != null ? new String(pubCredBytes) : null;
			String priCredContent = priCredBytes != null ? new String(priCredBytes) : null;

			if (pubCredContent != null)
				cred.setPubCredContent(pubCredContent);

			if (priCredContent != null)
				cred.setPriCredContent(priCredContent);
		}
		else {
			byte []priCredBytes = credObj.export(password, false, true); // as private credential
			String priCredContent = Base64.encode(priCredBytes);

			cred.setPriCredContent(priCredContent);

			byte []pubCredBytes = credObj.export(password, false, false);
			String pubCredContent = Base64.encode(pubCredBytes);

			cred.setPubCredContent(pubCredContent);
		}

		// Same key metadata copy as for PGP public keys, so both retrievals fill the same
		// Credential fields.
		cred.setSigningKeyLength(credObj.getSigningKeyLength());
		cred.setEncryptionKeyLength (credObj.getEncryptionKeyLength());
		cred.setEncryptionKeyFingerprint(credObj.getEncryptionKeyFingerprint());
		cred.setSigningKeyFingerprint(credObj.getSigningKeyFingerprint());
		cred.setEncryptionKeyID(credObj.getEncryptionKeyId());
		cred.setSigningKeyID(credObj.getSigningKeyId());
		cred.setEncryptionAlgorithm(credObj.getEncryptionAlgorithm());
		cred.setSigningAlgorithm(credObj.getSigningAlgorithm());

		// Only the first non-empty user ID is returned, as for public keys.
		String[] arr = credObj.getUserIDs();
		String usrID = ( arr !=null && arr.length >0) ? arr[0] : "";
		if (StringUtils.isNotEmpty(usrID))
			cred.setUserID(usrID);
		cred.setCreationDate(credObj.getCreationDate());
		cred.setExpiryDate(credObj.getExpirationDate());

		return cred;
	}
	
	/*
	 * --------------------------------------------------------------------------
	 * @param credential type is either certificate or privatekey
	 * --------------------------------------------------------------------------
	 */
	@Override
	public List retrieveAvailableShadows(
			String participantName, String alias, String credType) throws ConfigException {
		
		// Candidates are credentials of the requested kind that have no shadow of their own and
		// are not the credential named alias. Any other credType yields an empty list.
		IParticipant ip = getParticipant(participantName, false);
		
		Map mp = ip.getCredentials();
		ArrayList lst = new ArrayList();
		
		Iterator credItr = mp.values().iterator();
		while (credItr.hasNext()) {
			ICredential credObj = (ICredential) credItr.next();
			if (BCCredentialType.CERTIFICATE.toString().equals(credType)) {
				// For example, with alias c1 and certificates c1, c2 and c3, where c3 already has
				// a shadow, only c2 is returned.
				if (credObj instanceof ICertificateCredential && !credObj.hasShadow() && !credObj.getName().equals(alias)) {
					Credential cred = new Credential(credObj);
					lst.add(cred);
				}
			}
			else if (BCCredentialType.PRIVATEKEY.toString().equals(credType)) {
				if (!credObj.hasShadow() && !credObj.getName().equals(alias) && credObj instanceof IPrivateKeyCredential) {
					Credential cred = new Credential(credObj);
					lst.add(cred);
				}
			}
	
		}
		
		return lst;
		
	}

	/*
	 * --------------------------------------------------------------------------
	 * Delete function
	 * --------------------------------------------------------------------------
	 */

	@Override
	public void deleteCredential(String participantName, String alias)
	throws ConfigException {
		
		// The alias is checked before the participant is locked, so a bad alias leaves nothing
		// locked.
		if (alias == null || alias.length()==0)
			throw new ConfigException("Missing or invalid alias");

		IParticipant ip = getParticipant(participantName, true);
		ICredential cred = ip.getCredentialByName(alias);
		if (cred == null) {
			unlock(ip);
			throw new ConfigException("Credential '" + alias + "' does not exist");
		}
		
		// Only detaches the credential from this profile; no key store call is made. The finally
		// releases the participant lock whether apply succeeds or throws.
		try {
			ip.detachCredentialByName(alias);
			repositoryConnection.getRepository().apply();
		}
		finally
		{
			unlock(ip);
		}		
	}

	@Override
	public void deleteAllCredentials(String participantName) throws ConfigException {
		IParticipant ip = getParticipant(participantName, true);
		try {
			// Detaches every credential of the profile in one apply, then releases the lock in the
			// finally block.
			ip.detachCredentials();
			repositoryConnection.getRepository().apply();
		}
		finally
		{
			unlock(ip);
		}
	}

	@Override
	public Object[] retrieveEnabledProtocolPropertyValues(String participantName,
			String protocol, String[] names) throws ConfigException {
		// values has one slot per requested name, in the same order. Each name is passed with the
		// protocol's property map to getPropertyValue, and no lock is taken.
		Object[] values = new Object[names.length];
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {			
			IEnabledProtocol iep = ip.getEnabledProtocolByName(protocol);
			if (iep != null) {
				int i = 0;
				Map props = iep.getProperties();
				for (String name : names) {
					values[i++] = getPropertyValue(props, name); 
				}
				return values;
			}
			else {
				throw new ConfigException("Protocol " + protocol + " does not exist");						
			}
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}

	@Override
	public List retrievePartnerPropertyDefinitions(String protocol) 
	throws ConfigException {
		// Partner-side bindings: each property definition becomes a PropertyDefinition holding its
		// display name, name and flavor string.
		IProtocolGrammar ipg = 
			repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		if (ipg == null) {
			throw new ConfigException("Protocol " + protocol + " not found");
		}
		List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
		Map props = ipg.getPartnerBindingsMeta().getProperties();
		for (Object o : props.values()) {
			IPropertyDefinition ipd = (IPropertyDefinition) o;
			PropertyDefinition pd = new PropertyDefinition();
			pd.setDisplayName(ipd.getDisplayName());
			pd.setName(ipd.getName());
			pd.setType(ipd.getFlavor().toString());
			propertyDefinitions.add(pd);
		}
		return propertyDefinitions;		
	}
	
	@Override
	public List retrieveHostPropertyDefinitions(String protocol) 
	throws ConfigException {
		// Same as the partner variant, but it reads the grammar's host bindings metadata instead.
		IProtocolGrammar ipg = 
			repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		if (ipg == null) {
			throw new ConfigException("Protocol " + protocol + " not found");
		}
		List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
		Map props = ipg.getHostBindingsMeta().getProperties();
		for (Object o : props.values()) {
			IPropertyDefinition ipd = (IPropertyDefinition) o;
			PropertyDefinition pd = new PropertyDefinition();
			pd.setDisplayName(ipd.getDisplayName());
			pd.setName(ipd.getName());
			pd.setType(ipd.getFlavor().toString());
			propertyDefinitions.add(pd);
		}
		return propertyDefinitions;		
	}

	@Override
	public void createTransport(String participantName, String protocolName, 
			String transportName, String transportType) throws ConfigException {
		
		// The type string is parsed first. A null result from fromString is rejected before the
		// participant is locked.
		BCTransportType type = BCTransportType.fromString(transportType);
		if (type == null) {
			throw new ConfigException("The transport type is null");				
		}
		IParticipant ip = getParticipant(participantName, true);
		IEnabledProtocol iep = ip.getEnabledProtocolByName(protocolName);
		if (iep == null) {
			// A missing enabled protocol releases the participant lock taken above before the
			// exception.
			unlock(ip);
			throw new ConfigException("Protocol " + protocolName + " does not exist");
		}
		// The transport is added under the given name and type to the enabled protocol of the
		// locked participant, then apply is called.
		iep.addTransport(transportName, type);			
		repositoryConnection.getRepository().apply();			
	}

	@Override
	public void deleteTransports(String participantName, String protocolName, 
			String[] transportNames) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);
			for (String transportName : transportNames) {
				// The enabled protocol is looked up again for each name, and each transport is
				// removed from it by name.
				ip.getEnabledProtocolByName(protocolName).removeTransportByName(transportName);
			}
			repositoryConnection.getRepository().apply();
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}		
	}

	@Override
	public void updateTransportPropertyValues(String participantName,
			String protocolName, String transportName, String[] names,
			String[] values) throws ConfigException {
		// The length check runs before any lookup or lock, so names[k] pairs with values[k].
		if (names.length != values.length) {
			throw new ConfigException("The name and values arrays do not match in length.");						
		}
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {
			ip = (IParticipant)repositoryConnection.getRepository().getPProfileStore().lockForEdit(ip);			
			IEnabledProtocol enabledProtocol = ip.getEnabledProtocolByName(protocolName);
			// Both transport failure paths below undo pending edits and release locks before
			// throwing, because the profile is already locked.
			IChannelInfo channelInfo = enabledProtocol.getTransportByName(transportName);
			if (channelInfo != null) {
				int i = 0;
				for (String name : names) {
					IPropertyValue ipv = channelInfo.getPropertyByName(name);
					if (ipv == null) {
						repositoryConnection.getRepository().undo();
						repositoryConnection.getRepository().unlockItems();
						throw new ConfigException("Property " + name + " does not exist");						
					}
					// Transport values are strings and are set directly, without the uploaded-file
					// handling used for protocol properties.
					ipv.setValue(values[i++]);
				}
				repositoryConnection.getRepository().apply();
			}
			else {
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Transport " + transportName + " does not exist");						
			}
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}
	
	@Override
	public String[] retrieveTransportPropertyValues(String participantName,
			String protocolName, String transportName, String[] names) throws ConfigException {
		String[] values = new String[names.length];
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);
		if (ip != null) {			
			IEnabledProtocol enabledProtocol = ip.getEnabledProtocolByName(protocolName);
			IChannelInfo channelInfo = enabledProtocol.getTransportByName(transportName);
			if (channelInfo != null) {
				int i = 0;
				// Builds a map from each property name in the transport's metadata to its current
				// property value, then passes that map to getPropertyValue. Each result is turned
				// into a string with toString.
				Map props = new HashMap();
				for (Object name : channelInfo.getMeta().getProperties().keySet()) {
					props.put(name, channelInfo.getPropertyByName(name.toString()));
				}
				for (String name : names) {
					values[i++] = getPropertyValue(props, name).toString(); 
				}
				return values;
			}
			else {
				throw new ConfigException("Transport " + transportName + " does not exist");						
			}
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}	
	
	@Override
	public List retrieveTransportTypes(String participantName, String protocolName) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);		
		List lst = new ArrayList();
		if (ip != null) {
			// Supported types come from the protocol grammar's settings metadata, not from
			// transports already configured.
			IProtocolGrammar grm = ip.getEnabledProtocolByName(protocolName).getGrammar();
			IProtocolSettingsMeta meta = grm.getProtocolSettingsMeta();
			BCTransportType[] types = meta.getSupportedTransports();
			for (int i=0;i<types.length;i++) {
				lst.add(types[i].toString());
			}
			return lst;
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}
	}

	@Override
	public List retrieveAllTransports(String participantName, String protocolName) throws ConfigException {
		IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participantName);		
		List lst = new ArrayList();
		if (ip != null) {
			// Each configured transport becomes a Transport holding its name and flavor string, in
			// the order of the transport map values.
			Map mp = ip.getEnabledProtocolByName(protocolName).getTransports();
			Iterator itr = mp.values().iterator();
			while (itr.hasNext()) {
				
				Transport t = new Transport();
				IChannelInfo transport = (IChannelInfo) itr.next();
				t.setName(transport.getName());
				t.setType(transport.getFlavor().toString());
				lst.add(t);
			}
			return lst;
		}
		else {
			throw new ConfigException("Participant " + participantName + " does not exist");
		}		
	}
	
}
