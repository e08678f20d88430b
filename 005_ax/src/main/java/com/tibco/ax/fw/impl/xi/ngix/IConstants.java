/*
 * Gathers the attribute and field key strings shared across classes as interface constants. Being
 * compile-time string constants, they are copied into each class that uses them, so changing a
 * value requires recompiling those classes.
 */
package com.tibco.ax.fw.impl.xi.ngix;

/**
 * DesignTime Constants that are used across classes.
 */
public interface IConstants {

	public static final String ATTR_ID = "_id";
	public static final String ATTR_TYPE = "_type";
	public static final String ATTR_URL = "url";
	public static final String ATTR_REF = "isref";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_EDITABLE = "_editable";
	public static final String ATTR_PLUGIN = "plugin";
	public static final String ATTR_XPTR = "_xptr";
	public static final String ATTR_EXTN = "extern";
	public static final String ATTR_ELEMENT = "_element";
	public static final String ATTR_ACTIONTYPE = "actionType";
	/**
	 * These keys mix capitalised and lower-case spellings and must be used exactly as written.
	 */
	public static final String FLD_CONTENT_TYPE = "Content-Type";
	public static final String FLD_CONTENT = "Content";
	public static final String FLD_VALUE = "value";
	public static final String FLD_FILE = "file";
	public static final String FLD_UPLOADEDFILE = "UploadedFile";
}
