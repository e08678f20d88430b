package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;

import java.io.OutputStream;
import java.util.List;

/**
 * Interface to be implemented on exportable components within BusinessConnect.
 * 
 * 
 */
public interface IMigrateable {
	
	/**
	 * Is used to provide values for configuration elements and attributes the
	 * component is responsible for. Called during BC Server export of the
	 * configuration.
	 * 
	 * @param part
	 *            the representation of the configuration element
	 * @param xpath
	 *            - object location object for the particle context
	 * 
	 */
	void provideObjectProperty(ProcessedParticle part, ObjectLocator xpath,
			IContextHolder context);

	/**
	 * The component receives value configuration for the element or attribute.
	 * Will be called during BC Server import of the configuration in the case
	 * no <code>MetaDeltaException</code> was thrown during analysis of the
	 * schema.
	 * 
	 * @param xpath
	 *            - object location object for the particle context
	 * @param part
	 *            the representation of the configuration element
	 */
	void receivedObjectProperty(ProcessedParticle part,
			ObjectLocator xpath, IContextHolder context, ObjectIX obi);

	/**
	 * The component is responsible for reference representation within the
	 * exported configuration.
	 * <p>
	 * Should return the MetaReference for the component.
	 * <p>
	 * Should be called by BC Server when exporting to the configuration file.
	 * 
	 * 
	 * @return the unique meta reference string passed to the component
	 */
	String getMetaReference();

	/**
	 * The component is responsible for setting the root element name within the
	 * exported configuration. May return <code>null</code> explicitly requiring
	 * the creation of a BC-property container.
	 * 
	 * @return root element name for exported result component configuration
	 */
	String getRoot();

	/**
	 * Provides the component ID for more specific message tracing.
	 * 
	 * @return the component ID string passed to the component
	 */
	String getID();

	/**
	 * Provides the component description for more specific message tracing.
	 * 
	 * @return the component description string passed to the component
	 */
	String getDescription();

	/**
	 * Provides access to the classloader to be used for all plug-in resolution
	 * operations, in case the component should/needs work on its specific
	 * version of plug-ins. If the component is not interested in own
	 * classloader, the return value should be <code>null</code>.
	 * 
	 * @return class loader instance
	 */
	ClassLoader getClassLoader();

	/**
	 * Supplies the stream to send the results of the import operation to. If
	 * <code>MigrationLog</code> should report to stdout, the value
	 * <code>null</code> should be returned.
	 * 
	 * @return output stream for results of import operations
	 */
	OutputStream sendImportResultsTo();

	/**
	 * Callback implemented to allow component handler to send results of import
	 * operations.
	 */
	void completedComponentImport(ObjectIX obi);

	/**
	 * Callback implemented to allow component handler to send results of export
	 * operations.
	 */
	void completedComponentExport(ObjectIX obi);

	/**
	 * Advise that component received a meta delta throughout 
	 * the context processing. If the component supports meta delta handling, 
	 * it has the option now to do migration of the actually received value of 
	 * the field. This method will not know too much about the component, but 
	 * only what context the config object (particle) is in. If explicitly thrown
	 * <code>ReplaceHandlerException</code>, obi will be replaced by the 
	 * exception's target and handling is continued as if the path has been
	 * part of the received IX transfer from the start. If no exception is thrown
	 * the outcome will simply be considered handled.
	 * 
	 * @param part
	 * @param xpath
	 * @param context
	 * @param obi
	 * @param mde
	 */
	void handleDeltaAdvisory(ProcessedParticle part, ObjectLocator xpath, IContextHolder context, ObjectIX obi, MetaDeltaException mde);

	/**
	 * Callback implemented to supply the just-in-time object handler with the
	 * repository handle. The repository will normally not have components
	 * available at this time.
	 */
	void setRepoHandler(IRepository r);

	/**
	 * When automatically creating components from plugin ObjectIX signal
	 * migration and logging facility via this method.
	 * 
	 */
	void setLogger(Logger logger);
	
	/**
	 * 
	 * During the import process, component handlers must make a determination
	 * for every plugin associated with it, whether the plugin modification made
	 * after the export are considered tolerant. This method is intended to be
	 * implemented to supply such testing facility.
	 * 
     * @throws B2BException 
	 */
	void testPluginDeltaTolerance(List list) throws B2BException;

}
