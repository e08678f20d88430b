/*
 * Creates, deletes and edits business agreements between two participant profiles held in the
 * repository behind the connection, and reads or writes property values on the operation bindings
 * inside them. Each public method first checks through checkBAParticipants that both participant
 * names resolve, then finds the pair's agreement in the profile store's agreement catalog. Edits
 * follow one order: validate against the current objects, call lockForEdit on the agreement, look
 * the binding and view up again on the locked copy, change them, then call apply. When a protocol,
 * operation, property or base64 value is bad after the lock, the code calls undo and unlockItems
 * before throwing ConfigException. The isHostInitiates flag picks whose view of a protocol binding
 * is used: the host's when true, the partner's otherwise.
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

/**
 * Business agreements programmatic APIs implementation
 *
 */
public class BusinessAgreementsHelperImpl extends HelperBase implements IBusinessAgreements {

	/**
	 * Repository connection behind every lookup, edit and apply in this helper; it is set once by
	 * the constructor and never replaced.
	 */
	private RepositoryConnection repositoryConnection;

	/**
	 * Class constructor which takes in a connection as a parameter for the
	 * helper
	 * 
	 * @param repositoryConnection
	 */
	public BusinessAgreementsHelperImpl(RepositoryConnection repositoryConnection) {
		this.repositoryConnection = repositoryConnection;
	}

	/**
	 * Adds a new agreement for the pair, sets its validity window from the given dates and commits
	 * with apply. The profiles are looked up again after checkBAParticipants has confirmed that
	 * both names resolve.
	 */
	public void createBusinessAgreement(String hostParticipant, String partner, Date validStart, Date validEnd) throws ConfigException {
		checkBAParticipants(hostParticipant, partner);

		IBizAgreement bA = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().addAgreement(
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant),
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		bA.setValidStart(validStart);
		bA.setValidEnd(validEnd);
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Binds each named protocol grammar to an agreement that must already exist. A missing
	 * agreement throws before any lock is taken, so there is nothing to undo in that case.
	 */
	public void createBusinessAgreementProtocolBindings(String hostParticipant, String partner, String[] protocolNames) throws ConfigException {
		checkBAParticipants(hostParticipant, partner);
		IBizAgreement bA = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant),
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (bA == null) {
			throw new ConfigException("No business agreement exists between " + hostParticipant + " and " + partner);
		}
		// From here on, edits go to the object that lockForEdit returns, not to the reference
		// found by the catalog lookup.
		bA = (IBizAgreement) repositoryConnection.getRepository().getPProfileStore().lockForEdit(bA);

		// Names are resolved one at a time against the operation store. An unknown name part way
		// through calls undo and unlockItems before throwing, so apply is never reached for a
		// partly processed list.
		for (String protocol : protocolNames) {
			IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
			if (ipg == null) {
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Protocol " + protocol + " does not exist");
			}
			bA.addBinding(ipg);
		}

		repositoryConnection.getRepository().apply();
	}

	/**
	 * Adds operations to invoke under one protocol binding of an existing agreement, in the view
	 * of the side that initiates. For example, with host "A", partner "B" and isHostInitiates
	 * true, the operations are added to A's view of the binding.
	 */
	public void createBusinessAgreementOperationBindings(String hostParticipant, String partner, String protocol, boolean isHostInitiates,
			String[] operationPaths) throws ConfigException {
		checkBAParticipants(hostParticipant, partner);
		IBizAgreement bA = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant),
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (bA == null) {
			throw new ConfigException("No business agreement exists between " + hostParticipant + " and " + partner);
		}
		IProtocolBinding ipb = bA.getBindingByName(protocol);
		if (ipb == null) {
			throw new ConfigException("No protocol binding exists for " + protocol + " in the business agreement exists between "
					+ hostParticipant + " and " + partner);
		}

		// The binding found above belongs to the unlocked agreement, so after locking it is
		// fetched again from the locked copy before the view is taken.
		bA = (IBizAgreement) repositoryConnection.getRepository().getPProfileStore().lockForEdit(bA);

		ipb = bA.getBindingByName(protocol);
		IProtocolBindingView pbView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(
				hostParticipant) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));

		for (String operationPath : operationPaths) {

			// The grammar is looked up by the protocol name on every pass, and each path is
			// resolved inside it. An unknown path rolls back with undo and unlockItems, and apply
			// is not reached.
			IOperationInfo opInfo = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol).getOperationByPath(
					operationPath);

			if (opInfo == null) {
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Operation " + operationPath + " does not exist");
			}
			pbView.addOperationToInvoke(opInfo);
		}
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Picks the map of overriding values for one part of an operation binding: the request,
	 * response or notify action, or the operation-level info for any other type. For an action it
	 * first asks with the lower-case name and, if that call throws, asks again with the
	 * capitalised name, e.g. "request" and then "Request". The new HashMap is only a starting
	 * value, since every branch replaces it.
	 */
	@SuppressWarnings("unchecked")
	private Map getProps(IOperationBinding invocBinding, OperationPropertyType propertyType) {
		Map props = new HashMap();
		if (propertyType.equals(OperationPropertyType.REQUEST)) {
			try {
				props = invocBinding.getOverridingActionInfo("request");
			} catch (Exception e) {
				props = invocBinding.getOverridingActionInfo("Request");
			}
		} else if (propertyType.equals(OperationPropertyType.RESPONSE)) {
			try {
				props = invocBinding.getOverridingActionInfo("response");
			} catch (Exception e) {
				props = invocBinding.getOverridingActionInfo("Response");
			}
		} else if (propertyType.equals(OperationPropertyType.NOTIFY)) {
			try {
				props = invocBinding.getOverridingActionInfo("notify");
			} catch (Exception e) {
				props = invocBinding.getOverridingActionInfo("Notify");
			}
		} else {
			props = invocBinding.getOverridingOperationInfo();
		}
		return props;
	}

	/**
	 * Writes values into named properties of an existing operation binding. propertyPaths and
	 * values are matched by position, so the path at index i receives values[i]. The agreement,
	 * protocol binding and operation binding are all checked before the lock, and after it all
	 * three are fetched again from the locked agreement.
	 */
	@SuppressWarnings("unchecked")
	public void updateBusinessAgreementOperationBindingPropertyValues(String hostParticipant, String partner, boolean isHostInitiates,
			String protocol, String operationPath, OperationPropertyType propertyType, String[] propertyPaths, Object[] values)
			throws ConfigException {
		checkBAParticipants(hostParticipant, partner);
		IBizAgreement bA = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant),
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (bA == null) {
			throw new ConfigException("No business agreement exists between " + hostParticipant + " and " + partner);
		}
		IProtocolBinding ipb = bA.getBindingByName(protocol);
		if (ipb == null) {
			throw new ConfigException("No protocol binding exists for " + protocol + " in the business agreement exists between "
					+ hostParticipant + " and " + partner);
		}
		IProtocolBindingView pbView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(
				hostParticipant) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		IOperationBinding invocationBinding = pbView.getOperationByPath(operationPath);
		if (invocationBinding == null) {
			throw new ConfigException("No binding for operation " + operationPath + "for protocol  in the business agreement exists between "
					+ hostParticipant + " and " + partner);
		}

		bA = (IBizAgreement) repositoryConnection.getRepository().getPProfileStore().lockForEdit(bA);

		ipb = bA.getBindingByName(protocol);
		pbView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant)
				: repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		invocationBinding = pbView.getOperationByPath(operationPath);

		Map props = getProps(invocationBinding, propertyType);

		int valuesIndex = 0;
		for (String pathName : propertyPaths) {
			// A path missing from the map rolls back with undo and unlockItems; values already set
			// for earlier paths in this call never reach apply.
			IPropertyValue ipv = (IPropertyValue) props.get(pathName);
			if (ipv == null) {
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Property " + pathName + " not found under " + operationPath);
			}
			
			// Check if the property is an uploaded file.
			boolean isUploadedFile = BCPropertyDataType.UPLOADED_FILE.equals(ipv.getDefinition().getFlavor());
			// An uploaded-file property takes base64 text. Any current file is removed, a new
			// uploaded-file entry named "ConfigAPIGenerated-" plus the property name is added to
			// the common store, marked as not a reference and filled with the decoded bytes, then
			// set as the property's value.
			if (isUploadedFile) {
				IUploadedFile uFile = (IUploadedFile) ipv.getValue();
				if (null != uFile) {
					ipv.removeCurrentValue();
				}
				uFile = repositoryConnection.getRepository().getCommonStore().getUploadedFileCatalog().addUploadedFile("ConfigAPIGenerated-" + ipv.getName());
		        uFile.setReference(false);
		        uFile.setUrl("ConfigAPIGenerated-" + ipv.getName());
		        try {
		            // A null value leaves the new file with no content set. Any exception inside
		            // this block becomes an invalid-base64 ConfigException after undo and
		            // unlockItems.
		            Object obj = values[valuesIndex++];
		            if (null != obj) {
		                uFile.setContent(Base64.decode(obj.toString()));
		            }
				} catch (Exception e) {
					repositoryConnection.getRepository().undo();
					repositoryConnection.getRepository().unlockItems();
					throw new ConfigException("Invalid base64 data specified for " + ipv.getName());
				}			                
		        ipv.setValue(uFile);
			} else {
				// Any other property takes the supplied object as it is.
				ipv.setValue(values[valuesIndex++]);
			}
		}
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Reads property values without locking or applying anything. When the chosen view has no
	 * binding for the operation, it calls the operations helper's
	 * retrieveOperationTransactionNodePropertyValues with the same protocol, path, type and
	 * property paths instead of throwing.
	 */
	public Object[] retrieveBusinessAgreementOperationBindingPropertyValues(String hostParticipant, String partner, boolean isHostInitiates,
			String protocol, String operationPath, OperationPropertyType propertyType, String[] propertyPaths) throws ConfigException {
		checkBAParticipants(hostParticipant, partner);
		IBizAgreement bA = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant),
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		if (bA == null) {
			throw new ConfigException("No business agreement exists between " + hostParticipant + " and " + partner);
		}
		IProtocolBinding ipb = bA.getBindingByName(protocol);
		if (ipb == null) {
			throw new ConfigException("No protocol binding exists for " + protocol + " in the business agreement exists between "
					+ hostParticipant + " and " + partner);
		}
		IProtocolBindingView pbView = ipb.getView(isHostInitiates ? repositoryConnection.getRepository().getPProfileStore().getProfileByName(
				hostParticipant) : repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		IOperationBinding invocationBinding = pbView.getOperationByPath(operationPath);
		if (invocationBinding == null) {
			return repositoryConnection.getOperationsHelper().retrieveOperationTransactionNodePropertyValues(protocol, operationPath, propertyType,
					propertyPaths);
		}

		// The result keeps the order of propertyPaths: each slot holds getPropertyValue's result
		// for the path at the same index.
		Object values[] = new Object[propertyPaths.length];

		Map props = getProps(invocationBinding, propertyType);

		int valuesIndex = 0;
		for (String pathName : propertyPaths) {
			values[valuesIndex++] =  getPropertyValue(props, pathName);
		}

		return values;
	}

	/**
	 * Removes the pair's agreement from the catalog and commits. Unlike the edit methods, it takes
	 * no lock.
	 */
	public void deleteBusinessAgreement(String hostParticipant, String partner) throws ConfigException {
		checkBAParticipants(hostParticipant, partner);
		repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().removeAgreement(
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant),
				repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner));
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Resolves both names in the profile store and throws on the first one missing, checking the
	 * host before the partner. The profiles are not returned, so callers look them up again.
	 */
	private void checkBAParticipants(String hostParticipant, String partner) throws ConfigException {
		IParticipant ipA = repositoryConnection.getRepository().getPProfileStore().getProfileByName(hostParticipant);
		if (ipA == null) {
			throw new ConfigException("Host participant " + hostParticipant + " not found");
		}
		IParticipant ipB = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
		if (ipB == null) {
			throw new ConfigException("Partner participant " + partner + " not found");
		}
	}

}
