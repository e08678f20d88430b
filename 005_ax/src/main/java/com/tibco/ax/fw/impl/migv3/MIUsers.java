/*
 * Handles the elements of a user list: each opening "object" element starts an MIUser for its name
 * attribute, and each closing element is passed to reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIUsers extends MISaxBase
{

  public MIUsers(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }

  protected void startXmle(String ln, Map atts)
  {
    String id = (String)atts.get("name");
    if ("object".equals(ln))
    {
      new MIUser(id, this);
    }
  }

  protected void endXmle(String ln, String data)
  {
    reset_dir(ln);
  }
}
