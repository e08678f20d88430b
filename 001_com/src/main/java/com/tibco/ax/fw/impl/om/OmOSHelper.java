/*
 * Keeps the operation store: the active plugins, protocol grammars and interface directory trees
 * held in the object store, plus their import and export. Lookups build and-queries on the stored
 * type's properties; grammar and plugin queries only match objects whose isActivated flag is 1.
 * Creation and deletion go through lockForEdit and lockForDelete, which check the user's write
 * right and allow only level-0 interface dirs (branches). Import runs in two layers: the
 * file-level imp walks the exported source files and hands each to its plugin, while the
 * element-level imp rebuilds dirs and operations along an element's path.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCNameException;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCObjectLockException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.impl.xi.ngix.IConstants;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.Source;
import com.tibco.ax.fw.util.cfgix.Target;
import com.tibco.ax.fw.util.cfgix.VersionReport;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmOSHelper extends OmHelper implements IOperationStore, IConstants {
    public final static String     CID = "osHelper";
    /**
     * File-name map taken from the import source by the file-level imp; it stays null until that
     * runs, and the element-level imp passes it only to operations of the "SOAP" grammar.
     */
    private HashMap<String, String> fileNamesMap;

    public OmOSHelper(SOStore store) {
        super(store);
    }

    @Override
    public IContextItem lockForEdit(IContextItem item) {
        // The level check runs before the permission check, so a nested dir is refused even for a
        // user with write access; a null item passes both checks and goes straight to the super
        // call.
        IUserAuthContext uac = getRepository().getUAC();
        testIntDir(item);

        // Without write access to "Operation Editor" the item gets a read-only edit lock instead
        // of an exception.
        if (item != null && uac != null && !uac.canWrite("Operation Editor")) {
            return super.lockForReadOnlyEdit(item);
        } else {
            return super.lockForEdit(item);
        }
    }

    @Override
    public void lockForDelete(IContextItem item) {
        IUserAuthContext uac = getRepository().getUAC();
        testIntDir(item);
        // Unlike lockForEdit, missing write access here is an error rather than a downgrade.
        if (item != null && uac != null && !uac.canWrite("Operation Editor")) {
            throw new BCObjectLockException("Cannot delete: read permission only");
        }
        super.lockForDelete(item);
    }

    @Override
    public Map getPlugins() {
        // Not limited to the anchor's plugins, unlike getPluginByName; only activated plugins are
        // returned, as a read-only view.
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmPluginInfo.getGlobalMoniker());
        QSelect q = sos().createQuery();
        QSelector s = q.and();

        MProperty activatedProp = ud.getPropertyByName("isActivated");
        s.add(activatedProp, new Integer(1));
        return UnmodifiableMap.decorate(sos().findObjectsBy(ud, q));
    }

    @Override
    public Map getCompleteSetOfInstalledGrammars() {
        // Same arguments as getCompleteSetOfGrammarsForLog, so both keep the two hidden grammars;
        // only getCompleteSetOfGrammars drops them.
        return getGrammars(false, false);
    }

    @Override
    public Map getCompleteSetOfGrammars() {
        return getGrammars(true, true);
    }

    @Override
    public Map getCompleteSetOfGrammarsForLog() {
        return getGrammars(false, false);
    }

    private Map getGrammars(boolean skipLAF, boolean skipBCRemote) {
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmProtocolGrammar.getGlobalMoniker());
        QSelect q = sos().createQuery();
        QSelector s = q.and();

        MProperty activatedProp = ud.getPropertyByName("isActivated");
        s.add(activatedProp, new Integer(1));
        // The map returned by the query is changed in place by the removals below before being
        // wrapped, so callers never see those keys when the flags are set.
        Map m = sos().findObjectsBy(ud, q);
        if (skipLAF)
            m.remove("LostandFound"); // extract the hidden grammars
        if (skipBCRemote)
            m.remove("BCRemote"); // extract the hidden grammars

        return UnmodifiableMap.decorate(m);
    }

    @Override
    public IProtocolGrammar getGrammarByName(String std) {
        // A null name returns null without querying; an inactive grammar is not found either.
        if (std == null) {
            return null;
        }
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmProtocolGrammar.getGlobalMoniker());
        MProperty nidProp = ud.getPropertyByName("nid");
        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        sel.add(nidProp, std);

        MProperty activatedProp = ud.getPropertyByName("isActivated");
        sel.add(activatedProp, new Integer(1));
        return (IProtocolGrammar) sos().findObjectBy(ud, qry);
    }

    @Override
    public IPluginInfo addPlugin(String alias) {
        // The duplicate check only sees activated plugins under the current anchor.
        if (getPluginByName(alias) != null) {
            throw new BCNameUsedException(alias);
        }
        OmPluginInfo pg = new OmPluginInfo(getAnchor(), alias);
        // The lock is taken before binding to the store session and running onCreate, so a user
        // without write access gets the new plugin under a read-only lock.
        pg = (OmPluginInfo) lockForEdit(pg);
        pg.bind(sos().ss());
        pg.onCreate();
        return pg;
    }

    @Override
    public IPluginInfo getPluginByName(String alias) {
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmPluginInfo.getGlobalMoniker());
        MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
        MProperty nidProp = ud.getPropertyByName("nid");
        QSelect qry = m_store.createQuery();
        QSelector sel = qry.and();
        sel.add(ownerOidProp, getAnchor().getOid());
        sel.add(nidProp, alias);

        MProperty activatedProp = ud.getPropertyByName("isActivated");
        sel.add(activatedProp, new Integer(1));
        return (IPluginInfo) sos().findObjectBy(ud, qry);
    }

    @Override
    public void removePluginByName(String alias) {
        // A null alias or an unknown plugin is silently ignored; an existing one still goes
        // through the permission check in lockForDelete.
        IPluginInfo p = alias == null ? null : getPluginByName(alias);
        if (p != null) {
            lockForDelete(p);
        }
    }

    @Override
    public IInterfaceDir getInterfaceRootDir(String std) {
        IProtocolGrammar pg = getGrammarByName(std);
        return pg == null ? null : pg.getRootDir();
    }

    @Override
    public IInterfaceDir getInterfaceBranch(String std, String branch) {
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmInterfaceComponent.getGlobalMoniker());
        // Returns null when the grammar is missing or inactive; otherwise matches the component
        // owned by the grammar's root dir whose nid equals the branch name.
        IInterfaceDir root = getInterfaceRootDir(std);
        QSelect q = sos().createQuery();
        QSelector s = q.and();
        OmInterfaceDir ret = null;
        if (root != null) {
            MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
            MProperty nidProp = ud.getPropertyByName("nid");
            s.add(ownerOidProp, root.getOidAsString());
            s.add(nidProp, branch);
            ret = (OmInterfaceDir) sos().findObjectBy(ud, q);
        }
        return ret;
    }

    @Override
    public Map getInterfaceBranches(String std) {
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmInterfaceComponent.getGlobalMoniker());
        IInterfaceDir dir = getInterfaceRootDir(std);
        // With sync-new on, the query passes objects to this callback, and it adds one to the
        // result list only when its level is 0, so nested dirs are left out.
        OmSyncNewHandler cb = new OmSyncNewHandler() {
            @Override
            public void onLoad(MDynaObj obj, List ret) {
                OmInterfaceDir dir = (OmInterfaceDir) obj;
                if (dir.getLevel() == 0) {
                    ret.add(obj);
                }
            }
        };

        QSelect q = sos().createQuery();
        q.setSyncNew(true, cb);

        QSelector s = q.and();
        // If the grammar has no root dir, the map from MiscUtil.nullEmptyMap is returned instead
        // of a query result.
        Map m = MiscUtil.nullEmptyMap();

        if (dir != null) {
            MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
            s.add(ownerOidProp, dir.getOidAsString());

            m = sos().findObjectsBy(ud, q);

        }
        return UnmodifiableMap.decorate(m);
    }

    @Override
    public IInterfaceDir addInterfaceBranch(String std, String branch) {
        OmInterfaceDir root = (OmInterfaceDir) getInterfaceRootDir(std);
        IProtocolGrammar pg = root == null ? null : root.getGrammar();
        INodeTypesGroupMeta m = pg == null ? null : pg.getNodeTypesMeta();
        // sz is 0 when the root, its grammar or its node-type meta is missing, so with n at 0 the
        // check below refuses a grammar with no node types.
        int sz = m == null ? 0 : m.getSize();
        int n = 0;
        int dummy = 0;
        if (n >= sz) {
            throw new BCObjectModelException("inconsistency in grammar, failed to create a dir-component");
        }
        // Surrounding spaces are dropped before the blank and duplicate checks, so "  Orders " is
        // stored as "Orders" and clashes with an existing "Orders".
        if (branch != null)
            branch = branch.trim();
        if (StringUtils.isBlank(branch)) {
            throw new BCNameException();
        }
        if (txtIntBranch(std, branch)) {
            throw new BCNameUsedException(branch);
        }
        // The new dir is created at level 0 (dummy) and initialised before it is locked, so
        // testIntDir accepts it.
        OmInterfaceDir dir = new OmInterfaceDir(root, branch, dummy);
        dir.onCreate();
        dir = (OmInterfaceDir) lockForEdit(dir);
        return dir;
    }

    @Override
    public void removeInterfaceBranchByName(String std, String branch) {
        removeInterfaceBranch(getInterfaceBranch(std, branch));
    }

    @Override
    public void removeInterfaceBranch(IInterfaceDir dir) {
        if (dir == null) {
            return;
        }
        lockForDelete(dir);
    }

    @Override
    public void imp(ConfigIX cfg, IDesc descr) throws B2BException {
        descr.setType(3);
        File root = new File(cfg.getTempDir(), "Interfaces");
        Logger.LogPane pane = descr.getLogpane();
        try {
            int totals = 0;
            // Sums the operation counts of all protocol sub-modules only for the status text; e.g.
            // two protocols with 4 and 6 operations report "2 protocol(s) with 10 operation(s)".
            for (ModuleDesc md : descr.getSubModuleDesc().values()) {
                totals += md.getTotal();
            }
            String status = "Importing operations: " + descr.getSubModuleDesc().size() + " protocol(s) with " + totals
                    + " operation(s) and total size of " + Utils.getSizeStr(descr.getModuleDesc().getSize());
            descr.getTrace().info(status);
            Source src = new Source(cfg, root);
            pane.init(src.getFileNum() + 1);
            pane.getLine(0).set(status);

            src.processRefs(pane);
            // Kept in the field because later element-level imports of SOAP operations read it.
            fileNamesMap = src.getFilesNameMap();
            int pos = 0;
            XMLStreamReader reader;
            while ((reader = src.getNextSourceFile()) != null) {
                pos++;
                // The outer "Interfaces" element is read first; the inner "Interface" element then
                // gives the plugin attribute that picks the plugin.
                Utils.getImportRoot(reader, "Interfaces");
                Element intElem = Utils.getImportRoot(reader, "Interface");
                String name = intElem.getAttribute("plugin");
                IPluginInfo plugin = getPluginByName(intElem.getAttribute("plugin"));
                // A file whose plugin is not active under the anchor is logged on its own pane
                // line and skipped, not treated as an error.
                if (plugin == null) {
                    String msg = "-- Skipped plugin " + name;
                    descr.getTrace().info(msg);
                    pane.getLine(pos).set(msg);
                    continue;
                }
                descr.setDescriptor(intElem);
                plugin.imp(reader, descr);
            }
            src.finish();
            status = "Protocol operation import completed.";
            descr.getTrace().info(status);
            pane.getLine(0).set(status);
        } catch (Exception e) {
            // Any failure, including a B2BException, stops the whole import and is rethrown
            // wrapped in a new B2BException.
            throw new B2BException(e);
        }
    }

    @Override
    public void imp(Element elem, IDesc descr) throws B2BException {
        // The descriptor must already hold the grammar being imported; grm's name selects the
        // branch and the special cases below.
        IProtocolGrammar grm = (IProtocolGrammar) descr.getDescriptor();
        boolean isDir = "Dir".equals(elem.getNodeName());
        if (isDir) {
            String id = elem.getAttribute("_id");
            String desc = elem.getAttribute("description");
            boolean editable = "true".equals(elem.getAttribute("_editable"));
            String[] tks = OmUtil.tokenizePath(id); // always at least "/branch"
            OmInterfaceComponent ic = null;
            OmInterfaceDir dir = null;
            OmInterfaceDir bra = null;
            String bn = null;
            // tks[1] is the branch name and tks[2] onwards are nested dir names; a path with no
            // branch token leaves bra null and fails below.
            if (tks.length > 1) {
                // An existing branch is locked for edit before being changed; a missing one is
                // created by addInterfaceBranch, which returns it already locked.
                bra = (OmInterfaceDir) lockForEdit(getInterfaceBranch(grm.getName(), tks[1]));
                if (bra == null) {
                    bra = (OmInterfaceDir) addInterfaceBranch(grm.getName(), tks[1]);
                }
                if (tks.length < 3) {
                    // nothing else to create, just change properties as necessary
                    bra.setEditable(editable);
                    bra.setDescription(desc);
                    bra.importProps(elem, descr, false);
                    return;
                }
            }
            if (bra == null) {
                throw new B2BException("Cannot find or create branch: " + bn);
            }
            dir = bra;
            // Walks the rest of the path, creating each missing dir; editable and description are
            // set only on dirs created here, while importProps is applied to every dir on the path
            // with the same element.
            for (int i = 2; i < tks.length; i++) {
                ic = (OmInterfaceComponent) dir.getDirByName(tks[i]);
                if (ic == null) {
                    OmInterfaceDir d = (OmInterfaceDir) dir.addDir(tks[i]);
                    d.setEditable(editable);
                    d.setDescription(desc);
                    ic = d;
                }
                dir = (OmInterfaceDir) ic;
                dir.importProps(elem, descr, false);
            }
        } else { // isOperation
            String id = elem.getAttribute("_id");
            String type = elem.getAttribute("_type");
            String desc = elem.getAttribute("description");
            boolean editable = "true".equals(elem.getAttribute("_editable"));

            ITransactionTypesGroupMeta m = grm.getTransactionTypesMeta();
            OmTransactionType t = (OmTransactionType) m.getTransactionByName(type);
            String[] tks = OmUtil.tokenizePath(id); // always at least "/branch"
            // Trims tks in place, so the indices below refer to the shortened path.
            OmUtil.fmtICParentPath(tks); // remove the leading components that
                                         // are arguably artifacts of export
            OmInterfaceDir dir = null;
            String bn = null;
            OmInterfaceDir bra = null;
            OmInterfaceComponent ic = null;
            OmOperationInfo opi = null;

            if (tks.length > 1) {
                bn = tks[1];
                // Unlike dirs, an operation's branch is never created here; it must already exist,
                // or the import fails.
                bra = (OmInterfaceDir) getInterfaceBranch(grm.getName(), bn);
            }
            if (bra == null) {
                throw new B2BException("Cannot find branch: " + bn);
            }
            // A path that names only the branch carries no operation, so nothing is done.
            if (tks.length < 3) {
                return;
            }

            dir = bra;
            if (dir.isReadOnly()) {
                dir = (OmInterfaceDir) lockForEdit(dir);
            }
            // Each token is first tried as a subdir; a token that is not a dir is treated as the
            // operation name in the current dir. E.g. tokens [.., branch, "A", "Op"] with dir "A"
            // present: i=2 descends into A, i=3 finds no dir "Op" and creates operation "Op"
            // inside A.
            for (int i = 2; i < tks.length; i++) {
                if (!dir.isLeaf()) {
                    ic = (OmInterfaceComponent) dir.getDirByName(tks[i]);
                    if (ic instanceof OmInterfaceDir) {
                        dir = (OmInterfaceDir) ic;
                        continue;
                    } else {
                        // Only EZComm tolerates a missing dir: exports older
                        // than 5.2 lack the "Empty" dir, so it is created here
                        if (!grm.getName().equals("EZComm")) {
                            throw new B2BException("Cannot find Interface Dir: " + tks[i]); // default
                                                                                            // behavior
                        }

                        // String comparison, so an export version "5.1" sorts before "5.2" and
                        // takes the legacy path; in that case the operation goes into an "Empty"
                        // dir, reused if present.
                        if (((VersionReport) descr.getVersions().get("EZComm")).getExpVersion()
                                .compareTo("5.2") < 0) {
                            String newdirname = "Empty";
                            OmInterfaceDir newdir;
                            if ((newdir = (OmInterfaceDir) dir.getDirByName(newdirname)) == null) {
                                dir = (OmInterfaceDir) dir.addDir(newdirname);
                                dir.setEditable(editable);
                                dir.setDescription("Auto-created Directory for Legacy Import");
                            } else {
                                dir = newdir;
                            }
                        }
                    }
                }
                ic = (OmInterfaceComponent) dir.getOperationByName(tks[i]);

                // Existing operations are skipped, except for the special
                // cases below, which are imported over the existing op.
                boolean exc = ic != null
                        && (grm.getName().equals("EZComm") && "BC/1.0/Notify".equals(ic.getPath()) || grm.getName().equals(
                                "PartnerSelfService")
                                && "SelfService/1.0/SelfRegister".equals(ic.getPath()));
                // Returning here ends the whole element import, not just this token.
                if (ic != null && !exc)
                    return; // Operation already exists

                // Creates the op (or if special case, gets the existing op)
                opi = exc ? (OmOperationInfo) ic : (OmOperationInfo) dir.addOperation(t, tks[i]);
                opi.setEditable(editable);
                opi.setDescription(desc);
                // Role checking on property import is turned on only for the "RosettaNet" grammar.
                boolean checkRoles = "RosettaNet".equals(grm.getName());
                opi.importProps(elem, descr, checkRoles);
                if ("SOAP".equals(grm.getName())) {
                    opi.importActions(elem, descr, fileNamesMap);
                } else {
                    opi.importActions(elem, descr);
                }
            }
        }

    }

    @Override
    public void exp(ConfigIX cfg) throws B2BException {
        // A null map is passed on as each plugin's descriptor.
        exp(cfg, null);
    }

    @Override
    public void exp(ConfigIX cfg, Map<String, String> map) throws B2BException {
        Target target = cfg.getTarget("Interfaces");
        // Pane 1 holds the overall export status; each plugin below gets its own pane booked for
        // it.
        Logger.LogPane p1 = cfg.getLogger().bookPane(1);
        String status = "Exporting protocol operations...";
        cfg.getTrace().info(status);
        p1.getLine(0).set(status);
        // Only activated plugins are exported, each with a new type-3 descriptor that shares the
        // config's trace, the caller's map and one target.
        Iterator<IPluginInfo> it = getPlugins().values().iterator();
        while (it.hasNext()) {
            try {
                XDesc desc = new XDesc(3);
                desc.setLogpane(cfg.getLogger().bookPane()); // pane allocated
                                                             // for plugin
                desc.setTrace(cfg.getTrace());
                desc.setDescriptor(map);
                desc.setTarget(target);
                it.next().exp(null, desc);
            } catch (Exception e) {
                p1.getLine(0).set("Protocol operation export failed: " + e.getMessage());
                throw new B2BException(e);
            }
        }
        // Marks the target finished only after every plugin has exported without error.
        target.setFinished();
        status = "Protocol operation export completed.";
        cfg.getTrace().info(status);
        p1.getLine(0).set(status);
    }

    private void testIntDir(IContextItem context) {
        // Only level-0 dirs (branches) may be locked; non-dir items and null pass unchecked.
        if (context instanceof IInterfaceDir) {
            IInterfaceDir dir = (IInterfaceDir) context;
            int lvl = dir.getLevel();

            if (lvl != 0) {
                throw new BCObjectLockException("Cannot lock non-zero interface node, level: " + lvl);
            }
        }
    }

    /**
     * Existence test matching getInterfaceBranch's query, without loading the object; false when
     * the grammar has no root dir.
     */
    private boolean txtIntBranch(String std, String branch) {
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmInterfaceComponent.getGlobalMoniker());
        IInterfaceDir root = getInterfaceRootDir(std);
        QSelect q = sos().createQuery();
        QSelector s = q.and();
        boolean ret = false;
        if (root != null) {
            MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
            MProperty nidProp = ud.getPropertyByName("nid");
            s.add(ownerOidProp, root.getOidAsString());
            s.add(nidProp, branch);
            ret = sos().exists(ud, q);
        }
        return ret;
    }

}
