/*
 * Moves the interface tree of one protocol standard between the repository's operation store and
 * an XML document shaped by a bundled template, one template particle at a time, as called by a
 * migration framework. On export, provideObjectProperty passes each particle to section fillers
 * that repeat or delete template elements to emit uploaded files, directories, transactions
 * (operations) and their actions. On import, receivedObjectProperty passes each particle to
 * matching receivers that create branches, directories, operations, action settings and file
 * entries. A string context field records the current section, and each section method acts only
 * when that context is its own. Imported values are buffered in holder objects and written by
 * commit when the next element starts or the import completes; setRepoHandler must run first,
 * since both paths use the stores it sets.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.impl.om.OmActionInfo;
import com.tibco.ax.fw.impl.om.OmInterfaceComponent;
import com.tibco.ax.fw.impl.om.OmInterfaceDir;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmTransactionType;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.ax.fw.util.smartmigration.MetaDeltaException;
import com.tibco.ax.fw.util.smartmigration.ObjectLocator;
import com.tibco.ax.fw.util.smartmigration.ProcessedParticle;
import com.tibco.ax.fw.util.smartmigration.ReplaceHandlerException;
import com.tibco.ax.fw.util.smartmigration.SkipComponentException;
import com.tibco.ax.fw.util.smartmigration.SmartMigUtils;
import com.tibco.ax.fw.util.smartmigration.SmartMigrationException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as the per-particle callback for both export and import, and as a handler the framework
 * can replace with a protocol-specific one. State accumulates across calls within one run and is
 * released by the completed methods.
 */
public class IXInterface implements IMigrateable, ISmartMigrator, BCConstants {

    /**
     * Section markers kept in mCtx; they are instance fields and isContext compares them by value,
     * so only their text matters.
     */
    public String CONTEXT_UNKNOWN = "un";

    public String CONTEXT_FILES = "f";

    public String CONTEXT_NODES = "n";

    public String CONTEXT_TXNS = "tx";

    public String CONTEXT_ACTIONS = "ac";

    protected IRepository mRepo;

    protected IOperationStore mOS;

    protected IPProfileStore mPS;

    protected OmUploadedFileCatalog mCat;

    protected IPluginInfo mPI;

    protected OmProtocolGrammar mGrm;

    protected String mStd;

    protected String mPlugin;

    protected String mPath;

    protected OmInterfaceComponent mComp;

    /**
     * Current section; it starts unknown, so no section method acts until a group element with a
     * recognised _id switches it.
     */
    protected String mCtx = CONTEXT_UNKNOWN;

    /**
     * Export only: uploaded files gathered by collect, merged from each scanned component's map,
     * so a key seen twice keeps the later entry.
     */
    protected HashMap mFiles = new HashMap();

    /**
     * Export only: directories in emission order, the selected component's parents first, then a
     * depth-first walk of the directories beneath it.
     */
    protected Vector mNodes = new Vector();

    /**
     * Export only: operations found by the walk, emitted as transactions.
     */
    protected Vector mTxns = new Vector();

    protected Logger mLogger;

    /**
     * Import only: branch name to its locked or newly added branch directory, so later nodes and
     * transactions under the same branch reuse it; a transaction fails if its branch is not here.
     */
    protected Map mBranches = new HashMap();

    /**
     * Import: the file whose content properties are still arriving; loaded and cleared by commit.
     */
    protected FileHolder mFh;

    /**
     * Import: the directory or operation whose properties are buffered until commit; it is also
     * the operation that receiveActions configures.
     */
    protected NodeHolder mNh;

    /**
     * Import: the action currently receiving property values, which are set on it directly rather
     * than buffered.
     */
    protected OmActionInfo mAi;

    protected BCTrace mTrace = TracerFactory.getTracer();

    public IXInterface(Logger logger) {
        mLogger = logger;
    }

    public IXInterface() {

    }

    /**
     * Sets the standard and the interface path to export; init treats the path "/" as the
     * grammar's root directory.
     */
    public IXInterface(String standard, String path) {
        mStd = standard;
        mPath = path;
    }

    /**
     * Returns the standard and path as a two-element array, in that order.
     */
    public String[] getStdPath() {
        return new String[] { mStd, mPath };
    }

    /**
     * Resolves the plugin from the standard, then that standard's grammar, then the component at
     * mPath. An unknown plugin throws at once, while an unknown path leaves mComp null so that
     * collect reports it later.
     */
    private void init() {
        String pn = BCUtils.gm2plugin(mStd);
        OmPluginInfo pi = (OmPluginInfo) this.mOS.getPluginByName(pn);
        if(pi==null)
            throw new SmartMigrationException("Unknown protocol: "+mStd);
        OmProtocolGrammar g = (OmProtocolGrammar) pi.getGrammarByName(mStd);
        if ("/".equals(this.mPath)) {
            mComp = (OmInterfaceComponent) g.getRootDir();
        } else {
            mComp = (OmInterfaceComponent) g
                    .getInterfaceComponentByPath(this.mPath);
        }
        if (mComp != null) {
            mComp.resetComponents();
        }
    }

    /**
     * Each particle is offered to every section method in this fixed order, and each returns early
     * unless the particle opens its section or the context is its own. populateTransaction runs
     * before populateActions so that a transaction element met while in the actions context
     * switches the context back before populateActions checks it.
     */
    public void provideObjectProperty(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context) {
        startExport(pp, xpath, context);
        populateFileResources(pp, xpath, context);
        populateNodes(pp, xpath, context);
        populateTransaction(pp, xpath, context);
        populateActions(pp, xpath, context);
    }

    protected void populateFileResources(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context) {
        // Reaching the file-resources group is the only thing that runs collect, so mFiles, mNodes
        // and mTxns are filled here; the nodes and transactions sections export nothing unless
        // this group was seen earlier in the document.
        if (xpath.matches("//ProtocolInterfaces/LOXSI")) {
            if ("FileResources".equals(pp.getAttribute("_id"))) {
                collect();
                this.mCtx = CONTEXT_FILES;
                return;
            }
        }
        if (!isContext(CONTEXT_FILES))
            return;
        // The template holds one XSI element. The first occurrence creates an iterator over the
        // gathered files and stores it in the context. Each occurrence writes one file and asks
        // for one more copy, and the copy that finds the iterator exhausted deletes itself. With
        // three files, four XSI particles arrive and the fourth is deleted.
        if (xpath.matches("//XSI")) {
            Iterator it;
            if (xpath.isFirst()) {
                it = mFiles.values().iterator();
                context.setObject(it);
            } else {
                it = (Iterator) context.getObject();
            }
            if ((it != null) && it.hasNext()) {
                OmUploadedFile uf = (OmUploadedFile) it.next();
                pp.putAttribute("_element", "UploadedFile");
                pp.putAttribute("_type", uf.getType().getName());
                pp.putAttribute("_id", uf.getGUID());
                pp.putAttribute("url", uf.getUrl());
                pp.putAttribute("isref", (uf.isReference() ? "true" : "false"));
                // Registers the file so that the Property particles inside this element can read
                // it back with getForLocation.
                context.putForLocation("//Property", uf);
                pp.setMoreOfThis(1);
            } else {
                pp.setDelete(true);
            }
        } // start of Property
        else if (xpath.matches("//propertyListDefinition/Property")) {
            OmUploadedFile uf = (OmUploadedFile) context
                    .getForLocation(null);
            if (uf == null)
                return;
            // Content-Type is written as file, the marker FileHolder.load checks on import.
            // Content is embedded only for files that are not references, so a referenced file
            // carries just its url.
            if ("Content-Type".equals(pp.getAttribute("_id")))
                pp.putAttribute("value", "file");
            else if ("Content".equals(pp.getAttribute("_id"))) {
                if (!uf.isReference()) {
                    pp.putAttribute("value", IXUtils.getBase64String(uf),
                            true);
                }
            }
        }        
    }

    protected void populateNodes(ProcessedParticle pp, ObjectLocator xpath,
            IContextHolder context) {
        if (xpath.matches("//ProtocolInterfaces/LOXSI")) {
            if ("nodes".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_NODES;
                return;
            }
        }
        if (!isContext(CONTEXT_NODES))
            return;
        // Uses the same repeat-or-delete iteration as the file section, over mNodes. Each
        // directory's property map is registered for populateProperties, which reads it back
        // through getForLocation.
        if (xpath.matches("//XSI")) {
            Iterator it;
            if (xpath.isFirst()) {
                it = this.mNodes.iterator();
                context.setObject(it);
            } else {
                it = (Iterator) context.getObject();
            }
            if ((it != null) && it.hasNext()) {
                OmInterfaceDir dir = (OmInterfaceDir) it.next();
                pp.putAttribute("_id", dir.getPath());
                pp.putAttribute("_type", dir.getFrag().getTypeName());
                pp.putAttribute("description", dir.getDescription());
                pp.putAttribute("_editable", dir.isEditable() ? "true"
                        : "false");
                context.putForLocation(
                        "//propertyListDefinition/Property", dir.getFrag()
                                .getValues());
                pp.setMoreOfThis(1);
            } else {
                pp.setDelete(true);
            }
        } else {
            // Other particles in this section go to the shared property writer, which acts only on
            // Property paths.
            populateProperties(pp, xpath, context);
        }
    }

    protected void populateTransaction(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context) {
        if (xpath.matches("//ProtocolInterfaces/LOXSI")) {
            if ("transactions".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_TXNS;
                return;
            }
        }
        // Besides its own context, a transaction element is also accepted while in the actions
        // context, because the actions of one transaction are followed directly by the next
        // transaction element.
        if (!isContext(CONTEXT_TXNS)
                && !(isContext(CONTEXT_ACTIONS) && xpath.matches("//ProtocolInterfaces/LOXSI/XSI")))
            return;
        if (xpath.matches("//ProtocolInterfaces/LOXSI/XSI")) {
            // Switching back here ends the previous transaction's actions section.
            this.mCtx = CONTEXT_TXNS;
            Iterator it;
            if (xpath.isFirst()) {
                it = this.mTxns.iterator();
                context.setObject(it);
            } else {
                it = (Iterator) context.getObject();
            }
            if ((it != null) && it.hasNext()) {
                OmOperationInfo info = (OmOperationInfo) it.next();
                pp.putAttribute("_id", info.getPath());
                pp.putAttribute("_type", info.getFrag().getTypeName());
                pp.putAttribute("description", info.getDescription());
                pp.putAttribute("_editable",
                        info.isEditable() ? "true" : "false");
                context.putForLocation(
                        "/propertyListDefinition/Property", info.getFrag()
                                .getValues());
                // Stored so that populateActions can fetch this operation's actions when its first
                // action element arrives.
                context.putForLocation("/LOXSI/XSI", info);
                pp.setMoreOfThis(1);
            } else {
                pp.setDelete(true);
            }
        } else {
            populateProperties(pp, xpath, context);
        }
    }

    protected void populateActions(ProcessedParticle pp, ObjectLocator xpath,
            IContextHolder context) {
        if (xpath.matches("//ProtocolInterfaces/LOXSI/XSI/LOXSI")) {
            if ("actions".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_ACTIONS;
                return;
            }
        }
        if (!isContext(CONTEXT_ACTIONS))
            return;
        // The first action element fetches the operation registered by populateTransaction and
        // iterates over its actions map. If either is missing, the iterator is null and the
        // element is deleted.
        if (xpath.matches("//LOXSI/XSI")) {
            Iterator it;
            if (xpath.isFirst()) {
                OmOperationInfo info = (OmOperationInfo) context.getForLocation(null);
                Map m = info == null ? null : info.getActions();
                it = m == null ? null : m.values().iterator();
                context.setObject(it);
            } else {
                it = (Iterator) context.getObject();
            }
            if ((it != null) && it.hasNext()) {
                OmActionInfo action = (OmActionInfo) it.next();
                pp.putAttribute("_id", action.getName());
                pp.putAttribute("_type", action.getTypeName());
                pp.putAttribute("actionType", action.getActionType()
                        .getName());
                pp.putAttribute("description", action.getDescription());
                context.putForLocation(
                        "/propertyListDefinition/Property", action
                                .getValues());
                pp.setMoreOfThis(1);
            } else {
                pp.setDelete(true);
            }
        } else {
            populateProperties(pp, xpath, context);
        }
    }
    
    /**
     * At the root element, resolves the component to export via init and writes the standard
     * together with the plugin name derived from it.
     */
    private void startExport(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context) {
        if (xpath.matches("/BC/ProtocolInterfaces")) {
            init();
            pp.putAttribute("_id", mStd);
            pp.putAttribute("plugin", BCUtils.gm2plugin(mStd));
            String msg = "Exporting interface on protocol '"+mStd+"'.";
            mTrace.info(msg);
            mLogger.addLog(msg);
        }
    }    

    /**
     * Walks the map registered for the enclosing element with the same iterator-in-context scheme.
     * A value with a file pointer (toXptr non-null) is written as _xptr, and only when the
     * template particle already has that attribute; otherwise the plain string value is written.
     */
    protected void populateProperties(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context) {
        if (xpath.matches("//propertyListDefinition/Property")) {
            Iterator it;
            if (xpath.isFirst()) {
                Map m = (Map) context.getForLocation(null);
                it = m == null ? null : m.values().iterator();
                context.setObject(it);
            } else {
                it = (Iterator) context.getObject();
            }
            if (it != null && it.hasNext()) {
                OmPropertyValue pv = (OmPropertyValue) it.next();
                pp.putAttribute("_id", pv.getName());
                String val = pv.toXptr();
                if (val == null)
                    pp.putAttribute("value", pv.getStringValue());
                else {
                    if (pp.hasAttribute("_xptr"))
                        pp.putAttribute("_xptr", val);
                }
                pp.setMoreOfThis(1);
            } else {
                pp.setDelete(true);
            }
        }
    }

    /**
     * Import counterpart of provideObjectProperty, with the same fixed order. startImport may
     * throw to skip the component or to replace this handler before any section runs.
     */
    public void receivedObjectProperty(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
        startImport(pp, xpath, context, obi);
        receiveFileResources(pp, xpath, context, obi);
        receiveNodes(pp, xpath, context, obi);
        receiveTransaction(pp, xpath, context, obi);
        receiveActions(pp, xpath, context, obi);
    }
    
    private void startImport(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
        if (xpath.matches("/BC/ProtocolInterfaces")) {
            // The plugin used for the store lookup is derived from the standard, not taken from
            // the plugin attribute.
            this.mStd = pp.getAttribute("_id");
            this.mPlugin = pp.getAttribute("plugin");
            boolean ignore;
            String msg = null;
                String pn = BCUtils.gm2plugin(mStd);
                this.mPI = pn==null?null:mOS.getPluginByName(pn);
                ignore=false;
                // A missing plugin always skips the component. For the three plugin names listed,
                // a missing grammar for the standard also skips it; other plugins are not checked
                // for a grammar here.
                if(this.mPI==null) {
                    ignore=true;
                }
                else {
                    if("EDI".equals(pn)) {
                        ignore=this.mPI.getGrammarByName(mStd)==null;
                    }
                    else if("tibEDI".equals(pn)) {
                        ignore=this.mPI.getGrammarByName(mStd)==null;
                    }
                    else if("B2BPlugin".equals(pn)) {
                        ignore=this.mPI.getGrammarByName(mStd)==null;
                    }
                }
            if (ignore) {
                msg = "Ignoring interface component with standard: '"+mStd+"'...";
                mTrace.info(msg);
                mLogger.addLog(msg);
                throw new SkipComponentException("Skipping protocol interface: "+mStd);
            }
            else {
                try {
                    // If the framework names a different handler class for this protocol,
                    // ReplaceHandlerException hands processing to it. The two expected
                    // control-flow exceptions are rethrown unchanged, and any other failure is
                    // wrapped as a runtime error.
                    String intfName = SmartMigUtils.getInterfaceHandlerForProtocol(mPI,
                        mStd, obi);
                    if (intfName != null && !intfName.equals(getClass().getName())) {
                        mTrace.debug("Applying custom interface handler for '" + mStd
                            + "'");
                        throw new ReplaceHandlerException(
                            "Replace interface handler: " + intfName, intfName, mPI,
                            null);
                    }                    
                    msg = "Receiving interface component with standard: '" + mStd
                        + "'...";
                    mTrace.info(msg);
                    mLogger.addLog(msg);
                    // The grammar saved here is what receiveTransaction uses to resolve
                    // transaction types.
                    this.mGrm = (OmProtocolGrammar) mPI.getGrammarByName(mStd);
                }
                catch (ReplaceHandlerException ree) {
                    throw ree;
                }
                catch (SkipComponentException sce) {
                    throw sce;
                }                
                catch (Exception e) {
                    throw new BCRuntimeException(
                            "Unable to lock operation store for updating: "
                                    + e.getMessage());
                }
            }
        
        }        
    }

    protected void receiveFileResources(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
        if (xpath.matches("/BC/ProtocolInterfaces/LOXSI")) {
            if ("FileResources".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_FILES;
                return;
            }
        }
        if (!isContext(CONTEXT_FILES))
            return;
        // Each new file element first commits whatever the previous element left pending. A GUID
        // already in the catalog is not added again, and because commit has cleared mFh, the
        // Property particles that follow are then dropped.
        if (xpath.matches("//XSI") && "UploadedFile".equals(pp.getAttribute("_type"))) {
            commit();
            String guid = pp.getAttribute("_id");
            if (guid == null)
                return;
            if (this.mCat.getUploadedFileByGUID(guid) == null) {
                OmUploadedFile uf = (OmUploadedFile) this.mCat
                        .addUploadedFile();
                // Boolean.valueOf gives false for anything but true (ignoring case), including a
                // missing attribute.
                boolean isref =
                        Boolean.valueOf(pp.getAttribute("isref"))
                                .booleanValue();
                uf.setReference(isref);
                uf.setUrl(pp.getAttribute("url"));
                uf.setGUID(guid);
                this.mFh = new FileHolder(uf);
            }
        } // start of Property
        else if (xpath.matches("//propertyListDefinition/Property")) {
            // Properties only accumulate in the holder; the file content is decoded when the
            // holder is committed.
            String key = pp.getAttribute("_id");
            String val = pp.getAttribute("value");
            if (this.mFh != null)
                mFh.addAttribute(key, val);
        }
    }

    protected void receiveNodes(ProcessedParticle pp, ObjectLocator xpath,
            IContextHolder context, ObjectIX obi) {
        if (xpath.matches("/BC/ProtocolInterfaces/LOXSI")) {
            if ("nodes".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_NODES;
                return;
            }
        }
        if (!isContext(CONTEXT_NODES))
            return;
        // Index 1 of the tokenised path names the branch, and indexes from 2 name nested
        // directories. The branch comes from mBranches, or else the stored branch is locked for
        // editing, or else a new branch is added.
        if (xpath.matches("//XSI")) {
            commit();
            String id = pp.getAttribute("_id");
            String desc = pp.getAttribute("description");
            // Only the exact text true marks a node editable.
            boolean editable = "true".equals(pp.getAttribute("_editable"));
            String[] tks = OmUtil.tokenizePath(id);
            OmInterfaceComponent ic = null;
            OmInterfaceDir dir = null;
            OmInterfaceDir bra = null;
            String bn = null;
            if (tks.length > 1) {
                if ((bra = (OmInterfaceDir) this.mBranches
                        .get(bn = tks[1])) == null) {
                    bra = (OmInterfaceDir) mOS.lockForEdit(
                            mOS.getInterfaceBranch(this.mStd, bn));
                    if (bra == null) {
                        bra = (OmInterfaceDir) mOS.addInterfaceBranch(
                                this.mStd, tks[1]);
                    }
                }
                this.mBranches.put(tks[1], bra);
                // A path of exactly two tokens denotes the branch itself, which takes this
                // element's editable flag and description and becomes the property target.
                if (tks.length < 3) {
                    bra.setEditable(editable);
                    bra.setDescription(desc);
                    mNh = new NodeHolder(bra);
                    return;
                }
            }
            // Reached with a null branch only when the path has at most one token, in which case
            // bn is also null in the message.
            if (bra == null) {
                throw new SmartMigrationException(
                        "Cannot find or create branch: " + bn);
            }
            dir = bra;
            // Missing directories are created with this element's flag and description;
            // directories that already exist keep theirs. For four tokens, tks[2] is found or
            // added under the branch and tks[3] under that, and the deepest becomes the property
            // target.
            for (int i = 2; i < tks.length; i++) {
                ic = (OmInterfaceComponent) dir.getDirByName(tks[i]);
                if (ic == null) {
                    OmInterfaceDir d = (OmInterfaceDir) dir
                            .addDir(tks[i]);
                    d.setEditable(editable);
                    d.setDescription(desc);
                    ic = d;
                }
                dir = (OmInterfaceDir) ic;
            } //end of for loop
            
            if (dir != null)
                mNh = new NodeHolder(dir);
        } // start of Property
        else if (xpath.matches("//propertyListDefinition/Property")) {
            // Properties are buffered in the holder and written to the component's fragment by
            // commit.
            if (this.mNh != null) {
                mNh.addProperty(makeProperty(pp));
            }
        }
    }

    protected void receiveTransaction(ProcessedParticle pp,
            ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
        if (xpath.matches("/BC/ProtocolInterfaces/LOXSI")) {
            if ("transactions".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_TXNS;
                return;
            }
        }
        if (!isContext(CONTEXT_TXNS) && !isContext(CONTEXT_ACTIONS))
            return;
        if (xpath.matches("//ProtocolInterfaces/LOXSI/XSI")) {
            this.mCtx = CONTEXT_TXNS;
            commit();
            String id = pp.getAttribute("_id");
            String type = pp.getAttribute("_type");
            String desc = pp.getAttribute("description");
            boolean editable = "true".equals(pp.getAttribute("_editable"));
            // The transaction type is looked up by the element's _type in the grammar chosen by
            // startImport; fmtICParentPath adjusts the tokens in place before they are walked.
            ITransactionTypesGroupMeta m = this.mGrm
                    .getTransactionTypesMeta();
            OmTransactionType t = (OmTransactionType) m
                    .getTransactionByName(type);
            String[] tks = OmUtil.tokenizePath(id);
            OmUtil.fmtICParentPath(tks);
            OmInterfaceDir dir = null;
            String bn = null;
            OmInterfaceDir bra = null;
            OmInterfaceComponent ic = null;
            OmOperationInfo opi = null;
            // Unlike a node, a transaction never creates its branch. The nodes section must
            // already have put it in mBranches earlier in the same import, or the import fails.
            if (tks.length > 1) {
                bra = (OmInterfaceDir) this.mBranches
                        .get(bn = tks[1]);
            }
            if (bra == null) {
                throw new SmartMigrationException("Cannot find branch: "
                        + bn);
            }
            // A path naming only the branch creates no operation.
            if (tks.length < 3)
                return;
            dir = bra;
            // Descends through non-leaf directories by name. Once a directory is a leaf, or a name
            // does not resolve to a directory, that token is used as the operation name.
            for (int i = 2; i < tks.length; i++) {
                if (!dir.isLeaf()) {
                    ic = (OmInterfaceComponent) dir
                            .getDirByName(tks[i]);
                    if (ic instanceof OmInterfaceDir) {
                        dir = (OmInterfaceDir) ic;
                        continue;
                    } else {
                        // A missing intermediate directory fails the import, except for one
                        // standard. There, exports older than version 5.2 get the operation placed
                        // under an Empty directory created on demand. The version test compares
                        // strings character by character, so "4.9" counts as older and "5.2" does
                        // not.
                        if(!mStd.equals("EZComm"))
                            throw new BCImportExportException("Cannot find Interface Dir: "+tks[i]);
                        else {
                            if(obi.getReport("EZComm").getExpVersion().compareTo("5.2")<0) {
                                String newdirname = "Empty";
                                OmInterfaceDir newdir;
                                if((newdir=(OmInterfaceDir)dir.getDirByName(newdirname))==null) {
                                    dir = (OmInterfaceDir)dir.addDir(newdirname);
                                    dir.setEditable(editable);
                                    dir.setDescription("Auto-created Directory for Legacy Import"); 
                                }
                                else
                                    dir=newdir;
                            }
                        }                                                                      
                    }
                }
                ic = (OmInterfaceComponent) dir
                        .getOperationByName(tks[i]);
                // An existing operation is left untouched. With no holder set, its properties and
                // actions in the document are ignored.
                if (ic != null)
                    return;
                opi = (OmOperationInfo) dir.addOperation(t,
                        tks[i]);
                opi.setEditable(editable);
                opi.setDescription(desc);                
                // The new operation becomes the target both for its properties and for
                // receiveActions.
                mNh = new NodeHolder(opi);
            }
        } // start of Property
        else if (xpath
                .matches("//ProtocolInterfaces/LOXSI/XSI/propertyListDefinition/Property")) {
            if (this.mNh != null) {
                mNh.addProperty(makeProperty(pp));
            }
        }
    }
    
    /**
     * Adds a role named by the role property's value when that value is non-blank and not already
     * in the catalog. The service is set only on a newly added role and only when its value is
     * non-empty. Any failure is rethrown as a runtime error.
     */
    private void maybeAddOneRole(IRoleCatalog cat, Property role, Property svc) {
        try {
            if (role != null) {
                String v = MiscUtil.nullToBlank(role.getValue("value"));
                if (!"".equals(v)) {
                    if ((cat.getRoleByName(v) == null)) {
                        IRole r = cat.addRole(v);
                        if (svc != null) {
                            v = MiscUtil.nullToBlank(svc.getValue("value"));
                            if (StringUtils.isNotEmpty(v))
                                r.setService(v);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new BCRuntimeException("Unable to create role: " + e.getMessage());
        }
    }

    /**
     * Picks the from and to role and service properties out of a committed node's property map by
     * key, then tries each role with its matching service. Missing keys leave nulls, which
     * maybeAddOneRole skips.
     */
    private void maybeCreateRoles(Map m) {
        IRoleCatalog cat = this.mPS.getRoleCatalog();
        Property fromSvc, toSvc, fromRole, toRole;
        toRole = null;
        fromRole = null;
        toSvc = null;
        fromSvc = null;
        Iterator it = m.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if ("fromService".equals(key))
                fromSvc = (Property) m.get(key);
            if ("toService".equals(key))
                toSvc = (Property) m.get(key);
            if ("fromRole".equals(key))
                fromRole = (Property) m.get(key);
            if ("toRole".equals(key))
                toRole = (Property) m.get(key);
        }

        maybeAddOneRole(cat, fromRole, fromSvc);
        maybeAddOneRole(cat, toRole, toSvc);
    }

    /**
     * Actions are applied only while an operation holder is pending, so the actions of an
     * operation that already existed are skipped.
     */
    protected void receiveActions(ProcessedParticle pp, ObjectLocator xpath,
            IContextHolder context, ObjectIX obi) {
        if (xpath.matches("/BC/ProtocolInterfaces/LOXSI/XSI/LOXSI")) {
            if ("actions".equals(pp.getAttribute("_id"))) {
                this.mCtx = CONTEXT_ACTIONS;
                return;
            }
        }
        if (!isContext(CONTEXT_ACTIONS))
            return;
        if (mNh == null)
            return;
        if (xpath.matches("//ProtocolInterfaces/LOXSI/XSI/LOXSI/XSI")) {
            String id = pp.getAttribute("_id");
            String type = pp.getAttribute("_type");
            String desc = pp.getAttribute("description");
            // The operation must already carry an action of this type. The element renames that
            // action's code and sets its description rather than adding an action.
            OmOperationInfo opi = (OmOperationInfo) mNh.getIc();
            this.mAi = (OmActionInfo) opi.getActionByType(type);
            mAi.renameActionCode(id);
            mAi.setDescription(desc);
        } else if (xpath
                .matches("//ProtocolInterfaces/LOXSI/XSI/LOXSI/XSI/propertyListDefinition/Property")) {
            // Action property values go straight to the action, unlike node properties, which wait
            // for commit.
            Property p = makeProperty(pp);
            mAi.setValue(p.getId(), buildValue(p));
        }
    }

    /**
     * Copies the three attributes an import needs into a Property. Absent attributes are stored as
     * null, so buildValue falls back to value when _xptr is missing.
     */
    private Property makeProperty(
            ProcessedParticle pp) {
        Property p = new Property();
        p.addValues("_id", pp.getAttribute("_id"));
        p.addValues("value", pp.getAttribute("value"));
        p.addValues("_xptr", pp.getAttribute("_xptr"));
        return p;
    }

    /**
     * Template resource that drives the particle sequence in both directions.
     */
    public String getMetaReference() {
        return "com/tibco/ax/fw/impl/resource/stub.interfaces.xml";
    }

    public String getRoot() {
        return null;
    }

    public String getID() {
        return "Interface 0";
    }

    public String getDescription() {
        return "";
    }

    public ClassLoader getClassLoader() {
        return null;
    }

    public java.io.OutputStream sendImportResultsTo() {
        return null;
    }

    /**
     * Commits the last pending holder, applies all changes to the repository and releases its
     * locked items, logs, then drops every reference; the collections are null afterwards.
     */
    public void completedComponentImport(ObjectIX obj) {
        commit();
        mRepo.apply(true);
        mRepo.unlockItems();
        String msg = "Committed interface data...";
        mTrace.debug(msg);
        mLogger.addLog(msg);        
        mRepo = null;
        mOS = null;
        mPS = null;
        mCat = null;
        mPI = null;
        mGrm = null;
        mComp = null;
        if (mFiles != null)
            mFiles.clear();
        mFiles = null;
        if (mNodes != null)
            this.mNodes.clear();
        mNodes = null;
        if (mTxns != null)
            mTxns.clear();
        mTxns = null;
        mLogger = null;
        if (mBranches != null)
            mBranches.clear();
        mBranches = null;
        mFh = null;
        mNh = null;
        mAi = null;
        mTrace = null;
        mLogger = null;
    }

    /**
     * Export writes nothing to the repository, so only references are released.
     */
    public void completedComponentExport(ObjectIX obj) {
        mRepo = null;
        mOS = null;
        mPS = null;
        mCat = null;
        mPI = null;
        mGrm = null;
        mComp = null;
        if (mFiles != null)
            mFiles.clear();
        mFiles = null;
        if (mNodes != null)
            this.mNodes.clear();
        mNodes = null;
        if (mTxns != null)
            mTxns.clear();
        mTxns = null;
        mLogger = null;
        if (mBranches != null)
            mBranches.clear();
        mBranches = null;
        mFh = null;
        mNh = null;
        mAi = null;
        mTrace = null;
        mLogger = null;
    }

    /**
     * Delta advisories are handled as ordinary import particles; the delta exception itself is not
     * inspected.
     */
    public void handleDeltaAdvisory(ProcessedParticle pp,
            ObjectLocator location, IContextHolder context,
            ObjectIX objectInfo, MetaDeltaException mde) {

        receivedObjectProperty(pp, location, context, objectInfo);

    }

    /**
     * Must run before import or export: init, startImport, receiveNodes, maybeCreateRoles and
     * buildValue read the operation store, profile store and file catalog set here.
     */
    public void setRepoHandler(IRepository repo) {
        this.mRepo = repo;
        mOS = repo.getOperationStore();
        this.mPS = repo.getPProfileStore();
        mCat = (OmUploadedFileCatalog) repo.getCommonStore()
                .getUploadedFileCatalog();
    }

    /**
     * Fails when init found no component for the path. For a non-root component, its parent
     * components are emitted first, taken from the end of the returned array to its start, and
     * then the walk below the component runs.
     */
    private void collect() {
        if (mComp == null)
            throw new SmartMigrationException("Unknown interface path: " + mPath);
        if (!mComp.isRoot()) {
            IInterfaceComponent[] ps = mComp.getParentInterfaceComponents();
            int len = ps.length;
            for (int i = len - 1; i >= 0; i--) {
                OmInterfaceComponent ic = (OmInterfaceComponent) ps[i];
                mFiles.putAll(ic.scanForUploadedFiles());
                this.mNodes.add(ic);
            }
        }
        walkDown();
    }

    private void walkDown() {
        if (mComp instanceof OmInterfaceDir)
            writeOneDir((OmInterfaceDir) mComp);
        else if (mComp instanceof OmOperationInfo)
            writeOneInfo((OmOperationInfo) mComp);
    }

    /**
     * Records the directory, unless it is the root, together with its files, then recurses. A leaf
     * directory is walked only through its operations, and a non-leaf directory only through its
     * subdirectories.
     */
    private void writeOneDir(OmInterfaceDir dir) {
        if (!dir.isRoot()) {
            mFiles.putAll(dir.scanForUploadedFiles());
            this.mNodes.add(dir);
        }
        Iterator it;
        if (dir.isLeaf()) {
            it = dir.getOperations().values().iterator();
        } else {
            it = dir.getDirs().values().iterator();
        }
        while (it.hasNext()) {
            OmInterfaceComponent c = (OmInterfaceComponent) it.next();
            if (c instanceof OmInterfaceDir)
                writeOneDir((OmInterfaceDir) c);
            else if (c instanceof OmOperationInfo)
                writeOneInfo((OmOperationInfo) c);
        }
    }

    /**
     * Operations contribute their files and are emitted as transactions.
     */
    private void writeOneInfo(OmOperationInfo info) {
        mFiles.putAll(info.scanForUploadedFiles());
        this.mTxns.add(info);
    }

    /**
     * Compares the current section by value; a null context matches nothing.
     */
    private boolean isContext(String ref) {
        return this.mCtx != null && ref.equals(mCtx.toString());
    }

    /**
     * Flushes pending import state. It loads file content, copies buffered properties onto the
     * component's fragment, and for one standard creates any roles those properties name. It runs
     * when the next file, node or transaction element starts and on completion, and clears each
     * holder so it is written at most once.
     */
    private void commit() {
        if (this.mFh != null) {
            mFh.load();
            mFh = null;
        }
        if (this.mNh != null) {
            OmInterfaceComponent ic = mNh.getIc();
            Iterator it = mNh.getProperties().values().iterator();
            while (it.hasNext()) {
                Property p = (Property) it.next();
                ic.getFrag().setValue(p.getId(), buildValue(p));
            }
            if ("RosettaNet".equals(mStd)) {
                 this.maybeCreateRoles(mNh.getProperties());
            }
            mNh = null;
            mAi = null;
        }
    }

    /**
     * A file pointer wins over a plain value. When _xptr is present it is looked up as a GUID in
     * the uploaded-file catalog, which yields null if no such file is there.
     */
    private Object buildValue(Property p) {
        String xptr = p.getValue("_xptr");
        Object val;
        if (xptr != null)
            val = mCat.getUploadedFileByGUID(xptr);
        else
            val = p.getValue("value");
        return val;
    }

    /**
     * Buffers the property values of one imported file until commit.
     */
    private class FileHolder {
        private OmUploadedFile uf;

        private Map atts = new HashMap();

        FileHolder(OmUploadedFile f) {
            uf = f;
        }

        void addAttribute(String name, Object value) {
            atts.put(name, value);
        }

        Object getAttribute(String name) {
            return atts.get(name);
        }

        /**
         * Only a non-reference file marked with Content-Type file gets content, decoded from the
         * compressed base64 text in Content. Otherwise the entry keeps just the url, GUID and
         * reference flag set when it was created.
         */
        public void load() {
            if (!uf.isReference()
                    && "file".equals(atts.get("Content-Type")))
                uf.setContent(CompressionUtil
                        .fromCompressedBase64((String) atts.get("Content")));
        }

    }

    /**
     * Pairs an imported directory or operation with its buffered properties, keyed by property
     * _id, so a repeated id keeps the last value.
     */
    private class NodeHolder {
        private Map attNames = new HashMap();

        private OmInterfaceComponent ic;

        private NodeHolder(IInterfaceComponent c) {
            ic = (OmInterfaceComponent) c;
        }

        private OmInterfaceComponent getIc() {
            return ic;
        }

        private void addProperty(Property p) {
            attNames.put(p.getId(), p);
        }

        private Map getProperties() {
            return attNames;
        }

        @SuppressWarnings("unused")
        private Property getProperty(String name) {
            return (Property) attNames.get(name);
        }

    }

    /**
     * Attribute name to string value for one imported property particle, holding _id, value and
     * _xptr.
     */
    private class Property {
        private Map values = new HashMap();

        private String getId() {
            return (String) values.get("_id");
        }

        private void addValues(String name, String value) {
            values.put(name, value);
        }

        private Map getValues() {
            return values;
        }

        private String getValue(String name) {
            return (String) values.get(name);
        }

    }

    /**
     * A logger is needed on both paths, since startExport, startImport and
     * completedComponentImport write to it.
     */
    public void setLogger(Logger logger)
    {
        mLogger = logger;
    }

    public void testPluginDeltaTolerance( List list )
            throws B2BException
        {
        }
}
