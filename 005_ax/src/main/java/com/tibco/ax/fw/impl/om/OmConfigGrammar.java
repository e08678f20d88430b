/*
 * Holds the parsed config grammar, a group of named type definitions, and shares one instance
 * through dft(). realize parses it once from the resource named by "bc.metadata.grm", and later
 * calls return that same object. dft() returns null until then, so OmChannelInfo.onLoad depends on
 * realize having run first. Typed getters fetch sections by fixed names, and createTypeDef gives
 * the "EventSources" and "Activities" sections their own meta classes while parsing.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IActivitiesMeta;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IEventSourcesMeta;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

public class OmConfigGrammar extends OmXsiTypeGroup implements IConfigGrammar {
  
    protected static OmConfigGrammar s_dft;
  
    public static OmConfigGrammar dft() {
      return s_dft;
    }
  
    public OmConfigGrammar(XmlHandlerBase backToHandler, Map atts) {
      super(backToHandler, atts);
    }

    public OmConfigGrammar() {
    }

    public IEventSourcesMeta getEventSources() {
      return (IEventSourcesMeta)getItemByName("EventSources");
    }
    
    public IActivitiesMeta getActivities() {
      return (IActivitiesMeta)getItemByName("Activities");
    }

    public IXsiTypeListDef getFileResources() {
      return (IXsiTypeListDef)getItemByName("FileResources");
    }

    public IXsiTypeListDef getPollers() {
      return (IXsiTypeListDef)getItemByName("Pollers");
    }

    public IXsiTypeListDef getLdapSearchParamList() {
      return (IXsiTypeListDef)getItemByName("LdapSearchParamsList");
    }
    
    public IXsiTypeListDef getPPluginInfos() {
      return (IXsiTypeListDef)getItemByName("PPluginInfos");
    }

    public IXsiTypeDef getDBMaps() {
      return (IXsiTypeDef)getItemByName("DBMaps");
    }

    public IXsiTypeDef getBaseProtocolDefByName(String alias) {
      // Yields null when the grammar has no "Protocol" section.
      OmXsiTypeListDef d = (OmXsiTypeListDef)getItemByName("Protocol");
      return ((null == d) ? null : d.getDefinitionByName(alias));
    }

    public IXsiTypeDef getICMsgMaps() {
      return (IXsiTypeDef)getItemByName("ICMsgMaps");
    }

    protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts) {
      // Called for each type definition during parsing; the "_id" attribute chooses the class, and
      // other ids go to the superclass.
      String id = (String)atts.get("_id");
      if ("EventSources".equals(id))
        return new OmEventSourcesMeta(base, atts);
      if ("Activities".equals(id))
        return new OmActivitiesMeta(base, atts);
      return super.createTypeDef(base, atts);
    }

    protected String getKey() {
      return ("ConfigGrammar");
    }
  
    // lazily parse the shared grammar from the configured resource
    public static synchronized IConfigGrammar realize(Properties props) {
      if (null == s_dft) {
        OmConfigGrammar cg = new OmConfigGrammar();
        cg.parse(MiscUtil.resource2Stream(props.getProperty("bc.metadata.grm"),
           cg.getClass().getClassLoader()));
        s_dft = cg;
      }
      return s_dft;
    }

    
    public static void main(String[] args) {
      // Parses a grammar file, prints its XML form and exits, and any failure is printed as a
      // stack trace.
      try {
        args = new String[] {"C:/Tibco/Dev/ActiveExchange/bcs-dev/src/com/tibco/ax/fw/impl/db/resource/bc.grm.xml"};
        OmConfigGrammar g = new OmConfigGrammar();
        g.parse(new FileInputStream(args[0]));
        System.out.println(g.toXml());
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
      System.exit(0);
    }


}
