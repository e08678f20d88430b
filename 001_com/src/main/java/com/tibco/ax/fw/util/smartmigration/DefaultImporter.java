/*
 * Stands in for the real import handler and builds it on the first receivedObjectProperty call.
 * The handler class is named by obi.getExporter(): when plugin info is present it is loaded
 * through a registry class found by reflection, otherwise, or when that lookup yields null, with
 * Class.forName on the chosen class loader. The handler is built with the logger, given the
 * repository and checked against the plugin deltas before it is kept. Later calls, and the
 * completed-import, completed-export and delta-advisory callbacks, are forwarded to that stored
 * handler, so receivedObjectProperty must have succeeded once before those callbacks are used.
 */
package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.cfgix.Utils;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

public class DefaultImporter implements IMigrateable {

    private ClassLoader loader;
    private IMigrateable handler;
    private Logger mLogger;
    private IRepository repo;

    private DefaultImporter() {
        super();
    }

    public DefaultImporter(IRepository r, ClassLoader cl, Logger logger) {
        super();
        // A null class loader falls back to the one that loaded this class; both reflective
        // lookups use it.
        loader = (cl == null ? getClass().getClassLoader() : cl);
        repo = r;
        // The logger must be non-null, because its runtime class picks the handler constructor.
        mLogger = logger;
    }

    public void provideObjectProperty(ProcessedParticle part, ObjectLocator location, IContextHolder context) {
    }

    @SuppressWarnings("unchecked")
    public void receivedObjectProperty(ProcessedParticle pp,
                                       ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
        try {
            if (handler == null) {
                Class importer = null;
                IPluginInfo pi = null;

                Object registry;
                Method loadClass;
                // The registry is fetched through its static getRegistry method, then loadClass is
                // called with the plugin name, the exporter class name, true and false.
                if ((pi = obi.getPluginInfo()) != null) {
                    Method getRegistry = Class.forName("com.tibco.ax.gui.bcwebadmin.consoles.common.BCRegistry", true, loader).getDeclaredMethod("getRegistry");
                    registry = getRegistry.invoke(null, new Object[]{});
                    loadClass = Class.forName("com.tibco.ax.gui.bcwebadmin.consoles.common.BCRegistry", true, loader).getDeclaredMethod("loadClass", new Class[]{String.class, String.class, boolean.class, boolean.class});
                    importer = (Class) loadClass.invoke(registry, new Object[]{pi.getName(), obi.getExporter(), true, false});
                }
                importer = (importer != null ? importer : Class.forName(obi.getExporter(), true, loader));
                // getConstructor matches parameter types exactly, so the handler needs a public
                // constructor whose one parameter is the logger's runtime class, not a supertype
                // of it.
                Constructor c = importer.getConstructor(new Class[]{mLogger.getClass()});
                IMigrateable h = (IMigrateable) c.newInstance(new Object[]{mLogger});
                // The repository is checked only after the handler is built; the failure reaches
                // the caller through the Throwable branch below.
                if (repo == null) throw new Exception("Repository handle must be preset.");
                h.setRepoHandler(repo);
                h.testPluginDeltaTolerance(obi.getPluginDeltas());
                // kept only once set up, so a failed setup is tried again on the next call
                handler = h;
            }
            handler.receivedObjectProperty(pp, xpath, context, obi);

        } catch (ReplaceHandlerException rhe) {
            throw rhe; // let upstream deal with requested handler replacement
        } catch (SkipComponentException sce) {
            throw sce; // let upstream deal with delegated skip component request
        } catch (ClassNotFoundException cne) {
            // Raised when the exporter class cannot be found by Class.forName.
            throw new SmartMigrationException("Import handler is not available: " + obi.getExporter(), cne);
        } catch (Throwable e) {
            // Assume this is raised by invoked handler, so chain upstream
            String exp = obi.getExporter();
            // Cuts the name down to its simple class name, e.g. "a.b.XImporter" gives "XImporter";
            // a name without a dot stays whole, and a null name is kept as is.
            try {
                exp = exp.substring(exp.lastIndexOf(".") + 1);
            } catch (Exception e1) {
            }
            throw new SmartMigrationException("Component import handler [" + exp + "] reported error: " + e.getMessage(), e);
        }
    }

    public String getMetaReference() {
        return null;
    }

    public String getRoot() {
        return null;
    }

    public String getID() {
        // Fixed identifier; no handler is consulted.
        return "Bootstrap Loader";
    }

    public String getDescription() {
        return "";
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public OutputStream sendImportResultsTo() {
        return null;
    }

    public void completedComponentImport(ObjectIX obj) {
        // Forwarded with no null check, so the handler must already exist.
        handler.completedComponentImport(obj);

    }

    public void completedComponentExport(ObjectIX obj) {
        handler.completedComponentExport(obj);

    }

    public void handleDeltaAdvisory(ProcessedParticle pp,
                                    ObjectLocator xpath, IContextHolder context, ObjectIX obi, MetaDeltaException mde) {
        handler.handleDeltaAdvisory(pp, xpath, context, obi, mde);
    }

    /**
     * The repository comes only from the constructor; the argument here is ignored.
     */
    public void setRepoHandler(IRepository r) {
        // Handled in constructor
    }

    public Vector getLogger() {
        return null;
    }

    public void setLogger(Logger logger) {
    }

    public void testPluginDeltaTolerance(List list) throws B2BException {
        // Checked here directly rather than by the delegated handler.
        Utils.testPluginDeltaList(list);
    }
}
