/*
 * Collects one user's settings from SAX elements and, when the enclosing "object" element closes,
 * passes them to an addUser method found by reflection on a class loaded by name. The user name
 * comes from the constructor. The allowed areas and the password come from name/value attributes
 * of "string" elements, and the password goes through MiscUtil.decodeSecret before it is stored.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.lang.reflect.Method;
import java.util.Map;

public class MIUser extends MISaxBase
{
  private String m_user;
  private String m_pwd;
  private String m_acls;

  public MIUser(String id, XmlHandlerBase backToHandler)
  {
    super(backToHandler);
    m_user = id;
	// Runs once per MIUser, so the report gets this heading for every user element, not once per
	// list.
	MIWriteToReport.printHeading0("Migrating users");
  }

  protected void startXmle(String ln, Map atts)
  {
    String id= (String)atts.get("name");
    String v = (String)atts.get("value");
    if ("string".equals(ln))
    {
      if ("allowedAreas".equals(id))
        m_acls = v;
      else if ("password".equals(id))
        m_pwd = MiscUtil.decodeSecret(v);
    }
  }
 protected void endXmle(String ln, String data)
  {
    // Any setting absent from the input stays null and is passed to addUser as null.
    if ("object".equals(ln))
    {
      realize();
      reset_object(ln);
    }
  }

  /**
   * The user "admin" is never added. Any failure in loading or calling addUser is printed when
   * isInternal is set and then rethrown as a RuntimeException.
   */
  private void realize()
  {
    try
    {
      if ("admin".equals(m_user))
        return;
      String className = "com.tibco.ax.bc.migv3.MIUserEx";
      Class c = MiscUtil.loadClass(className, getClass().getClassLoader());
      Class classes[] = { String.class, String.class, String.class, boolean.class};
      Method mtd = c.getMethod("addUser", classes);
      Object objects[] = { m_user,
                           m_pwd,
                           m_acls,
                           MigratorEx.sOverridePermissionIfExist
                          };
      // A null target requires addUser to be static, and the argument order must match the classes
      // array.
      mtd.invoke(null, objects);
    }catch (Exception e)
    {
	  if (MIWriteToReport.isInternal)
      	e.printStackTrace();
      throw new RuntimeException("Failed to migrate user " + m_user, e);
    }
  }
}
