/*
 * Constants used across the migration code: meta selectors, mode codes, namespaces and prefix,
 * path separators, and element, attribute and field names.
 */
package com.tibco.ax.fw.util.smartmigration;

/**
 * Basic definitions
 * 
 */
public interface ISmartMigrator {
	/**
	 * Meta selector values overlap the mode values (SOURCEMETA and MODE_EXPORT are both 1), so the
	 * two sets cannot be told apart by value.
	 */
	static final int TARGETMETA = 0;
	static final int SOURCEMETA = 1;

	static final int MODE_EXPORT = 1;
	static final int MODE_IMPORT = 2;

	static final String FILEDIR = "compdir"; // component save dir
	static final String NS = "http://www.tibco.com/20050404/AX/BC";
	static final String BCPREF = "bc";
	/**
	 * Holds the XML Schema instance namespace URI, not the xmlns namespace.
	 */
	static final String XMLNS = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * PDANY is PSEP followed by PANY, so paths built from these constants compose textually.
	 */
	static final String PDSEP = "//"; // descendant separator
	static final String PSEP = "/"; // path separator
	static final String PANY = "/*"; // any target
	static final String PDANY = "//*"; // any target for descendant traversing

	static final String ELEM_BC = "BC";
	static final String ELEM_PROPERTY = "Property";
	static final String ELEM_PLD = "propertyListDefinition";
	static final String ELEM_XSI = "XSI";
	static final String ELEM_LOXSI = "LOXSI";
	static final String ELEM_INTERFACES = "ProtocolInterfaces";

	static final String ATTR_ID = "_id";
	static final String ATTR_TYPE = "_type";
	static final String ATTR_URL = "url";
	static final String ATTR_REF = "isref";
	static final String ATTR_DESCRIPTION = "description";
	static final String ATTR_EDITABLE = "_editable";
	static final String ATTR_PLUGIN = "plugin";
	static final String ATTR_XPTR = "_xptr";
	static final String ATTR_ELEMENT = "_element";
	static final String ATTR_ACTIONTYPE = "actionType";

	static final String FLD_CONTENT_TYPE = "Content-Type";
	static final String FLD_CONTENT = "Content";
	static final String FLD_VALUE = "value";
	static final String FLD_FILE = "file";
	static final String FLD_UPLOADEDFILE = "UploadedFile";
	static final String FLD_FILERES = "FileResources";
	// environment descriptor parsing
	static final String FLD_NODES = "nodes";
	static final String FLD_TXNS = "transactions";
	static final String FLD_ACTIONS = "actions";

}
