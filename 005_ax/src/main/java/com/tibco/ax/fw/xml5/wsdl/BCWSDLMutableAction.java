package com.tibco.ax.fw.xml5.wsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;

/**
 * This class encapsulates the action entity.
 *  
 *
 */
public class BCWSDLMutableAction {
	
	/** BCWSDL properties * */
	protected String	mActionName;
	protected boolean	mValidateMessage											= false;

	/**
	 * BCWSDLExporter reads these fields directly. Null or empty leaves the matching message part
	 * without an element.
	 */
	protected String	mHeaderSchemaRootName;
	protected String	mBodySchemaRootName;

	/**
	 * A null schema leaves the matching SOAP body or header without a namespace. A reference file
	 * is fetched by its URL, any other file by its OID.
	 */
	protected IUploadedFile	headerSchema;
	protected IUploadedFile	bodySchema;
	
	/** Sets the action name. * */
	public void setName(String name) {
		mActionName = name;
	}
	
	/** Gets the action name. * */
	public String getName() {
		return mActionName;
	}	
		
	/** Sets the 'header schema' root tag. * */
	public void setHeaderSchemaRootname(String rootname) {
		mHeaderSchemaRootName = rootname;
	}
	
	/** Sets the 'body schema' root tag. * */
	public void setBodySchemaRootname(String rootname) {
		mBodySchemaRootName = rootname;
	}

	/**
	 * @return headerSchema
	 */
	public IUploadedFile getHeaderSchema() {
		return headerSchema;
	}

	/**
	 * @param headerSchema
	 */
	public void setHeaderSchema(IUploadedFile headerSchema) {
		this.headerSchema = headerSchema;
	}

	/**
	 * @return bodySchema
	 */
	public IUploadedFile getBodySchema() {
		return bodySchema;
	}

	/**
	 * @param bodySchema
	 */
	public void setBodySchema(IUploadedFile bodySchema) {
		this.bodySchema = bodySchema;
	}
	
	
	/**
	 * Specifies if message need to be validated.
	 * @param validate true if message need to be validated.
	 */
	public void setValidateMessage(boolean validate){
		this.mValidateMessage = validate;
	}	
}
