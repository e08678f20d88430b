package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.cfgix.VersionReport;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class implements utility methods for Smart migration 
 *
 */
public class SmartMigUtils implements BCConstants {

	/*************************************************************************
	 * Smart Migration method																									 *
	 ************************************************************************/	

	/**
	 * Return the {@link IMigrationController} instance for this plugin
	 * 
	 * @param pi		The plugin information
	 * @return	The IMigrationController instance
	 * @exception SmartMigrationException
	 */
	@SuppressWarnings("unchecked")
	public static IMigrationController getMigrationController(IPluginInfo pi) throws SmartMigrationException {
		IPropertyDefinition controller = pi==null?null:(IPropertyDefinition)pi.getProtocolProperties().getProperties().get("plugin.migration.controller.class");
        String impl = controller==null?null:(String) controller.getDefaultValue();
        
        if (impl==null ||"".equals(impl.trim()))
        {
        	return null;
        }
        
        try 
        {
        	Object loaded=null;
        	
        	try
        	{
        		loaded = Class.forName(impl, true, pi.getClass().getClassLoader()).newInstance();
        	}
        	catch ( ClassNotFoundException  e)
        	{
        		// class not found with the plugin loader, try the registry loader below
        	}

        	if (loaded == null)
        	{
            	Method getRegistry = Class.forName("com.tibco.ax.gui.bcwebadmin.consoles.common.BCRegistry", true, pi.getClass().getClassLoader()).getDeclaredMethod("getRegistry");
            	Object registry = getRegistry.invoke(null);
            	Method loadClass = Class.forName("com.tibco.ax.gui.bcwebadmin.consoles.common.BCRegistry", true, pi.getClass().getClassLoader()).getDeclaredMethod("loadClass", new Class[] { String.class, String.class, boolean.class, boolean.class});
            	Object cls = loadClass.invoke(registry, new Object[] { pi.getName(), impl, false, false });
            	loaded = cls instanceof Class ? ((Class) cls).newInstance() : cls;
        	}
        	if (loaded != null && loaded instanceof IMigrationController == false)
        	{
        		throw new SmartMigrationException("Failed to locate plugin migrator: " + impl);
        	}
        	if (loaded != null)
        		return (IMigrationController)loaded;
        	// nothing loaded so far, try the plugin class loader once more
        	Class importer = Class.forName(impl, true, pi.getClass().getClassLoader());
        	return (IMigrationController) importer.newInstance();

        } 
        catch (Exception e) {
			throw new SmartMigrationException("Failed to locate plugin migrator: " + impl, e);
		}
    }
	
	/**
	 * Return the interface handler method for that protocol
	 * @param pi	The plugin information
	 * @param protocol	The protocol we want to get the handler
	 * @param obi		The ObjectIX object
	 * @return	The interface handler for that protocol
	 * @throws Exception in case of error
	 */
	public static String getInterfaceHandlerForProtocol(IPluginInfo pi , String protocol, ObjectIX obi) throws Exception {
		IMigrationController mc = SmartMigUtils.getMigrationController(pi);
		if (mc==null)
			return null;
		String intfHndl = mc.getInterfaceHandler(protocol, obi.getReport(protocol).getExpVersion(), obi.getReport(protocol).getImpVersion());
		if (intfHndl==null) {
			throw new Exception("Undefined custom interface handler");
		} else {
			return intfHndl;
		}
	}

	/**
	 * Return the version report
	 * @param pi		The pluginInfo object
	 * @param obi		The ObjectIX 
	 * @return		The version report
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, VersionReport> getVersionReports(IPluginInfo pi, ObjectIX obi) {
	       Map<String, VersionReport> m = new HashMap<String, VersionReport>();
	       
	       Set s = pi.getGrammars().keySet();
	       Iterator i = s.iterator();
	       while (i.hasNext()) {
	         VersionReport vr = obi.getReport((String)i.next());
	         if (vr!=null) {
	           m.put(vr.getProtocol(), vr);
	         }
	       }
	       
	       return m;		
	}	
	
}
