package com.tibco.plugin.gateway;

import com.tibco.pe.errors.CommonCode;
import com.tibco.plugin.PluginException;
import com.tibco.xml.datamodel.XiNode;

/**	
 *	GatewayPluginException
 */

public class GatewayPluginException  extends PluginException 
{
	/**
	 * Add resource strings.
	 */
	static
	{
		// Runs once, when the class is initialized and before any constructor runs, so every
		// instance can resolve codes of the GATEWAYPLUGIN group from the plugin's message package.
		addResourceBundle(GatewayPluginConstants.GATEWAYPLUGIN_MSG_CODE,GatewayPluginConstants.GATEWAYPLUGIN_MSG_PACKAGE) ;
        // The COMMON group is registered as well, so the same exception type can also carry codes
        // from the common message package.
        addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);
	}

	/**
	 * 
	 * @param errorCode
	 */
	public GatewayPluginException(String errorCode)
	{
		// No message parameters are passed, so the message for this code is built from the code
		// alone.
		super(errorCode);
	}

	/**
	 * 
	 * @param cause
	 * @param errorCode
	 */
	public GatewayPluginException(Throwable cause, String errorCode)
	{
		super(cause, errorCode);
	}

	/**
	 * 
	 * @param cause
	 * @param errorCode
	 * @param param1
	 */
	public GatewayPluginException(Throwable cause, String errorCode, Object param1)
	{
		super(cause, errorCode, param1);
	}

	/**
	 * 
	 * @param cause
	 * @param errorCode
	 * @param param1
	 * @param param2
	 */
	public GatewayPluginException(Throwable cause, String errorCode, Object param1, Object param2)
	{
		super(cause, errorCode, param1,param2);
	}

	/**
	 * 
	 * 	@param cause
	 * 	@param errorCode
	 * 	@param param1
	 * 	@param param2
	 * 	@param param3
	 */
	public GatewayPluginException(Throwable cause, String errorCode, Object param1, Object param2, Object param3)
	{
		super(cause, errorCode, param1,param2,param3);
	}

	/**
	 * 
	 * @param data
	 * @param errorCode
	 * @param param1
	 * @param param2
	 * @param param3
	 */
	public GatewayPluginException(XiNode data, String errorCode, String param1, String param2, String param3)
	{
		// This is the only overload that takes an XiNode, and its message parameters are typed
		// String rather than Object.
		super(data, errorCode, param1,param2,param3);
	}

	/**
	 * 
	 * @param errorCode
	 * @param param1
	 */
	public GatewayPluginException(String errorCode, Object param1)
	{
		super(errorCode,param1);
	}

	/**
	 * 
	 * @param errorCode
	 * @param param1
	 * @param param2
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2)
	{
		super(errorCode,param1,param2);
	}

	/**
	 * 
	 * @param errorCode
	 * @param param1
	 * @param param2
	 * @param param3
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2, Object param3)
	{
		super(errorCode,param1,param2,param3);
	}
	
	/**
	 * 
	 * @param errorCode
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2, Object param3, Object param4)
	{
		super(errorCode,param1,param2,param3,param4);
	}


	/**
	 * 
	 * 	@param errorCode
	 * 	@param param1
	 * 	@param param2
	 * 	@param param3
	 * 	@param param4
	 * 	@param param5
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2,
					Object param3, Object param4, Object param5)
	{
		super(errorCode,param1,param2,param3,param4,param5);
	}


	/**
	 * 
	 * 	@param errorCode
	 * 	@param param1
	 * 	@param param2
	 * 	@param param3
	 * 	@param param4
	 * 	@param param5
	 * 	@param param6
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2,
					Object param3, Object param4, Object param5, Object param6)
	{
		super(errorCode,param1,param2,param3,param4,param5,param6);
	}

	/**
	 * 
	 * 	@param errorCode
	 * 	@param param1
	 * 	@param param2
	 * 	@param param3
	 * 	@param param4
	 * 	@param param5
	 * 	@param param6
	 * 	@param param7
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2,
					Object param3, Object param4, Object param5, Object param6, Object param7)
	{
		super(errorCode,param1,param2,param3,param4,param5,param6,param7);
	}

	/**
     * @param s
	 * @param params
	 */
	public GatewayPluginException(String s,
			Object[] params) {
		// An Object[] argument binds here rather than to (String, Object), and so does a literal
		// null second argument, because Java picks the more specific array overload. To pass one
		// array as a single parameter, cast it to (Object).
		super(s, params);
	}

	/**
	 * 
	 * 	@param errorCode
	 * 	@param param1
	 * 	@param param2
	 * 	@param param3
	 * 	@param param4
	 * 	@param param5
	 * 	@param param6
	 * 	@param param7
	 * 	@param param8
	 */
	public GatewayPluginException(String errorCode, Object param1, Object param2,
					Object param3, Object param4, Object param5, Object param6, Object param7, Object param8)
	{
		super(errorCode,param1,param2,param3,param4,param5,param6,param7,param8);
	}
}
