package com.tibco.plugin.ax.client;

/** Schema information of an operation parameter.
 */
public interface BCParamInfo
{
	/** Gets the root element of the schema for the parameter wrapped by this BCParamInfo instance.
	 * @return String the root element of the schema instance uniquely qualified by namespace.
	 */
	String getRootElement();

	/** Gets the validation type of the schema for the parameter.
	 * @return String validation type of the schema instance.
	 */
	String getValidationType();
	
	/** Gets the resolved schema's URI for the parameter.
	 * @return String URI of the schema for this parameter.
	 */
	String getSchemaURI();

	/** Gets the closure of the schema for this parameter.
	 * @return byte[] closure of the schema document for the parameter.
	 */
	byte[] getSchemaClosure() throws Exception;
	
	/** Indicates whether the returned schema closure byte array is compressed or not.  
	 * @return boolean - true means that the schema closure is compressed, false means not.
	 */
	boolean isCompressed();
}
