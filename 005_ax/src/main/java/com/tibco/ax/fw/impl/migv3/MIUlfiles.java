/*
 * Handles the elements of a directory listing: each opening "dir" element starts an MIUlfile for
 * its name attribute, and each closing element is passed to reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIUlfiles extends MISaxBase
{

  public MIUlfiles(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }

  protected void startXmle(String ln, Map atts)
  {
    String id = (String)atts.get("name");
    if ("dir".equals(ln))
    {
      new MIUlfile(id,"", this);
    }
  }

  protected void endXmle(String ln, String data)
  {
    reset_dir(ln);
  }
}
