/*
 * Base class for the interface import handlers: it turns SAX start and end events into startXmle
 * and endXmle calls with the attributes as a map. The grammar and operation store are never held
 * by nested handlers. The get and set calls climb the back-handler chain to the first ancestor
 * that is not a V3IntfCompBase and read or write the field there. Names pass through decodeName,
 * which turns "%2E" back into dots.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class V3IntfCompBase
  extends XmlHandlerBase
  implements V3Constants
{
  protected IOperationStore mOS;
  protected OmProtocolGrammar mGrmr;
  protected String mID;
  
  public V3IntfCompBase(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }
  
  protected abstract void startXmle(String paramString, Map paramMap);
  
  protected abstract void endXmle(String paramString);
  
  public void startElement(String uri, String ln, String qn, Attributes atts)
    throws SAXException
  {
    // The returned element text is discarded here; V3IntfRef reads the same accessor when a bytes
    // element ends to get that element's content.
    getElementValueAndZero();
    startXmle(ln, XmlParserUtil.attributesToMap(atts));
  }
  
  public void endElement(String uri, String ln, String qn)
    throws SAXException
  {
    endXmle(ln);
  }
  
  public OmProtocolGrammar getGrmr()
  {
    if ((this.mBackToHandler instanceof V3IntfCompBase)) {
      return ((V3IntfCompBase)this.mBackToHandler).getGrmr();
    }
    return this.mGrmr;
  }
  
  public IOperationStore getOS()
  {
    if ((this.mBackToHandler instanceof V3IntfCompBase)) {
      return ((V3IntfCompBase)this.mBackToHandler).getOS();
    }
    return this.mOS;
  }
  
  public void setOS(IOperationStore os)
  {
    if ((this.mBackToHandler instanceof V3IntfCompBase))
    {
      ((V3IntfCompBase)this.mBackToHandler).setOS(os);
    }
    else
    {
      this.mOS = os;
    }
  }
  
  public void setGrammar(OmProtocolGrammar gm)
  {
    if ((this.mBackToHandler instanceof V3IntfCompBase)) {
      ((V3IntfCompBase)this.mBackToHandler).setGrammar(gm);
    } else {
      this.mGrmr = gm;
    }
  }
  
  public void setName(String name)
  {
    // Names are stored decoded, so map keys built from getName already have their dots restored.
    this.mID = decodeName(name);
  }
  
  public String getName()
  {
    return this.mID;
  }
  
  protected String decodeName(String name)
  {
    return name == null ? null : StringUtils.replace(name, "%2E", ".");
  }
}
