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

/**
 * Bootstrap handler: it creates the real component handler on the first receivedObjectProperty
 * call and forwards to it. The export-side methods do nothing.
 */
public class DefaultImporter implements IMigrateable {

	private ClassLoader loader;
	private IMigrateable handler;
	private Logger mLogger;
	private IRepository repo;

	private DefaultImporter() {
	}

	public DefaultImporter(IRepository r, ClassLoader cl, Logger logger) {
		// A null loader falls back to the loader of this class.
		loader = (cl == null ? getClass().getClassLoader() : cl);
		repo = r;
		mLogger = logger;
	}

	public void provideObjectProperty(ProcessedParticle part,
			ObjectLocator location, IContextHolder context) {
	}

	/**
	 * 
	 * Called during the repository overall import handling upon encountering a
	 * component reference. Dispatches the notification to the actual component
	 * handler.
	 * 
	 * Raises a runtime exception in the case the handler is unavailable.
	 * 
	 */
	public void receivedObjectProperty(final ProcessedParticle pp,
			ObjectLocator xpath, IContextHolder context, ObjectIX obi) {
		// The handler is created once and reused for every later call, whatever exporter the next
		// ObjectIX names.
		try {
			//find out or create import handler
			if (handler == null) {
				//load handler class
				Class importer = null;
				//is handler in plugin, so use plugin's classloader to find and load the handler
				IPluginInfo pi = null;
				if ((pi = obi.getPluginInfo()) != null) {
					// The registry is reached through reflection with the configured loader, so
					// there is no compile-time dependency on it.
					Method getRegistry = Class.forName("com.tibco.ax.gui.bcwebadmin.consoles.common.BCRegistry", true, loader).getDeclaredMethod("getRegistry");
					Object registry = getRegistry.invoke(null);
					Method loadClass = Class.forName("com.tibco.ax.gui.bcwebadmin.consoles.common.BCRegistry", true, loader).getDeclaredMethod("loadClass", new Class[] { String.class, String.class, boolean.class, boolean.class });
					importer = (Class) loadClass.invoke(registry, pi.getName(), obi.getExporter(), true, false);
				}
				//not a plugin, use standard classloader (might fail of course as well)
				importer = (importer != null ? importer : Class.forName(obi
						.getExporter(), true, loader));
				//find constructor
				Constructor c = importer.getConstructor(mLogger.getClass());
				//create handler
				IMigrateable h = (IMigrateable) c.newInstance(mLogger);
				//inject repository handle
				if (repo == null)
					throw new Exception("Repository handle must be preset.");
				// The handler class needs a public constructor taking exactly the runtime class of
				// the logger. The repository check comes only after the handler is constructed.
				h.setRepoHandler(repo);
				//do plugin delta handling
				h.testPluginDeltaTolerance(obi.getPluginDeltas());
				// kept only once set up, so a failed setup is tried again on the next call
				handler = h;
			}
			//just forward to handler
			handler.receivedObjectProperty(pp, xpath, context, obi);

		} catch (ReplaceHandlerException rhe) {
			// Rethrown unchanged so callers can react to it, instead of having it wrapped by the
			// catch-all below.
			throw rhe;
		} catch (SkipComponentException sce) {
		    throw sce;
		} catch (ClassNotFoundException cne) {
			throw new SmartMigrationException(
					"Import handler is not available: " + obi.getExporter(),
					cne);
		} catch (Throwable e) {
		       // Shortens the exporter to its simple class name for the message. If that fails,
		       // for example on a null exporter, the name is kept as it is.
		       String exp = obi.getExporter();
	            try{
	                exp = exp.substring(exp.lastIndexOf(".") + 1);
	            }
	            catch(Exception r){}
			throw new SmartMigrationException("Component import handler ["+exp+"] reported error: "
					+ e.getMessage(), e);
		}
	}

	public String getMetaReference() {
		return null;
	}

	public String getRoot() {
		return null;
	}

	public String getID() {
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

	/**
	 * Valid only after receivedObjectProperty has created the handler.
	 */
	public void completedComponentImport(ObjectIX obj) {
		handler.completedComponentImport(obj);
	}

	public void completedComponentExport(ObjectIX obj) {
		handler.completedComponentExport(obj);
	}

	public void handleDeltaAdvisory(ProcessedParticle pp,
			ObjectLocator xpath, IContextHolder context, ObjectIX obi,
			MetaDeltaException mde) {
		handler.handleDeltaAdvisory(pp, xpath, context, obi, mde);
	}
	
	public void setRepoHandler(IRepository r) {
	}

    public Vector getLogger()
    {
       return null;
    }

    @Override
    public void setLogger(Logger logger)
    {
    }

    @Override
    public void testPluginDeltaTolerance(List list) throws B2BException
    {
        Utils.testPluginDeltaList(list);
    }

}
