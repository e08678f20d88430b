/*
 * Models one operation's binding inside a protocol binding view. It links an operation definition
 * and keeps per-binding overrides of operation and action properties in a lazily built XML
 * fragment. It also holds references to transports, two doc exchanges and an authentication key.
 * When the repository's resolveBindingProps() is true, the transport, key and doc exchange getters
 * fall back to the containing view unless the matching override flag is set. The fragment is
 * serialized into the PROPS value by preSave and rebuilt from it later, while imp and exp read and
 * write the same element structure.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.audit.UACLogger;
import com.tibco.ax.fw.util.cfgix.VersionReport;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Binding state lives in two places: item values (flags, PROPS) and named references (R_*
 * constants), plus the cached fragment mFrag.
 */
public class OmOperationBinding extends OmStoreItem implements IOperationBinding, BCConstants {
    public static final String MONIKER = "OperationBinding";
    
    /**
     * Attribute read from each DocExchange element in imp, where a positive number selects the
     * outbound exchange, a negative one the inbound exchange, and zero skips the element.
     */
    public static final String DIRECTION = "direction";
        
    public static final String TXOID ="txOid";
    public static final String PCIOID ="pciOid";
    public static final String BCIOID ="bciOid";
    public static final String ECIOID ="eciOid";
    public static final String OBDXOID ="obdxOid";
    public static final String IBDXOID ="ibdxOid";
    public static final String KEYOID ="keyOid";

    /**
     * Value keys for the four Boolean override flags; onCreate initialises all four to false.
     */
    public static final String OPINFOOVERRIDE ="opInfoOverride";
    public static final String ACTIONOVERRIDE ="actionOverride";
    public static final String DXOVERRIDE ="dxOverride";
    public static final String TXOVERRIDE ="txOverride";
    /**
     * Value key holding the serialized override fragment as bytes, written in preSave and parsed
     * in frag() and postSubsume.
     */
    public static final String PROPS      ="props";

    public static final String IBO = "inbound";
    
    public static final String OBO = "outbound";
    
    
    public static String getGlobalMoniker() { return MONIKER; }
    protected String getMoniker() { return MONIKER; }
    
    /**
     * Leaves mFrag null, so the fragment is built on first use by frag() from PROPS or the linked
     * operation.
     */
    public OmOperationBinding() { super(getGlobalMoniker()); }
    
    /**
     * The item is named after the operation, and setOperation then links it and copies its
     * fragment.
     */
    public OmOperationBinding(OmProtocolBindingView p, OmOperationInfo info) {
        super(p, getGlobalMoniker(), info.getOperationName());
        setOperation(info);
    }
    
    /**
     * Uses the operation's path once one is linked, so getDisplayName and the exported _id
     * attribute both follow the operation rather than the stored name.
     */
    public String getName() {
        IOperationInfo oi = getOperation();
        return (oi == null)? super.getName(): oi.getPath();
    }
    
    public String getDisplayName() {return getName();}
    
    /**
     * Replaces any existing fragment with a fresh copy of the operation's fragment, so earlier
     * overrides held in mFrag are discarded; info and its fragment are both dereferenced and must
     * be non-null.
     */
    public void setOperation(OmOperationInfo info) {
        seti(R_TX, info);
        OmXmlFrag src = info.getFrag();
        mFrag = new OmXmlFrag(this, (OmXsiTypeDef)src.getType());
        mFrag.clone(src);        
    }
    
    public IOperationInfo getOperation() {return (IOperationInfo) geti(R_TX);}
    
    public boolean isOperationInfoOverridden() { return getValueAsBoolean(OPINFOOVERRIDE);}
    
    public void setOperationInfoOverridden(boolean b) { setValue(OPINFOOVERRIDE, new Boolean(b));}
    
    public boolean isActionsOverridden() { return getValueAsBoolean(ACTIONOVERRIDE);}
    
    public void setActionsOverridden(boolean b) { setValue(ACTIONOVERRIDE, new Boolean(b));}
    
    public boolean isDocExOverriden() { return getValueAsBoolean(DXOVERRIDE);}
    
    public void setDocExOverridden(boolean b) { setValue(DXOVERRIDE, new Boolean(b));}
    
    public boolean isTransportOverriden() { return getValueAsBoolean(TXOVERRIDE);}
    
    public void setTransportOverridden(boolean b) { setValue(TXOVERRIDE, new Boolean(b));}
    
    /**
     * Returns the fragment's values unchanged when no operation or base properties exist,
     * otherwise a read-only merge in which base properties marked non-overridable win over
     * overrides.
     */
    public Map getOverridingOperationInfo() {
        Map m = frag().getValues();
        IOperationInfo oi = getOperation();
        Map base = (oi == null)? null: oi.getProperties();
        return (base == null)? m: filterAndMerge(base, m);
    }
    
    /**
     * Map of the per-action fragments in the override fragment's list; exp writes one
     * ActionOverrides element per entry, named by the fragment's name.
     */
    public Map getOverridingActionInfos() { return frag().getList().getFrags();}
    
    /**
     * The action type must have a fragment in the override list, because the lookup result is
     * dereferenced at once; merging with the operation's action values follows the same rules as
     * getOverridingOperationInfo.
     */
    public Map getOverridingActionInfo(String action) {
        Map m = frag().getList().getFragByTypeName(action).getValues();
        IOperationInfo oi = getOperation();
        IActionInfo ai = (oi == null)? null: oi.getActionByType(action);
        Map base = null;
        if (ai != null) base = ai.getValues();
        return (base == null)? m: filterAndMerge(base, m);        
    }
    
    /**
     * Writes straight into the fragment; the change reaches storage only when preSave serializes
     * the fragment into PROPS.
     */
    public void setOverridingOperationInfo(String prop,Object value) {
        frag().setValue(prop, value);
    }
    
    public void setOverridingActionInfo(String action,String prop,Object value) {
        OmXmlFrag f = frag().getList().getFragByTypeName(action);
        f.setValue(prop, value);
    }
        
    public void setAuthenticationKey(IPrivateKeyCredential key) {seti(R_KEY, key);}
    
    /**
     * With resolveBindingProps on and the transport flag off, the view's key is returned even when
     * this binding has its own key set; with resolveBindingProps off, the own key is always
     * returned.
     */
    public IPrivateKeyCredential getAuthenticationKey() {
        IPrivateKeyCredential k = (IPrivateKeyCredential)geti(R_KEY);  
        if (getItemStore().getRepository().resolveBindingProps()) {
            return (isTransportOverriden())? k: pbv().getAuthenticationKey();
        } else return k;
        
    }
    
    public void setPrimaryTransport(IChannelInfo ci) {seti(R_PCI,ci);}
    
    /**
     * Same fallback rule as the key: the transport override flag decides between this binding's
     * channel and the containing view's.
     */
    public IChannelInfo getPrimaryTransport() {
        IChannelInfo ci = (IChannelInfo)geti(R_PCI);
        if (getItemStore().getRepository().resolveBindingProps()) {
            return (isTransportOverriden())? ci: pbv().getPrimaryTransport();
        } else return ci;
    }
    
    public void setBackupTransport(IChannelInfo ci) {seti(R_BCI,ci);}
    
    /**
     * Backup channel with the same resolution rule as the primary transport.
     */
    public IChannelInfo getBackupTransport() {
        IChannelInfo ci = (IChannelInfo)geti(R_BCI );        
        if (getItemStore().getRepository().resolveBindingProps()) {
            return (isTransportOverriden())? ci: pbv().getBackupTransport();
        } else return ci;
    }
    
    public void setErrorTransport(IChannelInfo ci) {seti(R_ECI,ci);}
    
    /**
     * Error channel with the same resolution rule as the primary transport.
     */
    public IChannelInfo getErrorTransport() {
        IChannelInfo ci = (IChannelInfo)geti(R_ECI );
        if (getItemStore().getRepository().resolveBindingProps()) {
            return (isTransportOverriden())? ci: pbv().getErrorTransport();
        } else return ci;
    }
    
    /**
     * Doc exchanges are named children under R_DXS, created in onCreate; the doc exchange flag
     * decides whether the view's exchange is returned instead.
     */
    public IDocExchange getOutboundDocExchange() {
        IDocExchange ex = (IDocExchange)geti(R_DXS, OBDX);
        if (getItemStore().getRepository().resolveBindingProps()) {
            return (isDocExOverriden())? ex: pbv().getOutboundDocExchange();
        } else return ex;
        
    }
    
    /**
     * Inbound counterpart of getOutboundDocExchange, following the same override rule.
     */
    public IDocExchange getInboundDocExchange() {
        IDocExchange ex = (IDocExchange)geti(R_DXS, IBDX);
        if (getItemStore().getRepository().resolveBindingProps()) {
            return (isDocExOverriden())? ex: pbv().getInboundDocExchange();
        } else return ex;
    }
    
    /**
     * Candidate lists come from the container, which must be an OmProtocolBindingView for the cast
     * to succeed.
     */
    public Map listPrimaryTransports() {return ((OmProtocolBindingView)getContainer()).listPrimaryTransports(); }
    
    public Map listBackupTransports() {return ((OmProtocolBindingView)getContainer()).listBackupTransports(); }
    
    public Map listErrorTransports() {return ((OmProtocolBindingView)getContainer()).listErrorTransports(); }
    
    /**
     * Initialises all override flags to false and creates the inbound and outbound doc exchange
     * children, with the audit logger switched to internal mode for these steps when one exists.
     */
    public void onCreate() {
        UACLogger logger = ss().getUACLogger();
        if (logger != null) logger.setInternalMode();
        setValue(OPINFOOVERRIDE, Boolean.FALSE);
        setValue(ACTIONOVERRIDE, Boolean.FALSE);
        setValue(DXOVERRIDE, Boolean.FALSE);
        setValue(TXOVERRIDE, Boolean.FALSE);
        addi(R_DXS, IBDX);
        addi(R_DXS, OBDX);
        if (logger != null) logger.resetInternalMode();
    }
            
    /**
     * Calling frag() here means a binding whose fragment was never touched still gets one built
     * from PROPS or the operation before it is wrapped and stored as bytes.
     */
    public void preSave(SOStore con) {
        setValue(PROPS, StringUtil.stringToBytes(OmUtil.wrapBCPreamble(frag().toStore())));
    }
    
    /**
     * Copies every value of the operation's fragment onto the property of the same name in this
     * binding's fragment, so every such key must exist there; nothing changes and modified stays
     * unset when the operation has no fragment.
     */
    public void resetOperationProperties() {
        OmOperationInfo f = (OmOperationInfo)getOperation();
        OmXmlFrag src = (f == null)? null: f.getFrag();
        if (src != null) {
            Map m = src.getValues();
            Iterator it = m.keySet().iterator();
            while (it.hasNext())  {
                String key =(String)it.next();
                OmPropertyValue c = (OmPropertyValue)frag().getValueByName(key);
                OmPropertyValue s = (OmPropertyValue)m.get(key);
                c.setValue(s.getValue());
            }
            setModified(true);
        }
    }
    
    /**
     * Restores one action's values from the operation's fragment, and does nothing unless both the
     * source and the override fragment hold a fragment for that action type.
     */
    public void resetActionProperties(String action) {
        OmOperationInfo o = (OmOperationInfo)getOperation();
        OmXmlFrag src = (o == null)? null: o.getFrag();
        OmXmlFrag s = (src == null)? null: src.getList().getFragByTypeName(action);
        OmXmlFrag c = frag().getList().getFragByTypeName(action);
        if (s != null && c!= null) {
            Map m = s.getValues();
            Iterator it = m.keySet().iterator();
            while (it.hasNext())  {
                String key =(String)it.next();
                OmPropertyValue pc = (OmPropertyValue)c.getValueByName(key);
                OmPropertyValue ps = (OmPropertyValue)m.get(key);
                pc.setValue(ps.getValue());
            }
            setModified(true);
        }        
    }
    
    /**
     * Rebuilds the fragment by parsing PROPS after another object's values were merged in,
     * replacing any cached fragment; with no operation fragment the old mFrag is kept.
     */
    protected void postSubsume(MDynaObj other) {
        OmOperationInfo info =(OmOperationInfo)getOperation();
        OmXmlFrag src =(info == null)? null: info.getFrag();
        if (src != null) {
            mFrag = new OmXmlFrag(this, (OmXsiTypeDef)src.getType());
            mFrag.parse(getValueAsStream(PROPS));
        }        
    }
    
    /**
     * Marks an uploaded file as owned by this binding through its ownerOid property.
     */
    public void onAddFile(OmUploadedFile f) {
        if (f != null) {
            f.setPropertyValue("ownerOid", getOid());
        }        
    }
    
    private OmProtocolBindingView pbv() {return (OmProtocolBindingView)getContainer();}
    
    /**
     * Double-checked lazy build: the stored PROPS bytes are parsed when present, otherwise the
     * operation's fragment is cloned; returns null when no operation or operation fragment exists.
     */
    private OmXmlFrag frag() {
        if (mFrag != null) return mFrag;
        synchronized (this) {
            if (mFrag == null) {
                OmOperationInfo info = (OmOperationInfo)getOperation();
                OmXmlFrag src =(info == null)? null: info.getFrag();
                if (src != null) {
                    OmXmlFrag x = new OmXmlFrag(this, (OmXsiTypeDef)src.getType());
                    InputStream inp = getValueAsStream(PROPS);
                    if (inp == null) x.clone(src); else x.parse(inp);
                    mFrag = x;
                }                
            }
        }
        return mFrag;
    }
    
    /**
     * Example: base {a locked, b overridable} with overrides {a2 for a, b2 for b, c} gives {a, b2,
     * c}; overridable base entries are never copied, so base keys missing from the overrides drop
     * out, and the result cannot be modified.
     */
    private Map filterAndMerge(Map base, Map overrides) {
        Map ret = new HashMap();
        Iterator it = base.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            IPropertyValue pv = (IPropertyValue)base.get(key);
            if (pv != null && !pv.isOverridable()) ret.put(key, pv);
        }
        it = overrides.keySet().iterator();
        while (it.hasNext())  {
            String key = (String)it.next();
            IPropertyValue pv = (IPropertyValue)overrides.get(key);
            if (pv != null && !ret.containsKey(key)) {
                ret.put(key, pv);
            }
        }
        return (Map)UnmodifiableMap.decorate(ret);
    }
    
    
    /**
     * Cached override fragment, null until setOperation, frag() or postSubsume assigns it.
     */
    private OmXmlFrag mFrag;
    
    /**
     * Reference names used with geti and seti for the operation, the three channels, the doc
     * exchange set and the key.
     */
    private static final String R_TX   = "ic";
    private static final String R_PCI  = "pci";
    private static final String R_BCI  = "bci";
    private static final String R_ECI  = "eci";
    private static final String R_DXS  = "dxs";
    private static final String R_KEY  = "key";
    
    /**
     * Child names under R_DXS that pick the outbound and inbound doc exchange.
     */
    protected static final String OBDX = "defaultOutboundDocExchange";
    protected static final String IBDX = "defaultInboundDocExchange";
    
    
    
    /**
     * The descriptor arrives as an array with the protocol binding view at index 0 and the
     * Operation element at index 1; both are read before the doc exchange loop overwrites the
     * descriptor.
     */
    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        IProtocolBindingView bv = (IProtocolBindingView) ((Object[])descr.getDescriptor())[0];
        Element opb = (Element) ((Object[])descr.getDescriptor())[1];
        // Flags are set first because the doc exchange getters used below consult them, so the doc
        // exchange flag decides whether the binding's own exchange or the view's receives the
        // imported data.
        setOperationInfoOverridden("true".equals(opb.getAttribute("operationInfoOverride")));
        setActionsOverridden("true".equals(opb.getAttribute("actionInfoOverride")));
        setTransportOverridden("true".equals(opb.getAttribute("transportOverride")));
        setDocExOverridden("true".equals(opb.getAttribute("docSecurityOverride")));
        IParticipant view = (IParticipant)descr.getParty(true);
        // Transports are resolved by name within the participant's enabled protocol whose name
        // matches the binding's grammar.
        IEnabledProtocol ep = view.getEnabledProtocolByName(bv.getBinding().getGrammar().getName());
        Element trps = (Element)  opb.getElementsByTagName("Transports").item(0);
        // A missing Primary, Backup or Error element leaves that transport unchanged, while a name
        // the protocol does not know passes the lookup result on as returned.
        for (String t: new String[] {"Primary","Backup", "Error"}) {
            Element ciElem = (Element) trps.getElementsByTagName(t).item(0);
            if (ciElem != null) {
                IChannelInfo ci = ep.getTransportByName(ciElem.getAttribute("_id"));
                if ("Primary".equals(t)) setPrimaryTransport(ci);
                else if ("Backup".equals(t)) setBackupTransport(ci);
                else if ("Error".equals(t)) setErrorTransport(ci);                
            }
        }
        // The DocExchanges and OperationOverrides elements must be present, since their first
        // match is cast and used without a check.
        NodeList dex = ((Element) opb.getElementsByTagName("DocExchanges").item(0)).getElementsByTagName("DocExchange");
        for (int i = 0; i < dex.getLength(); i++) {
            Element dxElem = (Element) dex.item(i);
            int dir = Integer.parseInt(dxElem.getAttribute(DIRECTION));
            IDocExchange dx = (dir > 0)? getOutboundDocExchange(): (dir < 0)? getInboundDocExchange(): null;
            if (dx == null) continue;
            descr.setDescriptor(dxElem);
            dx.imp(reader, descr);
        }
        // A migration controller, when given and when it reports the binding grammar's recorded
        // version needs it, may map one stored property onto several new property names.
        IMigrationController mc = descr.getMigrationController();
        NodeList ovps = ((Element) opb.getElementsByTagName("OperationOverrides").item(0)).getElementsByTagName("Property");
        for (int i = 0; i  < ovps.getLength(); i++) {
            Element prop = (Element) ovps.item(i);
            String id = prop.getAttribute("_id");
            String value = prop.getAttribute("value");
            String xptr = prop.getAttribute("_xptr");
            // The merged map is rebuilt for each property, so lookups see values already set in
            // earlier iterations.
            OmPropertyValue vv = (OmPropertyValue) getOverridingOperationInfo().get(id);
            if(mc != null && mc.needOperationOverridePropertyMigration(bv.getBinding().getGrammar().getName(), 
                    (VersionReport)descr.getVersions().get(bv.getBinding().getGrammar().getName()))) {
                LinkedList<String> list = new LinkedList<String>();
                boolean handled = mc.processOperationOverrideProperty(getOperation().getGrammar().getName(), vv, id, value, xptr, list);
                // Handled properties are written to every name the controller listed, without the
                // overridable check applied on the normal path.
                if(handled) {
                    for(String p: list) {
                        vv = (OmPropertyValue) getOverridingOperationInfo().get(p);
                        if (vv != null) 
                            vv.setValueFromXml(value, xptr);
                    }
                    continue;
                }
            } 
            // Without migration handling, only properties that exist and are overridable take the
            // imported value and xpointer.
            if (vv != null && vv.isOverridable()) vv.setValueFromXml(value, xptr);
        }
        // Each ActionOverrides element names an action by code; it is mapped to the action's type
        // name through the linked operation, which must exist here because it is dereferenced.
        NodeList acs = ((Element) opb.getElementsByTagName("Actions").item(0)).getElementsByTagName("ActionOverrides");
        for (int i = 0; i < acs.getLength(); i++) {
            Element ao = (Element) acs.item(i);
            IOperationInfo oi = getOperation();
            String acid = ao.getAttribute("_id");
            acid = (acid == null)? "": acid;
            IActionInfo ai = (oi.getActionByCode(acid));
            String actionTypeName = (ai!= null)? ai.getActionTypeName(): null;
            // Actions unknown to the operation, or without a type name, are skipped entirely.
            if (actionTypeName == null) continue;
            NodeList ps = ao.getElementsByTagName("Property");
            for (int props = 0; props < ps.getLength(); props++) {
                Element p = (Element) ps.item(props);
                String id = p.getAttribute("_id");
                String value = p.getAttribute("value");
                String xptr = p.getAttribute("_xptr");
                // Override lookups use the action type name, not the code read from the element.
                OmPropertyValue vv = (OmPropertyValue) getOverridingActionInfo(actionTypeName).get(id);
                if(mc != null && mc.needActionOverridePropertyMigration(bv.getBinding().getGrammar().getName(), 
                        (VersionReport)descr.getVersions().get(bv.getBinding().getGrammar().getName()))) {
                    LinkedList<String> list = new LinkedList<String>();
                    boolean handled = mc.processActionOverrideProperty(getOperation().getGrammar().getName(), vv, id, value, xptr, list);
                    // As for operation properties, a handled migration writes the value to each
                    // listed name and then skips the normal path.
                    if(handled) {
                        Iterator it = list.iterator();
                        String overrideName = null;
                        while(it.hasNext()) {
                            overrideName = (String) it.next();
                            vv = (OmPropertyValue) getOverridingActionInfo(actionTypeName).get(overrideName);
                            if (vv != null) {
                                vv.setValueFromXml(value, xptr);
                            }
                        }
                        continue;
                    }
                }
                // Property ids that are absent from the merged action map are ignored.
                if (vv == null) continue;
                BCPropertyDataType type = vv.getDefinition().getFlavor();
                // We set only nontrivial file props (with non-empty xptr) or non-file props.
                if (type != BCPropertyDataType.UPLOADED_FILE || 
                        (type == BCPropertyDataType.UPLOADED_FILE && xptr != null && xptr.length() > 0)) {
                    // Even after the file-property filter, locked properties keep their current
                    // value.
                    if (vv.isOverridable()) vv.setValueFromXml(value, xptr);
                }
            }
        }
    }
    
    /**
     * Writes the Operation element read back by imp: flags as attributes, then Transports,
     * DocExchanges, OperationOverrides and Actions children; the result is appended to param only
     * when param is non-null.
     */
    public Element exp(Element param, XDesc descr) throws B2BException {
        descr.getExporter();
        IParticipant cp = descr.getCounter();
        Element rootElem = (Element) getExportRoot(param, "Operation");
        rootElem.setAttribute("_id", getName());
        rootElem.setAttribute("desc", getDescription());
        rootElem.setAttribute("operationInfoOverride", isOperationInfoOverridden()? "true": "false");
        rootElem.setAttribute("actionInfoOverride", isActionsOverridden()? "true": "false");
        rootElem.setAttribute("docSecurityOverride", isDocExOverriden()? "true": "false");
        rootElem.setAttribute("transportOverride", isTransportOverriden()? "true": "false");
        
        // Only transports that resolve to non-null through the getters are exported, so inherited
        // channels from the view appear too when resolution is on.
        Element tElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "Transports"));
        IChannelInfo ci;
        if ((ci = getPrimaryTransport()) != null) {
            setupTransportAtts((Element) tElem.appendChild(getExportRoot(rootElem, "Primary")), ci, cp, descr);           
        }
        if ((ci = getBackupTransport()) != null) {
            setupTransportAtts((Element) tElem.appendChild(getExportRoot(rootElem, "Backup")), ci, cp, descr);                                 
        }
        if ((ci = getErrorTransport()) != null) {
            setupTransportAtts((Element) tElem.appendChild(getExportRoot(rootElem, "Error")), ci, cp, descr);            
        }
        Element xElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "DocExchanges"));
        // The descriptor is set to 1 before the outbound exchange and 2 before the inbound one, so
        // each exchange's exp sees which slot it fills.
        descr.setDescriptor(1);
        getOutboundDocExchange().exp(xElem, descr);
        descr.setDescriptor(2);
        getInboundDocExchange().exp(xElem, descr);
        Element ooElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "OperationOverrides"));
        // Merged values are exported, so locked base properties are written alongside the
        // binding's overrides.
        Iterator itp = getOverridingOperationInfo().values().iterator();
        while (itp.hasNext()) {((IPropertyValue)itp.next()).exp(ooElem, descr);}
        Element actElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "Actions"));        
        Iterator itFrag = getOverridingActionInfos().values().iterator();
        while (itFrag.hasNext()) {
            Element aorElem = (Element) actElem.appendChild(getExportRoot(rootElem, "ActionOverrides"));        
            OmXmlFrag frag = (OmXmlFrag)itFrag.next();
            aorElem.setAttribute("_id", frag.getName());
            Map m = frag.getValues();
            // An action fragment with no values still produces an empty ActionOverrides element.
            itp = (m == null)? null: m.values().iterator();
            while (itp != null && itp.hasNext()) {((IPropertyValue)itp.next()).exp(aorElem, descr);}
        }
        if (param != null) param.appendChild(rootElem);
        return rootElem;
    }
    
    /**
     * Writes name, URL, type, prefix and enabled state of a channel; imp reads back only the _id
     * attribute.
     */
    private void setupTransportAtts(Element rootElem, IChannelInfo ci, IParticipant p, XDesc descr) {
        rootElem.setAttribute("_id", ci.getName());
        rootElem.setAttribute("URL", ci.getUrl());
        rootElem.setAttribute("_type", ci.getFlavor().toString());
        rootElem.setAttribute("prefix", ci.getProtocolPrefix());
        rootElem.setAttribute("isEnabled", ci.isEnabled()? "true": "false");
        // Transports are registered with the descriptor only when the counter participant is a
        // partner.
        if (p != null && p.getFlavor() == BCParticipantCategory.PARTNER) 
            descr.addTransports(descr.getCounter(), ci);                    
    }


}
