/*
 * Follows nested "dir" elements and starts an MIUsers handler for an "adminUsers" directory when
 * the first entry of top(1) is "ax".
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIUsersIndexer extends MIIndexer
{

  public MIUsersIndexer()
  {
    super("dir");
  }

  protected void startXmle(String ln, Map atts)
  {
    String id = (String)atts.get("name");
    if ("dir".equals(ln))
    {
      if ("adminUsers".equals(id) &&
          "ax".equals(top(1)[0]))
      {
        new MIUsers(this);
      }
      // Every dir name is pushed, adminUsers included, after any handler is started.
      push(id);
    }
  }
}
