/*
 * Describes a plugin whose protocol properties and grammars are persisted in the store. The
 * properties are kept as an OmProtocolProps object: onLoad rebuilds it from the bytes under
 * "props", and preSave serializes it back there. Grammars are separate store objects linked to
 * this plugin through their ownerOid and looked up by query. exp and imp each work in two modes,
 * chosen by the descriptor type. Install mode exchanges property definitions. Interface mode
 * streams each grammar's interface components to or from a target, with progress reported to a log
 * pane and periodic repository flushes.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.ProcTimer;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.Target;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;
import com.tibco.ax.fw.util.smartmigration.SmartMigUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plugin Info object
 */
public class OmPluginInfo extends OmContextItem implements IPluginInfo, BCConstants {

    /**
     * Moniker
     */
    public static final String MONIKER = "PluginInfo";
    /**
     * property for "isActivated"
     */
    public static final String P_ACTIVATED = "isActivated";
    /**
     * property for "props"
     */
    private static final String P_PROPS = "props";
    /**
     * holds the protocol properties
     */
    protected OmProtocolProps m_props;

    /**
     * Type accessor
     * 
     * @return moniker
     */
    public static String getGlobalMoniker() {
        return MONIKER;
    }

    /**
     * No-arg constructor
     */
    public OmPluginInfo() {
        super(getGlobalMoniker());
    }

    /**
     * Constructor for existing item based on alias name
     * 
     * @param p
     *            parent store item
     * @param alias
     *            alias
     */
    public OmPluginInfo(OmStoreItem p, String alias) {
        super(p, getGlobalMoniker(), alias);
    }

    /**
     * Returns the moniker to use for exports
     * 
     * @return moniker
     */
    @Override
    protected String getMoniker() {
        return MONIKER;
    }

    /**
     * Get the resource bundles
     * 
     * @return bundle names
     */
    @Override
    public String getI18NBundles() {
        // Reads the "i18n.bundle" property, so the protocol properties must already be loaded or
        // created; before that m_props is null.
        return (String) getProtocolProperties().getPropertyValue("i18n.bundle");
    }

    /**
     * set activated
     * 
     * @param activated
     */
    @Override
    public void setActivated(boolean activated) {
        // Stored as a Boolean under isActivated, which onCreate sets to false for a new plugin.
        setValue(P_ACTIVATED, new Boolean(activated));
    }

    /**
     * is activated
     * 
     * @return isActivated
     */
    @Override
    public boolean isActivated() {
        return getValueAsBoolean(P_ACTIVATED);
    }

    /**
     * add grammar
     * 
     * @param std
     * @return IProtocolGrammar
     */
    @Override
    public IProtocolGrammar addGrammar(String std) {
        // A duplicate name is rejected before anything is created. Otherwise a new grammar is
        // built with this plugin as parent, initialized by onCreate, and the instance returned by
        // the store's checkout is the one handed back.
        if (getGrammarByName(std) != null) throw new BCNameUsedException(std);
        SOStore store = SODataSource.dft().getConnection(ss());
        OmProtocolGrammar g = new OmProtocolGrammar(this, std);
        g.onCreate();
        g = (OmProtocolGrammar) store.checkout(g);
        return g;
    }

    /**
     * get grammars
     * 
     * @return grammars
     */
    @Override
    public Map getGrammars() {
        // Finds every OmProtocolGrammar whose ownerOid equals this plugin's oid and returns the
        // result wrapped so that callers cannot modify it.
        SOStore store = SODataSource.dft().getConnection(ss());
        MUserDefined ud = MModel.dft().getTypeByName(
                OmProtocolGrammar.getGlobalMoniker());
        MProperty p = ud.getPropertyByName("ownerOid");
        QSelect qry = store.createQuery();
        QSelector sel = qry.and();
        sel.add(p, getOid());
        return UnmodifiableMap.decorate(store.findObjectsBy(ud, qry));
    }

    /**
     * get grammar by name
     * 
     * @param std
     * @return IProtocolGrammar
     */
    @Override
    public IProtocolGrammar getGrammarByName(String std) {
        // Same owner query as getGrammars, narrowed by also matching "nid" against the given name;
        // addGrammar and imp treat a null result as not found.
        SOStore store = SODataSource.dft().getConnection(ss());
        MUserDefined ud = MModel.dft().getTypeByName(
                OmProtocolGrammar.getGlobalMoniker());
        MProperty p1 = ud.getPropertyByName("ownerOid");
        MProperty p2 = ud.getPropertyByName("nid");
        QSelect qry = store.createQuery();
        QSelector sel = qry.and();
        sel.add(p1, getOid());
        sel.add(p2, std);
        return (IProtocolGrammar) store.findObjectBy(ud, qry);
    }

    /**
     * save or update properties
     * 
     * @param inp
     * @param overWrite
     */
    @Override
    public void saveOrUpdateProperties(InputStream inp, boolean overWrite) {
        // In the merge branch the stream is parsed into a temporary set. Each incoming property
        // that is absent is added whole, while an existing one only takes the incoming default
        // value and keeps its other settings. Properties missing from the stream are kept. For
        // example, current {a,b} and stream {b,c} give a unchanged, b with the stream's default,
        // and c added. This branch needs m_props to be non-null.
        if (overWrite) {
            OmProtocolProps pp = new OmProtocolProps(this);
            pp.parse(inp);
            Map m0 = pp.getPLD().getPropertiesForEdit();
            Map m = m_props.getPLD().getPropertiesForEdit();
            Iterator it = m0.keySet().iterator();
            OmPropertyDefinition pd0, pd;
            while (it.hasNext()) {
                Object nm = it.next();
                pd0 = (OmPropertyDefinition) m0.get(nm);
                pd = (OmPropertyDefinition) m.get(nm);
                if (pd == null) m.put(nm, pd0);
                else {
                    pd.setDefaultValue(pd0.getDefaultValue());
                }
            }
            // The temporary map is emptied once its definitions have been moved into the current
            // map or copied from.
            m0.clear();
        }
        else {
            // Otherwise the whole property set is replaced by what the stream contains.
            m_props = new OmProtocolProps(this);
            m_props.parse(inp);
        }
    }

    /**
     * get protocol properties
     * 
     * @return IProtocolProperties
     */
    @Override
    public IProtocolProperties getProtocolProperties() {
        return m_props;
    }

    /**
     * onLoad
     */
    @Override
    public void onLoad() {
        // Properties are rebuilt only when stored bytes exist; with none, m_props keeps its
        // current value, which is null on a fresh object.
        byte[] b = getValueAsBytes(P_PROPS);
        if (!MiscUtil.isEmptyArray(b)) {
            m_props = new OmProtocolProps(this);
            m_props.parse(CompressionUtil.getBytesAsStream(b));
        }
    }

    /**
     * preSave
     */
    @Override
    public void preSave(SOStore s) {
        // Guarantees that a property set, possibly empty, is always written, serialized with the
        // BC preamble into the "props" value.
        if (m_props == null) m_props = new OmProtocolProps(this);
        setValue(P_PROPS, StringUtil.stringToBytes(OmUtil.wrapBCPreamble(m_props.toStore())));
    }

    /**
     * postSubsume
     */
    @Override
    protected void postSubsume(MDynaObj other) {
        // After taking over another object's values, the properties are reparsed from the newly
        // taken "props" bytes.
        onLoad();
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        setValue(P_ACTIVATED, Boolean.FALSE);
    }

    /**
     * export
     * 
     * @return X Element
     * @throws B2BException
     */
    @Override
    public Element exp() throws B2BException {
        // Defaults to an interface export with no parent element.
        return exp(null, new XDesc(XDesc.TYPE_INTFACE));
    }

    /**
     * export
     * 
     * @param element
     * @return X Element
     * @throws B2BException
     */
    @Override
    public Element exp(Element element) throws B2BException {
        return exp(element, new XDesc(XDesc.TYPE_INTFACE));
    }

    /**
     * export item
     * 
     * @param elem
     * @param desc0
     * @return X Element
     * @throws B2BException
     */
    @Override
    public Element exp(Element elem, XDesc desc0) throws B2BException {
        // A null descriptor becomes a profile-type descriptor; any type other than install or
        // interface skips both branches and returns null.
        XDesc descr = desc0 == null ? new XDesc(XDesc.TYPE_PROFILE) : desc0;
        Element rootElem = null;
        if (descr.getType() == XDesc.TYPE_INSTALL) {
            // Install export: a Plugin element named after this plugin, with each property
            // definition exporting itself beneath it.
            rootElem = getExportRoot(elem, "Plugin");
            rootElem.setAttribute("_id", getName());
            Iterator<IPropertyDefinition> it = getProtocolProperties().getProperties().values().iterator();
            while (it.hasNext()) {
                it.next().exp(rootElem, descr);
            }
            if (elem != null) {
                elem.appendChild(rootElem);
            }
        }
        else if (descr.getType() == XDesc.TYPE_INTFACE) {
            // The descriptor map gives, for each grammar name, the component path to export. With
            // a null or empty map every grammar is exported from "/"; otherwise grammars not in
            // the map are skipped.
            Target target = descr.getTarget();
            Map<String,String> map = (Map<String,String>) descr.getDescriptor();
            Iterator<String> prit = getGrammars().keySet().iterator();
            while (prit.hasNext()) {
                // A fresh root element is made for each grammar, so the value returned is the last
                // one created, even if that grammar was then skipped.
                rootElem = getExportRoot(elem, "Interface");
                OmProtocolGrammar g = (OmProtocolGrammar) getGrammarByName(prit.next());
                String oppath = null;
                if (map == null || map.size() == 0) oppath = "/";
                else if ((oppath = map.get(g.getName())) == null) continue;
                        
                // The output file is named grammar_plugin.xml; for example, grammar G in plugin P
                // goes to "G_P.xml".
                String name = g.getName() + "_" + getName() + ".xml";
                Logger.LogPane pane = descr.getLogpane();
                try {
                    rootElem.setAttribute("_id", g.getName());
                    rootElem.setAttribute("plugin", getName());
                    // l receives every component under the path; operations are moved into opl so
                    // they can be written after all other components.
                    List<IInterfaceComponent> l = new Vector<IInterfaceComponent>();
                    List<IInterfaceComponent> opl = new Vector<IInterfaceComponent>();
                    g.getInterfaceComponentByPath(oppath).collect(l);
                    // A grammar with nothing under its path produces no file and no progress line.
                    if (l.isEmpty()) continue;
                    String status = "-- " +  g.getName() + " exporting " + l.size() + " node(s)... ";
                    if (pane.isUninited()) pane = pane.init(1);
                    pane.getLine(0).set(status, "nodes 0%, files 0%");
                    descr.getTrace().info(status);
                    target.addFile(name);
                    target.setFilesId(g.getName());
                    target.addContentEmbedder(rootElem);
                    // Non-operation components are written immediately, and their loaded children
                    // are reset after each export.
                    for (IInterfaceComponent c : l) {
                        if (c instanceof IOperationInfo) opl.add(c);
                        else {
                            target.addContent(c.exp(null, descr));
                            c.resetComponents(); 
                        }
                    }
                    // The count of all nodes is captured before l is cleared and is used in the
                    // final status message.
                    int total = l.size();
                    l.clear();
                    int pos = 0;
                    ProcTimer timer = new ProcTimer();
                    Iterator<IInterfaceComponent> cit = opl.iterator();
                    while (cit.hasNext()) {
                        OmOperationInfo c = (OmOperationInfo) cit.next();
                        Element element = c.exp(null, descr);
                        target.addContent(element);
                        c.resetComponents();
                        // The exported entry is nulled rather than removed, so its memory can be
                        // reclaimed while opl.size() still gives the full count for the
                        // percentage.
                        opl.set(pos, null);
                        // The repository is flushed at operation positions 0, 1500, 3000, and so
                        // on.
                        if (pos%1500 == 0) getItemStore().getRepository().flush();
                        // Progress is shown only when the timer allows, so every operation is not
                        // logged.
                        if (timer.updateTimer(5)) {
                            String msg = Utils.getPercent(pos, opl.size());
                            pane.getLine(0).set(null, "nodes " + msg +", files 0%");
                            descr.getTrace().info("-- Exporting nodes: " + msg);
                        }
                        pos ++;
                    }
                    target.closeContentEmbedder(rootElem);
                    pane.getLine(0).set(null, "nodes 100%, files 0%");
                    Map<String,String> md = new HashMap<String, String>();
                    // The "total" metadata counts operations only. With 10 other components and 40
                    // operations, it records 40 while the status line reports 50.
                    md.put("total", opl.size()+"");
                    target.closeFile(md, pane.getLine(0));
                    descr.getTrace().info("-- " + g.getName() + " done.");
                    pane.getLine(0).set(" -- " + g.getName() +" exported: " 
                            + total + " node(s). ", "");
                    getItemStore().getRepository().flush();
                    if (elem != null) {
                        elem.appendChild(rootElem);
                    }
                }catch (Exception e) {
                    pane.getLine(0).set(" -- " + g.getName() + " export failed: " 
                                    + e.getMessage());
                    throw new B2BException(e);
                }
            }
        }
        return rootElem;
    }

    /**
     * import item
     * 
     * @param reader
     * @param descr
     * @throws B2BException
     */
    @Override
    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        // Install import: the descriptor is a list of property elements carrying _id, desc, value
        // and _type. An existing property takes the value as its new default; an unknown one is
        // added with the parsed type.
        if (descr.getType() == IDesc.TYPE_INSTALL) {
            IMigrationController mc = SmartMigUtils.getMigrationController(this);
            NodeList nl = (NodeList) descr.getDescriptor();
            for (int x = 0; x < nl.getLength(); x++) {
                Element n = (Element) nl.item(x);
                String id = n.getAttribute("_id");
                String desc = n.getAttribute("desc");
                String value = n.getAttribute("value");
                String type = n.getAttribute("_type");
                OmPropertyDefinition pd = (OmPropertyDefinition) getProtocolProperties()
                        .getProperties().get(id);
                if (mc != null) {
                    BCPropertyDataType dt = BCPropertyDataType.fromString(type);
                    LinkedList<String> list = new LinkedList<String>();
                    // The migration controller may claim a property and fill in the list of names
                    // it maps to. Each listed property that exists gets the value as its default;
                    // otherwise a property is added under that name. A claimed property
                    // skips the plain handling below.
                    boolean handled = mc.processPluginProperty(this, pd, id, desc, value, dt, list,
                            descr.getVersions());
                    if (handled) {
                        for (String p : list) {
                            pd = (OmPropertyDefinition) getProtocolProperties().getProperties().get(
                                    p);
                            if (pd != null) {
                                pd.setDefaultValue(value);
                            }
                            else {
                                getProtocolProperties().addProperty(p, dt, value, desc);
                            }
                        }
                        continue;
                    }
                }
                if (pd != null) {
                    pd.setDefaultValue(value);
                }
                else {
                    BCPropertyDataType dt = BCPropertyDataType.fromString(type);
                    getProtocolProperties().addProperty(id, dt, value, desc);
                }
            }
        }
        else if (descr.getType() == IDesc.TYPE_INTFACE) {
            // Interface import: the element's _id names the grammar. If the grammar is not found,
            // the stream is left unread and only a skip message is traced.
            Element intElem = (Element) descr.getDescriptor();
            String grmName = intElem.getAttribute("_id");
            OmProtocolGrammar grm = (OmProtocolGrammar) getGrammarByName(grmName);
            if (grm == null) {
                descr.getTrace().info("-- Skipping protocol " + grmName + "...");
                return;
            }

            int nodes = 0;
            ModuleDesc _md = descr.getInterfaceSubModuleDesc(grmName);
            // The expected node count comes from the submodule descriptor when there is one;
            // otherwise it is 0 and is passed as is to the percentage.
            long total = _md != null ? _md.getTotal() : 0;

            // The first unnamed empty log line is named after the grammar, so that progress can
            // later be written to it by name.
            if (descr.getLogpane().getNamedLine(grmName) == null) {
                descr.getLogpane().getFirstEmptyNoname().setName(grmName);
            }
            IOperationStore opStore = getItemStore().getRepository().getOperationStore();
            ProcTimer timer = new ProcTimer();
            
            Element intComp = null;
            // Each element read from the stream goes to the operation store, with the descriptor
            // set to this grammar before every call.
            while ((intComp = Utils.getImportRoot(reader, "*", true)) != null) {
                descr.setDescriptor(grm);
                opStore.imp(intComp, descr);
                nodes++;
                // Every 1500 nodes, pending changes are applied and then flushed.
                if (nodes%1500 == 0){
                    descr.getRepo().apply();
                    descr.getRepo().flush();
                }

                if (timer.updateTimer(5)) {
                    String msg = "-- " + grmName + " importing: files 100%, nodes "
                            + Utils.getPercent(nodes, total);
                    descr.getLogpane().getNamedLine(grm.getName()).set(msg);
                    descr.getTrace().info(msg);
                }
            }

            descr.getTrace().info("-- " + grmName + " completed.");
            Logger.Line line = descr.getLogpane().getNamedLine(grm.getName());
            String msg = "-- " + grm.getName() + " imported: " + nodes + " node(s).";
            // The named line may be missing, so the final status is always traced but only written
            // to the pane when the line exists.
            if(line != null) line.set(msg);
            descr.getTrace().info(msg);

        }
    }
}
