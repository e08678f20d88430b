package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

/**
 * This is an interface for custom model
 *
 */
public interface ICustomModel {

  /**
   * Retrieve the DDL string for the CUSTOM fields.
   *
   * @param dbType  the type of db targeted
   * @return the DDL created successfully.
   * @throws Exception  if error occurs during operation
   */
  @RestResource("schema")
  @RequiredArgs({"dbType"})
  @MethodArgsDefine(types={String.class}, names={"dbType"})
  String retrieveSchema(String dbType) throws Exception;

  /**
   * Create the custom model code in the folder specified.
   *
   * @param codeFolder the folder to create the code in
   * @throws Exception   if error occurs during operation
   */
  @RestResource("code")
  @RequiredArgs({"codeFolder"})
  @MethodArgsDefine(types={String.class}, names={"codeFolder"})
  void createCode(String codeFolder) throws Exception;
}
