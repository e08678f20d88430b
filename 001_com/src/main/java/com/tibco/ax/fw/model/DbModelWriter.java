/*
 * Copies the model held by an MTypeFactory into the META_CLASS, META_PROPERTY, META_SUBCLASS and
 * META_RELATION tables through JDBC batches. writeModel opens one connection and hands it to
 * writeUserDefined, which runs four batches in a fixed order: classes, then properties, then
 * property subclasses, then relations. Each batch's statement is closed before the next one is
 * prepared, and the connection is closed when writeModel finishes, whether or not a batch throws.
 * The helper methods only add rows to a statement they are given; writeUserDefined executes each
 * batch.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.DDLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Writes the model definitions (classes, properties, subclasses and relations)
 * into the META_* tables of a database.
 */
public class DbModelWriter
{

	public static final String NS_BC = "http://www.tibco.com/20050404/AX/BC";

	private String jdbcDriver;
	private String jdbcUrl;
	private String dbUser;
	private String dbPassword;
	private String dbVendorHint;

	/**
	 * Only stores the connection settings; no database is contacted until writeModel runs.
	 */
	public DbModelWriter(String jdbcDriver, String jdbcUrl, String user,
			String password, String dbVendorHint) {
		this.jdbcDriver = jdbcDriver;
		this.jdbcUrl = jdbcUrl;
		this.dbUser = user;
		this.dbPassword = password;
		this.dbVendorHint = dbVendorHint;
	}

	/**
	 * The connection is closed after every batch has run, or when a write throws.
	 */
	public void writeModel(MTypeFactory mTypeFactory) throws SQLException
	{
		Connection conn = getDBConnection();
		try {
			writeUserDefined(mTypeFactory, conn);
		}
		finally {
			// Closing in finally releases the connection even when a batch or a prepare call
			// throws; the exception still reaches the caller.
			conn.close();
		}
	}

	private void writeUserDefined(MTypeFactory mTypeFactory, Connection conn) throws SQLException
	{

		// The vendor is looked up from the stored driver, URL and credentials rather than from
		// conn, and only the exact lower-case string "mysql" selects the quoted column list.
		String vendor = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, dbUser, dbPassword);

		// insert class first; VIRTUAL is a reserved word in MySQL
		PreparedStatement classPrepStmt = null;
		if ("mysql".equals(vendor)) {
			classPrepStmt = conn.prepareStatement(
					"INSERT INTO META_CLASS" +
					"(JAVANAME, NAME, PROXY, `VIRTUAL`, UNIQUE_COLS, CLASS_CONSTRAINT, EXTENDS, CONTEXT)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		}
		else {
			classPrepStmt = conn.prepareStatement(
					"INSERT INTO META_CLASS" +
					"(JAVANAME, NAME, PROXY, VIRTUAL, UNIQUE_COLS, CLASS_CONSTRAINT, EXTENDS, CONTEXT)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		}

		// The same value collection is walked in all four passes, so every pass sees the same set
		// of types.
		Map uds = mTypeFactory.getTypes();
		for (Object o : uds.values()) {
			MUserDefined mUserDefined = (MUserDefined) o;
			classPrepStmt.setString(1, mUserDefined.getName());
			classPrepStmt.setString(2, mUserDefined.getDomainName());
			classPrepStmt.setString(3, mUserDefined.getProxyMoniker());
			// Booleans are stored as the strings "true" or "false", not as SQL booleans.
			classPrepStmt.setString(4, Boolean.valueOf(mUserDefined.isVirtual()).toString());
			classPrepStmt.setString(5, getUniqueKeys(mUserDefined.getUniqueKeys()));			
			classPrepStmt.setString(6, Boolean.valueOf(mUserDefined.isConstrained()).toString());
			classPrepStmt.setString(7, mUserDefined.getBaseTypeID());
			classPrepStmt.setString(8, Boolean.valueOf(mUserDefined.isContext()).toString());
			classPrepStmt.addBatch();
		}
		// One executeBatch call inserts every class row; if it throws, the later batches never
		// run.
		classPrepStmt.executeBatch();
		// Close failures are swallowed so that they cannot hide the outcome of a batch that has
		// already run.
		try {
			classPrepStmt.close();
		}
		catch (Exception ignore) {
		}

		// insert properties
		PreparedStatement propPrepStmt = conn.prepareStatement(
				"INSERT INTO META_PROPERTY" +
				"(CLASS_JAVANAME, JAVANAME, NAME, TYPE, PROP_SIZE, REQUIRED)" +
				" VALUES (?, ?, ?, ?, ?, ?)");

		for (Object o : uds.values()) {
			MUserDefined mUserDefined = (MUserDefined) o;
			writeProperties(mUserDefined, propPrepStmt);
		}
		propPrepStmt.executeBatch();
		try {
			propPrepStmt.close();
		}
		catch (Exception ignore) {
		}

		// insert subclassed properties
		PreparedStatement subclassPrepStmt = conn.prepareStatement(
				"INSERT INTO META_SUBCLASS" +
				"(CLASS_JAVANAME, PROPERTY_JAVANAME, SUBCLASS_KEY, PROXY)" +
				" VALUES (?, ?, ?, ?)");

		// This pass covers every property of every type, inherited ones included, because
		// writePropertySubClasses does not check getInheritedFrom.
		for (Object o : uds.values()) {
			MUserDefined mUserDefined = (MUserDefined) o;
			Map props = mUserDefined.getProperties();
			for (Object property : props.values()) {
				MProperty mProperty = (MProperty) property;
				writePropertySubClasses(mProperty, subclassPrepStmt);
			}
		}
		subclassPrepStmt.executeBatch();
		try {
			subclassPrepStmt.close();
		}
		catch (Exception ignore) {
		}

		// insert relations
		PreparedStatement relPrepStmt = conn.prepareStatement(
				"INSERT INTO META_RELATION" +
				"(CLASS_JAVANAME, JAVANAME, MONIKER, TYPE, FP, LP, RELATION_CONSTRAINT, CASCADEDELETE)" +
				" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

		for (Object o : uds.values()) {
			MUserDefined mUserDefined = (MUserDefined) o;
			writeRelations(mUserDefined, relPrepStmt);
		}
		relPrepStmt.executeBatch();
		try {
			relPrepStmt.close();
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * Adds one row to prepStmt for each property the type declares itself; the caller runs the
	 * batch.
	 */
	private void writeProperties(MUserDefined mUserDefined, PreparedStatement prepStmt) throws SQLException
	{
		Map props = mUserDefined.getProperties();
		for (Object o : props.values()) {
			MProperty mProperty = (MProperty) o;
			// An inherited property is written only under the class that declares it, so it is not
			// duplicated for each subclass.
			if (mProperty.getInheritedFrom() != null) {
				continue; // skip inherited properties
			} else {
				prepStmt.setString(1, mUserDefined.getName());
				prepStmt.setString(2, mProperty.getName());
				prepStmt.setString(3, mProperty.getFieldName());
				prepStmt.setString(4, mProperty.getDataType().rtti().toString());
				prepStmt.setInt(5, mProperty.getSize());
				prepStmt.setString(6, Boolean.valueOf(mProperty.isMandatory()).toString());
				prepStmt.addBatch();
			}
		}
	}

	private void writePropertySubClasses(MProperty mProperty, PreparedStatement prepStmt) throws SQLException
	{
		Map subclasses = mProperty.getSubclasses();
		for (Object o : subclasses.values()) {
			MSubclass mSubclass = (MSubclass) o;
			// The class column comes from the property's own owner, not from the type being
			// iterated in the caller.
			prepStmt.setString(1, mProperty.getPropertyOf().getName());
			prepStmt.setString(2, mProperty.getName());
			prepStmt.setString(3, mSubclass.getKey());
			prepStmt.setString(4, mSubclass.getProxyMoniker());
			prepStmt.addBatch();
		}
	}

	private void writeRelations(MUserDefined mUserDefined, PreparedStatement prepStmt) throws SQLException
	{
		Map associations = mUserDefined.getAssociations();
		for (Object o : associations.values()) {
			MAssociation mAssociation = (MAssociation) o;
			prepStmt.setString(1, mUserDefined.getName());
			prepStmt.setString(2, mAssociation.getName());
			prepStmt.setString(3, mAssociation.getMoniker());
			// The relation type is stored as "o2m" for one-to-many and as "o2o" in every other
			// case.
			prepStmt.setString(4, mAssociation.isOneToMany() ? "o2m" : "o2o");
			prepStmt.setString(5, mAssociation.getFProp());
			prepStmt.setString(6, mAssociation.getLProp());
			prepStmt.setString(7, Boolean.valueOf(mAssociation.isConstraint()).toString());
			prepStmt.setString(8, Boolean.valueOf(mAssociation.isCascadeDelete()).toString());
			prepStmt.addBatch();
		}
	}

	/**
	 * Joins the map's keys, each followed by a space; keys "id" and "code" give "id code " (order
	 * as the key set returns them), and an empty map gives "".
	 */
	private String getUniqueKeys(Map uniqueKeyMap)
	{
		String s = "";
		for (Object o : uniqueKeyMap.keySet()) {
			s += o.toString() + " ";
		}
		return s;
	}

	/**
	 * Errors that are not SQLExceptions are rethrown as SQLException carrying only their message,
	 * so callers need to handle only one exception type.
	 */
	private Connection getDBConnection() throws SQLException 
	{
		try {
			return DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, dbUser, dbPassword);
		} catch (SQLException se) {
			throw se;
		} catch (Exception re) {
			throw new SQLException(re.getMessage());
		}
	}
}
