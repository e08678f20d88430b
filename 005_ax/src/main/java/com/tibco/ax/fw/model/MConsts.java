/*
 * Collects the string keys, attribute names and field names that the model classes share by
 * implementing or referencing this interface.
 */
package com.tibco.ax.fw.model;

public interface MConsts
{
  /**
   * Holds the backspace character.
   */
  public static final String BSP = "\b";
  
  /**
   * Entity attribute keys. PRIMARYKEY holds the text identity, so here the constant name and its
   * value differ.
   */
  public static final String NAME       = "name";
  public static final String NID        = "nid";
  public static final String PXY        = "proxy";
  public static final String STORE      = "store";
  public static final String JAVANAME   = "javaName";
  public static final String CONTEXT    = "context";
  public static final String PXY_PACKAGE   = "proxyPackage";
  public static final String EXTENDS    = "extends";
  public static final String PXY_ENABLED= "proxyEnabled";
  public static final String VIRTUAL    = "virtual";
  public static final String CHILDTABLE = "childTable";
  public static final String PRIMARYKEY = "identity";
  public static final String CASCADEDEL = "cascadeDelete";
  public static final String CCACHEHDLR = "ccacheHandler";
  public static final String CONSTRAINT = "constraint";
  
  public static final String CACHE      = "cache";
  public static final String ETERNAL    = "eternal";
  
  public static final String CACHEINDEX = "cacheIndex";
  public static final String KEYS       = "keys";
  
  //Sub elements
  public static final String CLAZZPREFIX= "classPrefix";
  /**
   * The local and foreign property keys are abbreviated to lp and fp.
   */
  public static final String LOCALPROP  = "lp";
  public static final String FOREIGNPROP= "fp";
  public static final String UPREFIX    = "uniquePrefix";
  
  public static final String MONIKER    = "moniker";

  //proxy object attributes
  public static final String REQUIRED   = "required";
  public static final String UNIQUE     = "unique";
  public static final String KEY        = "key";
  
  //td object attributes
  public static final String TYPE       = "type";
  /**
   * SZ holds size. CLAZZ and CLAZZID are two distinct keys, class and clazz.
   */
  public static final String SZ         = "size";
  public static final String CLAZZ      = "class";
  public static final String CLAZZID    = "clazz";
  /**
   * O2M and O2O are the short keys for one-to-many and one-to-one.
   */
  public static final String O2M        = "o2m";
  public static final String O2O        = "o2o";
  
  //database object attributes
  public static final String DB         = "database";
  
  //oplist object attributes
  public static final String EXCLUDE    = "exclude";
  
  //repository object attributes
  public static final String TABLEPFX   = "tablePrefix";
  
  public static final String MSTORE_MONIKER = "www.tibco.com.bc.mstore";
  
  /**
   * Property names prefixed P_. P_CLAZZ and P_NID hold the same text as CLAZZID and NID, so a map
   * keyed by both sets would treat them as equal.
   */
  public static final String P_GUID  = "guid";
  public static final String P_OID   = "oid";
  public static final String P_OWNEROID = "ownerOid";
  public static final String P_ASSOCID = "assocID";
  public static final String P_CLAZZ = "clazz";
  public static final String P_NID   = "nid";
  public static final String P_DISPNAME = "displayName";
  public static final String P_DESC  = "desc";
  public static final String P_CONTENT = "content";
  public static final String P_TS   = "ts";
  public static final String P_SEQNO = "seqno";
  
  /**
   * F_ names are upper-case field names, unlike the lower-camel keys above.
   */
  public static final String F_DESC = "DESCRIPTION";
  public static final String F_OBJOID = "OBJOID";
  public static final String F_OBJNID = "OBJNID";  
}
