/*
 * Reads the Transport child elements of a Transports element in a SAX stream and adds each one as
 * a transport channel on the enabled protocol, filling in its properties from the element's
 * attributes. Each Transport start tag goes to tx, and the closing Transports tag calls
 * resetDocumentHandler, which ends this handler's part of the parse. The profile store, the two
 * participants and the protocol are set by the constructor and shared by every transport that is
 * read.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/*
 * Process the transports nodes.
 */
class XiTxs extends OmSaxHandler
{
  /**
   * Its repository supplies the uploaded-file catalog used to resolve a transport's _file
   * attribute.
   */
  private IPProfileStore    m_pstore;
  /**
   * Credentials named by a transport's _cert attribute are looked up on this participant.
   */
  private IParticipant      m_me;
  /**
   * Credentials named by a transport's _key attribute are looked up on this participant; if it is
   * null, the key is skipped.
   */
  private IParticipant      m_cp;
  /**
   * Transports are added to this protocol; when it is null, every Transport element is ignored.
   */
  private IEnabledProtocol  m_ep;

  /**
   * Password properties of each transport are stored encoded and are decoded
   * using {@link MiscUtil#decodeSecret(String) MiscUtil.decodeSecret} before being set.
   * 
   * @param pstore The profile store.
   * @param me The participant for the local enterprise.
   * @param cp The partner
   * @param ep The enabled protocol (by both parties)
   * @param backToHandler The SAX handler to return to when we have finished processing this set of Transports.
   * @param atts The outer attributes
   */
  public XiTxs (IPProfileStore pstore, IParticipant me, IParticipant cp, IEnabledProtocol ep,
      XmlHandlerBase backToHandler, Map atts)
  {
    super (backToHandler,atts);

    this.m_pstore = pstore;
    this.m_me     = me;
    this.m_cp     = cp;
    this.m_ep     = ep;
  }

  @Override
  protected void starte (String uri, String ln, String qn, Map atts) throws SAXException
  {
    if ("Transport".equals (ln))
      tx (atts);
  }

  @Override
  protected void ende (String uri, String ln, String qn, String data) throws SAXException
  {
    if ("Transports".equals (ln))
      resetDocumentHandler ();
  }

  @SuppressWarnings("unchecked")
  private void tx (Map atts)
  {
    // Only the exact string "true" enables the channel, so a missing or differently cased value
    // leaves it disabled.
    boolean enabled = "true".equals ((String)atts.remove ("isEnabled"));

    // Each known attribute is removed rather than read, so the property loop below sees only the
    // attributes that name channel properties.
    String id = (String)atts.remove ("_id");
    String type = (String)atts.remove ("_type");
    String epName = (String)atts.remove ("_ep");
    String key = (String)atts.remove ("_key");
    String cert = (String)atts.remove ("_cert");
    String url = (String)atts.remove ("URL");
    String fileGuid = (String)atts.remove ("_file");

    m_pstore.getRepository ().getOperationStore ();

    // A transport whose id already exists on the protocol is skipped entirely, so a repeated id
    // keeps its first definition.
    if (m_ep != null && m_ep.getTransportByName (id) == null)
    {
      OmChannelInfo ci = (OmChannelInfo)m_ep.addTransport (id, BCTransportType.fromString (type));

      String keyName = null;
      String certName = null;
      String fileName = null;

      // Credential and uploaded-file properties only record their property name here, because
      // their values must be resolved from the _key, _cert and _file attributes after the loop.
      Iterator iter = atts.keySet ().iterator ();
      while (iter.hasNext ())
      {
        String name = (String)iter.next ();
        String value = (String)atts.get (name);

        OmPropertyValue pv = (OmPropertyValue)ci.getPropertyByName (name);

        // If the property name is not found, do not try to process it.
        if (pv == null)
          continue;
        
        OmPropertyDefinition pd = (OmPropertyDefinition)pv.getDefinition ();

        if (BCPropertyDataType.CRED_PKEY == pd.getFlavor ()) // Encrypted private key
          keyName = name;
        else if (BCPropertyDataType.CRED_CERT == pd.getFlavor ()) // Certificate
          certName = name;
        else if (BCPropertyDataType.UPLOADED_FILE == pd.getFlavor ())
          fileName = name;
        else if (BCPropertyDataType.PASSWORD == pd.getFlavor ())
        {
          // An empty or missing password leaves the property's current value alone instead of
          // storing an empty secret.
          if (StringUtils.isNotEmpty (value))
          {
            value = MiscUtil.decodeSecret (value);
            pv.setValue (value);
          }
        }
        else
          ci.setProperty (name, value);
      }

      if (StringUtils.isNotEmpty (key) && m_cp != null)
      {
        OmKeyStoreItem ksi = (OmKeyStoreItem)m_cp.getCredentialByName (key);

        // The key is attached only if one of the channel's properties has the private-key flavor;
        // otherwise the looked-up item is discarded.
        if (keyName != null)
          ci.setProperty (keyName, ksi);
      }

      if (StringUtils.isNotEmpty (cert))
      {
        OmKeyStoreItem ksi = (OmKeyStoreItem)m_me.getCredentialByName (cert);

        if (certName != null)
          ci.setProperty (certName, ksi);
      }

      if (StringUtils.isNotEmpty (fileGuid))
      {
        OmUploadedFileCatalog catalog = (OmUploadedFileCatalog)m_pstore.getRepository ().
          getCommonStore ().getUploadedFileCatalog ();

        // The file is found by its GUID in the repository's common uploaded-file catalog, not on
        // either participant.
        if (fileName != null)
          ci.setProperty (fileName, (OmUploadedFile)catalog.getUploadedFileByGUID (fileGuid));
      }

      // Enabled state and URL are set last, after all properties, and a missing URL attribute sets
      // the URL to null.
      ci.setEnabled (enabled);
      ci.setUrl (url);
    }
  }
  
  @Override
  public String toXml()
  {
    return null;
  }

  @Override
  public String toStore()
  {
    return null;
  }

}
