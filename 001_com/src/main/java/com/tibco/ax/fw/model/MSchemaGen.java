/*
 * Builds a DDL script as text for Oracle, DB2, MySQL or SQL Server from a business model. Each
 * constructor accepts only the four supported type strings, then takes its MTypeFactory from the
 * default model, from a model read out of a database, or from the caller. generateSchema skips the
 * types of the internal model and, for every other type, appends a drop statement followed by a
 * create statement. Table names are the JDBCParams table prefix plus the type's domain name.
 * Column types, key syntax and the drop syntax depend on dbType, using the static per-database
 * type maps.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.cfg.common.JDBCParams;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MSchemaGen {
	/**
	 * These strings are compared with equals, so a caller must pass them exactly, in the same
	 * case; they also serve as keys of dbTypeMap.
	 */
	public static final String ORACLE_DB_TYPE = "Oracle";
	public static final String SQLSERVER_DB_TYPE = "Microsoft SQL Server";
	public static final String DB2_DB_TYPE = "DB2";
	public static final String MYSQL_DB_TYPE = "MySQL";

	private String dbType;
	MTypeFactory mTypeFactory;

	/**
	 * Generate object storage schema according to the default model
	 * @param dbType
	 * @throws Exception dbType not supported or model definition error
	 */
	public MSchemaGen(String dbType) throws Exception {
		// Delegates to the factory-taking constructor with the default model, so the same dbType
		// check applies.
		this(dbType, MModel.dft());
	}

	/**
	 * Generate object storage schema of a specific database 
	 * according to the model stored in the database
	 * @param dbType
	 * @param dbDriver
	 * @param dbUrl
	 * @param dbUser
	 * @param dbPassword
	 * @throws Exception dbType not supported, or error reading the model from the database
	 */
	public MSchemaGen(String dbType, String dbDriver,
			String dbUrl, String dbUser, String dbPassword) throws Exception {
		// A null dbType fails this check too and throws, so dbType is never null after
		// construction.
		if (!ORACLE_DB_TYPE.equals(dbType) && !DB2_DB_TYPE.equals(dbType)
				&& !SQLSERVER_DB_TYPE.equals(dbType) && !MYSQL_DB_TYPE.equals(dbType)) {
			throw new Exception("Unsupported db type " + dbType);
		}

		this.dbType = dbType;

		// The property keys are the ones DbModelReader is given to find the model database.
		Properties properties = new Properties();
		properties.put("bc.repo.db.driver", dbDriver);
		properties.put("bc.repo.db.url", dbUrl);
		properties.put("bc.repo.db.user", dbUser);
		properties.put("bc.repo.db.password", dbPassword);
		mTypeFactory = realizeTypeFactory(properties);
	}

	/**
	 * @param props
	 * @see com.tibco.ax.fw.model.MSchemaGen#MSchemaGen(String, String, String, String, String)
	 */
	public static MTypeFactory realizeTypeFactory(Properties props) throws Exception {
		DbModelReader modelReader = new DbModelReader(props);
		try {
			// The model comes back as text, is turned into bytes with the platform default
			// charset, and is parsed by a new MTypeFactory; only SQLException is wrapped, and
			// other failures propagate unchanged.
			return new MTypeFactory(new ByteArrayInputStream(modelReader.readModel().getBytes()));
		} catch (SQLException e) {
			throw new Exception("Error reading model definitions from DB", e);
		}
	}

	/**
	 * Generate object storage schema of a specific database
	 * @param dbType
	 * @param mTypeFactory the business model
	 * @throws Exception dbType is not supported
	 */
	public MSchemaGen(String dbType, MTypeFactory mTypeFactory)
	throws Exception {
		if (!ORACLE_DB_TYPE.equals(dbType) && !DB2_DB_TYPE.equals(dbType)
				&& !SQLSERVER_DB_TYPE.equals(dbType) && !MYSQL_DB_TYPE.equals(dbType)) {
			throw new Exception("Unsupported db type " + dbType);
		}

		this.dbType = dbType;
		this.mTypeFactory = mTypeFactory;
	}

	public String generateSchema() {
		// The script starts with two blank lines, and each table block after it ends with two
		// more.
		String schema = newline(2);
		
		Map types = mTypeFactory.getTypes();
		for (Object o : types.values()) {
			MUserDefined ud = (MUserDefined)o;
			// Types that belong to the internal model are left out, so the script contains only
			// the caller's own tables.
			if (MUtil.isBcEntity(ud)) {
				continue;
			}
			schema += getTableDefinition(ud);
		}
		return schema;
	}
	
	private String getTableDefinition(MUserDefined mUserDefined) {
		// With a prefix "X_" and domain name "Order", for instance, the table name would be
		// "X_Order"; getCreateTableDefinition builds the same name independently.
		String tableName = new JDBCParams().tblPrefix + mUserDefined.getDomainName();
		
		String schema = getDropTableDefinition(tableName) + newline(2);
		
		schema += getCreateTableDefinition(mUserDefined) + newline(2);
		return schema;
	}
	
	private String getCreateTableDefinition(MUserDefined mUserDefined) {
		String tableName = new JDBCParams().tblPrefix + mUserDefined.getDomainName();

		String schema = "CREATE TABLE " + tableName + newline(1);
		schema += "(" + newline(1);
		// Every property gets a trailing comma because the primary key line always follows; this
		// method adds no OBJOID column of its own.
		for (Object o : mUserDefined.getProperties().values()) {
			schema += space(4) + getColumnDefinition((MProperty) o) + getColumnSeparator() + newline(1);
		}
		schema += newline(1);
		// The unique constraint is built first because whether the primary key line needs a comma
		// depends on whether that constraint is empty.
		String ucDefinition = getUCDefinition(tableName, getUniqueKeys(mUserDefined));
		// no separator after the primary key when there is no unique constraint
		schema += space(4) + getPKDefinition(tableName) + (ucDefinition.isEmpty() ? "" : getColumnSeparator()) + newline(1);
		// With no unique columns this line is just four spaces before the closing parenthesis.
		schema += space(4) + ucDefinition + newline(1);
		schema += ");";
		return schema;
	}

	/**
	 * Worked example: a STRING of size 40 becomes "NAME VARCHAR2(40)" on Oracle, a DOUBLE of size
	 * 12 becomes "NAME DECIMAL(12, 5)" on MySQL, and DATETIME or BLOB get no size at all; INTEGER
	 * and LONG still receive "(size)".
	 */
	private String getColumnDefinition(MProperty mProperty) {
		return mProperty.getFieldName() 
			+ " " + getColumnType(mProperty.getDataType()) 
			+ ((mProperty.getDataType().rtti() != MTypeID.DATETIME &&
				mProperty.getDataType().rtti() != MTypeID.BLOB)
					? "(" + mProperty.getSize() + 
						((mProperty.getDataType().rtti() == MTypeID.FLOAT ||
						mProperty.getDataType().rtti() == MTypeID.DOUBLE)
							? ", 5"
							: "")
						 + ")"
					: "");
	}
	
	/**
	 * MySQL gets an unnamed key and the other three get one named tableName_PK; dbType is always
	 * one of the four after construction, so the empty result is never reached.
	 */
	private String getPKDefinition(String tableName) {
		if (dbType.equals(ORACLE_DB_TYPE)) {
			return "CONSTRAINT " + tableName + "_PK PRIMARY KEY (OBJOID)";
		} else if (dbType.equals(DB2_DB_TYPE)) {
			return "CONSTRAINT " + tableName + "_PK PRIMARY KEY (OBJOID)";
		} else if (dbType.equals(MYSQL_DB_TYPE)) {
			return "PRIMARY KEY (OBJOID)";
		} else if (dbType.equals(SQLSERVER_DB_TYPE)) {
			return "CONSTRAINT " + tableName + "_PK PRIMARY KEY (OBJOID)";
		}
		return "";
	}

	/**
	 * Unique columns {A, B} on table T give "CONSTRAINT T_UC UNIQUE(A, B)" on Oracle and DB2, and
	 * "UNIQUE(A, B)" on MySQL and SQL Server; the column order follows the set's iteration order.
	 */
	private String getUCDefinition(String tableName, Set<String> uniqueColumns) {
		if (uniqueColumns.isEmpty()) {
			return "";
		}
		String uniqueColumnList = "";
		for (String col : uniqueColumns) {
			if (StringUtils.isEmpty(uniqueColumnList)) {
				uniqueColumnList += col;
			} else {
				uniqueColumnList += ", " + col;
			}
		}
		if (dbType.equals(ORACLE_DB_TYPE)) {
			return "CONSTRAINT " + tableName + "_UC UNIQUE(" + uniqueColumnList + ")";
		} else if (dbType.equals(DB2_DB_TYPE)) {
			return "CONSTRAINT " + tableName + "_UC UNIQUE(" + uniqueColumnList + ")";
		} else if (dbType.equals(MYSQL_DB_TYPE)) {
			return "UNIQUE(" + uniqueColumnList + ")";
		} else if (dbType.equals(SQLSERVER_DB_TYPE)) {
			return "UNIQUE(" + uniqueColumnList + ")";
		}
		return "";
	}
	
	/**
	 * Only the MySQL and SQL Server forms check that the table exists; Oracle also drops dependent
	 * constraints, and DB2 drops the table unconditionally.
	 */
	private String getDropTableDefinition(String tableName) {
		if (dbType.equals(ORACLE_DB_TYPE)) {
			return "DROP TABLE " + tableName + " CASCADE CONSTRAINTS;";
		} else if (dbType.equals(DB2_DB_TYPE)) {
			return "DROP TABLE " + tableName + ";";
		} else if (dbType.equals(MYSQL_DB_TYPE)) {
			return "DROP TABLE IF EXISTS " + tableName + ";";
		} else if (dbType.equals(SQLSERVER_DB_TYPE)) {
			return "IF EXISTS (SELECT * FROM dbo.sysobjects WHERE id=object_id('" + tableName + "')) DROP TABLE " + tableName + ";";
		}
		return "";
	}
	
	/**
	 * Unique keys are held by property name and mapped to column names here; the set also removes
	 * duplicate columns.
	 */
	private Set<String> getUniqueKeys(MUserDefined mUserDefined) {
		Set uniqueCols = new HashSet();
		for(Object moniker: mUserDefined.getUniqueKeys().keySet())
			uniqueCols.add(mUserDefined.getPropertyByName((String)moniker).getFieldName());
		return uniqueCols;
	}
	
	private String getColumnType(MType mType) {
		// Two-level lookup by database and then type id; a type id with no entry yields null,
		// which is concatenated into the column text as "null".
		return dbTypeMap.get(dbType).get(mType.rtti());
	}
	
	/**
	 * Filled once in the static block below; LONG shares INTEGER's SQL type, and FLOAT and DOUBLE
	 * share one decimal type whose scale is added by getColumnDefinition.
	 */
	private static Map<MTypeID, String> oracleTypeMap = new HashMap<MTypeID, String>();
	private static Map<MTypeID, String> db2TypeMap = new HashMap<MTypeID, String>();
	private static Map<MTypeID, String> mySqlTypeMap = new HashMap<MTypeID, String>();
	private static Map<MTypeID, String> sqlServerTypeMap = new HashMap<MTypeID, String>();
	private static Map<String, Map<MTypeID, String>> dbTypeMap = new HashMap<String, Map<MTypeID, String>>();
	static {
		oracleTypeMap.put(MTypeID.STRING, "VARCHAR2");
		oracleTypeMap.put(MTypeID.INTEGER, "NUMBER");
		oracleTypeMap.put(MTypeID.LONG, "NUMBER");
		oracleTypeMap.put(MTypeID.FLOAT, "NUMBER");
		oracleTypeMap.put(MTypeID.DOUBLE, "NUMBER");
		oracleTypeMap.put(MTypeID.DATETIME, "TIMESTAMP");
		oracleTypeMap.put(MTypeID.BLOB, "BLOB");

		db2TypeMap.put(MTypeID.STRING, "VARCHAR");
		db2TypeMap.put(MTypeID.INTEGER, "INT");
		db2TypeMap.put(MTypeID.LONG, "INT");
		db2TypeMap.put(MTypeID.FLOAT, "DECIMAL");
		db2TypeMap.put(MTypeID.DOUBLE, "DECIMAL");
		db2TypeMap.put(MTypeID.DATETIME, "TIMESTAMP");
		db2TypeMap.put(MTypeID.BLOB, "BLOB");

		mySqlTypeMap.put(MTypeID.STRING, "VARCHAR");
		mySqlTypeMap.put(MTypeID.INTEGER, "INTEGER");
		mySqlTypeMap.put(MTypeID.LONG, "INTEGER");
		mySqlTypeMap.put(MTypeID.FLOAT, "DECIMAL");
		mySqlTypeMap.put(MTypeID.DOUBLE, "DECIMAL");
		mySqlTypeMap.put(MTypeID.DATETIME, "TIMESTAMP");
		mySqlTypeMap.put(MTypeID.BLOB, "LONGBLOB");

		sqlServerTypeMap.put(MTypeID.STRING, "VARCHAR");
		sqlServerTypeMap.put(MTypeID.INTEGER, "INT");
		sqlServerTypeMap.put(MTypeID.LONG, "INT");
		sqlServerTypeMap.put(MTypeID.FLOAT, "DECIMAL");
		sqlServerTypeMap.put(MTypeID.DOUBLE, "DECIMAL");
		sqlServerTypeMap.put(MTypeID.DATETIME, "DATETIME");
		sqlServerTypeMap.put(MTypeID.BLOB, "IMAGE");

		dbTypeMap.put(ORACLE_DB_TYPE, oracleTypeMap);
		dbTypeMap.put(DB2_DB_TYPE, db2TypeMap);
		dbTypeMap.put(MYSQL_DB_TYPE, mySqlTypeMap);
		dbTypeMap.put(SQLSERVER_DB_TYPE, sqlServerTypeMap);
	}
	
	private String getColumnSeparator() {
		return ",";
	}
	
	/**
	 * Returns num copies of the character; zero or a negative count gives "". newline works the
	 * same way.
	 */
	private static String space(int num) {
		StringBuilder sb = new StringBuilder(num);
		for (int i = 0; i < num; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}
	
	private static String newline(int num) {
		StringBuilder sb = new StringBuilder(num);
		for (int i = 0; i < num; i++) {
			sb.append("\n");
		}
		return sb.toString();
	}
}
