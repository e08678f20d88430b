/*
 * Models one protocol grammar as a store item. Its grammar XML is parsed into typed definition
 * fragments, merged with the base definitions of the default config grammar, and exposed through
 * the meta accessors. initFromXml runs scanBaseGrammar first, so fragments are merged before they
 * are assigned to fields; it then applies property overrides and links every fragment back to this
 * item. The grammar persists as bytes under "content": preSave writes toXml output there, and
 * onLoad parses it back. The item also owns a tree of interface directories and operations reached
 * by slash paths, and it derives a pruned AE schema from stored XML schema bytes.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IAncillaryOInfo;
import com.tibco.ax.fw.cfg.opns.IAuditLogFldsMeta;
import com.tibco.ax.fw.cfg.opns.IGrammarAuxInfo;
import com.tibco.ax.fw.cfg.opns.IHostBindingsMeta;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IMsgQueueLogFldsMeta;
import com.tibco.ax.fw.cfg.opns.INodeTypeMeta;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.cfg.opns.INrLogFldsMeta;
import com.tibco.ax.fw.cfg.opns.IOInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPartnerBindingsMeta;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.opns.IResendLogFldsMeta;
import com.tibco.ax.fw.cfg.opns.ISchdTransmissionMeta;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.xml.XMLSDK;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.datamodel.nodes.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Store item for one protocol grammar whose parent is the plugin. The definition fragments and
 * message-info maps stay null or empty until initFromXml runs, either directly or through onLoad
 * or updateGrammar.
 */
public class OmProtocolGrammar extends OmContextItem implements BCConstants, IProtocolGrammar
{
   /**
    * Both constructors pass this moniker to the superclass, so the static and instance monikers
    * always match.
    */
   public static String getGlobalMoniker()
   {
      return MONIKER;
   }
   
   protected String getMoniker()
   {
      return MONIKER;
   }

   public OmProtocolGrammar(OmStoreItem parent, String alias)
   {
      super(parent, getGlobalMoniker(), alias);
   }
   
   public OmProtocolGrammar()
   {
      super(getGlobalMoniker());
   }

   /**
    * Kept as a Boolean value under P_ACTIVATED. onCreate sets it to false for new grammars.
    */
   public void setActivated(boolean activated)
   {
      setValue(P_ACTIVATED, new Boolean(activated));
   }
   
   public boolean isActivated()
   {
      return(getValueAsBoolean(P_ACTIVATED));
   }
   
   /**
    * Casts the parent, so calling this on an item whose parent is not a plugin throws
    * ClassCastException.
    */
   public IPluginInfo getPlugin()
   {
      return (IPluginInfo)getParent();
   }

   /**
    * Delegates to the protocolSettings fragment. It needs initFromXml to have run first, because
    * mProcSettings is null before then.
    */
   public boolean isBindable()
   {
      return getProtocolSettingsMeta().isBindable();
   }

   public boolean isTransportSupported(BCTransportType transportType)
   {
      return getProtocolSettingsMeta().isTransportAllowed(transportType);
   }

   /**
    * Each meta accessor returns a fragment assigned in initFromXml, cast to the matching
    * interface.
    */
   public IProtocolSettingsMeta getProtocolSettingsMeta()
   {
      return (IProtocolSettingsMeta)mProcSettings;
   }

   public IHostBindingsMeta getHostBindingsMeta()
   {
      return (IHostBindingsMeta)mHostBindings;
   }

   public IProtocolProperties getProtocolProperties()
   {
      return (IProtocolProperties)mTPProperties;
   }

   public IPartnerBindingsMeta getPartnerBindingsMeta()
   {
      return (IPartnerBindingsMeta)mTPBindings;
   }

   public INodeTypesGroupMeta getNodeTypesMeta()
   {
      return (INodeTypesGroupMeta)mNodes;
   }

   public ITransactionTypesGroupMeta getTransactionTypesMeta()
   {
      return (ITransactionTypesGroupMeta)mTransactions;
   }

   public IAuditLogFldsMeta getAuditLogFldsMeta()
   {
      return (IAuditLogFldsMeta)mAuditFlds;
   }

   public INrLogFldsMeta getNrLogFldsMeta()
   {
      return (INrLogFldsMeta)mNrFlds;
   }

   public IMsgQueueLogFldsMeta getMsgQueueLogFldsMeta()
   {
      return (IMsgQueueLogFldsMeta)mMsgQFlds;
   }

   public IResendLogFldsMeta getResendLogFldsMeta()
   {
      return (IResendLogFldsMeta)mResendFlds;
   }

   public ISchdTransmissionMeta getSchdTransmissionMeta()
   {
      return (ISchdTransmissionMeta)mSTs;
   }

   public IAncillaryOInfo getAncillaryInfo()
   {
      return (IAncillaryOInfo)mAncOInfo;
   }
   
   /**
    * Builds a fresh map on every call, wrapping each entry of the pollerDefs list in an OmPoller
    * keyed by poller name. Entries with the same name collapse to the last one visited. The result
    * is read-only.
    */
   public Map getSetofPollers()
   {
      OmPollerDefs defs = (OmPollerDefs)mPollers;
      Map m = defs.getList().getXsis();
      Map ret=new HashMap();
      Iterator it = m.values().iterator();
      while(it.hasNext()) {
         OmXsiTypeDef d = (OmXsiTypeDef)it.next();
         OmPoller pp = new OmPoller(d);
         ret.put(pp.getName(), pp);
      }
      return UnmodifiableMap.decorate(ret);
   }
   
   /**
    * Looks the name up in the parsed grammar kept by initFromXml. pg is null before that.
    */
   public IXsiTypeDef getTypeDefByName(String name)
   {
      return pg.getXsiByName(name);
   }
   
   /**
    * The order matters. scanBaseGrammar must merge base fragments before they are read, and the
    * override calls at the next steps use getProtocolSettingsMeta, so mProcSettings must already
    * be assigned.
    */
   public OmProtocolGrammar initFromXml(OmXsiProtocolGrammar pg)
   {
      this.pg=pg;
      // scan inheritance related entries
      scanBaseGrammar(pg);

      // build up store structure
      //
      // protocol level stuff
      mProcSettings = (OmXsiTypeDef)pg.getXsiByName("protocolSettings");
      // protocolProperties is optional, so this may be null. It is the only fragment null-checked
      // when linking and serializing.
      mTPProperties = (OmXsiTypeDef)pg.getXsiByName("protocolProperties");
      // When email notification is supported, protocol-level properties (merged with the base
      // ones) override those in protocolBindingDefs.
      checkInheritAndOverrideFrom(OmConfigGrammar.dft(), pg, "protocolProperties","protocolBindingDefs");
      mHostBindings = (OmXsiTypeDef)pg.getXsiByName("hostProtocolBindingDefs");
      mTPBindings = (OmXsiTypeDef)pg.getXsiByName("protocolBindingDefs");
      
      // node types
      mNodes = (OmXsiTypeListDef)pg.getXsiListByName("nodes");

      // txn types
      mTransactions = (OmXsiTypeListDef)pg.getXsiListByName("transactions");
      // Runs only after mTransactions is assigned, because it walks the transaction list.
      checkInheritTransactionProperties(OmConfigGrammar.dft(),pg);
      // misc flds
      mAuditFlds = (OmXsiTypeDef)pg.getXsiByName("auditLogFields");
      mNrFlds = (OmXsiTypeDef)pg.getXsiByName("nrLogFields");
      mResendFlds = (OmXsiTypeDef)pg.getXsiByName("resendFields");
      mMsgQFlds = (OmXsiTypeDef)pg.getXsiByName("msgQueueFields");

      // ancillary
      mSTs = (OmXsiTypeDef)pg.getXsiByName("scheduledTransmissions");
      mMIs = (OmXsiTypeDef)pg.getXsiByName("msgInfos");
      mAncOInfo = (OmXsiTypeDef)pg.getXsiByName("ancillaryOperationInfo");
      mPollers = (OmXsiTypeDef)pg.getXsiByName("pollerDefs");
      mSmartFields = (OmXsiTypeDef)pg.getXsiByName("smartRouteAncillaryFields");

      // link to me
      mProcSettings.setItem(this);
      if(mTPProperties != null) {
         mTPProperties.setItem(this);
      }
      mHostBindings.setItem(this);
      mTPBindings.setItem(this);
      mNodes.setItem(this);
      mTransactions.setItem(this);
      mAuditFlds.setItem(this);
      mNrFlds.setItem(this);
      mResendFlds.setItem(this);
      mMsgQFlds.setItem(this);
      mSTs.setItem(this);
      mMIs.setItem(this);
      mAncOInfo.setItem(this);
      mPollers.setItem(this);
      mSmartFields.setItem(this);

      return this;
   }
   
   /**
    * Merges the plugin's fragments with the base ones of the same name. protocolProperties is left
    * out here because initFromXml handles it with overrides. Nodes, transactions and pollers get
    * no base merge.
    */
   protected void scanBaseGrammar(OmXsiProtocolGrammar pg)
   {
      OmConfigGrammar g = OmConfigGrammar.dft();
      
      inheritFrom(g, pg, "protocolSettings");
      inheritFrom(g, pg, "hostProtocolBindingDefs");
      inheritFrom(g, pg, "protocolBindingDefs");

      inheritFrom(g, pg, "auditLogFields");
      inheritFrom(g, pg, "nrLogFields");
      inheritFrom(g, pg, "resendFields");
      inheritFrom(g, pg, "msgQueueFields");
      
      inheritFrom(g, pg, "scheduledTransmissions");
      inheritFrom(g, pg, "ancillaryOperationInfo");
      inheritFrom(g, pg, "smartRouteAncillaryFields");
      
      // msg infos are hidden from single OmXsiProtocolGrammar
      buildMsgInfos(g, pg);
   }
   
   /**
    * Acts only when email notification and its per-transaction override are both supported. If the
    * plugin defines protocolProperties, that fragment is merged with the base and then overrides
    * each asynchronous transaction. Otherwise each asynchronous transaction inherits the base
    * fragment directly. Synchronous transactions are always skipped.
    */
   protected void checkInheritTransactionProperties(OmConfigGrammar g, OmXsiProtocolGrammar pg)
   {
      if(getProtocolSettingsMeta().isSFEmailNotifySupported() && getProtocolSettingsMeta().isSFEmailNotifyTransactionOverrideSupported()) {
         OmTransactionTypes txn = (OmTransactionTypes)mTransactions;

         OmXsiTypeDef s = (OmXsiTypeDef)g.getBaseProtocolDefByName("protocolProperties");
         if(s == null ) {
            return;
         }

         OmXsiTypeDef pgs = (OmXsiTypeDef) pg.getXsiByName("protocolProperties");
         if( pgs != null ) {
            pgs.inheritFrom(s);
            pgs.getProperties();
            Iterator it = txn.getXsis().keySet().iterator();
            while(it.hasNext()) {
               OmTransactionType type = (OmTransactionType)txn.getTransactionByName((String)it.next());
               if(type.isSync()) {
                  continue;
               }
               type.OverridePropertiesFrom(pgs);
            }
         }
         else
         {
            s.getProperties();
            Iterator it = txn.getXsis().keySet().iterator();
            while(it.hasNext()) {
               OmTransactionType type = (OmTransactionType)txn.getTransactionByName((String)it.next());
               if(type.isSync()) {
                  continue;
               }
               type.inheritFrom(s);
            }
         }
      }
   }

   /**
    * Rebuilds the three message-info maps from scratch. If the plugin has no msgInfos fragment,
    * they stay empty. Otherwise each entry's id is its "_base" descriptor, or its name when that
    * is absent.
    */
   protected void buildMsgInfos(OmConfigGrammar g, OmXsiProtocolGrammar pg)
   {
      m_msgInfos.clear();
      m_baseMsgInfos.clear();
      m_miscMsgInfos.clear();
      // common one
      OmXsiTypeDef s = (OmXsiTypeDef)g.getBaseProtocolDefByName("msgInfos");
      // one in pgs
      OmXsiTypeDef x = (OmXsiTypeDef)pg.getXsiByName("msgInfos");

      if(x == null) {
         // not supported by plugin
         return;
      }
      
      // common one selected
      Map src = s.getList().getXsis();
      // plugin override list
      Map m = x.getList()!=null ? x.getList().getXsis() : new HashMap();

      // plugin override + common (abstract & concrete) 
      Vector<OmXsiTypeDef> abstractMsgs = new Vector<OmXsiTypeDef>();	//abstract msgs
      // Example: common has A and B, and the plugin has A with properties and B with none. The
      // result is plugin A merged with common A, and B is dropped entirely.
      Vector<OmXsiTypeDef> msgs = new Vector<OmXsiTypeDef>();	//concrete msgs

      Iterator it = src.values().iterator();

      // common
      while(it.hasNext()) {
         OmXsiTypeDef xsi = (OmXsiTypeDef)it.next();
         
         // Abstract entries are only collected here. They are applied later to concrete entries
         // and are never registered themselves.
         if(isAbstract(xsi,abstractMsgs)) {
            continue; //just extract, and no further merging
         }

         String baseID = (String)xsi.getDescByName("_base");
         
         String id = xsi.getName();
         if(baseID != null) {
            id = baseID;
         }
         // A common entry is kept only when the plugin has no entry under the same id, because a
         // plugin entry replaces it.
         if(m.get(id)==null) {
            // no plugin override
            msgs.add(xsi);
         }
      }

      // override + common
      it = m.values().iterator();
      while(it.hasNext()) {
         OmXsiTypeDef xsi = (OmXsiTypeDef)it.next();

         if(isAbstract(xsi,abstractMsgs)) {
            continue; //just extract, and no further merging (i.e. inheritFrom)
         }

         String baseID = (String)xsi.getDescByName("_base");
         String id = xsi.getName();
         if(baseID != null) {
            id = baseID;
         }
         
         // common, then overriding
         if(xsi.getProperties().size() >0) {
            xsi.inheritFrom((OmXsiTypeDef)src.get(id));
            msgs.add(xsi);
         }
      }
      
      //Executing abstract msgInfos inheritance.
      inheritAbstractMsgs(abstractMsgs, msgs);
      
   }

   /**
    * Besides testing the "abstract" descriptor, it adds abstract entries to abs as a side effect,
    * which is how the two loops in buildMsgInfos collect them.
    */
   private boolean isAbstract(OmXsiTypeDef xsi, Vector<OmXsiTypeDef> abs) {
	   if("true".equals(xsi.getDescByName("abstract"))) {
		   abs.add(xsi);
		   return true;
	   }
	   return false;
	}
   
   /**
    * Each abstract entry is applied to every concrete entry with the same baseline flag (both
    * "true" or both not), in collection order, common entries first. Only after all merges is each
    * concrete entry registered.
    */
   private void inheritAbstractMsgs(List<OmXsiTypeDef> absMsgs, List<OmXsiTypeDef> msgs) {
	  Iterator<OmXsiTypeDef> absIt = absMsgs.iterator();
	  while(absIt.hasNext()) {
		  OmXsiTypeDef abs = absIt.next();
		  boolean absBase = "true".equals(abs.getDescByName("baseline"));
		  Iterator<OmXsiTypeDef> it = msgs.iterator();
		  while(it.hasNext()) {
			  OmXsiTypeDef msg = it.next();
			  boolean base = "true".equals(msg.getDescByName("baseline"));
			  if(absBase && base || !absBase && !base) {
				  msg.inheritFrom(abs);
			  }
		  }
	  }
	  Iterator<OmXsiTypeDef> it = msgs.iterator();
	  while(it.hasNext()) {
		  OmXsiTypeDef xsi = it.next(); 
		  addOneMsgInfo(xsi);
	  }
	}
   
   /**
    * Wraps the merged definition as a message info tagged with this grammar's name. Every info
    * goes into m_msgInfos and also into exactly one of the baseline or misc maps.
    */
   protected void addOneMsgInfo(OmXsiTypeDef xsi)
   {
	   OmPrivProcMessageInfo pp = new OmPrivProcMessageInfo(xsi, this);
	   pp.setProtocol(this.getName());
	   // Keyed by ID, so a later entry with the same ID replaces an earlier one. The maps are
	   // cleared before each rebuild, so IDs absent from the new grammar are dropped.
	   String n = pp.getID();
	   // all
	   m_msgInfos.put(n, pp);

	   // baseline
	   if("true".equals(xsi.getDescByName("baseline"))) {
		   m_baseMsgInfos.put(n, pp);
	   } else { // specific
		   m_miscMsgInfos.put(n, pp);
	   }
   }

   /**
    * Merges the base fragment into the plugin fragment of the same name. It does nothing when
    * either side is missing.
    */
   protected void inheritFrom(OmConfigGrammar g, OmXsiProtocolGrammar pg, String frag)
   {
      // common one
      OmXsiTypeDef s = (OmXsiTypeDef)g.getBaseProtocolDefByName(frag);
      // one in pgs
      OmXsiTypeDef x = (OmXsiTypeDef)pg.getXsiByName(frag);

      if(x==null || s==null) {
         return;
      }
      x.inheritFrom(s);
   }

   /**
    * With email notification supported, the plugin's fromfrag is merged with the base one, or the
    * base one is used when the plugin has none. That result then overrides the properties of
    * tofrag.
    */
   protected void checkInheritAndOverrideFrom(OmConfigGrammar g, OmXsiProtocolGrammar pg, String fromfrag, String tofrag)
   {
      if(getProtocolSettingsMeta().isSFEmailNotifySupported()) {
         // common one
         OmXsiTypeDef s = (OmXsiTypeDef)g.getBaseProtocolDefByName(fromfrag);
         // one in pgs for promotion inheritance
         OmXsiTypeDef pgs = (OmXsiTypeDef) pg.getXsiByName(fromfrag);
         if(pgs!=null) {
            pgs.inheritFrom(s);
         } else {
            pgs = s;
         }

         // root def
         OmXsiTypeDef x = (OmXsiTypeDef)pg.getXsiByName(tofrag);

         // Returns without changes when the plugin lacks tofrag, or when neither the plugin nor
         // the base has fromfrag.
         if(x==null || pgs==null) {
            return;
         }
         // one in pgs to override
         
         x.OverridePropertiesFrom(pgs);
      }
   }
   
   /**
    * The grammar XML bytes written by preSave and parsed by onLoad.
    */
   public byte[] getContent()
   {
      return(getValueAsBytes("content"));
   }
   public void setContent(byte[] content)
   {
      setValue("content", content);
   }
   
   /**
    * The root directory is the "ics" item with alias "/". It is created by saveOrUpdateGrammar for
    * new items, or by addInterfaceComponent("/").
    */
   public IInterfaceDir getRootDir()
   {
      return (IInterfaceDir)geti("ics", "/");
   }

   public Map getInterfaces()
   {
      return getInterfaces(false);
   }
   
   /**
    * Returns a read-only map of operations keyed by path. The full tree is returned when
    * bFetchTrueEDI is true or the plugin's product moniker is none of the three listed. For those
    * three plugins, the result depends on the grammar name and on a flag from the runtime
    * extension.
    */
   public Map getInterfaces(boolean bFetchTrueEDI)
   {
 	  if (bFetchTrueEDI) {
 		  return(UnmodifiableMap.decorate(walkTree((OmInterfaceDir)getRootDir())));
 	  
 	  }else{
	      String pluginName = getPlugin().getName();
	      if (!(BCProductInfo.fromMoniker(pluginName)).equals("BC-tibEDI") && !(BCProductInfo.fromMoniker(pluginName)).equals("BC-tibHIPAA")
	    		  && !(BCProductInfo.fromMoniker(pluginName)).equals("BC-B2BPlugin")) {
	    	  return(UnmodifiableMap.decorate(walkTree((OmInterfaceDir)getRootDir())));
	      } else {
	    	  //find the operation list with specified plugin
	    	  Map m = new TreeMap();
	    	  String op = "";
	    	  if(getParent()== null || !(getParent() instanceof IPluginInfo)) {
	    		  return(UnmodifiableMap.decorate(walkTree((OmInterfaceDir)getRootDir())));
	    	  }
	    	  
	    	  Class EdirtClass = null;
	    	  Class rtClass = null;
	    	  String inbox = null;
	    	  
	    	// The runtime extension is loaded by reflection and its static method is called. Any
	    	// failure leaves inbox null, which selects the restricted branches below.
	    	try{	    		
				Object[] args={};
				rtClass = MiscUtil.loadClass("com.tibco.ax.fw.runtime.impl.RuntimeExtension", getClass().getClassLoader());
				inbox = (String)rtClass.getMethod("getAllOperationListforPX").invoke(null, args);
			} catch (Exception e1) {
			} 
	    	  
	    	  
	    	  // For names ending in X12 or EDIFACT: with the flag "true", the result is the full
	    	  // tree minus the interchange operation. Otherwise it is only that operation, if it
	    	  // exists.
	    	  if (getName().endsWith("X12") || getName().endsWith("EDIFACT")) {
	    		  if(inbox != null && inbox.equals("true")) {
	    			  m = walkTree((OmInterfaceDir)getRootDir());
	    			  m.remove("EDI/Inbound/Interchange");
	    			  return UnmodifiableMap.decorate(m);
	    		  } else {
	    			try{
	    				op = "EDI/Inbound/Interchange";
	    				IOperationInfo oi = getOperationByPath(op);
					    if (oi!=null) {
					    	m.put(op,oi);
					    }
	    			}catch(Exception e){}
	    		  }
	    	  }else if (getName().endsWith("TEXT") || getName().endsWith("TRADACOMS")) {
	    		  if(inbox != null && inbox.equals("true")) {
	    			  m = walkTree((OmInterfaceDir)getRootDir());
	    			  m.remove("EDI/Inbound");
	    			  return UnmodifiableMap.decorate(m);
	    		  } else {
	    			try{
	    				op = "EDI/Inbound";
	    				IOperationInfo oi = getOperationByPath(op);
					    if (oi!=null) {
					    	m.put(op,oi);
					    }
	    			}catch(Exception e){}
	    		  }
		          		
	    	  } else if(getName().endsWith("Gateway")) {
	    		  return(UnmodifiableMap.decorate(walkTree((OmInterfaceDir)getRootDir())));
	    	  }
	    	  
	    	// Names matching none of the suffixes fall through with an empty map. For example, an
	    	// X12 grammar with inbox null yields at most one entry.
	    	return(UnmodifiableMap.decorate(m));
	      }
 	  }
   }
 
   /**
    * Resolves a slash path against the directory tree. The first pop discards the top token, and
    * if nothing remains the root is returned.
    */
   public IInterfaceComponent getInterfaceComponentByPath(String path)
   {
      IInterfaceDir dir = getRootDir();
      IInterfaceComponent ic = null;
      Stack stk = OmUtil.tokenizePath2(path);
      stk.pop();
      if(stk.size()==0) {
         return(dir); // path == "/"
      }
      // Walks down directories. A same-named component that is not a directory is an error. When
      // no directory matches, the name is looked up as an operation and the walk stops, so any
      // later tokens are ignored. The result is null when neither is found.
      while(stk.size()>0) {
         String name = (String)stk.pop();
         ic = dir.getDirByName(name);
         if(ic instanceof IInterfaceDir) {
            dir = (IInterfaceDir)ic;
            continue;
         } else if(ic!=null) {
            throw new BCObjectModelException("Invalid path: "+path);
         } else {
            ic = dir.getOperationByName(name);
            break;
         }
      }
      return ic;
   }
   
   /**
    * Resolves the parent directory of the path, then returns the named operation only if that
    * directory is a leaf. It returns null otherwise, or when the parent is missing.
    */
   public IOperationInfo getOperationByPath(String path)
   {
      String[] tks = OmUtil.tokenizePath(path);
      OmInterfaceDir ifc = (OmInterfaceDir)getInterfaceComponentByPath(OmUtil.fmtICParentPath(tks));
      return ifc!=null?(ifc.isLeaf() ? (ifc.getOperationByName(OmUtil.getICName(tks))) : null) : null;
   }
   
   /**
    * When there is no root, only the path "/" creates one, and other paths return null. Otherwise
    * it creates any missing directories along the path, including the last token, which is always
    * looked up or added as a directory.
    */
   private IInterfaceComponent addInterfaceComponent(String path)
   {
      IInterfaceDir dir = getRootDir();
      if(dir==null) {
         if("/".equals(path)) {
            dir = (IInterfaceDir)addi("ics", new OmInterfaceDir(this));
         }
         return(dir);
      }
      IInterfaceComponent ic = null;
      Stack stk = OmUtil.tokenizePath2(path);
      stk.pop();
      while(stk.size()>0) {
         String name = (String)stk.pop();
         ic = dir.getDirByName(name);
         if(ic==null) {
            ic = dir.addDir(name);
         }
         if(stk.size()==0) {
            break;
         } else if(ic instanceof IInterfaceDir) {
            dir = (IInterfaceDir)ic;
         } else {
            throw new BCObjectModelException("Invalid path: "+path);
         }
      }

      return ic;
   }

   private void removeInterfaceComponentByPath(String path)
   {
      OmInterfaceComponent c = (OmInterfaceComponent)getInterfaceComponentByPath(path);
      removeIC(c);
   }

   /**
    * Removes every component found at the given depth, as computed by getInterfacesByLevel.
    */
   private void removeInterfaceComponentsByLevel(int level)
   {
      Iterator it = getInterfacesByLevel(level).values().iterator();
      while(it.hasNext()) {
         OmInterfaceComponent c = (OmInterfaceComponent)it.next();
         removeIC(c);
      }
   }

   /**
    * Removes only the components at that depth whose name equals alias.
    */
   private void removeInterfaceComponentByName(String alias, int level)
   {
      Iterator it = getInterfacesByLevel(level).values().iterator();
      while(it.hasNext()) {
         OmInterfaceComponent c = (OmInterfaceComponent)it.next();
         if(c.getName().equals(alias)) {
            removeIC(c);
         }
      }
   }

   /**
    * A null component, or one without a parent, is a no-op. Operations are removed by operation
    * name and everything else by directory name.
    */
   private void removeIC(OmInterfaceComponent c)
   {
      OmInterfaceDir p = null;
      String n="";
      if(c!=null) {
         n = c.getName();
         p = (OmInterfaceDir)c.getParentComponent();
      }
      if(p!=null) {
         if(c instanceof OmOperationInfo) {
            p.removeOperationByName(n);
         } else {
            p.removeDirByName(n);
         }
      }
   }

   /**
    * Level 0 is the root's child directories, and each step descends one level. The loop stops
    * early at an empty level and returns that empty map. For example, level 2 gives the root's
    * grandchild directories, and a negative level runs until the tree is exhausted.
    */
   protected Map getInterfacesByLevel(int level)
   {
      OmInterfaceDir dir = (OmInterfaceDir)getRootDir();
      int lvl=0;
      Map objs;
      for(objs = dir.getDirs(); lvl != level && objs.size()>0; objs=scanOneLevel(objs), lvl++) {
         ;
      }
      return objs;
   }
   
   /**
    * Merges the child directories of all given directories. If any component is not a directory,
    * it returns an empty map, which ends the descent. Same-named directories under different
    * parents collide, and the last one visited wins.
    */
   protected Map scanOneLevel(Map comps)
   {
      Map ret=new HashMap();
      Iterator iter = comps.values().iterator();
      while(iter.hasNext()) {
         OmStoreItem si = (OmStoreItem)iter.next();
         if(!(si instanceof OmInterfaceDir)) {
            ret.clear();
            break;
         }
         OmInterfaceDir dir=(OmInterfaceDir)si;
         Map m = dir.getDirs();
         ret.putAll(m);
      }
      return(ret);
   }

   /**
    * Collects operations from leaf directories only, recursively, keyed by operation path. The
    * TreeMap keeps the result sorted by path.
    */
   protected Map walkTree(OmInterfaceDir dir)
   {
      Map m = new TreeMap();
      if(dir.isLeaf()) {
         walkTreeResult(m, dir.getOperations());
      } else {
         Iterator it = dir.getDirs().values().iterator();
         while(it.hasNext()) {
            m.putAll(walkTree((OmInterfaceDir)it.next()));
         }
      }
      return(m);
   }
   
   protected void walkTreeResult(Map res, Map ops)
   {
      Iterator it = ops.values().iterator();
      while(it.hasNext()) {
         OmOperationInfo oi=(OmOperationInfo)it.next();
         res.put(oi.getPath(), oi);
      }
   }

   // grammar format
   public String toXml()
   {
      // Serializes the fragments in a fixed order inside a MONIKER element carrying this grammar's
      // name. This is the format onLoad parses back. It needs initFromXml to have run, and only
      // protocolProperties may be absent.
      StringBuffer buf=StringUtil.sb(256);
      StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr(MONIKER, "_id", getName()));
      
      buf.append(mProcSettings.toXml());
      if(mTPProperties!=null) {
         buf.append(mTPProperties.toXml());
      }

      buf.append(mSTs.toXml());

      buf.append(mHostBindings.toXml());
      buf.append(mTPBindings.toXml());
      buf.append(mNodes.toXml());
      buf.append(mTransactions.toXml());

      buf.append(mAuditFlds.toXml());
      buf.append(mNrFlds.toXml());
      buf.append(mResendFlds.toXml());
      buf.append(mMsgQFlds.toXml());

      buf.append(mMIs.toXml());

      buf.append(mAncOInfo.toXml());
      buf.append(mPollers.toXml());
      buf.append(mSmartFields.toXml());
      
      StringUtil.ln(buf, XmlParserUtil.toEndElement(MONIKER));
      return OmUtil.wrapBCPreamble(buf);
   }

   public void onLoad()
   {
      // Without stored content nothing is parsed, and the fragments stay null.
      InputStream s=getValueAsStream("content");
      if(s != null) {
         OmXsiProtocolGrammar g = new OmXsiProtocolGrammar();
         g.parse(s);
         initFromXml(g);
      }
   }
   
   /**
    * Regenerates the content bytes from the current fragments, so what is saved matches what
    * onLoad will rebuild.
    */
   public void preSave(SOStore store)
   {
      setContent(StringUtil.stringToBytes(toXml()));
   }
   
   public void preSaveAssocs(SOStore store)
   {
      // Resets the directory tree's components before the superclass saves the associations.
      IInterfaceDir dir=getRootDir();
      if(dir != null) {
         dir.resetComponents();
      }
      super.preSaveAssocs(store);
   }
   
   public void saveOrUpdateGrammar(InputStream stream, boolean overWrite)
   {
      // A new item gets an empty root directory before the grammar is parsed. Existing items keep
      // their tree.
      if(isNew()) {
         addi("ics", new OmInterfaceDir(this));
      }
      updateGrammar(stream);
   }

   /**
    * Parses the stream, rebuilds all fragments and message infos, and marks the item modified so
    * that preSave rewrites the content.
    */
   public void updateGrammar(InputStream stream)
   {
      OmXsiProtocolGrammar g = OmXsiProtocolGrammar.fromXml(stream);
      initFromXml(g);
      setModified(true);
   }

   public IFileTransport getOutboundFilePoller()
   {
      // Returns the FILE channel from the pollers relation, created disabled by onCreate, but only
      // when the protocol settings enable outbound file polling. Otherwise it returns null.
      if(getProtocolSettingsMeta().outboundFilePollerEnabled()) {
         return((IFileTransport)geti("pollers", BCTransportType.FILE.toString()));
      }
      return(null);
   }

   public void onCreate()
   {
      // New grammars start inactive, with a disabled inbound FILE channel that
      // getOutboundFilePoller can later return.
      setValue(P_ACTIVATED, Boolean.FALSE);

      BCTransportType tt = BCTransportType.FILE;
      IChannelInfo ci = OmUtil.createCI(this, tt.toString(), tt, BCFlowDirection.INBOUND);
      ci.setEnabled(false);
      addi(R_POLLERS, (MDynaObj)ci);
   }
   
   public Map getAuxiliaryInfos()
   {
      return rel(R_AUX).getItems();
   }
   
   public IGrammarAuxInfo addAuxInfo()
   {
      // Every new auxiliary item starts with the alias "Unnamed".
      return (IGrammarAuxInfo)addi(R_AUX, "Unnamed");
   }
   
   public void removeAuxInfoByName(String alias)
   {
      deli(R_AUX, alias);
   }
   
   /**
    * A null argument is ignored. Otherwise the item is deleted by its name.
    */
   public void removeAuxInfo(IGrammarAuxInfo aux)
   {
      if(aux != null) {
         removeAuxInfoByName(aux.getName());
      }
   }
   
   /**
    * The returned views wrap the live maps. A later rebuild by buildMsgInfos shows through them,
    * and callers cannot modify them.
    */
   public Map getPrivProcMsgInfos()
   {
      return UnmodifiableMap.decorate(m_msgInfos);
   }

   public IPrivProcMessageInfo getPrivProcBaselineMsgInfoByName(String name)
   {
      return (IPrivProcMessageInfo)getPrivProcBaselineMsgInfos().get(name);
   }

   public Map getPrivProcBaselineMsgInfos()
   {
      return UnmodifiableMap.decorate(m_baseMsgInfos);
   }

   public Map getPrivProcMiscMsgInfos()
   {
      return UnmodifiableMap.decorate(m_miscMsgInfos);
   }
   
   /**
    * The LostandFound grammar's AE bytes are only wrapped as a full schema. Every other grammar
    * fetches the LostandFound grammar from the operation store, which must exist, and splices its
    * raw AE bytes into its own schema.
    */
   public byte[] getAeSchemaBytes()
   {
      byte[] ae = getAeBytes();
      if("LostandFound".equals(getName())) {
         // laf
         return lafAsXSD(ae);
      }
      // others. need to inherit BC definitions
      OmProtocolGrammar g =
         (OmProtocolGrammar)getItemStore().getRepository()
         .getOperationStore().getGrammarByName("LostandFound");
      byte[] b = g.getAeBytes();
      String base = StringUtil.bytesToString(b);
      String xsd = StringUtil.bytesToString(ae);
      // Only the first placeholder is replaced. The pattern is read as a regex and base is
      // copied literally.
      xsd = xsd.replaceFirst("<!--INHERIT_BC_ELEMENTS_AND_TYPES_HERE-->", Matcher.quoteReplacement(base));
      return StringUtil.stringToBytes(xsd);
   }

   /**
    * Parses the schema, then repeatedly strips the nodes marked by filterNode and the named types
    * no element references. Removing a type can leave the types it used unreferenced, so passes
    * continue until the used-type count stops changing.
    */
   public String getAeSchema(boolean filterHidden, boolean filterComments)
   {
      byte[] schema = getAeSchemaBytes();
      Document aenode = null;
      try {
         // Top-level elements are kept only when a message info of this grammar has the same name.
         Map supported = new HashMap();
         Iterator it = getPrivProcMsgInfos().values().iterator();
         while(it.hasNext()) {
            String name = ((IPrivProcMessageInfo)it.next()).getName();
            supported.put(name, "");
         }
         
         InputSource source = XmlParserUtil.createInputSource(new ByteArrayInputStream(schema));
         XiParser parser = new XMLSDK().createParser();
         aenode = (Document)parser.parse(source);
         int utnum=-1;
         Map usedtypes;
         
         // repeat until the number of used types no longer changes
         do {
            Vector remove = new Vector();
            Map types = new HashMap();
            usedtypes = new HashMap();
            Map dups = new HashMap();
            XiNode node = aenode.getFirstChild();
            filterNode(node, remove, types, usedtypes, filterHidden, filterComments, supported, dups);
            it = remove.iterator();
            while(it.hasNext()) {
               XiNode filtered = (XiNode)it.next();
               XiNode parent = filtered.getParentNode();
               if(parent != null) {
                  parent.removeChild(filtered);
               }
            }
            
            it = types.keySet().iterator();
            while(it.hasNext()) {
               String type = (String)it.next();
               if(usedtypes.get(type) == null) {
                  XiNode typenode = (XiNode)types.get(type);
                  XiNode parent = typenode.getParentNode();
                  if(parent != null) {
                     parent.removeChild(typenode);
                  }
               }
            }
          } while(utnum != (utnum = usedtypes.size()));
      }
      catch(Exception e) {
         // Parse or tree errors are rethrown unchecked.
         throw new BCRuntimeException(e);
      }
      return XiSerializer.serialize(aenode);
   }
   
   /**
    * Walks the siblings from node, visiting each node's children first. It marks nodes for removal
    * and fills types (named complex and simple types) and usedtypes (reference counts by type
    * name). Nodes are removed afterwards by the caller, not during the walk.
    */
   private void filterNode(XiNode node, Vector remove, Map types, Map usedtypes, boolean hidden, boolean comment, Map supp, Map dups)
   {
      while(node != null) {
         if(node.hasChildNodes()) {
            filterNode(node.getFirstChild(), remove, types, usedtypes, hidden, comment, supp, dups);
         }
         
         if(comment && node.getNodeKind() == XmlNodeKind.COMMENT) {
            remove.add(node);
         }

         XiNode par = node.getParentNode();
         boolean istop = false;
         if(par != null) {
            ExpandedName en = par.getName();
            XiNode gpar = par.getParentNode();
            // Top level means the parent is the schema element sitting directly under the document
            // node.
            istop = (en != null && gpar != null) ? "schema".equals(en.getLocalName()) && gpar.getNodeKind() == XmlNodeKind.DOCUMENT : false;
         }
         
         if(node.getNodeKind() == XmlNodeKind.ELEMENT) {
            XiNode att = node.getAttribute(new ExpandedName(null, "name"));
            String name = att != null ? att.getStringValue() : null;
            if("element".equals(node.getName().getLocalName()) && name != null) {
              XiNode  tn=node.getAttribute(new ExpandedName(null, "type"));
              String type = tn != null ? tn.getStringValue() : null;
              // Drops any namespace prefix, so "tns:Foo" is counted as "Foo", which matches the
              // unprefixed type names.
              type = type != null ? type.replaceAll("^.*:","") : null;
              if(istop && supp.get(name) == null) {
                 remove.add(node);
              } else {
                 // When an earlier sibling has the same element name, that earlier one is removed
                 // and the later one kept.
                 NodeDesc dup = dupElem(node, name, type, dups);
                 if(dup != null) {
                    // dup removal
                    remove.add(dup.node);
                 }
                 if(type != null) {
                    XiNode maxatt = node.getAttribute(new ExpandedName("", MAXOCCURS));
                    String maxval = maxatt == null ? "" : maxatt.getStringValue();
                    // Elements whose maxOccurs equals HIDEVALUE are not counted as type users.
                    // When a duplicate is replaced, the removed element's type loses one use. For
                    // example, x:A then x:B leaves A decremented (dropped at 1) and B incremented.
                    if(!HIDEVALUE.equals(maxval)) {
                       if(dup != null) {
                          Integer os = (Integer)usedtypes.get(dup.type);
                          if(os == null || os.intValue() == 1) {
                             usedtypes.remove(dup.type);
                          } else if(os != null) {
                             usedtypes.put(dup.type, new Integer(os.intValue() - 1));
                          }
                       }
                       Integer s = (Integer)usedtypes.get(type);
                       usedtypes.put(type, s == null ? new Integer(1) : new Integer(s.intValue()+1));
                    }
                 }
              }
            } else if("complexType".equals(node.getName().getLocalName()) && name != null) {
               types.put(name, node);
            } else if("simpleType".equals(node.getName().getLocalName()) && name != null) {
               types.put(name, node);
            }
         }
         
         Iterator atts = node.getAttributes();
         while(atts.hasNext()) {
            XiNode att = (XiNode)atts.next();
            ExpandedName en = att.getName();
            String name = en != null ? en.getLocalName() : null;
            // With hidden filtering on, any node carrying maxOccurs equal to HIDEVALUE is removed,
            // whatever its kind.
            if(hidden && MAXOCCURS.equals(name) && HIDEVALUE.equals(att.getStringValue())) {
               remove.add(node); // hide me
            }
         }

         node = node.getNextSibling();
      }
   }
   
   /**
    * The last element seen under a parent for one name. serial counts how many times that name has
    * occurred there.
    */
   private class NodeDesc
   {
      private XiNode node;
      private int serial;
      private String type;
      
      private NodeDesc(XiNode node, int serial, String type)
      {
         this.node = node;
         this.serial = serial;
         this.type = type;
      }
   }
   
   /**
    * dups maps each parent node to a name-to-descriptor map. It records the current element and
    * returns the previous descriptor for that name, or null the first time.
    */
   private NodeDesc dupElem(XiNode node, String name, String type, Map map)
   {
      NodeDesc dup = null;
      XiNode p = node.getParentNode();
      Map status = (Map)map.get(p);
      if(status == null) {
         map.put(p, status = new HashMap());
      }
      NodeDesc desc = (NodeDesc)status.get(name);
      dup = desc;
      desc = desc == null ? new NodeDesc(node,1,type) :
          new NodeDesc(node,desc.serial+1,type);
      status.put(name, desc);
      return dup;
   }
   
   private byte[] getAeBytes()
   {
      return getValueAsBytes(P_AE);
   }

   /**
    * Reads the whole stream into the P_AE value. I/O failures are rethrown unchecked.
    */
   public void saveAeSchema(InputStream stream)
   {
      try {
         setValue(P_AE, CompressionUtil.getBytesFromStream(stream));
      }
      catch(IOException e) {
         throw new BCObjectModelException(e);
      }
   }
   
   public IOInfo getAncillaryInfo(IOperationInfo op)
   {
      // Returns null for a null operation and otherwise wraps it.
      return op == null ? null : new OmOInfo(op);
   }

   /**
    * Read-only view of the properties of the smartRouteAncillaryFields fragment.
    */
   public Map getSmartRouteAncillaryFields()
   {
      return(UnmodifiableMap.decorate(mSmartFields.getProperties()));
   }

   public boolean existsOperation(String opID)
   {
      // A null or empty id is false. Otherwise the id is resolved as a path, and an invalid path
      // throws rather than returning false.
      return(StringUtils.isEmpty(opID) ? false : getInterfaceComponentByPath(opID) != null);
   }
   
   /**
    * Builds a sample document in this order: prolog, one file resource, node entries, then
    * transactions. The closing tags here match the elements opened in prolog.
    */
   public String getTemplateInterfaces()
   {
      INodeTypesGroupMeta nodes = getNodeTypesMeta();
      ITransactionTypesGroupMeta txns = getTransactionTypesMeta();

      // we need to walk earlier
      nodes.getNodes();

      StringBuffer xml = new StringBuffer(10 * 1024);
      // The path buffer is shared. nodesTemplate nests one segment per node, and transaction ids
      // hang off the final path. For example, nodes Host and Partner give "dummy_Host",
      // "dummy_Host/dummy_Partner" and then "dummy_Host/dummy_Partner/op1".
      StringBuffer path = new StringBuffer(512);
      
      // svc meta xml
      StringBuffer nodesFrag = nodesTemplate(nodes, path);
      StringBuffer txnsFrag = transactionsTemplate(txns, path.toString());
            
      // assemble all
      xml.append(prolog());
      
      xml.append(fileResourcesTemplate());

      xml.append(nodesFrag).append(txnsFrag);

      // appendix
      xml.append("</bc:ProtocolInterfaces>").append("</bc:BC>");

      return xml.toString();
   }

   /**
    * Emits one XSI per node type, with a fixed description and a placeholder value for each
    * declared property. It also grows the caller's path by "dummy_<name>".
    */
   private StringBuffer nodesTemplate(INodeTypesGroupMeta group, StringBuffer path)
   {
      INodeTypeMeta[] nmeta = group.getNodes();
      
      StringBuffer nodesFrag = new StringBuffer(1024), nds = new StringBuffer(512);
      nodesFrag.append("<bc:LOXSI bc:_id=\"").append("nodes").append("\">");

      for(int i=0; i<nmeta.length; i++) {
         // The per-node buffer is cleared for reuse, so each node's fragment is appended exactly
         // once.
         nds.setLength(0);
         INodeTypeMeta n = nmeta[i];
         String name = n.getName();
         
         if(path.length()>0)
            path.append("/");
         path.append("dummy_"+name);

         nds.append("<bc:XSI bc:_id=\"").append(path).append("\" ");
         nds.append("bc:_type=\"").append(name).append("\">");
         nds.append("<bc:propertyListDefinition>");

         nds.append("<bc:Property bc:_id=\"").append("descr").append("\" bc:_type=\"").append("some dummy description").append("\"/>");

         Map m = n.getProperties();
         Iterator it = m.values().iterator();
         while(it.hasNext()) {
            IPropertyDefinition pd = (IPropertyDefinition)it.next();
            nds.append("<bc:Property bc:_id=\"").append(pd.getName()).append("\" bc:value=\"").append("some value").append("\"/>");
         }
         
         nds.append("</bc:propertyListDefinition>");
         nds.append("</bc:XSI>");
         
         nodesFrag.append(nds);
      }
      nodesFrag.append("</bc:LOXSI>");
      return nodesFrag;
   }

   /**
    * Emits one XSI per transaction type, numbered op1, op2 and so on under the given path. Each
    * holds its property placeholders and an actions list numbered act1, act2 and so on.
    */
   private StringBuffer transactionsTemplate(ITransactionTypesGroupMeta group, String path)
   {
      ITransactionTypeMeta[] metas = group.getTransactions();
      StringBuffer tx = new StringBuffer(512);
      StringBuffer props = new StringBuffer(512);

      tx.append("<bc:LOXSI bc:_id=\"").append("transactions").append("\">");
      for(int i=0; i<metas.length; i++) {
         ITransactionTypeMeta meta = metas[i];
         tx.append("<bc:XSI bc:_id=\"").append(path + "/op" + (i+1)).append("\"").
            append(" bc:_type=\"").append(meta.getName()).append("\" ").
            append("bc:description=\"").append("some dummy description").append("\">");

         tx.append("<bc:propertyListDefinition>");
         props.setLength(0);

         Iterator it = meta.getProperties().values().iterator();
         while(it.hasNext()) {
            IPropertyDefinition pd = (IPropertyDefinition)it.next();
            props.append("<bc:Property bc:_id=\"").append(pd.getName()).append("\" bc:value=\"").append("some value").append("\"/>");
         }
         
         tx.append(props);
         tx.append("</bc:propertyListDefinition>");

         tx.append("<bc:LOXSI bc:_id=\"").append("actions").append("\">");
         IActionTypeMeta[] acts = meta.getActions();
         for(int j=0; j<acts.length; j++) {
            IActionTypeMeta act = acts[j];
            tx.append("<bc:XSI bc:_element=\"").append("Action").append("\" bc:_id=\"").append("act" + (j+1)).append("\" bc:_type=\"").append(act.getName()).append("\">");

            tx.append("<bc:propertyListDefinition>");
            props.setLength(0);
            Iterator it1 = act.getProperties().values().iterator();
            while(it1.hasNext()) {
               IPropertyDefinition pd = (IPropertyDefinition)it1.next();
               props.append("<bc:Property bc:_id=\"").append(pd.getName());
               // Uploaded-file properties point at a file resource through bc:_xptr, while all
               // other properties carry a bc:value.
               if(BCPropertyDataType.UPLOADED_FILE.equals(pd.getFlavor())) {
                  props.append("\" bc:_xptr=\"");
               } else {
                  props.append("\" bc:value=\"");
               }               
               props.append("some value").append("\"/>");
            }

            tx.append(props);
            tx.append("</bc:propertyListDefinition>");
            
            tx.append("</bc:XSI>");
         }
         tx.append("</bc:LOXSI>");

         tx.append("</bc:XSI>");

      }
      tx.append("</bc:LOXSI>");
      return tx;
   }

   /**
    * Opens the root BC element and a ProtocolInterfaces element named after this grammar.
    * getTemplateInterfaces closes both.
    */
   private StringBuffer prolog()
   {
      StringBuffer prolog=new StringBuffer(1024);
      prolog.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").
         append("<bc:BC ").
         append("xmlns:bc=\"http://www.tibco.com/20050404/AX/BC\" ").
         append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ").
         append("xsi:schemaLocation=\"BC.xsd\">");

      prolog.append("<bc:ProtocolInterfaces bc:_id=\"").append(getName()).append("\">");
      return prolog;
   }

   /**
    * A single fixed uploaded-file entry, which is what the bc:_xptr action properties refer to.
    */
   private StringBuffer fileResourcesTemplate()
   {
      StringBuffer fr = new StringBuffer(1024);
      fr.append("<bc:LOXSI bc:_id=\"").append("FileResources").append("\">").
      append("<bc:XSI bc:_element=\"").append("UploadedFile").append("\" bc:_id=\"").append("some_dummy_guid").append("\" bc:_type=\"uploadedFile\" bc:url=\"some_file\">").
      append("<bc:propertyListDefinition>").
      append("<bc:Property bc:_id=\"").append("Content-Type").append("\" bc:value=\"").append("file").append("\"/>").
      append("<bc:Property bc:_id=\"").append("Content").append("\" bc:value=\"").append("some_base64_value").append("\"/>").
      append("</bc:propertyListDefinition>").
      append("</bc:XSI>").
      append("</bc:LOXSI>");
      return fr;
   }

   protected void postSubsume(MDynaObj other)
   {
      // After taking over another object's values, it reparses the content so the fragments match
      // the new bytes.
      onLoad();
   }

   /**
    * The stored LostandFound AE bytes are schema body without a root element. They are wrapped
    * here, and the same raw bytes are spliced into other grammars.
    */
   private byte[] lafAsXSD(byte[] aeBytes)
   {
      StringBuffer buf = StringUtil.sb(512);
      buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      buf.append(
"<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
"    targetNamespace=\"http://www.tibco.com/ns/ax/bc/LAF/2005/10/aeschema\"\n" +
"    xmlns:tns=\"http://www.tibco.com/ns/ax/bc/LAF/2005/10/aeschema\"\n" +
"    elementFormDefault=\"qualified\"\n" +
"    attributeFormDefault=\"qualified\"\n" +
"    version=\"1.0\">");
      buf.append("\n");
      buf.append(StringUtil.bytesToString(aeBytes));
      buf.append("\n");
      buf.append("</xsd:schema>");
      return StringUtil.stringToBytes(buf.toString());
   }
   
	/**
	 * Returns the names of participants that have this protocol enabled, or an empty array when
	 * there are none.
	 */
	public Object[] getGsGroups(IRepository irepo) {
		IParticipant[] arr = irepo.getPProfileStore().getParticipantsByEnabledProtocol(new String[]{getName()});
		List lst = new ArrayList();
		for(IParticipant p : arr) {
			lst.add(p.getName());
		}
		return(lst.toArray(new String[]{}));
	}
	
   ////////////////////////////////////////////
   // static
   ////////////////////////////////////////////

   public static final String MONIKER="ProtocolGrammar", 
      P_AE="ae",
   P_ACTIVATED = "isActivated";
   /**
    * Relation holding poller channels, used by onCreate and getOutboundFilePoller.
    */
   private static final String 
      R_POLLERS="pollers";
   public static final String
      R_ICS = "ics",
      R_AUX = "aux";
   /**
    * HIDEVALUE is the maxOccurs value that filterNode treats as a hidden marker.
    */
   private static final String
      MAXOCCURS = "maxOccurs",
      HIDEVALUE = "911",
      ELEMENT_NAME = "element",
      COMPLEXTYPE_NAME = "complexType",
      SIMPLETYPE_NAME = "simpleType";
        
   ////////////////////////////////////////////
   // members
   ////////////////////////////////////////////

   //
   // OmXsiProtocolGrammar
   //
   OmXsiProtocolGrammar pg;
   
   // protocol props
   protected OmXsiTypeDef mProcSettings;
   // protocol bindings
   protected OmXsiTypeDef mHostBindings, mTPProperties, mTPBindings;

   // node types & txn types
   protected OmXsiTypeListDef mNodes, mTransactions;

   // extra log fields
   protected OmXsiTypeDef mAuditFlds, mNrFlds, mMsgQFlds, mResendFlds;

   // other
   protected OmXsiTypeDef mSTs, mMIs, mAncOInfo, mPollers, mSmartFields;
   
   /**
    * m_msgInfos holds every message info, and its entries are split between m_baseMsgInfos
    * (baseline "true") and m_miscMsgInfos (all others).
    */
   protected Map m_miscMsgInfos=new HashMap(), m_baseMsgInfos=new HashMap(), m_msgInfos=new HashMap();
}
