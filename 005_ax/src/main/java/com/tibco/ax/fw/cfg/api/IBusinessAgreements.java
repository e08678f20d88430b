package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

import java.util.Date;

/**
 * This is an interface for business agreement
 *
 */
public interface IBusinessAgreements {

  /**
   * Create a Business Agreement.
   *
   * @param hostName   the name of the host in the business agreement
   * @param partnerName   the name of the partner in the business agreement
   * @param startDate     the start date for the business agreement
   * @param endDate       the end date for the business agreement
   * @throws ConfigException  if error occurs during operation
   */
  @RestResource("businessagreement")
  @RequiredArgs({"host","partner","start","end"})
  @MethodArgsDefine(types={String.class, String.class, Date.class, Date.class}, names={"host", "partner", "start", "end"})
  void createBusinessAgreement(String hostName, String partnerName, Date startDate, Date endDate) throws ConfigException;

  /**
   * Create Business Agreement ProtocolBindings.
   *
   * @param hostName          the name of the host in the business agreement
   * @param partnerName       the name of the partner in the business agreement
   * @param protocolBindings  an array of string that represents the protocol bindings associated with this business agreement
   *
   * @throws ConfigException  if error occurs during operation
   */
  @RestResource("businessagreementprotocolbindings")
  @RequiredArgs({"host","partner","protocols"})
  @MethodArgsDefine(types={String.class, String.class, String[].class}, names={"host", "partner", "protocols"})
  void createBusinessAgreementProtocolBindings(String hostName, String partnerName, String[] protocolBindings) throws ConfigException;

  /**
   * Create Business Agreement Operation bindings
   *
   * @param hostName         the name of the host in the business agreement
   * @param partnerName      the name of the partner in the business agreement
   * @param protocol         the name of the protocol that the operations belong to
   * @param isHostInitiates  boolean to say whether the host-initiates operations or partner-initiates operations
   * @param operations       list of operation to create bindings for
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("businessagreementoperationbindings")
  @RequiredArgs({"host","partner","protocol","isHostInitiates","operations"})
  @MethodArgsDefine(types={String.class, String.class, String.class, boolean.class, String[].class}, names={"host", "partner", "protocol", "isHostInitiates", "operations"})
  void createBusinessAgreementOperationBindings(String hostName, String partnerName, String protocol, boolean isHostInitiates, String[] operations) throws ConfigException;

  /**
   * Update an operations property values in a business agreement
   *
   * @param hostName          the name of the host in the business agreement
   * @param partnerName       the name of the partner in the business agreement
   * @param isHostInitiates   boolean to say whether the host-initiates operations or partner-initiates operations
   * @param protocol          name of protocol that the operation belongs to
   * @param operationPath     full path to the operation to create bindings for
   * @param propertyType      enum of one of the valid types representing the property group
   * @param names             array of property names to set values for
   * @param values            array of values to set on the named properties
   * @throws ConfigException  if error occurs during operation
   */
  @RestResource("businessagreementoperationbindingpropertyvalues")
  @RequiredArgs({"host","partner","isHostInitiates","protocol","operationPath","propertyType","names","values"})
  @MethodArgsDefine(types={String.class, String.class, boolean.class, String.class, String.class, OperationPropertyType.class,
                           String[].class, String[].class},
                    names={"host", "partner", "isHostInitiates", "protocol", "operationPath", "propertyType", "names", "values"})
  void updateBusinessAgreementOperationBindingPropertyValues(String hostName, String partnerName, boolean isHostInitiates,
                                                             String protocol, String operationPath, OperationPropertyType propertyType, String[] names, Object[] values)
    throws ConfigException;

  /**
   * Retrieve property values belonging to an operation
   *
   * @param hostName        the name of the host in the business agreement
   * @param partnerName     the name of the partner in the business agreement
   * @param isHostInitiates whether the protocol operation to update is initiated from host or partner
   * @param protocol        name of the protocol that the operation belongs to
   * @param operationPath   full path to the operation to create bindings for
   * @param propertyType    one of the valid types representing the property group
   * @param names           array of property names to retrieve values for
   * @return object    the array of properties that is retrieve if success
   *
   * @throws ConfigException  if error occurs during operation
   */
  @RestResource("businessagreementoperationbindingpropertyvalues")
  @RequiredArgs({"host","partner","isHostInitiates","protocol","operationPath","propertyType","names"})
  @MethodArgsDefine(types={String.class, String.class, boolean.class, String.class, String.class, OperationPropertyType.class, String[].class},
                    names={"host", "partner", "isHostInitiates", "protocol", "operationPath", "propertyType", "names"})
  Object[] retrieveBusinessAgreementOperationBindingPropertyValues(String hostName, String partnerName, boolean isHostInitiates,
                                                              String protocol, String operationPath, OperationPropertyType propertyType, String[] names) throws ConfigException;

  /**
   * Delete the business agreement
   *
   * @param hostName        the name of the host in the business agreement
   * @param partnerName     the name of the partner in the business agreement
   * @throws ConfigException  if error occurs during operation
   */
  @RestResource("businessagreement")
  @RequiredArgs({"host","partner"})
  @MethodArgsDefine(types={String.class, String.class}, names={"host", "partner"})
  void deleteBusinessAgreement(String hostName, String partnerName) throws ConfigException;
}
