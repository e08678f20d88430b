/*
 * Creates, edits, reads and deletes business agreements between two participant profiles named by
 * host and partner, working through the repository that the connection supplies. Each public
 * method first checks that both names resolve to profiles, then looks up the agreement. Binding
 * and property edits take an editable copy through lockForEdit, change it, and commit with apply.
 * When a protocol, operation or property is missing partway through a loop, the method calls undo
 * and unlockItems before throwing, so earlier edits in that call are not committed. getProps picks
 * the property map for one section and is shared by the update and retrieve paths.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.util.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BusinessAgreementsHelperImpl extends HelperBase implements IBusinessAgreements {
	/**
	 * Gives every call its repository and stores; set once by the constructor.
	 */
	private RepositoryConnection repositoryConnection;

	public BusinessAgreementsHelperImpl(RepositoryConnection connection) {
		super();
		this.repositoryConnection = connection;
	}

	/**
	 * Adds a new agreement between the two resolved profiles, sets its validity window, and
	 * commits. The profiles are looked up by name again after checkBAParticipants has confirmed
	 * that they exist.
	 */
	public void createBusinessAgreement(String host, String partner, Date start, Date end) throws ConfigException {
		this.checkBAParticipants(host, partner);
		IBizAgreement bizAgreement = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().addAgreement(repositoryConnection.getRepository().getPProfileStore().getProfileByName(host), repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		
		bizAgreement.setValidStart(start);
		bizAgreement.setValidEnd(end);
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Binds each named protocol grammar to an existing agreement. One unknown name aborts the
	 * whole call, including bindings added for earlier names.
	 */
	public void createBusinessAgreementProtocolBindings(String host, String partner, String[] protocols) throws ConfigException {
		this.checkBAParticipants(host, partner);
		IBizAgreement ba = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(repositoryConnection.getRepository().getPProfileStore().getProfileByName(host), repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (ba == null)
			throw new ConfigException("No business agreement exists between " + host + " and " + partner);
		
		// ba is reassigned because the additions below must go to the object that lockForEdit
		// returns.
		ba = (IBizAgreement) repositoryConnection.getRepository().getPProfileStore().lockForEdit(ba);
		for (String protocol: protocols) {
			IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
			if (ipg == null) {
				// The pending edits are discarded and the lock is released before throwing, so
				// apply is never reached with a partial set of bindings.
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Protocol " + protocol + " does not exist");
			}
				
			ba.addBinding(ipg);
		}
		// The commit happens only after every protocol name has resolved.
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Adds operations to invoke on one protocol binding. The side is chosen by isHostInitiates:
	 * the host's view when true, the partner's when false. The agreement and binding are checked
	 * before locking, so these failures throw while no lock is held.
	 */
	public void createBusinessAgreementOperationBindings(String host, String partner, String protocol, boolean isHostInitiates, String[] operations) throws ConfigException {
		this.checkBAParticipants(host, partner);
		IBizAgreement ba = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(repositoryConnection.getRepository().getPProfileStore().getProfileByName(host), repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		
		if (ba == null)
			throw new ConfigException("No business agreement exists between " + host + " and " + partner);
		
		IProtocolBinding ipb = ba.getBindingByName(protocol);
		if (ipb == null)
			throw new ConfigException("No protocol binding exists for " + protocol + " in the business agreement exists between " + host + " and " + partner);

		ba = (IBizAgreement) repositoryConnection.getRepository().getPProfileStore().lockForEdit(ba);
		// The binding is fetched again because the earlier ipb came from the agreement before it
		// was locked.
		ipb = ba.getBindingByName(protocol);
		IProtocolBindingView protocolBindingView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(host) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		for (String operation: operations) {
			// Each operation is resolved by its path within the grammar named by protocol.
			IOperationInfo ioi = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol).getOperationByPath(operation);
			if (ioi == null) {
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Operation " + operation + " does not exist");
			}
				
			protocolBindingView.addOperationToInvoke(ioi);
		}
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Returns the overriding property map for one section. For REQUEST, RESPONSE and NOTIFY it
	 * asks for the lowercase action name first and, only if that throws, for the capitalised name;
	 * an exception from the second attempt propagates. Any other type returns the operation-level
	 * overrides. Every branch replaces the initial empty map.
	 */
	private Map getProps(IOperationBinding opBinding, OperationPropertyType propertyType) {
		Map props = new HashMap();
		if (propertyType.equals(OperationPropertyType.REQUEST)) {
			try {
				props = opBinding.getOverridingActionInfo("request");
			}
			catch (Exception e) {
				props = opBinding.getOverridingActionInfo("Request");
			}
		} else if (propertyType.equals(OperationPropertyType.RESPONSE)) {
				try {
					props = opBinding.getOverridingActionInfo("response");
				}
				catch (Exception e) {
					props = opBinding.getOverridingActionInfo("Response");
				}
			} else if (propertyType.equals(OperationPropertyType.NOTIFY)) {
				try {
					props = opBinding.getOverridingActionInfo("notify");
				}
				catch (Exception e) {
					props = opBinding.getOverridingActionInfo("Notify");
				}
			} else {
				props = opBinding.getOverridingOperationInfo();
			}
		return props;
	}
	
	/**
	 * Sets named properties on an operation binding. names and values are matched by position, so
	 * values[k] goes to names[k]. The agreement, binding and operation are all checked before
	 * anything is locked.
	 */
	public void updateBusinessAgreementOperationBindingPropertyValues(String host, String partner, boolean isHostInitiates, String protocol, String operationPath, OperationPropertyType propertyType, String[] names, Object[] values) throws ConfigException {
		this.checkBAParticipants(host, partner);
		IBizAgreement ba = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(repositoryConnection.getRepository().getPProfileStore().getProfileByName(host), repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (ba == null)
			throw new ConfigException("No business agreement exists between " + host + " and " + partner);
		
		IProtocolBinding ipb = ba.getBindingByName(protocol);
		if (ipb == null)
			throw new ConfigException("No protocol binding exists for " + protocol + " in the business agreement exists between " + host + " and " + partner);

		IProtocolBindingView protocolBindingView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(host) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		IOperationBinding opBinding = protocolBindingView.getOperationByPath(operationPath);
		if (opBinding == null)
			throw new ConfigException("No binding for operation " + operationPath + " for protocol " + protocol + " in the business agreement exists between " + host + " and " + partner);
		
		// Each object checked above is looked up again from the locked agreement, so the property
		// edits land on the editable instance.
		ba = (IBizAgreement) repositoryConnection.getRepository().getPProfileStore().lockForEdit(ba);
		ipb = ba.getBindingByName(protocol);
		protocolBindingView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(host) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		opBinding = protocolBindingView.getOperationByPath(operationPath);
		
		Map props = getProps(opBinding, propertyType);
		
		int i=0;
		for (String name: names) {
			// A name that is absent from the section's map aborts the update and discards the
			// values already set for earlier names.
			IPropertyValue ipv = (IPropertyValue) props.get(name);
			if (ipv == null) {
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Property " + name + " not found under " + operationPath);
			}
			
			// A property with the UPLOADED_FILE flavor takes its value as base64 text, which is
			// stored as the content of a new catalog file rather than set directly.
			boolean isUploadedFile = BCPropertyDataType.UPLOADED_FILE.equals(ipv.getDefinition().getFlavor());
			if (isUploadedFile) {
				IUploadedFile uploadedFile = (IUploadedFile) ipv.getValue();

				//If the uploaded file values already exist then removeCurrentValue first before setting the new value.
				if(uploadedFile!=null){
					ipv.removeCurrentValue();
				}

				// The new file's name and URL are both "ConfigAPIGenerated-" plus the property
				// name; for example, a property named cert gives "ConfigAPIGenerated-cert".
				uploadedFile = repositoryConnection.getRepository().getCommonStore().getUploadedFileCatalog().addUploadedFile("ConfigAPIGenerated-" + ipv.getName());
				uploadedFile.setReference(false);
				uploadedFile.setUrl("ConfigAPIGenerated-" + ipv.getName());
				
				try {
					// i advances even when the value is null, which keeps names and values
					// aligned; a null value leaves the new file without content.
					Object value = values[i++];
					if (value != null)
						uploadedFile.setContent(Base64.decode(value.toString()));
				}
				catch (Exception e) {
					// Any exception while reading or decoding the value is reported as invalid
					// base64, including an index past the end of values.
					repositoryConnection.getRepository().undo();
					repositoryConnection.getRepository().unlockItems();
					throw new ConfigException ("Invalid base64 data specified for " + ipv.getName());
				}
				
				ipv.setValue(uploadedFile);
			} else
				ipv.setValue(values[i++]);
		}
		// The commit happens only after every name has been matched and set.
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Returns values in the same order as names and takes no lock, because nothing is changed.
	 */
	public Object[] retrieveBusinessAgreementOperationBindingPropertyValues(String host, String partner, boolean isHostInitiates, String protocol, String operationPath, OperationPropertyType propertyType, String[] names) throws ConfigException {
		this.checkBAParticipants(host, partner);
		IBizAgreement ba = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(repositoryConnection.getRepository().getPProfileStore().getProfileByName(host), repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (ba == null)
			throw new ConfigException("No business agreement exists between " + host + " and " + partner);
		
		IProtocolBinding ipb = ba.getBindingByName(protocol);
		if (ipb == null)
			throw new ConfigException("No protocol binding exists for " + protocol + " in the business agreement exists between " + host + " and " + partner);

		IProtocolBindingView protocolBindingView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(host) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		IOperationBinding opBinding = protocolBindingView.getOperationByPath(operationPath);
		
		if (opBinding == null) {
			// When the binding has no entry for operationPath, the values come from the operations
			// helper's transaction-node properties for that protocol and path.
			return repositoryConnection.getOperationsHelper().retrieveOperationTransactionNodePropertyValues(protocol, operationPath, propertyType, names);
		}
		
		Object[] values = new Object[names.length];

		Map props = getProps(opBinding, propertyType);
		
		int i=0;
		// Slot k receives the value that getPropertyValue finds in props for names[k].
		for (String name: names)
			values[i++] = getPropertyValue(props, name);
		return values;
	}

	/**
	 * Removes the agreement between the two resolved profiles and commits, without locking first.
	 */
	public void deleteBusinessAgreement(String host, String partner) throws ConfigException {
		this.checkBAParticipants(host, partner);
		repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().removeAgreement(repositoryConnection.getRepository().getPProfileStore().getProfileByName(host), repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Checks the host before the partner, so when both names are missing only the host is
	 * reported.
	 */
	private void checkBAParticipants(String host, String partner) throws ConfigException {
		IParticipant ipA = repositoryConnection.getRepository().getPProfileStore().getProfileByName(host);
		if (ipA == null)
			throw new ConfigException("Host participant " + host + " not found");
		IParticipant ipB = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
		if (ipB == null)
			throw new ConfigException("Partner participant " + partner + " not found");
	}

}
