/*
 * Administers a protocol's operation tree in a repository: each protocol has a root directory
 * whose path segments lead through interior directories down to transaction operations, and the
 * methods list, create and delete those nodes, read and write their properties, or describe the
 * grammar's node and transaction types. Most writing methods lock the directory at the first path
 * segment for editing, make changes through the locked object, and finish with apply; when a
 * lookup or check fails they call unlockItems, preceded by undo once property values may already
 * have changed, and throw ConfigException. Two private helpers share one path walk and back both
 * the interior and the transaction update and retrieve methods.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.INodeTypeMeta;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * OperationsHelperImpl is the implementation class of IOperations
 * 
 */
public class OperationsHelperImpl extends HelperBase implements IOperations {
	/**
	 * Each method asks this connection for the repository on every call, so no store is held in
	 * this object.
	 */
	private RepositoryConnection repositoryConnection;
	
	public OperationsHelperImpl(RepositoryConnection connection){
		this.repositoryConnection = connection;
	}
	/**
	 * Returns an action's values for REQUEST, RESPONSE or NOTIFY and the operation's own
	 * properties otherwise. The action type is tried in lower case first; any exception, including
	 * a null action whose getValues call fails, triggers one retry with the capitalized name, and
	 * an exception from the retry propagates to the caller.
	 */
	private Map getProps(IOperationInfo operationInfo, OperationPropertyType propertyType){
		Map props = new HashMap();
		
		if(propertyType.equals(OperationPropertyType.REQUEST)){
			try {
				props = operationInfo.getActionByType("request").getValues();
			} catch (Exception e) {
				//Fall back to the capitalized action type
				props = operationInfo.getActionByType("Request").getValues();
			}
		}else if(propertyType.equals(OperationPropertyType.RESPONSE)){
			try {
				props = operationInfo.getActionByType("response").getValues();
			} catch (Exception e) {
				//Fall back to the capitalized action type
				props = operationInfo.getActionByType("Response").getValues();
			}
		}else if(propertyType.equals(OperationPropertyType.NOTIFY)){
			try {
				props = operationInfo.getActionByType("notify").getValues();
			} catch (Exception e) {
				//Fall back to the capitalized action type
				props = operationInfo.getActionByType("Notify").getValues();
			}
		}else{
			props = operationInfo.getProperties();
		}
		
		return props;
	}
	
	/**
	 * Resolves operationPath under the protocol root, then assigns values[k] to the property named
	 * names[k]; values must hold at least as many entries as names, because the index advances
	 * once per name in both branches below. Every assignment is committed together by the apply at
	 * the end.
	 */
	private void setOperationNodePropertyValues(String protocol, String operationPath, OperationPropertyType propertyType, String []names, Object []values) throws ConfigException{
		IOperationStore os = repositoryConnection.getRepository().getOperationStore();
		IInterfaceComponent currentNode = (IInterfaceComponent)os.getInterfaceRootDir(protocol);
		
		if(currentNode == null) throw new ConfigException("Root directory of protocol " + protocol +" not found");

		// Interior levels of the grammar plus one for the transaction level. Segments with an
		// index below levels - 1 are looked up as directories and the one at that index as an
		// operation; with two node types, levels is 3, so in a/b/t the segments a and b are
		// directories and t is an operation.
		int levels = os.getGrammarByName(protocol).getNodeTypesMeta().getSize() + 1;
		// An empty path yields no segments, so the loop does not run and the protocol root itself
		// becomes the target.
		String []splits = StringUtils.split(operationPath, "/");
				
		for(int i = 0; i < splits.length;i++){
			if(currentNode == null) break;
			currentNode = (i < levels -1) ? (IInterfaceComponent)((IInterfaceDir)currentNode).getDirByName(splits[i]) : (IInterfaceComponent)((IInterfaceDir)currentNode).getOperationByName(splits[i]);
			// The top-level directory is locked for edit and replaced by the object lockForEdit
			// returns, so the rest of the walk and every later change go through that returned
			// object.
			if(i == 0) currentNode = (IInterfaceDir)os.lockForEdit((IInterfaceDir)currentNode);
		}
		
		if(currentNode == null){
			repositoryConnection.getRepository().unlockItems();
			throw new ConfigException("Operation path " + operationPath +" not found for protocol " + protocol);
		}
		
		// Action property sets belong to operations, so asking for REQUEST, RESPONSE or NOTIFY on
		// a directory releases the lock and fails before any value is set.
		if(currentNode instanceof IInterfaceDir && (propertyType.equals(OperationPropertyType.REQUEST) || propertyType.equals(OperationPropertyType.RESPONSE) || propertyType.equals(OperationPropertyType.NOTIFY))){
			repositoryConnection.getRepository().unlockItems();
			throw new ConfigException("Inbound and Outbound action properties can be set only at transaction level.");
		}
		
		Map props = new HashMap();
		
		if(currentNode instanceof IInterfaceDir){
			props = ((IInterfaceDir)currentNode).getProperties();
		}else if(currentNode instanceof IOperationInfo){
			props = getProps((IOperationInfo)currentNode, propertyType);
		}
		
		int i = 0;
		for(String name:names){
			// A name that is not found rolls back values already assigned earlier in this loop
			// with undo, then releases the lock; undo runs before unlockItems.
			IPropertyValue ipv = (IPropertyValue)props.get(name);
			if(ipv == null){
				repositoryConnection.getRepository().undo();
				repositoryConnection.getRepository().unlockItems();
				throw new ConfigException("Property " + name + " not found under " + operationPath);
			}
			// Properties whose definition flavor is UPLOADED_FILE take a Base64 string instead of
			// a plain value; it is decoded into a newly added catalog file that becomes the
			// property's value.
			boolean isUploadedFile = BCPropertyDataType.UPLOADED_FILE.equals(ipv.getDefinition().getFlavor());
			if(isUploadedFile){
				IUploadedFile uploadedFile = (IUploadedFile)ipv.getValue();
				if(uploadedFile != null){
					// An existing file value is removed before the new catalog entry is added.
					ipv.removeCurrentValue();
				}
				// The catalog entry and its URL are both the prefix ConfigAPIGenerated- plus the
				// property name, so a property named Certificate gets
				// ConfigAPIGenerated-Certificate; the entry is flagged as not a reference.
				uploadedFile = repositoryConnection.getRepository().getCommonStore().getUploadedFileCatalog().addUploadedFile("ConfigAPIGenerated-" + ipv.getName());
				uploadedFile.setReference(false);
				uploadedFile.setUrl("ConfigAPIGenerated-" + ipv.getName());
				try{
					Object value = values[i++];
					// A null value leaves the new file without content, yet it still replaces the
					// old value below.
					if(value != null){
						uploadedFile.setContent(Base64.decode(value.toString()));
					}
				}catch (Exception e) {
					repositoryConnection.getRepository().undo();
					repositoryConnection.getRepository().unlockItems();
					throw new ConfigException("Invalid base64 data specified for " + ipv.getName());
				}
				ipv.setValue(uploadedFile);
			}else{
				ipv.setValue(values[i++]);
			}
		}
		repositoryConnection.getRepository().apply();		
	}
	
	/**
	 * Read counterpart of setOperationNodePropertyValues: walks the path with the same
	 * directory-then-operation rule but takes no lock and makes no changes, then fills an array
	 * parallel to names with the inherited getPropertyValue for each name.
	 */
	private Object[] getOperationNodePropertyValues(String protocol, String operationPath, OperationPropertyType propertyType, String[] names)
			throws ConfigException {
		IOperationStore os = repositoryConnection.getRepository().getOperationStore();
		Object []values = new Object[names.length];
		
		IInterfaceComponent currentNode = (IInterfaceComponent)os.getInterfaceRootDir(protocol);
		
		if(currentNode == null) throw new ConfigException("Root directory of protocol " + protocol +" not found");

		int levels = os.getGrammarByName(protocol).getNodeTypesMeta().getSize() + 1;
		String []splits = StringUtils.split(operationPath, "/");
		
		for(int i = 0; i < splits.length;i++){
			if(currentNode == null) break;
			currentNode = (i < levels -1) ? (IInterfaceComponent)((IInterfaceDir)currentNode).getDirByName(splits[i]) : (IInterfaceComponent)((IInterfaceDir)currentNode).getOperationByName(splits[i]);
		}
		if(currentNode == null) throw new ConfigException("Operation path " + operationPath +" not found for protocol " + protocol);
		
		if(currentNode instanceof IInterfaceDir && (propertyType.equals(OperationPropertyType.REQUEST) || propertyType.equals(OperationPropertyType.RESPONSE) || propertyType.equals(OperationPropertyType.NOTIFY))){
			throw new ConfigException("Inbound and Outbound action properties can be read only at transaction level.");
		}
		
		Map props = new HashMap();
		
		if(currentNode instanceof IInterfaceDir){
			props = ((IInterfaceDir)currentNode).getProperties();
		}else if(currentNode instanceof IOperationInfo){
			props = getProps((IOperationInfo)currentNode, propertyType);
		}
		int i = 0;
		for(String name:names){
			values[i++] = getPropertyValue(props, name);
		}
		
		return values;
		
	}
	/**
	 * Walks the path through directories only, so it lists the children of an interior node.
	 * Returns subdirectory names when the node has any, otherwise its operation names, otherwise
	 * an empty array; a node holding both kinds reports only its subdirectories, in the key order
	 * of the map they come from.
	 */
	@Override
	public String[] retrieveOperationChildNodes(String protocol, String path)
			throws ConfigException {
		IOperationStore os = repositoryConnection.getRepository().getOperationStore();
		IInterfaceDir currentNode = os.getInterfaceRootDir(protocol);		
		if(currentNode == null) throw new ConfigException("Root directory of protocol " + protocol +" not found");
		String []splits = StringUtils.split(path, "/");
		for(int i = 0; i < splits.length;i++){
			if(currentNode == null) break;
			currentNode = currentNode.getDirByName(splits[i]);
		}
		
		if(currentNode == null) throw new ConfigException("Operation path " + path +" not found");
		
		String []ops = null;
		
		if(currentNode.getDirs() != null && currentNode.getDirs().size() > 0){
			ops = (String[]) currentNode.getDirs().keySet().toArray(new String[0]);
		}else if(currentNode.getOperations() != null && currentNode.getOperations().size() > 0){
			ops = (String[]) currentNode.getOperations().keySet().toArray(new String[0]);			
		}else{
			ops = new String[0];			
		}
		return ops;
	}

	/**
	 * Locks the top-level directory of parentPath, walks the remaining segments as directories,
	 * and adds a directory called name under the resolved parent before applying. With an empty
	 * parentPath the new directory is added directly under the protocol root.
	 */
	@Override
	public void createOperationInteriorNode(String protocol, String parentPath,
			String name) throws ConfigException {
		IOperationStore os = repositoryConnection.getRepository().getOperationStore();
		IInterfaceDir currentNode = os.getInterfaceRootDir(protocol);		
		if(currentNode == null) throw new ConfigException("Root directory of protocol " + protocol +" not found");
		String []splits = StringUtils.split(parentPath, "/");
		for(int i = 0; i < splits.length;i++){
			if(currentNode == null) break;
			currentNode = currentNode.getDirByName(splits[i]);
			if(i == 0) currentNode = (IInterfaceDir)os.lockForEdit(currentNode);
		}
		
		if(currentNode == null){
			repositoryConnection.getRepository().unlockItems();
			throw new ConfigException("Parent operation path " + parentPath +" not found");
		}
		
		currentNode.addDir(name);
		
		repositoryConnection.getRepository().apply();
	}

	/**
	 * Same walk as createOperationInteriorNode but adds an operation. The transaction type is
	 * checked only after locking, so an unknown type must release the lock before ConfigException
	 * is thrown.
	 */
	@Override
	public void createOperationTransactionNode(String protocol,
			String parentPath, String name, String transactionType)
			throws ConfigException {
		IOperationStore os = repositoryConnection.getRepository().getOperationStore();
		IInterfaceDir currentNode = os.getInterfaceRootDir(protocol);		
		if(currentNode == null) throw new ConfigException("Root directory of protocol " + protocol +" not found");
		String []splits = StringUtils.split(parentPath, "/");
		for(int i = 0; i < splits.length;i++){
			if(currentNode == null) break;
			currentNode = currentNode.getDirByName(splits[i]);
			if(i == 0) currentNode = (IInterfaceDir)os.lockForEdit(currentNode);
		}
		
		if(currentNode == null){
			repositoryConnection.getRepository().unlockItems();
			throw new ConfigException("Parent operation path " + parentPath +" not found for protocol " + protocol);
		}
		
		ITransactionTypeMeta iTrTypeMeta = os.getGrammarByName(protocol).getTransactionTypesMeta().getTransactionByName(transactionType);
		
		if(iTrTypeMeta == null){
			repositoryConnection.getRepository().unlockItems();
			throw new ConfigException("Transaction type " + transactionType +" not found for protocol " + protocol);
		}
		
		currentNode.addOperation(iTrTypeMeta, name);
		
		repositoryConnection.getRepository().apply();
	}

	@Override
	public void deleteOperationNode(String protocol, String path)
			throws ConfigException {
		IOperationStore os = repositoryConnection.getRepository().getOperationStore();
		IInterfaceComponent currentNode = (IInterfaceComponent)os.getInterfaceRootDir(protocol);
		if(currentNode == null) throw new ConfigException("Root directory of protocol " + protocol +" not found");
		String []splits = StringUtils.split(path, "/");
		
		// A single-segment path names a top-level directory, which is removed as a whole branch
		// using lockForDelete and removeInterfaceBranch instead of the edit lock used for deeper
		// paths; a directory whose isEditable is false is refused before any lock is taken.
		if(splits != null && splits.length == 1){
			IInterfaceDir dir = ((IInterfaceDir)currentNode).getDirByName(splits[0]);
			
			if(dir == null) throw new ConfigException("Operation path " + path +" not found for protocol " + protocol);
			
			if(!dir.isEditable()) throw new ConfigException(dir.getName() + " cannot be removed due to system constraints"); 
			
			os.lockForDelete(dir);
			os.removeInterfaceBranch(dir);
			repositoryConnection.getRepository().apply();
			return;
		}
				
		// Deeper paths lock the top-level directory for edit, walk with the same
		// directory-then-operation rule as the property setter, and remove the target from its
		// parent by name, as a directory or as an operation.
		int levels = os.getGrammarByName(protocol).getNodeTypesMeta().getSize() + 1;
		
		for(int i = 0; i < splits.length;i++){
			if(currentNode == null) break;
			currentNode = (i < levels -1) ? (IInterfaceComponent)((IInterfaceDir)currentNode).getDirByName(splits[i]) : (IInterfaceComponent)((IInterfaceDir)currentNode).getOperationByName(splits[i]);
			if(i == 0) currentNode = (IInterfaceDir)os.lockForEdit((IInterfaceDir)currentNode);
		}
		
		if(currentNode == null){
			repositoryConnection.getRepository().unlockItems();
			throw new ConfigException("Operation path " + path +" not found for protocol " + protocol);
		}
		
		if(currentNode.isDir()){
			((IInterfaceDir)currentNode.getParentComponent()).removeDirByName(currentNode.getName());
		}else{
			((IInterfaceDir)currentNode.getParentComponent()).removeOperationByName(currentNode.getName());
		}
		
		repositoryConnection.getRepository().apply();
	}

	@Override
	public void updateOperationTransactionNodePropertyValues(String protocol,
			String operationPath, OperationPropertyType propertyType,
			String[] names, Object[] values) throws ConfigException {
		
		setOperationNodePropertyValues(protocol, operationPath, propertyType, names, values);
	}

	@Override
	public Object[] retrieveOperationTransactionNodePropertyValues(
			String protocol, String operationPath,
			OperationPropertyType propertyType, String[] names)
			throws ConfigException {
		
		return getOperationNodePropertyValues(protocol, operationPath, propertyType, names);
	}


	/**
	 * Interior-node variants pass REGULAR, so only the node's own properties are read or written
	 * and the directory check in the helpers never triggers.
	 */
	@Override
	public void updateOperationInteriorNodePropertyValues(String protocol,
			String operationPath, String[] names, Object[] values)
			throws ConfigException {
		setOperationNodePropertyValues(protocol, operationPath, OperationPropertyType.REGULAR, names, values);
	}

	@Override
	public Object[] retrieveOperationInteriorNodePropertyValues(
			String protocol, String operationPath, String[] names)
			throws ConfigException {
		return getOperationNodePropertyValues(protocol, operationPath, OperationPropertyType.REGULAR, names);
	}

	/**
	 * Fails when the protocol has no grammar; a grammar with two interior node types reports 3
	 * levels.
	 */
	@Override
	public int retrieveOperationLevels(String protocol) throws ConfigException {
		IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		
		if(ipg == null) throw new ConfigException("Protocol " + protocol +" not found");
		
		//Add one for transaction level
		return ipg.getNodeTypesMeta().getSize()+1;
	}

	/**
	 * Names come back in the order of the grammar's node-type array, index 0 first, which is the
	 * same array that the level argument of retrieveOperationInteriorNodePropertyDefinitions
	 * indexes.
	 */
	@Override
	public String[] retrieveOperationInteriorNodeTypes(String protocol)
			throws ConfigException {
		IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		
		if(ipg == null) throw new ConfigException("Protocol " + protocol +" not found");

		String []nodeTypes = new String[ipg.getNodeTypesMeta().getNodes().length];
		
		for(int i = 0; i < ipg.getNodeTypesMeta().getNodes().length;i++){			
			nodeTypes[i] = ipg.getNodeTypesMeta().getNodes()[i].getName();
		}
		
		return nodeTypes;
	}

	@Override
	public String[] retrieveOperationTransactionNodeTypes(String protocol)
			throws ConfigException {
		IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		
		if(ipg == null) throw new ConfigException("Protocol " + protocol +" not found");

		String []transactionTypes = new String[ipg.getTransactionTypesMeta().getTransactions().length];
		
		for(int i = 0; i < ipg.getTransactionTypesMeta().getTransactions().length;i++){			
			transactionTypes[i] = ipg.getTransactionTypesMeta().getTransactions()[i].getName();
		}
				
		return transactionTypes;
	}
	
	/**
	 * level is a zero-based index into the grammar's interior node types and must be below their
	 * count, otherwise the array access throws; the transaction level counted by
	 * retrieveOperationLevels is described by retrieveOperationTransactionNodePropertyDefinitions
	 * instead.
	 */
	@Override
	public List<PropertyDefinition> retrieveOperationInteriorNodePropertyDefinitions(String protocol, int level) throws ConfigException {
		IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		
		if(ipg == null) throw new ConfigException("Protocol " + protocol +" not found");
		
		List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
		
		INodeTypeMeta nodeType = ipg.getNodeTypesMeta().getNodes()[level];
		
		Map props = nodeType.getProperties();
		Iterator it = props.values().iterator();
		IPropertyDefinition ipd;
		PropertyDefinition pd;
		
		// Each definition is copied into a PropertyDefinition with its display name, name and the
		// string form of its flavor, in the iteration order of the definition map's values.
		while(it.hasNext()){
			ipd = (IPropertyDefinition)it.next();
			pd = new PropertyDefinition();
			pd.setDisplayName(ipd.getDisplayName());
			pd.setName(ipd.getName());
			pd.setType(ipd.getFlavor().toString());
			propertyDefinitions.add(pd);
		}
		
		return propertyDefinitions;
	}
	
	/**
	 * Same copying as the interior variant, but the definitions are selected by transaction type
	 * name rather than by level, and an unknown name raises ConfigException. The raw List return
	 * type still holds PropertyDefinition objects.
	 */
	@Override
	public List retrieveOperationTransactionNodePropertyDefinitions(String protocol, String transactionType) throws ConfigException {
		IProtocolGrammar ipg = repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol);
		
		if(ipg == null) throw new ConfigException("Protocol " + protocol +" not found");
		
		List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
		
		ITransactionTypeMeta nodeType = ipg.getTransactionTypesMeta().getTransactionByName(transactionType);
		
		if(nodeType == null) throw new ConfigException("Transaction type " + transactionType +" not found for protocol " + protocol);
		
		Map props = nodeType.getProperties();
		Iterator it = props.values().iterator();
		IPropertyDefinition ipd;
		PropertyDefinition pd;
		
		while(it.hasNext()){
			ipd = (IPropertyDefinition)it.next();
			pd = new PropertyDefinition();
			pd.setDisplayName(ipd.getDisplayName());
			pd.setName(ipd.getName());
			pd.setType(ipd.getFlavor().toString());
			propertyDefinitions.add(pd);
		}
		
		return propertyDefinitions;
	}
}
