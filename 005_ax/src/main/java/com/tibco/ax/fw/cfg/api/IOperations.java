package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

import java.util.List;

public interface IOperations 
{
	/* operation level nodes API */

	/**
	 * 
	 * @param protocol - name of the protocol the
	 * 					 operation belongs to
	 * @param path - path relative to the operations data tree
	 * @return String[] of operation level nodes names 
	 * @throws ConfigException
	 */
    @RestResource("operationchildnodes")
    @RequiredArgs({ "protocol", "path" })
    @MethodArgsDefine(types = { String.class, String.class }, names = { "protocol", "path" })
	String[] retrieveOperationChildNodes(String protocol, String path) throws ConfigException;
	
    /**
     * 
     * @param protocol - name of the protocol the
	 * 					 operation belongs to
     * @param parentPath - path relative to the operations data tree where 
     * 					   the interior node will be created
     * @param nodeName - name of the node to be created
     * @throws ConfigException
     */
	@RestResource("operationinteriornode")
	@RequiredArgs({ "protocol", "parentPath", "name" })
    @MethodArgsDefine(types = { String.class, String.class, String.class }, names = { "protocol", "parentPath", "name" })
	void createOperationInteriorNode(String protocol, String parentPath, String nodeName) throws ConfigException;
	
	/**
	 * 
	 * @param protocol
	 * @param parentPath
	 * @param nodeName
	 * @param transactionType
	 * @throws ConfigException
	 */
	@RestResource("operationtransactionnode")
	@RequiredArgs({ "protocol", "parentPath", "name", "transactionType" })
    @MethodArgsDefine(types = { String.class,  String.class, String.class, String.class }, names = { "protocol", "parentPath", "name", "transactionType" })
	void createOperationTransactionNode(String protocol, String parentPath, String nodeName, String transactionType) throws ConfigException;
	
	/**
	 * 
	 * @param protocol
	 * @param operationPath
	 * @throws ConfigException
	 */
    @RestResource("operationnode")
    @RequiredArgs({ "protocol", "path" })
    @MethodArgsDefine(types = { String.class, String.class }, names = { "protocol", "path" })
	void deleteOperationNode(String protocol, String operationPath) throws ConfigException;
	
    /**
     * 
     * @param protocol
     * @param operationPath
     * @param names
     * @param values
     * @throws ConfigException
     */
    @RestResource("operationinteriornodepropertyvalues")
    @RequiredArgs({ "protocol", "operationPath", "names", "values" })
    @MethodArgsDefine(types = { String.class, String.class, String[].class, String[].class }, names = { "protocol", "operationPath", "names", "values" })
	void updateOperationInteriorNodePropertyValues(String protocol, String operationPath, String[] names, Object[] values) throws ConfigException;
	
    /**
	 * 
	 * @param protocol
	 * @param operationPath
	 * @param names
	 * @return Object[] of property values specified by names
	 * @throws ConfigException
	 */
    @RestResource("operationinteriornodepropertyvalues")
    @RequiredArgs({ "protocol", "operationPath", "names" })
    @MethodArgsDefine(types = { String.class, String.class, String[].class }, names = { "protocol", "operationPath", "names" })
	Object[] retrieveOperationInteriorNodePropertyValues(String protocol, String operationPath, String[] names) throws ConfigException;
	
    /**
     * 
     * @param protocol
     * @param operationPath
     * @param propertyType
     * @param names
     * @param values
     * @throws ConfigException
     */
    @RestResource("operationtransactionnodepropertyvalues")
    @RequiredArgs({ "protocol", "operationPath", "propertyType", "names", "values" })
    @MethodArgsDefine(types = { String.class, String.class, OperationPropertyType.class, String[].class, String[].class }, names = { "protocol", "operationPath", "propertyType", "names", "values" })
	void updateOperationTransactionNodePropertyValues(String protocol, String operationPath, OperationPropertyType propertyType, String[] names, Object[] values) throws ConfigException;

    /**
     * 
     * @param protocol
     * @param operationPath
     * @param propertyType
     * @param names
     * @return
     * @throws ConfigException
     */
    @RestResource("operationtransactionnodepropertyvalues")
    @RequiredArgs({ "protocol", "operationPath", "propertyType", "names" })
    @MethodArgsDefine(types = { String.class, String.class, OperationPropertyType.class, String[].class }, names = { "protocol", "operationPath", "propertyType", "names" })
	Object[] retrieveOperationTransactionNodePropertyValues(String protocol, String operationPath, OperationPropertyType propertyType, String[] names) throws ConfigException;
	
    /* operation levels API */

    /**
     * 
     * @param protocol
     * @return
     * @throws ConfigException
     */
    @RestResource("operationlevels")
    @RequiredArgs("protocol")
    @MethodArgsDefine(types = { String.class }, names = { "protocol" })
	int retrieveOperationLevels(String protocol) throws ConfigException;

	
	/* operation interior node types API */

    /**
     * 
     * @param protocol
     * @return
     * @throws ConfigException
     */
    @RestResource("operationinteriornodetypes")
    @RequiredArgs("protocol")
    @MethodArgsDefine(types = { String.class }, names = { "protocol" })
	String[] retrieveOperationInteriorNodeTypes(String protocol) throws ConfigException;

	
	/* operation transaction types API */

    /**
     * 
     * @param protocol
     * @return
     * @throws ConfigException
     */
    @RestResource("operationtransactionnodetypes")
    @RequiredArgs("protocol")
    @MethodArgsDefine(types = { String.class }, names = { "protocol" })
	String[] retrieveOperationTransactionNodeTypes(String protocol) throws ConfigException;

	
	/* operation interior node property definitions API */
    
    /**
     * 
     * @param protocol
     * @param level
     * @return List of PropertyDefinition
     * @throws ConfigException
     */
    @RestResource("operationinteriornodepropertydefinitions")
    @RequiredArgs({ "protocol", "level" })
    @MethodArgsDefine(types = { String.class, int.class }, names = { "protocol", "level" })
	List retrieveOperationInteriorNodePropertyDefinitions(String protocol, int level) throws ConfigException;

	
	/* operation transaction node property definitions API */

	
    /**
     * 
     * @param protocol
     * @param transactionType
     * @return List of PropertyDefinition
     * @throws ConfigException
     */
    @RestResource("operationtransactionnodepropertydefinitions")
    @RequiredArgs({ "protocol", "transactionType" })
    @MethodArgsDefine(types = { String.class, String.class }, names = { "protocol", "transactionType" })
	List retrieveOperationTransactionNodePropertyDefinitions(String protocol, String transactionType) throws ConfigException;
	
    
}
