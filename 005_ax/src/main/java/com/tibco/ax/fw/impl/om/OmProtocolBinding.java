/*
 * Represents a protocol binding that sits inside a business agreement. It stores an
 * allow-all-operations flag and a non-repudiation flag as item values, keeps a reference to the
 * protocol grammar, and holds a relation with one view per participant, keyed by that
 * participant's oid. iniz builds two views from two enabled protocols. imp and exp move the flags
 * and both views to and from XML. Before each view call, they put that view's element or
 * participant into the shared descriptor.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmProtocolBinding extends OmStoreItem implements IProtocolBinding
  {
  public static final String MONIKER   = "ProtocolBinding";
  /**
   * Value keys for the two flags; setValue stores Boolean objects under them and getValueAsBoolean
   * reads them back.
   */
  public static final String ALLOWALLOPS = "allowAllOps";
  public static final String ALLOWNR = "nr";           // -- non-repudiation
  public static final String GRAMMAROID = "grammarOid";      // -- id of Protocol Grammar this belongs to.
  public static final String PROPS     = "props";

  public static final String VIEWA = "CompanyA's View";
  public static final String VIEWB = "CompanyB's View";
  
  public static String getGlobalMoniker()
    {
    return MONIKER;
    }
  
  protected String getMoniker()
    {
    return MONIKER;
    }
  
  public OmProtocolBinding(OmBizAgreement business, String oid)
    {
    super(business, MONIKER, oid);
    }
  
  public OmProtocolBinding()
    {
    super(getGlobalMoniker());
    }

  public void setAllowAllOps(boolean allow) 
    {
    setValue(ALLOWALLOPS,new Boolean(allow));
    }
  
  public boolean isAllowAllOps()
    {
    return getValueAsBoolean(ALLOWALLOPS);
    }

  public boolean isNREnabled()
    {
    return getValueAsBoolean(ALLOWNR);
    }

  public void setNREnabled(boolean allow)
    {
    setValue(ALLOWNR,new Boolean(allow));
    }

  /**
   * The agreement is the container passed to the first constructor, so this cast relies on that
   * constructor having been used.
   */
  public IBizAgreement getAgreement()
    {
    return (IBizAgreement)getContainer();
    }
  
  public void setGrammar(IProtocolGrammar grammar)
    {
    seti(R_GM,grammar);
    }

  public IProtocolGrammar getGrammar()
    {
    return (IProtocolGrammar)geti(R_GM);
    }

  public IProtocolBindingView[] getViews()
    {
    return getViews(true);
    }

  /**
   * Views are the values of the relation's item map, so array order follows the map's value order;
   * sync is handed to getItems and decides whether the relation is refreshed first.
   */
  public IProtocolBindingView[] getViews(boolean sync)
    {
    Map m = rel(R_PBVS).getItems(sync);
    IProtocolBindingView[] ss =
      (IProtocolBindingView[])(m.values().toArray(new IProtocolBindingView[0]));
    return ss;
    }

  /**
   * Matches the view whose participant profile name equals s ignoring case; views with no profile
   * are skipped, and null is returned when nothing matches.
   */
  public IProtocolBindingView getViewByName(String s)
    {
    IProtocolBindingView[] vs = getViews();
    for (int i=0; i<vs.length; i++) {
      IParticipant p = vs[i].getProfile();
      if (p!=null && p.getName().equalsIgnoreCase(s)) {
        return vs[i];
      }
    }
    return null;
    }

  public IProtocolBindingView getView(IParticipant cp)
    {
    return getView(cp,true);
    }

  /**
   * A null participant gives a null oid, which equals never matches, so the result is null;
   * otherwise the first view whose profile oid string matches is returned.
   */
  public IProtocolBindingView getView(IParticipant cp,boolean sync)
    {
    String oid = cp==null?null:cp.getOidAsString();
    IProtocolBindingView[] vs = getViews(sync);
    for (int i=0; i<vs.length; i++) {
      IParticipant p = vs[i].getProfile(sync);
      if (p!=null && p.getOidAsString().equals(oid)) {
        return vs[i];
      }
    }
    return null;
    }

  /**
   * Each view is added to the relation under its profile's oid string, so later getView lookups by
   * participant find it. The allow-all flag is then set from the grammar's settings meta,
   * replacing the true that onCreate sets.
   */
  public void iniz(IProtocolGrammar grammar, IEnabledProtocol A, IEnabledProtocol B)
    {
    IParticipant pa = A.getProfile();
    IParticipant pb = B.getProfile();
    OmProtocolBindingView va = (OmProtocolBindingView)addi(R_PBVS,pa.getOidAsString());
    OmProtocolBindingView vb = (OmProtocolBindingView)addi(R_PBVS,pb.getOidAsString());
    setGrammar(grammar);
    va.setBase(A);
    vb.setBase(B);
    setValue(ALLOWALLOPS,new Boolean(grammar.getProtocolSettingsMeta().isAllowAllOpsByDefault()));
    }

  /**
   * Relies on at least two views and resyncs the first two in the map's value order.
   */
  public void resync()
    {
    Object[] vs = getViews();
    ((OmProtocolBindingView)vs[0]).resync();
    ((OmProtocolBindingView)vs[1]).resync();
    }
  
  /**
   * A newly created binding starts with both flags true.
   */
  public void onCreate()
    {
    setValue(ALLOWALLOPS,Boolean.TRUE);
    setValue(ALLOWNR,Boolean.TRUE);
    }

  /**
   * Any attribute value other than the exact string "true" becomes false; a missing attribute
   * comes back from getAttribute as an empty string, so it also becomes false.
   */
  public void imp(XMLStreamReader reader, IDesc descr) throws B2BException
    {
    Element impElem = (Element)descr.getDescriptor();
    String allowOps = impElem.getAttribute("allOps");
    String nrOps = impElem.getAttribute("nrOps");
    setAllowAllOps("true".equals(allowOps)?true:false);
    setNREnabled("true".equals(nrOps)?true:false);

    // getElementsByTagName searches all descendants in document order. The first BindingView goes
    // to the importer's view and the second to the counter-importer's view, which matches the
    // order exp writes them in.
    NodeList views = impElem.getElementsByTagName("BindingView");
    Element view1 = (Element)views.item(0);
    Element view2 = (Element)views.item(1);
    // The descriptor is overwritten before each view import so that each view reads its own
    // element rather than the binding's element.
    descr.setDescriptor(view1);
    getView(descr.getImporter()).imp(reader, descr);
    descr.setDescriptor(view2);
    getView(descr.getCounterImporter()).imp(reader, descr);
    }

  public Element exp(Element element, XDesc descr) throws B2BException
    {
    IParticipant party = descr.getExporter();
    IParticipant cp = descr.getCounter();
    Element rootElem = getExportRoot(element, "ProtocolBinding");
    // The export id is the grammar's name, not this binding's oid.
    rootElem.setAttribute("_id", getGrammar().getName());
    rootElem.setAttribute("desc", getDescription());
    rootElem.setAttribute("allOps", isAllowAllOps()?"true":"false");
    rootElem.setAttribute("nrOps", isNREnabled()?"true":"false");

    // The exporter's view is written first and the counterpart's second, so imp can pair elements
    // to participants by position; each view receives its participant through the descriptor.
    descr.setDescriptor(party);
    getView(party).exp(rootElem, descr);
    descr.setDescriptor(cp);
    getView(cp).exp(rootElem, descr);
    // Without a parent, the root is only returned and is never attached.
    if(element != null)
      element.appendChild(rootElem);
    return rootElem;
    }

  protected Map m_props = MiscUtil.newListMap();

  /**
   * Relation names for the participant views and the grammar reference, used by rel, addi, seti
   * and geti.
   */
  private static final String R_PBVS = "pbvs";
  private static final String R_GM = "grmr";
  
  }
