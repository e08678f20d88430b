/*
 * Loads the plugin description XML from the classpath and parses it into a fragment group keyed
 * "ProtocolPluginInfo". The group's fragment lists are typed by the default config grammar's
 * plugin info list. Every fragment in the "Plugins" list is handed to
 * BCProductInfo.setPluginDetails before the group is returned. The stream is closed in a finally
 * block, and errors on close are ignored.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IXmlFrag;
import com.tibco.ax.fw.cfg.common.IXmlFragGroup;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.util.IProtocolPluginInfoBrowser;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class OmProtocolPluginInfoBrowser implements IProtocolPluginInfoBrowser, BCConstants
    {

    public IXmlFragGroup getPPluginInfos()
      {
      InputStream inp = MiscUtil.resource2Stream(RC_PATH,getClass().getClassLoader());
      try {
      IXmlFragGroup grp = (IXmlFragGroup)new OmXmlFragGroup() {

        protected String getKey() { return "ProtocolPluginInfo"; }

        // Each fragment list is bound to this group's item and to the plugin info type list, so
        // fragments are parsed against those type definitions.
        protected OmXmlFragList createFragList(XmlHandlerBase base, Map sv)
          {
          return new OmXmlFragList(getItem(),
              (OmXsiTypeListDef)OmConfigGrammar.dft().getPPluginInfos(), base, sv);
          }

      }.parse(inp);
      Iterator i = grp.getFragListByName("Plugins").getFrags().values().iterator();
      while (i.hasNext()) { BCProductInfo.setPluginDetails((IXmlFrag)i.next()); }
      return grp;
      } finally {
        if (inp != null) { try { inp.close(); } catch (IOException e) { } }
      }
      }

    private static final String RC_PATH = "com/tibco/ax/fw/impl/resource/bc.plugins.xml";
    }
