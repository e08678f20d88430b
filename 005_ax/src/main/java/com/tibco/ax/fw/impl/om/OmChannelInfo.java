/*
 * Models a configured transport channel whose typed properties live in an OmXmlFrag built from a
 * transport definition in the shared config grammar. The definition is looked up by the "clazz"
 * value and the flow direction: inbound names are searched in the event sources, outbound names in
 * the activities. onLoad, resetProperties and clone each rebuild the fragment, and preSave
 * serializes it back into the item's "content" value. Property accessors, URL prefixing, export
 * and import go through the fragment, so setType or onLoad must have built it before most calls or
 * mFrag is null.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ITransportDefMeta;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * This base class represents all transports
 *
 */
public abstract class OmChannelInfo extends OmStoreItem implements IChannelInfo, BCConstants {

    public static final String MONIKER = "ChannelInfo";

    /**
     * Holds the property values declared by the transport definition; stays null until setType,
     * onLoad or resetProperties finds a definition and builds it.
     */
    protected OmXmlFrag mFrag;

    public static String getGlobalMoniker() {
        return MONIKER;
    }

    public OmChannelInfo() {
        super(getGlobalMoniker());
    }

    /**
     * The class id stored under "clazz" is the name onLoad and resetProperties later use to find
     * the transport definition.
     */
    public OmChannelInfo(String cid) {
        this();
        setValue("clazz", cid);
    }

    /**
     * Only reached through the three-argument constructor, which also records "clazz".
     */
    private OmChannelInfo(OmStoreItem p, String alias) {
        super(p, getGlobalMoniker(), alias);
    }

    public OmChannelInfo(OmStoreItem p, String alias, String cid) {
        this(p, alias);
        setValue("clazz", cid);
    }

    public String getMoniker() {
        return MONIKER;
    }

    protected static final String __HACK__ = "____NONE_IND____";

    public static final String PREFIX = "prefix";

    /**
     * Yields "" when the definition has no "prefix" property or its value is null, otherwise the
     * value's string form.
     */
    public String getProtocolPrefix() {
        IPropertyValue pv = getPropertyByName(PREFIX);
        Object obj =  ((null == pv) ? "" : pv.getValue());
        return obj == null ? "" : obj.toString();
    }

    /**
     * The direction comes from the definition, and a fresh fragment replaces any values the
     * previous one held.
     */
    public void setType(ITransportDefMeta d) {
        OmTransportDefMeta def = (OmTransportDefMeta)d;
        setDirection(def.getDirection());
        mFrag = new OmXmlFrag(this, def);
    }

    public ITransportDefMeta getMeta()  {
        return (ITransportDefMeta)mFrag.getType();
    }

    public static final String ENABLED = "enabled";

    public boolean isEnabled() {
        return getValueAsBoolean(ENABLED);
    }

    public void setEnabled(boolean enabled) {
        setValue(ENABLED, new Boolean(enabled));
    }

    public IBizLocation getLocation() {
        return null;
    }

    public void setLocation(IBizLocation loc) {
    }

    /**
     * setProperty runs maybeAddPrefix again on the already prefixed value.
     */
    public void setUrl(String url) {
        setProperty(P_URL, maybeAddPrefix(url));
    }

    public String getUrl() {
        return asString(P_URL);
    }

    // store the serialized fragment as the item's content
    public void preSave(SOStore c) {
    	// The fragment takes the item's current name before being serialized.
    	if (null != mFrag)
          mFrag.setName(getName());

        // With no fragment toStore yields null, and that null is what StringUtil.stringToBytes
        // receives.
        setValue("content", StringUtil.stringToBytes(toStore()));
    }

    protected void onClone() {
        // A clone resolves its definition and reparses its content the same way a loaded item
        // does.
        onLoad();
    }

    public void onLoad() {
        OmConfigGrammar g = OmConfigGrammar.dft();
        OmTransportDefMeta def = null;
        String c = getValueAsString("clazz");
        // Only INBOUND and OUTBOUND choose a grammar section; any other direction leaves def null
        // and mFrag unchanged.
        BCFlowDirection dir = getFlow();
        if (BCFlowDirection.INBOUND == dir) {
            def = (OmTransportDefMeta)g.getEventSources().getTransportByName(c);
        } else if (BCFlowDirection.OUTBOUND == dir) {
            def = (OmTransportDefMeta)g.getActivities().getTransportByName(c);
        }
        if (null != def) {
            mFrag = new OmXmlFrag(this, def);
            // Parsing the stored "content" restores the values preSave wrote.
            mFrag.parse(getValueAsStream("content"));
        }
    }


    /** -- wrap w xi preamble for transacting out */
    public String toXml() {
        // Wraps the fragment's transactional XML in the BC preamble; mFrag must already be built.
        return OmUtil.wrapBCPreamble(mFrag.toXml());
    }

    /** -- for faulting out during db store writes */
    public String toStore() {
        return (null == mFrag)
             ? null : OmUtil.wrapBCPreamble(mFrag.toStore());
    }

    /**
     * Only properties declared by the definition can be set; any other name throws
     * BCObjectModelException. URL values are prefixed here, so every route that sets the URL gets
     * the prefix.
     */
    public void setProperty(String prop, Object obj) {
        OmPropertyValue pv = (OmPropertyValue)mFrag.getValueByName(prop);
        if (null != pv) {
            if (P_URL.equals(prop)) {
                obj = maybeAddPrefix((String)obj);
            }
            pv.setValue(obj);
        } else {
            throw new BCObjectModelException("unknown property: " + prop);
        }
    }

    /**
     * utility; not part of api
     */
    public IPropertyValue getPropertyByName(String prop) {
        return mFrag.getValueByName(prop);
    }

    private String maybeAddPrefix(String url) {
        if (StringUtils.isNotEmpty(url)) {
            String x = getProtocolPrefix();
            String u = url.toLowerCase();
            if (StringUtils.isNotEmpty(x) && !u.startsWith(x)) {
                url = x + url;
            }
        }
        return url;
    }

    protected String asString(String prop) {
        OmPropertyValue pv = (OmPropertyValue)mFrag.getValueByName(prop);
        // A missing property gives a null string, which MiscUtil converts with the default "" here
        // and with false, 0 and 0L in the three helpers below.
        String s = ((null == pv) ? null : MiscUtil.nullToBlank(pv.getValue()));
        return MiscUtil.getAsString(s, "");
    }

    protected boolean asBool(String prop) {
        OmPropertyValue pv = (OmPropertyValue)mFrag.getValueByName(prop);
        String s = ((null == pv) ? null : MiscUtil.nullToBlank(pv.getValue()));
        return MiscUtil.getAsBoolean(s, false);
    }

    protected int asInt(String prop) {
        OmPropertyValue pv = (OmPropertyValue)mFrag.getValueByName(prop);
        String s = ((null == pv) ? null : MiscUtil.nullToBlank(pv.getValue()));
        return MiscUtil.getAsInt(s, 0);
    }

    protected long asLong(String prop) {
        OmPropertyValue pv = (OmPropertyValue)mFrag.getValueByName(prop);
        String s = ((null == pv) ? null : MiscUtil.nullToBlank(pv.getValue()));
        return MiscUtil.getAsLong(s, 0L);
    }

    public static final String P_URL = "URL";
    public static final String P_KEY = "keyOid";
    private static final String R_KEY = "k";
    public static final String P_CERT = "certOid";
    private static final String R_CERT = "c";
    public static final String P_FILE = "fOid";
    private static final String R_FILE = "f";
    private static final String R_LOC = "loc";
    public static final String P_DIRECTION = "direction";
    public static final String P_STORE = "store";

    public BCFlowDirection getFlow() {
        // The direction is kept as a string value and parsed back on each call.
        return BCFlowDirection.fromString(getValueAsString(P_DIRECTION));
    }

    public void setDirection(BCFlowDirection dir) {
        // A null direction is stored as a blank via nullToBlank, as onCreate does.
        setValue(P_DIRECTION, MiscUtil.nullToBlank(dir));
    }


    public void onCreate() {
        // New items start disabled and with no direction, so onLoad finds no definition until
        // setType supplies one.
        setDirection(null);
        setValue(ENABLED, Boolean.FALSE);
    }

    public Map getProperties() {
        return mFrag.getValues();
    }

    public Object copy() {
       return clone();
    }

    public Object clone(OmStoreItem parent) {
        OmTransportDefMeta m = (OmTransportDefMeta)getMeta();
        // The copy is created from the same definition under the given parent and this item's
        // name. Core values and the key, cert and file relations are copied before the fragment's
        // values.
        OmChannelInfo cpy = (OmChannelInfo)m.createInstance(parent, getName());
        cpy.setDirection(getFlow());
        cpy.setDescription(getDescription());
        cpy.setValue("displayName", getValueAsString("displayName"));
        cpy.setCert(getCert());
        cpy.setEnabled(isEnabled());
        cpy.setFile(getFile());
        cpy.setKey(getKey());
        cpy.setUrl(getUrl());
        cpy.mFrag.clone(mFrag);
        // For a binding view or operation binding parent, the copy keeps this item's oid and owner
        // and takes the parent's authentication key if it is HTTPS. It is then marked neither new
        // nor modified.
        if (parent instanceof OmProtocolBindingView || parent instanceof OmOperationBinding) {
          cpy.setValue("oid", getOidAsString());
          cpy.setValue("ownerOid", getOwnerOid());
          if (cpy instanceof IHttpsTransport) {
            IHttpsTransport h = (IHttpsTransport)cpy;
            if (parent instanceof OmProtocolBindingView) {
              OmProtocolBindingView v = (OmProtocolBindingView)parent;
              h.setAuthenticationIdentity(v.getAuthenticationKey());
            } else if (parent instanceof OmOperationBinding) {
              OmOperationBinding b = (OmOperationBinding)parent;
              h.setAuthenticationIdentity(b.getAuthenticationKey());
            }
          }
          cpy.setDescription("cloned for runtime usage");
          cpy.setNew(false);
          cpy.setModified(false);
        }
        return cpy;
    }

    // figure out the ProxyInfo to be used with this outbound transport
    public IProxyInfo getPreferredProxy() {
        IParticipant pp = null;
        // Only outbound transports, plus FTP and SSH FTP transports in either direction, go on to
        // pick a proxy; the rest get null.
        if (BCFlowDirection.OUTBOUND != getFlow() &&
            !(this instanceof OmFtpTransport) &&
            !(this instanceof OmSshFtpTransport))
            return null;

        Object obj = getParent();
        // The participant is the enabled protocol's profile, or for a binding view the agreement's
        // counterparty of the view's profile; any other parent leaves it null.
        if (obj instanceof OmEnabledProtocol) {
          OmEnabledProtocol en = (OmEnabledProtocol)obj;
          pp = en.getProfile();
        }
        else if (obj instanceof OmProtocolBindingView) {
          OmProtocolBindingView bv = (OmProtocolBindingView)obj;
          IParticipant lp = bv.getProfile();
          pp = bv.getBinding().getAgreement().getCounterParty(lp);
        }
        // The DMZ proxies are the fallback when the participant names none.
        IDmzInfo dmz = getItemStore().
                         getRepository().getSystemStore().getServerInfo().getDmzInfo();
        boolean ignore = false; // assume we're using the party's..
        IProxyInfo pi = null;
        IProxyInfo x = null;
        IProxyInfo ret = null;
        // A participant that does not use a proxy sets ignore, which makes the final result null.
        if (null != pp)
           ignore = !pp.getProxyUsed();

        // even if ignored, we should be using the DMZ's for these...
        if (this instanceof OmSmtpTransport || this instanceof OmSfWsTransport || (this instanceof OmInboxTransport)){
           x = ((null == pp) ? null : pp.getPreferredSmtpProxy());
           pi = dmz.getSmtpProxy();
           if (ignore) {
              ignore = false;
              x = null;
           }
        }
        else if (this instanceof OmFtpTransport) {
           x = ((null == pp) ? null : pp.getPreferredFtpProxy());
           pi = dmz.getFtpProxy();
        }
        else if (this instanceof OmHttpTransport) {
           x = ((null == pp) ? null : pp.getPreferredHttpProxy());
           pi = dmz.getHttpProxy();
        }
        else if (this instanceof OmSshFtpTransport) {
            x = ((null == pp) ? null : pp.getPreferredFtpProxy());
            pi = dmz.getFtpProxy();
         }

        // The participant's preference wins; for example an FTP transport whose participant has no
        // preferred FTP proxy gets the DMZ FTP proxy.
        ret = ((null == x) ? pi : x);
        
        // whatever we use, never return a passthrough proxy...
        if (null != ret) {
           // A proxy named "HTTP_PASSTHROUGH" or "SMTP_PASSTHROUGH" is replaced by null.
           String n = ret.getName();
           if ("HTTP_PASSTHROUGH".equals(n) ||"SMTP_PASSTHROUGH".equals(n))
              ret = null;
        }
        return (ignore ? null : ret);
    }

    public OmKeyStoreItem getKey() {
        // When the repository auto-resolves shadow credentials, the related item is swapped for
        // what the key store resolves it to; getCert does the same.
        OmKeyStoreItem k = (OmKeyStoreItem)rel(R_KEY).getItem();
        IRepository rp = getItemStore().getRepository();
        if (null != k && rp.isAutoResolveShadowCreds())
            k = (OmKeyStoreItem)rp.getKeyStore().resolveCredential((ICredential)k);
        return k;
    }

    public void setKey(OmKeyStoreItem itm) {
        seti(R_KEY, itm);
    }

    public OmKeyStoreItem getCert() {
        OmKeyStoreItem c = (OmKeyStoreItem)rel(R_CERT).getItem();
        IRepository rp = getItemStore().getRepository();
        if (null != c && rp.isAutoResolveShadowCreds())
            c = (OmKeyStoreItem)rp.getKeyStore().resolveCredential((ICredential)c);
        return c;
    }

    public String toDetailedString() {
        return (null == mFrag ? "" : mFrag.toXml());
    }

    public void setCert(OmKeyStoreItem itm) {
        seti(R_CERT, itm);
    }

    public OmUploadedFile getFile() {
        return (OmUploadedFile)rel(R_FILE).getItem();
    }

    public void setFile(OmUploadedFile f) {
        seti(R_FILE, f);
    }

    // this implies that this transport was explicitly overwritten
    // and must now be associated w owner's oid...
    public void onAddFile(OmUploadedFile f) {
        // The uploaded file is stamped with this transport's oid as its owner before being linked;
        // a null file just clears the link.
        if (null != f)
            f.setPropertyValue("ownerOid", getOidAsString());
        setFile(f);
    }

    public void onAddCredential(OmKeyStoreItem o) {
        // Private keys, SSH ones included, fill the key relation, and certificates and SSH public
        // keys fill the cert relation; other credential types are ignored.
        if ((o instanceof OmPrivateKeyCredential) || (o instanceof OmSshPrivateKeyCredential))
            setKey(o);
        if ((o instanceof OmCertificateCredential) || (o instanceof OmSshPublicKeyCredential))
            setCert(o);
    }

    protected IRADescriptor[] buildDescriptors(BCTransportType type, String[] attributes) {
      // Null or empty input gives null; otherwise there is one descriptor per attribute, sorted by
      // OmRADescriptor's natural order.
      if (null == attributes || attributes.length == 0)
         return null;
      OmRADescriptor[] desc = new OmRADescriptor[attributes.length];
      for(int i=0; i<desc.length; i++)
          desc[i] = new OmRADescriptor(type, attributes[i]);
      Arrays.sort(desc);
      return desc;
    }

    public void resetProperties() {
        // this will reset all props as defined...
      	OmConfigGrammar g = OmConfigGrammar.dft();
        OmTransportDefMeta def = null;
        // Same definition lookup as onLoad, but the new fragment keeps the definition's defaults
        // because no content is parsed. If no definition is found the old fragment stays, while
        // the file, cert and key links are still cleared.
        String c = getValueAsString("clazz");
        BCFlowDirection dir = getFlow();
        if (BCFlowDirection.INBOUND == dir) {
            def = (OmTransportDefMeta)g.getEventSources().getTransportByName(c);
        } else if (BCFlowDirection.OUTBOUND == dir) {
            def = (OmTransportDefMeta)g.getActivities().getTransportByName(c);
        }
        if (null != def)
            mFrag = new OmXmlFrag(this, def);
        setFile(null);
        setCert(null);
        setKey(null);
        setModified(true);
    }

    protected void postSubsume(MDynaObj other) {
      // reload the contents of the frag w the new def...
      onLoad();
    }


    protected IRADescriptor[] mergeAtts(IRADescriptor[] atts1, IRADescriptor[] atts2) {
      // Null arrays count as empty; 2 and 3 descriptors give a sorted array of 5, and two nulls
      // give an empty array rather than null.
      int numatt1 = ((null == atts1) ? 0 : atts1.length);
      int numatt2 = ((null == atts2) ? 0 : atts2.length);
      IRADescriptor[] res = new IRADescriptor[numatt1+numatt2];
      if (numatt1 > 0)
        System.arraycopy(atts1, 0, res, 0, numatt1);
      if (numatt2 > 0)
        System.arraycopy(atts2, 0, res, numatt1, numatt2);
      Arrays.sort(res);
      return res;
    }


  protected void onCloneOneProp(String prop, Object o) {
    // the uploaded file property is not cloned
    if (!P_FILE.equals(prop))
        super.onCloneOneProp(prop, o);
  }

  protected Element defaultExport(Element el, XDesc descr) throws B2BException {
    el. setAttribute("_id", getName());
    el.setAttribute("desc", getDescription());
    el.setAttribute("URL", getUrl());
    el.setAttribute("_type", getFlavor().toString());
    el.setAttribute("direction", getFlow().toString());
    el.setAttribute("prefix", getProtocolPrefix());
    el.setAttribute("isEnabled", isEnabled() ? "true" : "false");
    Object pt = this.getParent();
    if (pt instanceof IEnabledProtocol) {
      el.setAttribute("_ep", ((IEnabledProtocol)pt).getName());
    }
    // Predefined attributes are written after the fixed ones, so a predefined one with the same
    // name replaces it.
    Iterator<Map.Entry> it = descr.getPredefinedAtts().iterator();
    while (it.hasNext()) {
      Map.Entry e = it.next();
      el.setAttribute((String)e.getKey(), (String)e.getValue());
    }
    return el;
  }

  public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
    Element impElem = (Element)descr.getDescriptor();
    boolean b = "true".equals(impElem.getAttribute("isEnabled"));
    String key = impElem.getAttribute("authenticationCredentialName");
    String cert = impElem.getAttribute("SSLServerCredentialName");
    String certssh = impElem.getAttribute("SSHServerCredentialName");
    String url = impElem.getAttribute("URL");
    String scf = impElem.getAttribute("_file");
    String pk = null;
    String pc = null;
    String pf = null;
    // Attributes that name no fragment property are skipped. Key, cert and file properties only
    // have their names recorded here and are filled after the loop. Non-empty passwords are
    // decoded with MiscUtil.decodeSecret and set directly.
    Iterator<Attr> it = Utils.getAttributes(impElem);
    while (it.hasNext()) {
      Attr att = it.next();
      String s = att.getName();
      String v = impElem.getAttribute(s);
      OmPropertyValue pv = (OmPropertyValue)getPropertyByName(s);
      if (null == pv)
          continue;
      OmPropertyDefinition pd = (OmPropertyDefinition)pv.getDefinition();
      if (BCPropertyDataType.CRED_PKEY == pd.getFlavor())
        pk = s;
      else if (BCPropertyDataType.CRED_CERT == pd.getFlavor())
        pc = s;
      else if (BCPropertyDataType.UPLOADED_FILE == pd.getFlavor())
        pf = s;
      else if (BCPropertyDataType.PASSWORD == pd.getFlavor()) {
        if (StringUtils.isNotEmpty(v))  {
          v = MiscUtil.decodeSecret(v);
          pv.setValue(v);
        }
      }
      else
        setProperty(s, v);
    }
    // The key credential is looked up by name on the key owner, else the importer, and set only if
    // the definition has a CRED_PKEY property.
    if (StringUtils.isNotEmpty(key)) {
      IParticipant p = descr.getKeyOwner();
      p = ((null == p ? descr.getImporter() : p));
      OmKeyStoreItem c = (OmKeyStoreItem)p.getCredentialByName(key);
      if (null != pk)
        setProperty(pk, c);
    }
    if (StringUtils.isNotEmpty(cert)) {
      IParticipant p = descr.getCertOwner();
      p = ((null == p ? descr.getImporter() : p));
      OmKeyStoreItem c = (OmKeyStoreItem)p.getCredentialByName(cert);
      if (null != pc)
        setProperty(pc, c);
    }

    // The SSH server credential goes into the same cert property as the SSL one, so when both
    // attributes are present the SSH credential is written last.
    if (StringUtils.isNotEmpty(certssh)) {
        IParticipant p = descr.getCertOwner();
        p = ((null == p ? descr.getImporter() : p));
        OmKeyStoreItem c = (OmKeyStoreItem)p.getCredentialByName(certssh);
        if (null != pc)
          setProperty(pc, c);
      }

    // The file is found by GUID in the common store's uploaded file catalog.
    if (StringUtils.isNotEmpty(scf)) {
      OmUploadedFileCatalog cat = (OmUploadedFileCatalog)getItemStore().
                               getRepository().getCommonStore().getUploadedFileCatalog();
      if (null != pf)
        setProperty(pf, (OmUploadedFile)cat.getUploadedFileByGUID(scf));
    }
    setEnabled(b);
    // Any exception from setUrl, such as the definition lacking a URL property, is swallowed so
    // the import still completes.
    try {
      setUrl(url);
    }
    catch (Exception x) {
    }
  }

}
