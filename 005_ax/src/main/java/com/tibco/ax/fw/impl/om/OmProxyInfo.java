/*
 * Holds the proxy server settings of a server's DMZ as string values on a store item. The settings
 * are host, port, username, password, proxy type (under "category"), certificate name and secure
 * mode. On a master store the password is kept encrypted with ms(); otherwise it is kept in
 * clear-text encoding. exp and imp also carry which of the DMZ's HTTP, FTP and SMTP default
 * proxies point at this proxy, as a comma list in "defaults".
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class OmProxyInfo extends OmStoreItem implements IProxyInfo, BCConstants
  {
  public static final String MONIKER    = "ProxyInfo";
  public static final String HOST        = "host";
  public static final String PORT      = "port";
  public static final String USERNAME        = "username";
  public static final String PASSWORD       = "password";
  /**
   * The proxy type is stored under the key "category", the same name exp and imp use for the XML
   * attribute.
   */
  public static final String PROXYTYPE = "category";

  public static String getGlobalMoniker()
    {
    return MONIKER;
    }
  
  protected String getMoniker()
    {
    return MONIKER;
    }
  
  public OmProxyInfo()
    {
    super(getGlobalMoniker());
    }

  public OmProxyInfo(OmServerInfo p, String name)
    {
    super(p, getGlobalMoniker(),name);
    }

  public IServerInfo getServerInfo() 
    {
    return (OmServerInfo)getParent();
    }

  public String getHost()
    {
    return getValueAsString(HOST);
    }

  public void setHost(String s)
    {
    setValue(HOST,s);
    }

  public String getPort()
    {
    return getValueAsString(PORT);
    }

  public void setPort(String s)
    {
    setValue(PORT,s);
    }

  public String getUsername()
    {
    return getValueAsString(USERNAME);
    }

  public void setUsername(String s)
    {
    setValue(USERNAME,s);
    }


  /**
   * The port is kept as a string; MiscUtil converts it to an int on each call.
   */
  public int getPortAsInt()
    {
    return MiscUtil.getPortAsInt(getValueAsString(PORT));
    }

  /**
   * Reverses the encoding setPassword applies, chosen by isMaster in the same way.
   */
  public String getPasswordAsString()
    {
    return isMaster() ? MiscUtil.undoSecret(getPassword(), ms())
      : MiscUtil.decodeSecret(getPassword());
    }

  public void setPassword(String s)
    {
    setValue(PASSWORD, isMaster() ? MiscUtil.doSecret(s,ms())
      : MiscUtil.encodeClearText(s));
    }

  /**
   * Stores the value without encoding, so the caller must pass the form getPassword would return
   * for this store.
   */
  public void setPasswordAsIs(String ss)
    {
    setValue(PASSWORD, ss);
    }

  public BCProxyType getProxyFlavor()
    {
    return BCProxyType.fromString(getValueAsString(PROXYTYPE));
    }

  public void setProxyFlavor(BCProxyType t)
    {
    setValue(PROXYTYPE,t.toString());
    }

  /**
   * Returns the stored, encoded form, not the clear text.
   */
  public String getPassword()
    {
    return getValueAsString(PASSWORD);
    }

  public void setCertName(String s) 
    {
    setValue("certOid",s);
    }

  public String getCertName() 
    {
    return getValueAsString("certOid");
    }

  /**
   * A null secure mode is stored as a blank string through nullToBlank.
   */
  public void setSecureMode(BCSmtpsSecureConstant sec)
    {
    setValue("secureMode", MiscUtil.nullToBlank(sec));
    }

  public BCSmtpsSecureConstant getSecureMode()
    {
    return BCSmtpsSecureConstant.fromString(getValueAsString("secureMode"));
    }

  /**
   * The descriptor must be the IServerInfo whose DMZ is checked. Defaults are matched by proxy
   * name; for example, a proxy that is both the HTTP and SMTP default exports "http,smtp,", and
   * the trailing comma yields no extra token when imp splits the list.
   */
  public Element exp(Element element, XDesc descr) throws B2BException
    {
    Element rootElem = getExportRoot(element, "Proxy");
    StringBuffer defaults = new StringBuffer();

    IDmzInfo dmzi = ( (IServerInfo) descr.getDescriptor()).getDmzInfo();
    if(dmzi.getHttpProxy() != null && dmzi.getHttpProxy().getName().equals(getName()))
      defaults.append("http,");
    if(dmzi.getFtpProxy() != null && dmzi.getFtpProxy().getName().equals(getName()))
      defaults.append("ftp,");
    if(dmzi.getSmtpProxy() != null && dmzi.getSmtpProxy().getName().equals(getName())) 
      defaults.append("smtp,");

    rootElem.setAttribute("_id", getName());
    rootElem.setAttribute("desc", getDescription());
    rootElem.setAttribute("host", getHost());
    rootElem.setAttribute("port", getPort());
    rootElem.setAttribute("username", getUsername());
    // Written in the encoding that imp decodes with decodeSecret.
    rootElem.setAttribute("password", isMaster() ?
      MiscUtil.encodeClearText(getPasswordAsString()) : getPassword());
    rootElem.setAttribute("category", getProxyFlavor().toString());
    rootElem.setAttribute("certName", getCertName());
    // A missing secure mode is exported as NONE so the attribute is always present.
    rootElem.setAttribute("secureMode",
      getSecureMode() != null ? getSecureMode().toString() : BCSmtpsSecureConstant.NONE.toString());
    rootElem.setAttribute("defaults", defaults.toString());
    if(element != null)
      element.appendChild(rootElem);
    return rootElem;
    }

  /**
   * The descriptor carries a Boolean. Only when it is true are the settings copied from the
   * attributes; host, port, username and password must be present, while certName and secureMode
   * are optional. The default-proxy assignments below are applied either way.
   */
  public void imp(XMLStreamReader reader, IDesc descr) throws B2BException
    {
    Map<String, Attr> atts = descr.getAttributes();
    boolean isNew = (Boolean)descr.getDescriptor();
    if (isNew)
    {
    setHost(atts.get("host").getValue());
    setPort(atts.get("port").getValue());
    setUsername(atts.get("username").getValue());
    setPassword(MiscUtil.decodeSecret(atts.get("password").getValue()));
    if (atts.get("certName") != null)
      setCertName(atts.get("certName").getValue());
    if (atts.get("secureMode") != null)
      setSecureMode(BCSmtpsSecureConstant.fromString(atts.get("secureMode").getValue()));
    }

    String defaults = null;
    String isdef = null;
    // A missing attribute makes get return null and the getValue call throw; the catch leaves the
    // variable null.
    try {
      isdef = atts.get("isDefault").getValue();
    } catch(Exception e)  {
    }
    try {
    defaults = atts.get("defaults").getValue();
    } catch(Exception e) {
    }

    // an "isDefault" attribute suppresses the "defaults" list
    String[] defVals = isdef != null || defaults == null ? new String[0]:defaults.split(",");

    // The DMZ is taken from the repository's system store, not from the descriptor as in exp.
    IDmzInfo dmzi = getItemStore().getRepository().getSystemStore().getServerInfo().getDmzInfo();

    // Tokens other than http, ftp and smtp are ignored, and each known token makes this proxy that
    // protocol's default.
    for(String def: defVals)
      {
      if("http".equals(def))
        {
        dmzi.setHttpProxy(this);
        }
      else if("ftp".equals(def))
        {
        dmzi.setFtpProxy(this);
        }
      else if("smtp".equals(def))
        {
        dmzi.setSmtpProxy(this);
        }
      }
    }
  }
