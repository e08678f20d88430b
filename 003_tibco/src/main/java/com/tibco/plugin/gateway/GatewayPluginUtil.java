package com.tibco.plugin.gateway;

import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.util.ResourceManager;

/**
 * Implementing the constants interface gives this class and any subclass unqualified access to the
 * names declared there.
 */
public class GatewayPluginUtil  implements GatewayPluginConstants {
    /**
     * For the debug versions of the code (DUBUG_TRACING_ON), this
     * utility method formats the debug printout.
     * <p>
     * @param clsName
     *        the name of the class that is doing the debugging.
     *
     * @param methodName
     *        the name of the method that is doing the debugging.
     *
     * @return a formatted string ready for debug output
     */
    static String buildTraceMsg(String clsName, String methodName) {
        return buildTraceMsg(clsName,methodName,null);
    }

    /**
     * For the debug versions of the code (DUBUG_TRACING_ON), this
     * utility method formats the debug printout.
     * <p>
     * @param clsName
     *        the name of the class that is doing the debugging.
     *
     * @param methodName
     *        the name of the method that is doing the debugging.
     *
     * @param arg 
     *        an internal arg string for extra debugging info to be output.
     *
     * @return a formatted string ready for debug output
     */
    static String buildTraceMsg(String clsName, String methodName, String arg) {
        if (arg == null) {
            // For example, ("Svc", "run") gives "In Svc.run() " with a trailing space, and adding
            // arg "x" gives "In Svc.run() : x".
            return new String("In " + clsName + "." + methodName + "() ");
        } else {
            return new String("In " + clsName + "." + methodName + "() : " + arg);
        }
    }
    
    public static String getPropertyDisplayName(String resourceType, String propertyName) {
		// For example, type "ae.activities.MsgFlowActivity" with property "name" gives the key
		// "ae.activities.MsgFlowActivity.name.property.display.name".
		String propAttribute = resourceType + "." + propertyName + ".property.display.name";
		String fieldPropDisplayName = ResourceManager.manager.getString(propAttribute);
		return fieldPropDisplayName;
    }
    
    public static ConfigError createEmptyFieldConfigError(String resourceType, String propertyName) {
    	String fieldPropDisplayName = getPropertyDisplayName(resourceType, propertyName);
    	// The error is given the display name looked up above, not the raw property name.
    	return ConfigErrorsHelper.createConfigError("BW-COMMON-100004", fieldPropDisplayName);
    }
}
