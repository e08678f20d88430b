/*
 * Serializes one participant profile from a profile store into XML text and sends it to a URL, a
 * file or a stream. write looks the profile up by alias, and writeOnePP then builds the document
 * section by section with the begin/end helpers, each section returned as a string. While
 * protocols, agreements, binding views and property values are written, uploaded files are queued
 * in m_files and per-counterparty transports and credentials are gathered into m_cpres. Those
 * collections are written out afterwards as the FileResources and CounterPartyResources sections.
 * m_pp and m_cp hold the profile being written and the counterparty of the agreement being
 * written, and the binding-view writers read both.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPasswordCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISharedSecretCredential;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.util.IPProfileWriter;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizContact;
import com.tibco.ax.fw.impl.om.OmBizLocation;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmEncryptionInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmRoleBinding;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.impl.om.OmSigningInfo;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An instance keeps the state of a write in its fields. No method here empties m_files or m_cpres,
 * so anything gathered by one write is still present when the same instance writes again.
 */
public class XiParticipantWriter implements IPProfileWriter, BCConstants {

  /**
   * Opens the connection for output and hands its stream to the stream writer. An IOException from
   * opening or writing is wrapped in BCImportExportException. If getOutputStream fails, os is
   * still null when it is passed to safeClose.
   */
  public void write(IPProfileStore ps, String alias, URL out) { 
    OutputStream os = null;
    try {
      URLConnection conn = out.openConnection();
      conn.setDoOutput(true);
      write(ps, alias, os = conn.getOutputStream());
    }
    catch (IOException e) { throw new BCImportExportException(e); }
    finally { MiscUtil.safeClose(os); }
  }
  
  /**
   * Catches every Exception, not only IOException, so a BCImportExportException thrown by the
   * stream writer is wrapped a second time.
   */
  public void write(IPProfileStore ps, String alias, File out) {  
    OutputStream os = null;
    try { write(ps, alias, os = new FileOutputStream(out)); }
    catch (Exception e) { throw new BCImportExportException(e); }
    finally { MiscUtil.safeClose(os); }
  }
  
  /**
   * Stores the looked-up profile in m_pp even when it is null. An unknown alias writes nothing and
   * raises nothing. The stream is flushed but not closed, so the caller owns it.
   */
  public void write(IPProfileStore ps, String alias, OutputStream os) {
    try {
      if ((m_pp = ps.getProfileByName(alias)) != null) {
        // The whole document is built as one string in memory before any byte is written.
        os.write(StringUtil.stringToBytes(writeOnePP(m_pp)));
        os.flush();
      }
    }
    catch (IOException e) { throw new BCImportExportException(e); }
  }
    
  /* ------------------------------------------------------------------------ 
   * individual pp's
   * ------------------------------------------------------------------------ */
  protected String writeOnePP(IParticipant pp) { 
    // The document opens with the preamble line and a Participant start tag whose attributes come
    // from writeAtts. m_cp is cleared so that transports written by writeProtocols are not
    // attached to a counterparty left over from an earlier agreement.
    StringBuffer buf = StringUtil.ln(new StringBuffer(), OmUtil.writeBCPreamble());
    StringUtil.ln(buf, begin("Participant", writeAtts(pp)));
    m_cp = null;
    // Sections are generated in this order because of side effects. writeProtocols and writeBAs
    // add to m_files and m_cpres, so writeCPResources has to run after writeBAs to see everything
    // they gathered.
    String creds      = writeCreds(pp);
    String ids        = writeIDs(pp);
    String locs       = writeLocs(pp);
    String protocols  = writeProtocols(pp);
    String bas        = writeBAs(pp);
    String cpResources= writeCPResources();
    
    // Output order differs from generation order. FileResources appears first in the document but
    // is generated after every other section, so it includes files queued by all of them.
    buf.append(writeFileResources());
    buf.append(creds);
    buf.append(ids);
    buf.append(locs);
    buf.append(cpResources);
    buf.append(protocols);
    buf.append(bas);
    // end appends the closing tag to buf itself, so the Participant close lands before the BC
    // close even though the first return value is discarded.
    end(buf, "Participant");
    return end(buf, "BC");    
  }
   
  /* ------------------------------------------------------------------------ 
   * files 
   * ------------------------------------------------------------------------ */  
  protected String writeFileResources() {
    // The used map serves as a set of GUIDs already written. For example, a file reached from two
    // transports sits in m_files twice but produces one UploadedFile element. With nothing queued,
    // "" is returned and no empty FileResources element appears.
    StringBuffer buf = null;
    Map used = new HashMap();
    
    if (m_files.size() > 0) {
      buf = begin("FileResources");
     
      for (int i=0; i<m_files.size(); i++) {
        OmUploadedFile f = (OmUploadedFile)m_files.get(i);
        Map m = MiscUtil.newListMap();
        String g = f.getGUID();
        if (!used.containsKey(g)) {
          used.put(g, null);
          m.put("_id", g);
          m.put("url", f.getUrl());
          m.put("isReference", Boolean.toString(f.isReference()));
          // A reference file carries only its URL. Otherwise the content is compressed and
          // Base64-encoded, and the Content attribute is left out when that result is empty.
          String content = f.isReference() ? null : CompressionUtil.toCompressedBase64(f.getContent());
          if (StringUtils.isNotEmpty(content))
            m.put("Content", content);
          StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("UploadedFile", m));
        }
      }
    }
    
    return buf == null ? "" : end(buf, "FileResources");    
  }
 
  /* ------------------------------------------------------------------------ 
   * key stores
   * ------------------------------------------------------------------------ */  
  private Map m_cpres = new HashMap();
  /**
   * Uploaded files met while writing transports and property values, kept in encounter order and
   * possibly repeated.
   */
  private List m_files = new ArrayList();
  
  /**
   * m_cpres maps a counterparty name to a map from key to item. Transport keys have the form
   * "grammar@oid", and credential keys are the item's oid. Each counterparty becomes one
   * CounterParty element with credentials first, then transports. Counterparties follow the
   * HashMap's iteration order, not agreement order.
   */
  protected String writeCPResources() {
    StringBuffer buf = null;
    
    if (m_cpres.size() > 0) { 
      buf = begin("CounterPartyResources");
      String[] res = (String[])m_cpres.keySet().toArray(new String[0]);
      for (int r=0; r<res.length; r++) {
        String cp = res[r];
        Map mm = (Map)m_cpres.get(cp); 
        Map m = MiscUtil.newListMap();  
        m.put("_id", cp);
        StringBuffer credBuf = new StringBuffer(), txBuf = new StringBuffer();
        StringBuffer cpBuf = begin("CounterParty", m);
        
        // must write the transports first
        String[] keys = (String[])mm.keySet().toArray(new String[0]);
        // The key set is copied to an array before looping because writeOneTx may put channel keys
        // and certificates into the map of m_cp while it runs. When m_cp names this counterparty,
        // that map is mm. Taking a second snapshot afterwards lets those newly added credentials
        // be written in this same CounterParty element.
        if (keys != null) {
          for (int i=0; i<keys.length; i++) {
            String s = keys[i];
            Object o = mm.get(s);
            // Transport keys look like "grammar@oid" and are passed as base, so writeOneTx can
            // emit the grammar as _ep.
            if (o instanceof OmChannelInfo) StringUtil.ln(txBuf, writeOneTx(s, o));
          }  
        }
        
        keys = (String[])mm.keySet().toArray(new String[0]);
        if (keys != null) {
          for (int i=0; i<keys.length; i++) {
            String s = keys[i];
            Object o = mm.get(s);
            if (o instanceof OmKeyStoreItem) {
              // A HOST profile skips private-key credentials and a PARTNER profile skips
              // certificate credentials. Password and shared-secret items are written for either.
              // Any other profile flavor writes every collected credential.
              if (!((o instanceof IPrivateKeyCredential) && (BCParticipantCategory.HOST == m_pp.getFlavor())) &&
                  !((o instanceof ICertificateCredential) && (BCParticipantCategory.PARTNER == m_pp.getFlavor())))    
                credBuf.append(writeOneCred(o));
            }  
          }
        }
        
        // Credentials come before transports in the output, even though the transports were
        // generated first.
        cpBuf.append(credBuf).append(txBuf);
        buf.append(end(cpBuf, "CounterParty"));        
      }  
    }    
    
    return buf == null ? "" : end(buf, "CounterPartyResources");
  }

  /* ------------------------------------------------------------------------ 
   * enabled protocols
   * ------------------------------------------------------------------------ */
  protected String writeProtocols(IParticipant pp) {
    // Emits one Protocol child per enabled protocol. When isEmptyMap reports the map empty, the
    // whole section is omitted and "" is returned. The other collection writers below follow the
    // same rule.
    Map m = pp.getEnabledProtocols();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("Protocols");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneProtocol(it.next()));
    }
    
    return buf == null ? "" : end(buf, "Protocols");
  }  
  
  /**
   * The attributes are the name, the description and any default references from getOtherDefProps.
   * The children are properties, role bindings and transports, in that order.
   */
  protected String writeOneProtocol(Object obj) {  
    OmEnabledProtocol ep = (OmEnabledProtocol)obj; 
    Map m = MiscUtil.newListMap();
    m.put("_id", ep.getName());
    m.put("description", ep.getDescription());
    getOtherDefProps(ep, m);
    
    StringBuffer buf = begin("Protocol", m)
                      .append(writeProtocolProps(ep))               
                      .append(writeRoleBindings(ep))
                      .append(writeProtocolTxs(ep));
    return end(buf, "Protocol");    
  }
  
  /**
   * Each default is written by name only when present, so an absent value produces no attribute at
   * all rather than an empty one.
   */
  protected void getOtherDefProps(OmEnabledProtocol ep, Map m) {
    IDomainId as2   = ep.getDefaultAS2DomainId();
    IDomainId id    = ep.getDefaultDomainId();
    String email    = ep.getInboundEmailMonikersAsString();
    IPartnerCCode pcc = ep.getPartnerClassificationCode();
    ISupplyCCode  scc = ep.getSupplyChainCode();
        
    if (as2 != null)   m.put("_as2Id", as2.getName());
    if (id != null)    m.put("_domId", id.getName());
    if (StringUtils.isNotEmpty(email)) m.put("_emailMonikers", email);
    if (pcc != null)   m.put("_pcc", pcc.getName());
    if (scc != null)   m.put("_scc", scc.getName());
  }
     
  /**
   * Both fragments are optional, and a fragment with no values is treated like a missing one. The
   * Properties wrapper is written only when at least one of the two produced text.
   */
  protected String writeProtocolProps(OmEnabledProtocol ep) {
    OmXmlFrag f = ep.getProtocolPropertiesFrag();
    Map m = f == null ? null : f.getValues();      
    String propsFrag = MiscUtil.isEmptyMap(m) ? "" : writeProps(f);       
   
    OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo)ep.getSchdTransmissionsInfo();
    f = si == null ? null : si.getFrag();
    m = f == null ? null : f.getValues();
    String schdFrag = MiscUtil.isEmptyMap(m) ? "" : writeProps(f);
    StringBuffer buf = null;
    
    if (StringUtils.isNotEmpty(propsFrag) || StringUtils.isNotEmpty(schdFrag)) {
      buf = begin("Properties");
      if (!StringUtils.isEmpty(propsFrag)) buf.append(propsFrag);
      if (!StringUtils.isEmpty(schdFrag)) buf.append(schdFrag);
    }
    return buf == null ? "" : end(buf, "Properties");
  }
  
  /**
   * Writes a Protocol element that holds only its transports, without properties or role bindings.
   */
  protected String writeOneProtocolTxs(OmEnabledProtocol ep) {
    Map m = MiscUtil.newListMap();
    m.put("_id", ep.getName());
    m.put("description", ep.getDescription());
    StringBuffer buf = begin("Protocol", m).append(writeProtocolTxs(ep));
    return end(buf, "Protocol");      
  }
  
  /* ------------------------------------------------------------------------ 
   * role bindings
   * ------------------------------------------------------------------------ */
  protected String writeRoleBindings(OmEnabledProtocol ep) {
    // Each role binding becomes an empty RoleBinding element carrying only its name as _id.
    Map m = ep.getRoleBindings();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("RoleBindings");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneRoleBinding(it.next()));
    }
    
    return buf == null ? "" : end(buf, "RoleBindings");
  }
  
  protected String writeOneRoleBinding(Object obj) {
    OmRoleBinding rb = (OmRoleBinding)obj;
    return new StringBuffer(256)
      .append(XmlParserUtil.formXmlElemWithAttrE("RoleBinding", "_id", rb.getName()))
      .append("\n")
      .toString();
  }
  
  /* ------------------------------------------------------------------------ 
   * protocol transports
   * ------------------------------------------------------------------------ */  
  protected String writeProtocolTxs(OmEnabledProtocol ep) { 
    // Channels are written with base "" so no _ep attribute appears. Because writeOnePP clears
    // m_cp before writeProtocols runs, these calls collect nothing into counterparty resources.
    Map m = ep.getTransports();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("Transports");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneTx("", it.next()));
    }
    
    return buf == null ? "" : end(buf, "Transports");
  }
  
  /**
   * Example of the _ep value: base "G@17" gives substringBefore "G", so _ep="G". Base "" leaves
   * _ep out. Channel properties from writeCIProps are merged last with putAll, so a property whose
   * name matches an earlier attribute such as URL replaces it.
   */
  protected String writeOneTx(String base, Object obj) {
    OmChannelInfo ci = (OmChannelInfo)obj;
    String key, gm = null;
    Map mm = null;
    Map m = MiscUtil.newListMap();
    
    if (StringUtils.isNotEmpty(base)) gm = StringUtils.substringBefore(base, "@");    
    if (StringUtils.isNotEmpty(gm)) m.put("_ep", gm);
    m.put("_type", ci.getFlavor().toString());
    m.put("_id", ci.getName());
    m.put("isEnabled", new Boolean(ci.isEnabled()));
    m.put("URL", ci.getUrl());
    m.putAll(writeCIProps(ci));    
    
    // Only a HOST with a current counter party collects the channel's key and certificate into
    // that counter party's resources, and only then is m_cp dereferenced. Both are still
    // referenced by name in every case.
    if (BCParticipantCategory.HOST == m_pp.getFlavor() && m_cp != null) mm = maybeGetKeyMap(m_cp.getName());
    IStoreItem ii;
    // The uploaded file is queued in m_files for the FileResources section and is referenced here
    // only by its GUID.
    if ((ii = ci.getFile()) != null) {
      m_files.add(ii);
      m.put("_file", ((OmUploadedFile)ii).getGUID());
    }
    // The key and certificate are always referenced by name. The item itself is also stored under
    // its oid when a counterparty map was obtained above.
    if ((ii = ci.getKey()) != null) {
      if (mm != null) {
        key = ii.getOidAsString();
        mm.put(key, ii);
      }
      m.put("_key", OmUtil.safeGetName(ii));
    }
    if ((ii = ci.getCert()) != null) {
      if (mm != null) {
        key = ii.getOidAsString();
        mm.put(key, ii);
      }
      m.put("_cert", OmUtil.safeGetName(ii));
    }
    
    return StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrsE("Transport", m)).toString();
  }
  
  /* ------------------------------------------------------------------------ 
   * credentials
   * ------------------------------------------------------------------------ */  
  protected String writeCreds(IParticipant pp) {
    // Writes the participant's own credentials with no filtering by category. Filtering by HOST or
    // PARTNER happens only in writeCPResources.
    Map m = pp.getCredentials();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("Credentials");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneCred(it.next()));
    }
    
    return buf == null ? "" : end(buf, "Credentials");
  }
  
  /**
   * obj is cast both to OmKeyStoreItem, for the password accessors, and to ICredential, for typed
   * data, so it must be both. The branches are tested in order and the first matching type decides
   * the attributes.
   */
  protected String writeOneCred(Object obj) {
    OmKeyStoreItem ii = (OmKeyStoreItem)obj;
    ICredential ki = (ICredential)obj;
    Map m = MiscUtil.newListMap();
    
    m.put("_id", ki.getName());
    m.put("_type", ki.getFlavor());
    if (ki instanceof IPrivateKeyCredential) {
      IPrivateKeyCredential pc = (IPrivateKeyCredential)ki;
      String passAsString = ii.getPasswordAsString();
      String pass = ii.getPassword();
      // The private key is exported as PKCS#12 with every certificate in its path, protected by
      // getPasswordAsString, then compressed and Base64-encoded. The password attribute is taken
      // from the other accessor, getPassword.
      String content = CompressionUtil.toCompressedBase64(pc.export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, passAsString));
      m.put("password", pass);
      m.put("url", ki.getUrl());
      m.put("Content", content);
    } else if (ki instanceof ICertificateCredential) {
      ICertificateCredential cc = (ICertificateCredential) ki ;
      byte[] certBytes = cc.exportCertificate(BCCertExportFormat.PKCS7_WITH_ALL_CERTS_IN_PATH);
      // An empty export still yields a Content attribute, with the value "", rather than omitting
      // it.
      String content = MiscUtil.isEmptyArray(certBytes) ? "" : CompressionUtil.toCompressedBase64(certBytes);    
      m.put("url", ki.getUrl());
      m.put("Content", content);
    } else if (ki instanceof IPasswordCredential) {
      IPasswordCredential pc = (IPasswordCredential)ki;
      m.put("username", pc.getUsername());
      m.put("password", ii.getPassword());
    } else if (ki instanceof ISharedSecretCredential) {
      // A shared secret is read through the same password accessor.
      m.put("sharedSecret", ii.getPassword());
    }
      
    m.put("description", ki.getDescription());    
    return StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrsE("Credential", m)).toString();
  }
  
 /* ------------------------------------------------------------------------ 
  * domain ids
  * ------------------------------------------------------------------------ */  
  protected String writeIDs(IParticipant pp) {
    // Emits one DomainId child per domain identity of the participant.
    Map m = pp.getDomainIdentities();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("DomainIds");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneId(it.next()));
    }
    
    return buf == null ? "" : end(buf, "DomainIds");
  }
  
  /**
   * Each id carries its name, its domain type's name and its identity value.
   */
  protected String writeOneId(Object obj) {
    OmDomainId id = (OmDomainId)obj;
    Map m = MiscUtil.newListMap();
    
    m.put("_id", id.getName());
    m.put("domain", id.getDomainType().getName());
    m.put("domId", id.getIdentity());

    return StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrsE("DomainId", m)).toString();
  }

  /* ------------------------------------------------------------------------ 
   * locations
   * ------------------------------------------------------------------------ */
  protected String writeLocs(IParticipant pp) {
    // Emits one Location child per business location.
    Map m = pp.getLocations();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("Locations");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneBizLoc(it.next()));
    }
    
    return buf == null ? "" : end(buf, "Locations");
  }  
    
  /**
   * Support and legal contacts are referenced only by name here. Full contact records are written
   * inside the Location element.
   */
  protected String writeOneBizLoc(Object obj) {
    OmBizLocation loc = (OmBizLocation)obj;
    Map m = MiscUtil.newListMap();
    
    m.put("_id", loc.getName());
    m.put("addr1", loc.getAddr1());
    m.put("addr2", loc.getAddr2());
    m.put("addr3", loc.getAddr3());
    m.put("city",  loc.getCity());
    m.put("state", loc.getState());
    m.put("zip",   loc.getZip());
    m.put("country", loc.getCountry());
    m.put("email", loc.getEmail());
    m.put("phone", loc.getPhone());
    m.put("fax",   loc.getFax());
    m.put("webUrl", loc.getWebUrl());
    IBizContact bc;
    if ((bc = loc.getSupportContact()) != null)
      m.put("support", bc.getName());
    if ((bc = loc.getLegalContact()) != null) 
      m.put("legal", bc.getName());
    
    // With no contacts the location is a single element; otherwise it gets start and end tags
    // around a Contacts section. getContacts() must not return null, since size() is called on it
    // directly.
    if (loc.getContacts().size() == 0) 
      return StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrsE("Location", m)).toString();
    else
      return end(begin("Location", m).append(writeBizContacts(loc)), "Location");
  }
  
  protected String writeBizContacts(OmBizLocation loc) {
    Map m = loc.getContacts();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("Contacts");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneBizCont(it.next()));
    }
    
    return buf == null ? "" : end(buf, "Contacts");
  }
  
  /**
   * The contact flavor is written as _type after the personal fields.
   */
  protected String writeOneBizCont(Object obj) {
    OmBizContact c = (OmBizContact)obj;
    Map m = MiscUtil.newListMap();
  
    m.put("_id", c.getName());
    m.put("fname", c.getFirstName());
    m.put("lname", c.getLastName());
    m.put("email", c.getEmail());
    m.put("fax", c.getFax());
    m.put("pager", c.getPager());
    m.put("phone", c.getPhone());
    m.put("_type", c.getContactFlavor());
 
    return StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrsE("Contact", m)).toString();
  }

  /* ------------------------------------------------------------------------ 
   * protocol defaults
   * ------------------------------------------------------------------------ */  
  protected String writeOneProtocolDefaultId(OmEnabledProtocol ep) {
    // Writes a Protocol element holding only its default domain id, wrapped in Defaults.
    Map m = MiscUtil.newListMap();
    m.put("_id", ep.getName());
    m.put("description", ep.getDescription());
    return end(begin("Protocol", m).append(writeDefaultId(ep)), "Protocol");
  }
  
  protected String writeOneBindingPrimaryTransport(OmProtocolBindingView pbv) {
    IChannelInfo channel = null;
    StringBuffer buf = StringUtil.sb(1024);
    
    StringUtil.ln(buf, XmlParserUtil.toStartElement("Defaults"));
    StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
    if (channel != null)
      StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Primary", "_id", OmUtil.safeGetName(channel)));
    StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
    StringUtil.ln(buf, XmlParserUtil.toEndElement("Defaults"));

    return buf.toString();
  }
  
  /**
   * Returns a complete Defaults element containing one DomainId, or "" when the protocol has no
   * default domain id.
   */
  protected String writeDefaultId(OmEnabledProtocol ep) {
    IDomainId id = ep.getDefaultDomainId();
    StringBuffer buf = null;
    
    if (id != null) {
      Map m = MiscUtil.newListMap();
      m.put("_id", OmUtil.safeGetName(id));
      m.put("domain", OmUtil.safeGetName(id.getDomainType()));
      m.put("domId",  id.getIdentity());
      buf = StringUtil.ln(begin("Defaults"), XmlParserUtil.formXmlElemWithAttrsE("DomainId", m));
      end(buf, "Defaults");
    }
      
    return buf == null ? "" : buf.toString();
  }
  
  /**
   * Unlike writeDefaultId, the Defaults wrapper is always written, and it is empty when there is
   * no default id.
   */
  protected String writeDefaults(OmEnabledProtocol ep) {
    return end(begin("Defaults").append(writeOneDefaultId(ep)), "Defaults");
  }
    
  protected String writeOneDefaultId(OmEnabledProtocol ep) {
    IDomainId id = ep.getDefaultDomainId();
    StringBuffer buf = null;
    
    if (id != null) {
      Map m = MiscUtil.newListMap();
      m.put("_id", OmUtil.safeGetName(id));
      m.put("domain", OmUtil.safeGetName(id.getDomainType()));
      m.put("domId",  id.getIdentity());
      buf = StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrsE("DomainId", m));
    }
    
    return buf == null ? "" : buf.toString();
  }

  /* ------------------------------------------------------------------------ 
   * participant attributes
   * ------------------------------------------------------------------------ */ 
   
  protected Map writeAtts(IParticipant pp) {
    // Builds the attribute map for the root Participant element. isActive is written as "true" or
    // "false", and each proxy is added by name only when one is set.
    Map m = MiscUtil.newListMap();
    IProxyInfo http = pp.getPreferredHttpProxy(), smtp = pp.getPreferredSmtpProxy();
    
    m.put("_id", pp.getName());
    m.put("_type", pp.getFlavor());
    m.put("isActive", Boolean.toString(pp.isActive()));
    m.put("description", pp.getDescription());
    if (http != null) m.put("_httpProxy", http.getName());
    if (smtp != null) m.put("_smtpProxy", smtp.getName());
    return m;
  }    
  
  /* ------------------------------------------------------------------------ 
   * biz agreements
   * ------------------------------------------------------------------------ */
    
  protected String writeBAs(IParticipant pp) {
    // Requires pp to be an OmParticipant; the agreement catalog is reached through the
    // participant's store.
    OmParticipant om = (OmParticipant)pp;
    return writeBAs(OmUtil.ps(om.ss()).getBizAgreementCatalog(), pp);
  }
  
  protected String writeBAs(IBizAgreementCatalog bac, IParticipant pp) {
    // Writes every agreement the catalog reports for pp, each through writeOneBA.
    Map m = bac.getAgreementsWith(pp);
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("Agreements");
      for (Iterator it=m.values().iterator(); it.hasNext(); )
        buf.append(writeOneBA(pp, it.next()));
    }
    
    return buf == null ? "" : end(buf, "Agreements");
  }

  protected String writeOneBA(IParticipant pp, Object obj) {
    OmBizAgreement ba = (OmBizAgreement)obj;
    IParticipant cp = ba.getCounterParty(pp);
    boolean v = ba.isValid();
    Date vs = ba.getValidStart();
    Date ve = ba.getValidEnd();
    StringBuffer buf = null;
    Map m = MiscUtil.newListMap();
    
    // Setting m_cp here is what lets the binding-view, doc-exchange, transport and property
    // writers file resources under the right counterparty. m_cp stays set afterwards, so it holds
    // the last agreement's counterparty until the next one replaces it.
    m_cp = cp;
    m.put("counterParty", m_cp.getName());
    m.put("isValid", Boolean.toString(v));
    // Dates are written as milliseconds since the epoch, for example a start of one second after
    // the epoch gives validStart="1000". Each date is written only when set.
    if (vs != null) m.put("validStart", Long.toString(vs.getTime()));
    if (ve != null) m.put("validEnd", Long.toString(ve.getTime()));
    // The Agreement and Bindings start tags open here, and the closing tags are appended in
    // reverse order below.
    buf = StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrs("Agreement", m));
    buf.append(begin("Bindings")); 
    m = ba.getBindings();
    for (Iterator it=m.values().iterator(); it.hasNext(); )
      buf.append(writeOnePB(pp, cp, it.next()));
    
    end(buf, "Bindings");
    return buf == null ? "" : end(buf, "Agreement");    
  }
  
  /**
   * The Binding is keyed by grammar name and carries two boolean flags. The counterparty's view is
   * written first, then the participant's own view.
   */
  protected String writeOnePB(IParticipant pp, IParticipant cp, Object obj) {
    IProtocolBinding pb = (IProtocolBinding)obj;
    Map m = MiscUtil.newListMap();
    
    m.put("_id", pb.getGrammar().getName());
    m.put("_allOps", Boolean.toString(pb.isAllowAllOps()));
    m.put("_nrOps", Boolean.toString(pb.isNREnabled()));
    StringBuffer buf = StringUtil.ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttrs("Binding", m));
    buf.append(writeOnePBV(pb.getView(cp)));
    buf.append(writeOnePBV(pb.getView(pp)));
    
    return end(buf, "Binding");
  }
  
  /**
   * Every view gets its attributes and an Operations section. Only views whose own profile is a
   * HOST, tested on the view's profile rather than m_pp, also get properties, doc exchanges and
   * transports.
   */
  protected String writeOnePBV(IProtocolBindingView pbv) {
    IParticipant p = pbv.getProfile();
    Map m = MiscUtil.newListMap();
    
    m.put("_id", p.getName());
    getOtherDefProps(pbv, m);
    StringBuffer buf = begin("BindingView", m);
    if (BCParticipantCategory.HOST == p.getFlavor()) {
      buf.append(writePBVProps(pbv));               
      buf.append(writeDocExs(pbv));
      buf.append(writeTransports(pbv));
    }
    buf.append(writeOBs(pbv));    
    return end(buf, "BindingView");       
  }
  
  /**
   * A credential whose container has the same oid as the current counterparty belongs to that
   * counterparty, so it is gathered into its resources. Any other credential is referenced by name
   * only. ObjectUtils.equals treats two nulls as equal. m_cp must be non-null whenever either
   * credential is present.
   */
  protected void getOtherDefProps(IProtocolBindingView pbv, Map m) {
    IDomainId as2 = pbv.getAS2DomainIdentity();
    IDomainId id  = pbv.getDomainIdentity();
    IPartnerCCode pcc = pbv.getPartnerClassificationCode();
    ISupplyCCode  scc = pbv.getSupplyChainCode();
    ICredential authCred = pbv.getAuthenticationKey();
    ICredential remoteCred = pbv.getRemoteServerCredential();
    
    if (authCred != null) {
      IStoreItem par = authCred.getContainer();
      String oid = par == null ? null : par.getOidAsString();
      if (ObjectUtils.equals(m_cp.getOidAsString(), oid)) 
        maybeGetKeyMap(m_cp.getName()).put(authCred.getOidAsString(), authCred);
      m.put("authenticationCredentialName", authCred.getName());
    }  
    if (remoteCred != null) {
      IStoreItem par = remoteCred.getContainer();
      String oid = par == null ? null : par.getOidAsString();
      if (ObjectUtils.equals(m_cp.getOidAsString(), oid)) 
        maybeGetKeyMap(m_cp.getName()).put(remoteCred.getOidAsString(), remoteCred);
      m.put("SSLServerCredentialName", remoteCred.getName());
    } 
    if (as2 != null)   m.put("_as2Id", as2.getName());
    if (id != null)    m.put("_domId", id.getName());
    if (pcc != null)   m.put("_pcc", pcc.getName());
    if (scc != null)   m.put("_scc", scc.getName());
  }
       
  /**
   * Unlike writeProtocolProps, the Properties wrapper is always written, even when both fragments
   * are null and writeProps returns "".
   */
  protected String writePBVProps(IProtocolBindingView pbv) {
    OmProtocolBindingView bv = (OmProtocolBindingView)pbv;
    String propsFrag = writeProps(bv.getProtocolPropertiesFrag());       
    OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo)pbv.getSchdTransmissionsInfo();
    String schdFrag = writeProps(si == null ? null : si.getFrag());    
    StringBuffer buf = begin("Properties");
    
    if (!StringUtils.isEmpty(propsFrag)) buf.append(propsFrag);
    if (!StringUtils.isEmpty(schdFrag)) buf.append(schdFrag);
    return end(buf, "Properties");
  }
  
  /**
   * The outbound exchange is written as INIT2RESP and the inbound one as RESP2INIT. Both must be
   * non-null, because writeOneDocEx reads their names directly.
   */
  protected String writeDocExs(IProtocolBindingView pbv) {
    IDocExchange odx = pbv.getOutboundDocExchange();
    IDocExchange idx = pbv.getInboundDocExchange();
    StringBuffer buf = begin("DocExchanges");
    buf.append(writeOneDocEx(odx, BCDocExDirection.INIT2RESP))
       .append(writeOneDocEx(idx, BCDocExDirection.RESP2INIT));
    return end(buf, "DocExchanges");
  }
  
  /**
   * Signer and encrypter credentials are always gathered under the current counterparty, with no
   * container check, unlike getOtherDefProps. An algorithm is written only for the INIT2RESP
   * direction.
   */
  protected String writeOneDocEx(IDocExchange dx, BCDocExDirection dir) {
    OmEncryptionInfo ei = (OmEncryptionInfo)dx.getEncrypter();
    OmSigningInfo    si = (OmSigningInfo)dx.getSigner();
    Map m = MiscUtil.newListMap();
    
    m.put("_id", dx.getName());
    m.put("direction", new Integer(dir.getDirection()));
    Map mm = maybeGetKeyMap(m_cp.getName());
    StringBuffer buf = begin("DocExchange", m);
    ICredential c = si == null ? null : si.getCredential();
    if (c != null) {
      mm.put(c.getOidAsString(), c);
      // Reusing m is possible because begin has already rendered the DocExchange attributes into
      // buf, so clearing the map leaves them unchanged.
      m.clear();
      m.put("_id", si.getName());
      m.put("credential", c.getName());
      if (BCDocExDirection.INIT2RESP == dir)
        m.put("algorithm", si.getAlgorithm().toString());
      StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("SigningInfo", m));
    }
    
    c = ei == null ? null : ei.getCredential();
    if (c != null) {
      mm.put(c.getOidAsString(), c);
      m.clear();
      m.put("_id", ei.getName());
      m.put("credential", c.getName());
      if (BCDocExDirection.INIT2RESP == dir)
        m.put("algorithm", ei.getAlgorithm().toString());
      StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("EncryptionInfo", m));
    }
       
    return end(buf, "DocExchange");
  }
  
  /**
   * The element is named after the fragment's type, and each value becomes a Property with _id and
   * value. A null string value is written as blank, and a null fragment yields "".
   */
  protected String writeProps(OmXmlFrag frag) {
    if (frag == null) return "";
    String key, v, defn = null;
    Map m = MiscUtil.newListMap();
    OmPropertyValue p;
    StringBuffer buf = begin(defn=frag.getType().getName());
    for (Iterator it=frag.getValues().values().iterator(); it.hasNext(); ) {
      p = (OmPropertyValue)it.next();
      key = p.getName(); v = MiscUtil.nullToBlank(p.getStringValue());
      m.clear();    
      m.put("_id", key);
      m.put("value", v);
      StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
    }
    return end(buf, defn);
  }
  
  /**
   * For a HOST profile, each transport role is filed under the counterparty as "grammar@oid".
   * writeCPResources later writes the full Transport element for it with _ep set to the grammar,
   * while this method writes only a reference by name. A channel used in two roles has one key, so
   * it is filed once.
   */
  protected String writeTransports(IProtocolBindingView pbv) {
    IChannelInfo p = pbv.getPrimaryTransport();
    IChannelInfo b = pbv.getBackupTransport();
    IChannelInfo e = pbv.getErrorTransport();
    IChannelInfo r = pbv.getReplyTransport();    
    String gm = pbv.getBinding().getGrammar().getName();        
    StringBuffer buf = begin("Transports");
    if (BCParticipantCategory.HOST == m_pp.getFlavor()) {
      Map m = maybeGetKeyMap(m_cp.getName());
      if (p != null) m.put(gm + "@" + p.getOidAsString(), p);
      if (b != null) m.put(gm + "@" + b.getOidAsString(), b);
      if (e != null) m.put(gm + "@" + e.getOidAsString(), e);
      if (r != null) m.put(gm + "@" + r.getOidAsString(), r);
    }
    if (p != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Primary", "_id", OmUtil.safeGetName(p)));
    if (b != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Backup", "_id", OmUtil.safeGetName(b)));
    if (e != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Error", "_id", OmUtil.safeGetName(e)));
    if (r != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("AsyncReply", "_id", OmUtil.safeGetName(r)));
    // AllowedInbound is always written, even when empty. Inbound channels are written in full with
    // base "". For a HOST profile with m_cp set, writeOneTx also gathers their keys and
    // certificates.
    StringUtil.ln(buf, XmlParserUtil.toStartElement("AllowedInbound"));
    for (Iterator it=pbv.getInboundTransports().values().iterator(); it.hasNext(); ) {
      OmChannelInfo ci = (OmChannelInfo)it.next();
      buf.append(writeOneTx("", ci));
    }
    StringUtil.ln(buf, XmlParserUtil.toEndElement("AllowedInbound"));    
    return end(buf, "Transports");    
  }
  
  /**
   * The Operations wrapper is always written, holding one entry per binding that
   * getAllOperations(true, true) returns.
   */
  protected String writeOBs(IProtocolBindingView pbv) {
    StringBuffer buf = begin("Operations");
    for (Iterator it=pbv.getAllOperations(true, true).values().iterator(); it.hasNext(); )
      buf.append(writeOneOB(it.next()));
    return end(buf, "Operations");
  }
  
  /**
   * The operation's path is the _id and the four override flags are attributes. The children are
   * transport overrides, doc-exchange overrides, operation overrides and action overrides, in that
   * order.
   */
  protected String writeOneOB(Object obj) {
    OmOperationBinding ob = (OmOperationBinding)obj;
    Map m = MiscUtil.newListMap();
    IOperationInfo oi = ob.getOperation();
    boolean overrideOI = ob.isOperationInfoOverridden();
    boolean overrideAI = ob.isActionsOverridden();
    boolean overrideDX = ob.isDocExOverriden();
    boolean overrideTX = ob.isTransportOverriden();
    m.put("_id", oi.getPath());
    m.put("operationInfoOverride", new Boolean(overrideOI));
    m.put("actionInfoOverride", new Boolean(overrideAI));
    m.put("DocSecurityOverrides", new Boolean(overrideDX));
    m.put("TransportOverrides", new Boolean(overrideTX));
    StringBuffer buf = begin("Operation", m);
    buf.append(writeTXO(ob));
    buf.append(writeDXO(ob));
    buf.append(writeOO(ob));
    buf.append(writeAO(ob));
    return end(buf, "Operation");
  }
  
  /**
   * When transports are not overridden, all three stay null and an empty Transports wrapper is
   * written. writeDXO follows the same pattern.
   */
  protected String writeTXO(OmOperationBinding ob) { 
    StringBuffer buf = new StringBuffer(512);
    boolean over = ob.isTransportOverriden();
    IChannelInfo p = over ? ob.getPrimaryTransport() : null;
    IChannelInfo b = over ? ob.getBackupTransport() : null;
    IChannelInfo e = over ? ob.getErrorTransport() : null;
    
    StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
    if (p != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Primary", "_id", OmUtil.safeGetName(p)));
    if (b != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Backup", "_id", OmUtil.safeGetName(b)));
    if (e != null) StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE("Error", "_id", OmUtil.safeGetName(e)));
    StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));

    return buf.toString();  
  }
  
  /**
   * Overridden exchanges go through writeOneDocEx, so their credentials are gathered under m_cp as
   * well.
   */
  protected String writeDXO(OmOperationBinding ob) {
    StringBuffer buf = new StringBuffer(512);
    boolean over = ob.isDocExOverriden();
    IDocExchange i = over ? ob.getInboundDocExchange() : null;
    IDocExchange o = over ? ob.getOutboundDocExchange() : null;
    
    StringUtil.ln(buf, XmlParserUtil.toStartElement("DocExchanges"));
    if (o != null) buf.append(writeOneDocEx(o, BCDocExDirection.INIT2RESP));
    if (i != null) buf.append(writeOneDocEx(i, BCDocExDirection.RESP2INIT));
    StringUtil.ln(buf, XmlParserUtil.toEndElement("DocExchanges"));

    return buf.toString();  
  }

  /**
   * OperationOverrides appears only when overriding values exist, and each value is written
   * through writeOnePV.
   */
  protected String writeOO(OmOperationBinding ob) {
    Map m = ob.getOverridingOperationInfo();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("OperationOverrides");
      for (Iterator it=m.values().iterator(); it.hasNext(); ) 
        writeOnePV(buf, it.next());
    }
    
    return buf == null ? "" : end(buf, "OperationOverrides");
  }
  
  /**
   * Each map entry's key is the action id, and its fragment's values become one ActionOverrides
   * element.
   */
  protected String writeAO(OmOperationBinding ob) {
    Map m = ob.getOverridingActionInfos();
    StringBuffer buf = null;
    
    if (!MiscUtil.isEmptyMap(m)) { 
      buf = begin("actions");
      for (Iterator it=m.entrySet().iterator(); it.hasNext(); ) {      
        Map.Entry me = (Map.Entry)it.next();
        String key = (String)me.getKey();
        OmXmlFrag f = (OmXmlFrag)me.getValue();
        StringUtil.ln(buf, writeOneAO(key, f.getValues()));
      }
    }  
      
    return buf == null ? "" : end(buf, "actions");
  }
  
  protected String writeOneAO(String id, Map aos) {
    StringBuffer buf = StringUtil
      .ln(new StringBuffer(), XmlParserUtil.formXmlElemWithAttr("ActionOverrides", "_id", id));
    for (Iterator it=aos.values().iterator(); it.hasNext(); )
      writeOnePV(buf, it.next());
    return end(buf, "ActionOverrides");        
  }
  
  /**
   * A file value is queued in m_files and a key-store value is filed under m_cp, which must then
   * be non-null. Both are serialized by the value's own toXml. Any other value becomes a Property
   * element.
   */
  protected void writeOnePV(StringBuffer buf, Object obj) {
    OmPropertyValue pv = (OmPropertyValue)obj;
    Map m = MiscUtil.newListMap();
    String n = pv.getName();
    Object val = pv.getValue();
    
    if (val instanceof IUploadedFile) {
      m_files.add(val);
      buf.append(pv.toXml());
    } else if (val instanceof IKeyStoreItem) {
      maybeGetKeyMap(m_cp.getName()).put(((IKeyStoreItem)val).getOidAsString(), val);
      buf.append(pv.toXml());
    } else {
      m.put("_id", n);
      m.put("value", val);
      StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
    }
  }
     
  /* ------------------------------------------------------------------------ 
   * utils
   * ------------------------------------------------------------------------ */  
  protected StringBuffer begin(String tag, Map atts) { return StringUtil.ln(new StringBuffer(4096), XmlParserUtil.formXmlElemWithAttrs(tag, atts)); }  
  /**
   * Both begin variants return a fresh buffer, with an initial capacity of 4096, holding the start
   * tag and a line break. end appends the closing tag to the buffer passed in and returns the
   * whole buffer as a string.
   */
  protected StringBuffer begin(String tag)           { return StringUtil.ln(new StringBuffer(4096), XmlParserUtil.toStartElement(tag)); }
  protected String       end(StringBuffer buf, String tag) { 
    return StringUtil.ln(buf, XmlParserUtil.toEndElement(tag)).toString(); 
  }
 
  /**
   * Lazily creates the resource map for a counterparty name. Any non-Map value stored under that
   * name is replaced by a new empty map.
   */
  protected Map maybeGetKeyMap(String cp) {
    Object o = m_cpres.get(cp);
    if (!(o instanceof Map)) {
      o = new HashMap();
      m_cpres.put(cp, o);
    }
    return (Map)o;
  }
  
  /**
   * The profile being written, set by write(OutputStream). writeOneTx, writeCPResources and
   * writeTransports read its flavor to tell HOST from PARTNER.
   */
  private IParticipant m_pp; 
  /**
   * The counterparty of the agreement currently being written, set by writeOneBA and cleared by
   * writeOnePP.
   */
  private IParticipant m_cp;
   
  /**
   * Maps each channel property name to a string. A key-store item is written by its name, a
   * PASSWORD-typed property by getStringValue, and anything else by nullToBlank. getDefinition()
   * only needs to be non-null when the value is not a key-store item.
   */
  private Map writeCIProps(OmChannelInfo ci) {
    Map m = MiscUtil.newListMap();
    IPropertyDefinition def;
    Object v;
    String n, vv;
    OmPropertyValue pv;
    for (Iterator it=ci.getProperties().values().iterator(); it.hasNext(); ) {
      pv = (OmPropertyValue)it.next(); def = pv.getDefinition();
      n = pv.getName(); v = pv.getValue();
      if (v instanceof OmKeyStoreItem) vv = ((OmKeyStoreItem)v).getName();
      else if (def.getFlavor() == BCPropertyDataType.PASSWORD) vv = pv.getStringValue();
      else vv = MiscUtil.nullToBlank(v);
      m.put(n, vv);
    }
    
    return m;
  }
  
  /**
   * Takes the profile alias in args[0] and the output path in args[1]. It exits with 0 on success
   * and -1 on any exception, and finz runs in finally even when init fails.
   */
  public static void main(String[] args) {      
    int rc = -1;
    try {
      ConfigurationRepository.init();
      IRepository repo = ConfigurationRepository.dft().open(null);
      
      new XiParticipantWriter().write(repo.getPProfileStore(), args[0], new File(args[1]));
      repo.close();
      rc = 0;
    } catch (Exception e) { e.printStackTrace(); }
    finally { ConfigurationRepository.finz(); }
    System.exit(rc);
  }
}
