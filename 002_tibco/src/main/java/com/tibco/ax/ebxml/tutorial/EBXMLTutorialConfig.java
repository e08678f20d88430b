/*
 * Loads an XML test-harness configuration once, in the constructor, and exposes it through
 * read-only getters. Parsing runs in a fixed order: general settings from the first GeneralInfo
 * element, then each ebXML child of the first Protocols element. Each ebXML pass can read trading
 * partners and always reads one Interface record per OpID. The getters then look data up by OpID
 * or trading-partner name in the maps that parsing fills. Validation errors surface as exceptions
 * from the constructor, so a constructed instance has passed every check made here.
 */
package com.tibco.ax.ebxml.tutorial;

import com.tibco.ax.ebxml.util.EBXMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Purpose: All that's contained in the configuration file is read in
 */
public class EBXMLTutorialConfig
{

  
  /**
   * Parses the file at szName and fills every field before returning. Trading partners are read
   * only when bInitFmt is true; otherwise the partner map stays null.
   */
  public EBXMLTutorialConfig
    (
    String szName,
    boolean bInitFmt
    )
    throws Exception
  {
     // This is a JVM-wide system property, so every later DocumentBuilderFactory.newInstance in
     // the process also gets the Xerces implementation, and Xerces must be on the classpath.
     System.setProperty("javax.xml.parsers.DocumentBuilderFactory","org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
     DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
     // Do not resolve external entities while reading the configuration
     dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
     dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     DocumentBuilder db = dbf.newDocumentBuilder();

     File fp  = new File(szName);       
     // The document is kept in m_docCfg before traversal because parseProtoSec builds its tree
     // walker from this field, not from its parameter.
     m_docCfg = db.parse(fp);
     iterateThroughNodes(m_docCfg,bInitFmt);
  }

  /**
   * Retrieves attachments for the OpID.
   */
  public Vector getAttachments
    (
      String szOp
    )
  {
     Interface itfObj=(Interface)m_mapItf.get(szOp);
     if(itfObj==null)
     {
        return null;
     }
     return itfObj.m_setAttach;
  }
            


  /**
   * Get the content encoding for this document..
   * @return The content encoding
   */  
  public String getEncoding(){
	 
	 return m_szEncoding;
  }
  
  /**
   * Retrieves PayloadContentType for the OpID.
   */
  public String getPayloadContentType
    (
      String szOp
    )
  {
    Interface itfObj=(Interface)m_mapItf.get(szOp);
    if(itfObj==null)
    {
      return null;
    }
    return itfObj.m_szPayloadContentType;
  }

  /**
   * Retrieves PayloadDocName for the OpID.
   */
  public String getPayloadDocName
    (
      String szOp
    )
  {
     Interface itfObj=(Interface)m_mapItf.get(szOp);
     if(itfObj==null)
     {
        return null;
     }
     return itfObj.m_szPayloadDocName;
  }

  /**
   * Retrieves PayloadFile for the OpID.
   */
  public String getPayloadFile
    (
      String szOp
    )
  {
     Interface itfObj=(Interface)m_mapItf.get(szOp);
     if(itfObj==null)
     {
        return null;
     }
     return itfObj.m_szPayloadFile;

  }

  /**
   * Retrieves the full path to payload file for the OpID.
   */
  public String getPayloadFullPath
    (
      String szOp
    )
    throws NameNotFoundException
  {

     // Unlike the other per-OpID getters, an unknown OpID here throws instead of returning null.
     Interface itfObj=(Interface)m_mapItf.get(szOp);
     if(itfObj==null)
     {
        throw new NameNotFoundException(szOp + " does not exist");
     }
     String file=null;
     // Both parts must be present; otherwise null is returned. For path "data" and file "po.xml"
     // the result is "data/po.xml" with a slash separator, or "data\po.xml" with a backslash
     // separator.
     if(EBXMLUtil.hasValue(itfObj.m_szPayloadPath) && EBXMLUtil.hasValue(itfObj.m_szPayloadFile))
     {
       file = itfObj.m_szPayloadPath + File.separator + itfObj.m_szPayloadFile;
     }
     return file;

  }
  
  /**
   * Retrieves PayloadPath for the OpID.
   */
  public String getPayloadPath
    (
      String szOp
    )
  {
     Interface itfObj=(Interface)m_mapItf.get(szOp);
     if(itfObj==null)
     {
        return null;
     }
     return itfObj.m_szPayloadPath;
  }

  /**
   * Retrieves save directory.
   * @return a  <CODE>String</CODE> as the save directory 
   */
  public String getSaveDir()
  {
     return m_szSaveDir;
  }
  
  public String getDefaultTPName()
  {
     // A partner flagged default wins; otherwise the first TP in document order is used; null when
     // neither exists or partners were never parsed.
     TPInfo tpi = getDefaultTP();

     if(tpi != null)
     {
        return tpi.m_szName;
     }
     tpi = getFirstTPConfigured();
     if(tpi != null)
     {
       return tpi.m_szName;
     }
     return null;
  }

  public Set getTPNames()
  {
     return m_TPs.keySet();
  }

  /**
   * The name must be a key from getTPNames, since the lookup result is dereferenced without a
   * check.
   */
  public String getTPIdType(String name)
  {
     TPInfo tp = (TPInfo)m_TPs.get(name);
     return tp.m_szIdType;
  }

  public String getTPId(String name)
  {
     TPInfo tp = (TPInfo)m_TPs.get(name);
     return tp.m_szId;
  }

  public String getCMName()
  {
     return m_szCMName;
  }
  /**
   * Retrieve the Ledger File Name.
   */
  public String getLedgerFile()
  {
     return m_szLedgerFile;
  }

  public int getDelay()
  {
     return m_nDelay;
  }

  public int getIterations()
  {
     return m_nIteration;
  }

  /**
   * All the OpIDs configured in the configuration file.
   */
  public Vector getOps()
  {
     return m_vecOps;
  }

  public String getRVDaemon()
  {
     return m_daemon;
  }

  public String getRVNetwork()
  {
     return m_network;
  }

  public String getRVService()
  {
     return m_service;
  }

  /**
   * Retrieve the tracking prefix.
   */
  public String getTrackPrefix()
  {
     return m_szTrackPrefix;
  }

  /**
   * Tracking ID to be used.
   */
  public int getTrackingId()
  {
     return m_nTrackID;
  }

  /**
   * Returns if the operation, indicated by the OpID is notify or request-response.
   */
  public boolean isOpNotify
    (
      String szOp
    )
  {
     // An unknown OpID and an Interface without a payload file are both treated as notify; only a
     // payload file makes the operation request-response.
     Interface itfObj=(Interface)m_mapItf.get(szOp);
     if(itfObj==null)
     {
        return true;
     }
     if(EBXMLUtil.hasValue(itfObj.m_szPayloadFile))
     {
        return false;
     }
     return true;
  }

  public boolean isRVCM()
  {
     // m_mode has already been checked to be exactly "RV" or "RVCM", so the case-insensitive
     // compare only ever sees those two values.
     return m_mode.equalsIgnoreCase("RVCM");
  }

  private String fetchCData
    (
      Element elmRoot,
      String szName
    )
  {
     // getElementsByTagName searches all descendants, so the first matching element at any depth
     // is used, in document order.
     NodeList nl = elmRoot.getElementsByTagName(szName);
     if((nl == null) || (nl.getLength() == 0))
     {
       return null;
     }

     Element elm = (Element)nl.item(0);
     Node ndChild = elm.getFirstChild();
     if(ndChild == null)
     {
       return null;
     }

     // The value comes from the first child node only, trimmed. For example, "<OpID> op1 </OpID>"
     // gives "op1", and an empty element gives null.
     return ndChild.getNodeValue().trim();
  }
  
  private static String findValueByName
    (
    Element root, 
    String match
    ) 
  {

    // Unlike fetchCData, this scans only the direct children of root, so a nested element with the
    // same name is ignored.
    if (root.hasChildNodes()) {
      NodeList childNodes = root.getChildNodes();
      Node first = null;
      Node nd = null;
      if (childNodes != null) {
        for (int k = 0; k < childNodes.getLength(); k++) {
          nd = childNodes.item(k);
          first = nd.getFirstChild();
          // The first direct child with that name and a child node wins; later duplicates are
          // never read.
          if(nd.getNodeName().equals(match) && first != null)
          {
             return first.getNodeValue().trim();
          }
        }
      } 
    }
    return null;
  }

 
  private TPInfo getFirstTPConfigured()
  {
     if(m_TPs == null)
     {
       return null;
     }
     // HashMap iteration order is arbitrary, so the first configured partner is found by its
     // stored order of 1, not by iteration position.
     Iterator itr = m_TPs.keySet().iterator(); 
     TPInfo tpi = null;
     while(itr.hasNext())
     {
        String key = (String)itr.next();
        tpi = (TPInfo)m_TPs.get(key);
        if(tpi.m_nOrder == 1)
        {
          return tpi;
        }
     }

     return null;
  }
  private TPInfo getDefaultTP()
  {
     if(m_TPs == null)
     {
       return null;
     }
     // At most one partner can carry the default flag, because parseTPInfo rejects a second one.
     Iterator itr = m_TPs.entrySet().iterator(); 
     while(itr.hasNext())
     {
        Map.Entry entry = (Map.Entry)itr.next();
        TPInfo tpi = (TPInfo)entry.getValue();
        if(tpi.m_bDefault)
        {
          return tpi;
        }
     }

     return null;
  }

  private void iterateThroughNodes
  (Document docCfg, boolean bInitFmt) 
  throws Exception 
  {
      // DOM Level 2 Traversal is required for the TreeWalker; without it construction fails with
      // UnsupportedOperationException.
      if(docCfg.isSupported("Traversal", "2.0")) 
      {
          TreeWalker walker=null;
          // The arguments are whatToShow -1, which shows every node type, and
          // expandEntityReferences true. The filter returns FILTER_SKIP for other nodes, which
          // still lets the walker descend into their children, so a GeneralInfo element is found
          // at any depth.
          walker = 
            ((DocumentTraversal) docCfg).
              createTreeWalker
                (docCfg, 
                -1, 
                new GeneralInfoFilter(), 
                true);
          // nextNode from the document root returns the first GeneralInfo element in document
          // order; any later GeneralInfo elements are not read.
          Element generalInfo = 
            (Element)walker.nextNode();

          m_service= 
            findValueByName
              (generalInfo,"Service");
          m_network = 
            findValueByName
              (generalInfo,"Network");
          m_daemon = 
            findValueByName
              (generalInfo,"Daemon");
          m_szCMName = 
            findValueByName
              (generalInfo,"CMName");
          m_szLedgerFile = 
            findValueByName
              (generalInfo,"LedgerFile");
          m_szSaveDir = 
            findValueByName
              (generalInfo,"SaveDir");
          m_szEncoding =
              findValueByName
                (generalInfo, "Encoding");
          
          // The encoding falls back to UTF-8, so getEncoding has a value whenever
          // EBXMLUtil.hasNoValue treats the configured one as missing.
          if(EBXMLUtil.hasNoValue(m_szEncoding)){
        	  m_szEncoding = "UTF-8";
          }
          
          m_szTrackPrefix = 
            findValueByName
              (generalInfo,"TrackingPrefix");
          String szTrackID=
            findValueByName
              (generalInfo,"TrackingID");

          // Absent numeric settings keep their field defaults (tracking ID 1, iterations 1, delay
          // 0). A present but non-numeric value makes Integer.parseInt throw NumberFormatException
          // out of the constructor.
          if(EBXMLUtil.hasValue(szTrackID)) 
          {
              m_nTrackID = Integer.parseInt(szTrackID); 
          }
          String szIter =
            findValueByName(generalInfo,"Iteration");
          if(szIter != null)
          {
              m_nIteration = Integer.parseInt(szIter);
          }
          String szDelay = 
            findValueByName(generalInfo,"Delay");
          if(szDelay != null)
          {
              m_nDelay = Integer.parseInt(szDelay);
          }
          // RVMode is mandatory and is matched case-sensitively, so "rvcm" is rejected even though
          // isRVCM compares case-insensitively.
          m_mode = 
            findValueByName(generalInfo,"RVMode");
          if(m_mode == null)
          {
              throw new Exception("RVMode is missing");
          }
          if(!(m_mode.equals("RV") || m_mode.equals("RVCM")))
          {
              throw new Exception
                    ("Acceptable values of RVMode are RV or RVCM");
          }
          // Protocol parsing runs only after the general settings have been validated.
          parseProtoSec(docCfg,bInitFmt);
      } 
      else
      {
        System.err.println
          ("Tree Traversal Not supported");
        throw new UnsupportedOperationException
          ("Xerces jar version mismatch");
      }
  }

  private Vector parseAttachments
    (
      Element elmItf
    )
  {
     // Only the first Attachments element under the Interface is used, but every Attachment
     // beneath it is collected, at any depth.
     NodeList nl = 
       elmItf.getElementsByTagName("Attachments");
     if((nl == null) || (nl.getLength() == 0))
     {
       return null;
     }

     Element elm = (Element)nl.item(0);
     NodeList nlAttach = 
       elm.getElementsByTagName("Attachment");

     // Null rather than an empty Vector is returned when no attachments are configured, and
     // getAttachments passes that null on.
     if((nlAttach == null) || (nlAttach.getLength() == 0))
     {
       return null;
     }
     
     Vector vecAttach = new Vector();
     for(int i = 0; i < nlAttach.getLength(); i++)
     {
         Element elmAttach = (Element)nlAttach.item(i);
         // Boolean.parseBoolean gives true only for "true" in any case; an absent attribute reads
         // as "" and gives false.
         boolean fileReference = Boolean.parseBoolean(elmAttach.getAttribute("fileRef"));
         EBXMLTutorialBase.Attachment attach =
           new EBXMLTutorialBase.Attachment
             (
               elmAttach.getAttribute("file").trim(),
               elmAttach.getAttribute("path").trim(),
               elmAttach.getAttribute("contentType").trim(),
               elmAttach.getAttribute("contentID").trim(),
               fileReference,
               false
             );
         vecAttach.add(attach);
     }
     return vecAttach;
  }
  
  private void parsePayload
    (
     Element elmRoot,
     Interface itfObj
    )
  {
     // Without a Payload element, all four payload fields stay null, which makes the operation
     // count as notify.
     NodeList nl = 
        elmRoot.getElementsByTagName("Payload");
      
     if((nl == null) || (nl.getLength() == 0))
     {
        return;
     }
      
     Element elm = (Element)nl.item(0);
     itfObj.m_szPayloadFile = 
         elm.getAttribute("file").trim();
     // Empty attribute values are turned into null so that the getters return null, and the
     // hasValue checks fail, for both blank and missing attributes alike.
     if(itfObj.m_szPayloadFile.equals(""))
     {
        itfObj.m_szPayloadFile = null;
     }
     
     itfObj.m_szPayloadPath = 
          elm.getAttribute("path").trim();
     if(itfObj.m_szPayloadPath.equals(""))
     {
       itfObj.m_szPayloadPath = null;
     }
      itfObj.m_szPayloadDocName = 
          elm.getAttribute("bizDocName").trim();
      if(itfObj.m_szPayloadDocName.equals(""))
      {
        itfObj.m_szPayloadDocName = null;
      }
      itfObj.m_szPayloadContentType= 
          elm.getAttribute("contentType").trim();
      if(itfObj.m_szPayloadContentType.equals(""))
      {
          itfObj.m_szPayloadContentType=null;
      }
  }

  private void parseProtoSec(Document docCfg, boolean bInitFmt) throws Exception 
  {
     TreeWalker walker=null;
     walker = 
       ((DocumentTraversal) docCfg).
         createTreeWalker
           (
            m_docCfg, 
            -1, 
            new ProtocolsFilter(), 
            true
           );
     // The first Protocols element in document order is used; a missing one or one without
     // children aborts construction.
     Element protocolNode = 
         (Element)walker.nextNode();
     if(protocolNode != null) 
     {   
            
      if(protocolNode.hasChildNodes()) 
      {
        NodeList childNodes = protocolNode.getChildNodes();
        Node nd = null;
        if (childNodes != null) 
        {
          
          for (int k = 0; k < childNodes.getLength(); k++) 
          {
            nd = childNodes.item(k);
                
            // Only direct element children named ebXML are processed. If there are several, each
            // pass rebuilds the operation list and map, so the last ebXML element's Interfaces
            // remain.
            if(nd.getNodeType()==Node.ELEMENT_NODE && 
               nd.getNodeName().equals("ebXML")) 
            {
              // The field must be set before procebXMLNode runs, because that method reads
              // m_elmebXML rather than its parameter.
              m_elmebXML = (Element)nd;
              procebXMLNode
                ((Element)nd,bInitFmt);
            }
                
          }
              
        } 
      } 
      else 
      {
        throw new Exception("Empty Protocols node");
      }
     } 
     else 
     {
       throw new Exception("Did not find Protocols node");
     }
  }


  private void parseTPInfo
    (
      Element elmRoot
    )
    throws Exception
  {

    NodeList nl = elmRoot.getElementsByTagName("TP");
    if((nl == null) || (nl.getLength() == 0))
    {
       throw new Exception("TP node is missing");
    }

    // The map is rebuilt on every call, so partners from an earlier ebXML pass are dropped.
    m_TPs = new HashMap();
    String szDef=null;
    for(int i = 0; i < nl.getLength(); i++) 
    {
       Element elm = (Element)nl.item(i);
       Node ndChild = elm.getFirstChild();
       if(ndChild == null) 
       {
         throw new Exception("TP element has no value.");
       }
       TPInfo tp = new TPInfo();
       // The order is 1-based in document order; getFirstTPConfigured relies on the first TP
       // having the order 1.
       tp.m_nOrder = i+1;
       tp.m_szName = ndChild.getNodeValue().trim();
       tp.m_szIdType = elm.getAttribute("idType").trim();
       tp.m_szId = elm.getAttribute("id").trim();
       // A missing attribute reads as "", so szDef is never null in practice, and only a
       // case-insensitive "true" marks a default.
       szDef = elm.getAttribute("default");
       if(szDef != null)
       {
          szDef = szDef.trim();
          if(szDef .equalsIgnoreCase("true"))
          {
             // Only partners already put in the map are checked, so the second "true" flag in
             // document order triggers the error.
             TPInfo tpi = getDefaultTP();
             if(tpi != null)
             {
               throw new Exception
                 (tpi.m_szName + " is already the default trading partner. " + tp.m_szName + " cannot be another default.");
             }
                
            tp.m_bDefault = true;
          }
       }
       // Partners are keyed by their trimmed text; a repeated name replaces the earlier entry,
       // including its order and default flag.
       m_TPs.put(tp.m_szName,tp);
    }
   
  }


  private void procebXMLNode
    (
      Element elmebXML,
      boolean bInitFmt
    ) 
    throws Exception 
  {
    if(elmebXML == null) 
    {
      throw new Exception("ebXML node not found");
    }
    NodeList childNodes = elmebXML.getChildNodes();

    if (childNodes == null || childNodes.getLength() == 0) 
    {
      throw new Exception("Empty ebXML node");
    }
        
    // Trading-partner parsing is optional and happens before Interface parsing, so an error in a
    // TP element stops the load before any OpID is read.
    if(bInitFmt)
    {
       parseTPInfo(m_elmebXML);
    }

     NodeList nlItf = 
       m_elmebXML.getElementsByTagName("Interface");
     if((nlItf == null) || (nlItf.getLength() == 0))
     {
        throw new Exception
          ("Interface node(s) are missing");
     }
    
     Element elmItf = null;
     // A fresh list and map are created per ebXML pass, replacing any earlier results.
     m_vecOps = new Vector();
     m_mapItf = new HashMap();

     for(int i = 0; i < nlItf.getLength(); i++)
     {
        elmItf = (Element)nlItf.item(i);
       
        String szOpId = 
            fetchCData(elmItf,"OpID");
        if(szOpId == null)
        {
           throw new Exception("OpID node is either missing or empty");
        }
        // The list keeps document order and keeps a duplicate OpID twice, while the map below
        // keeps only the later Interface for that OpID.
        m_vecOps.add(szOpId);
        Interface itfObj = new Interface();
        itfObj.m_szOp = szOpId;
        itfObj.m_setAttach = parseAttachments(elmItf); 
        parsePayload(elmItf,itfObj);
        m_mapItf.put(szOpId,itfObj);
      }
  }

  /**
   * This nested class represents the 
   * Interface section of the configuration file
   * that contains PayloadFile, Path and Attachments.
   */
  private class Interface
  {

     /**
      * Holds the parsed data for one OpID: its attachment list (null if none) and its payload
      * attributes, each null when absent or blank.
      */
     public Interface(){}

     String m_szOp = null;
     String m_szFile=null;
     Vector m_setAttach = null;
     String m_szPayloadFile = null;
     String m_szPayloadPath = null;
     String m_szPayloadDocName = null;
     String m_szPayloadContentType= null;

  }

  /**
   * Trading Partner information obtained from the configuration file.
   */
  private class TPInfo
  {

    /**
     * The order stays -1 until parseTPInfo assigns a 1-based position.
     */
    public TPInfo(){}
    String m_szName = null;
    String m_szIdType = null;
    String m_szId = null;
    boolean m_bDefault = false;
    int m_nOrder = -1;
  }
 
  /**
   * Nested class that helps in filtering all nodes that
   * are inside Protocols
   */  
  private class ProtocolsFilter implements NodeFilter 
  {
    /**
     * Matches on node name only, so any node named Protocols is accepted. Skipping instead of
     * rejecting keeps the walker searching inside other elements.
     */
    public short acceptNode(Node n) 
    {
      if(n.getNodeName().equals("Protocols")) 
      {
        return NodeFilter.FILTER_ACCEPT;
      }

      return NodeFilter.FILTER_SKIP;

    }
  }
  
  /**
   * Nested class that helps in filtering all 
   * nodes that are inside GeneralInfo
   */  
  private class GeneralInfoFilter  implements NodeFilter 
  {
    /**
     * Works like ProtocolsFilter but accepts GeneralInfo nodes, letting the walker reach a
     * GeneralInfo element nested at any depth.
     */
    public short acceptNode(Node n) 
    {
      if(n.getNodeName().equals("GeneralInfo")) 
      {
        return NodeFilter.FILTER_ACCEPT;
      }
      
      return NodeFilter.FILTER_SKIP;
    }
  }

  /**
   * OpID to Interface record, filled by procebXMLNode and read by every per-OpID getter.
   */
  private HashMap m_mapItf=null;
  private Document m_docCfg=null;
  private Element m_elmebXML=null;
  private Vector m_vecOps =null;
  /**
   * Trading-partner name to TPInfo, or null when the constructor was called with bInitFmt false.
   */
  private HashMap m_TPs = null;
  private int m_nDelay = 0;
  /**
   * These defaults hold when the matching GeneralInfo entry is absent: one iteration, zero delay,
   * and tracking ID 1.
   */
  private int m_nIteration = 1;
  private int m_nTrackID = 1;
  private String m_szTrackPrefix = null;
  private String m_szCMName = null;
  private String m_szLedgerFile = null;
  private String m_szEncoding = null;
  private String m_szSaveDir = null;
  String m_daemon;
  String m_service;
  /**
   * Validated during parsing to be exactly "RV" or "RVCM".
   */
  String m_mode;
  String m_network;
}
