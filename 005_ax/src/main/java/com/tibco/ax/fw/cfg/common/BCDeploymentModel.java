package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  deployment model types
 *  /xsd:schema/xsd:simpleType[@name='DeploymentModelType']
 */
public class BCDeploymentModel extends BCEnumeration
{
  /**
   * Ids are null until iniz runs.
   */
  public static final BCDeploymentModel SINGLE_SERVER = new BCDeploymentModel();
  public static final BCDeploymentModel DMZ_DUAL_FW   = new BCDeploymentModel();
  /**
   * DMZMSH_BMH and DMZ_MSH_BMH are separate constants with separate schema ids; they must not be
   * merged.
   */
  public static final BCDeploymentModel DMZMSH_BMH    = new BCDeploymentModel();
  public static final BCDeploymentModel DMZ_MSH_BMH    = new BCDeploymentModel();
  private static final String STYPE = "DeploymentModelType";

 
  public static String[] getListOfModels()
  {
    return new String[]
    { 
      SINGLE_SERVER.toString(),
      DMZ_DUAL_FW.toString(),
      DMZMSH_BMH.toString(),
      DMZ_MSH_BMH.toString()
    };
  }
  /**
   * returns the constant whose id matches the given string, ignoring case,
   * or null if none matches.
   */
  public static BCDeploymentModel fromString(String s)
  {
    // Null or unmatched input gives null. Before iniz, this throws NullPointerException.
    if(cmp(SINGLE_SERVER,s))
    {
      return(SINGLE_SERVER);
    }
    else if(cmp(DMZ_DUAL_FW,s))
    {
      return(DMZ_DUAL_FW);
    }
    else if(cmp(DMZMSH_BMH,s))
    {
      return(DMZMSH_BMH);
    }
    else if(cmp(DMZ_MSH_BMH,s))
    {
      return(DMZ_MSH_BMH);
    }
    else
    {
      return(null);
    }
  }
  private BCDeploymentModel()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }
  /**
   * All four ids come from the DeploymentModelType schema type.
   */
  public static void iniz(IConfigSchema xsd)
  {
    SINGLE_SERVER.set(xsd,STYPE,"CID_SS");
    DMZ_DUAL_FW.set(xsd,STYPE,"CID_DMZDUAL");
    DMZMSH_BMH.set(xsd,STYPE,"CID_DMZMSH_BMH");
    DMZ_MSH_BMH.set(xsd,STYPE,"CID_DMZ_MSH_BMH");
  }
}
