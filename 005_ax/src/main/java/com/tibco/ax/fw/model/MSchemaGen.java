/*
 * Generates SQL DDL text for each user-defined model type held in a type factory, in one of four
 * database dialects. The constructors check the dialect name first, then either take a ready
 * factory or build one by reading model definitions from a repository database. generateSchema
 * walks the factory's types and skips those MUtil.isBcEntity flags. For each remaining type it
 * appends a DROP statement and then a CREATE statement whose columns, OBJOID primary key and
 * optional unique constraint come from the type's properties. Static maps, filled once when the
 * class loads, translate each MTypeID to the dialect's column type name.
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
    public static final String ORACLE_DB_TYPE = "Oracle";
    public static final String SQLSERVER_DB_TYPE = "Microsoft SQL Server";
    public static final String DB2_DB_TYPE = "DB2";
	public static final String MYSQL_DB_TYPE = "MySQL";
    
    /**
     * Public Constructor
     * @throws Exception
     */
    public MSchemaGen(String dbType) throws Exception {
    	this(dbType, MModel.dft());
    }
    
    /**
     * Public Constructor
     * @throws Exception 
     */
    public MSchemaGen(String dbType, String repoDbDriver, String repoDbUrl, String repoDbUser, String repoDbPassword) throws Exception {

        // Only an exact, case-sensitive match to one of the four constants passes; "oracle" or
        // null throws here. This matters because getColumnType later looks up dbTypeMap by this
        // value.
        if ( !ORACLE_DB_TYPE.equals(dbType) && !DB2_DB_TYPE.equals(dbType) && !SQLSERVER_DB_TYPE.equals(dbType) && !MYSQL_DB_TYPE.equals(dbType)) { 
            throw new Exception("Unsupported db type " + dbType); 
        }
        
        this.dbType = dbType;

        //init the MTypeFactory
        Properties properties = new Properties();
        // Properties is a Hashtable, so a null argument makes put throw NullPointerException
        // before any reader is created.
        properties.put("bc.repo.db.driver", repoDbDriver);
        properties.put("bc.repo.db.url", repoDbUrl);
        properties.put("bc.repo.db.user", repoDbUser);
        properties.put("bc.repo.db.password", repoDbPassword);
        mTypeFactory = realizeTypeFactory(properties);
    }

	/**
	 * Realize a TypeFactory from the DB
	 * @param props the repository connection properties
	 * @return the type factory
	 * @throws Exception 
	 */
	public static MTypeFactory realizeTypeFactory(Properties props) throws Exception {
		MTypeFactory mTypeFactory;
        DbModelReader dbModelReader = new DbModelReader(props);
        
		try {
			// The model text from the repository is turned into bytes with the platform default
			// charset and parsed from memory. Only SQLException is wrapped with a message; any
			// other failure propagates unchanged.
			mTypeFactory = new MTypeFactory(new ByteArrayInputStream(dbModelReader.readModel().getBytes()));
		} catch (SQLException e) {
			throw new Exception("Error reading model definitions from DB", e);
		}
		
		return mTypeFactory;
	}
    
    /**
     * Public Constructor
     * @throws Exception 
     */
    public MSchemaGen(String dbType, MTypeFactory mTypeFactory) throws Exception {

        if ( !ORACLE_DB_TYPE.equals(dbType) && !DB2_DB_TYPE.equals(dbType) && !SQLSERVER_DB_TYPE.equals(dbType) && !MYSQL_DB_TYPE.equals(dbType)) { 
            throw new Exception("Unsupported db type " + dbType); 
        }
        
        this.dbType = dbType;
        this.mTypeFactory = mTypeFactory;
    }

	/**
	 * Generate the complete schema.
	 */
    public String generateSchema() {
        // The script starts with two blank lines, and each included type appends its own block.
        // With no types, or only excluded ones, the result is just "\n\n". Block order follows the
        // iteration order of the factory's map values.
        String schema = newline(2);
        for (Object element : mTypeFactory.getTypes().values()) {
            MUserDefined mud = (MUserDefined) element;
            if ( !MUtil.isBcEntity(mud) ) {
                schema += getTableDefinition(mud);
            }
        }
        return schema;
    }

	private String getTableDefinition(MUserDefined mUserDefined) {
        JDBCParams jdbcParams = new JDBCParams();
        // The table name is the JDBCParams table prefix followed by the type's domain name.
        // getCreateTableDefinition builds the same name again, so the two statements always target
        // the same table.
        String tableName = jdbcParams.tblPrefix + mUserDefined.getDomainName();
        
        // DROP comes before CREATE so that running the script again replaces a table left by an
        // earlier run.
        String schema = getDropTableDefinition(tableName);
        schema += newline(2);
        
        schema += getCreateTableDefinition(mUserDefined);
        schema += newline(2);
        return schema;
    }

    private String getCreateTableDefinition(MUserDefined mUserDefined) {
        JDBCParams jdbcParams = new JDBCParams();
        String tableName = jdbcParams.tblPrefix + mUserDefined.getDomainName();
        String schema = "CREATE TABLE "+tableName + newline(1);
        schema += "(" + newline(1);
        for (Object propObj : mUserDefined.getProperties().values() ) {
            MProperty mProperty = (MProperty) propObj;
            // Every column line ends with a comma, even the last one. This stays valid SQL because
            // the primary key clause always follows it.
            schema += space(4) + getColumnDefinition(mProperty) + getColumnSeparator() + newline(1);
        }
        schema += newline(1);
        
        Set<String> uniqueKeys = getUniqueKeys(mUserDefined);
        // A comma follows the primary key only when a unique constraint comes next. With no unique
        // keys, the next line is four spaces and a newline, so the output ends "PRIMARY KEY
        // (OBJOID)\n    \n);".
        schema += space(4) + getPKDefinition(tableName)+ (uniqueKeys.isEmpty() ? "" : getColumnSeparator()) + newline(1);
        schema += space(4) + getUCDefinition(tableName, uniqueKeys) + newline(1);
        
        schema += ");";
        return schema;
    }

    private String getColumnDefinition(MProperty mProperty) {
    	// The column is the field name, then the mapped type, then a parenthesised size for every
    	// type except DATETIME and BLOB. FLOAT and DOUBLE also get a fixed scale of 5. For
    	// example, on Oracle a FLOAT of size 10 gives "NUMBER(10, 5)" and a STRING of size 40
    	// gives "VARCHAR2(40)".
    	return mProperty.getFieldName() 
    		+" " 
    		+ getColumnType(mProperty.getDataType())
    		+ (mProperty.getDataType().rtti() != MTypeID.DATETIME && mProperty.getDataType().rtti() != MTypeID.BLOB ? "(" + mProperty.getSize() + (mProperty.getDataType().rtti() != MTypeID.FLOAT && mProperty.getDataType().rtti() != MTypeID.DOUBLE ? "" : ", 5") + ")" : "");
	}

	/**
	 * MySQL gets an unnamed primary key; the other three dialects name it <table>_PK.
	 */
	private String getPKDefinition(String tableName) {
        if(dbType.equals(ORACLE_DB_TYPE))
            return "CONSTRAINT " + tableName + "_PK " + "PRIMARY KEY (OBJOID)";
        else if(dbType.equals(DB2_DB_TYPE))
            return "CONSTRAINT " + tableName + "_PK " + "PRIMARY KEY (OBJOID)";
        else if(dbType.equals(MYSQL_DB_TYPE))
        	return "PRIMARY KEY (OBJOID)";
        else if(dbType.equals(SQLSERVER_DB_TYPE))
        	return "CONSTRAINT " + tableName + "_PK " + "PRIMARY KEY (OBJOID)";
        else
            return "";
	}

	private String getUCDefinition(String tableName, Set<String> uniqueColumns) {
        if ( uniqueColumns.isEmpty() ) {return "";}
        // The columns are joined with ", ", so {A, B} becomes "A, B". Their order follows HashSet
        // iteration, not property order.
        String uniqueColumnList = "";
        for (String col : uniqueColumns) {
            if ( StringUtils.isEmpty(uniqueColumnList) ) {
                uniqueColumnList += col;
            } else {
                uniqueColumnList += ", " + col;
            }
        }

        // Oracle and DB2 name the constraint <table>_UC; MySQL and SQL Server leave it unnamed.
        if(dbType.equals(ORACLE_DB_TYPE))
            return "CONSTRAINT " + tableName + "_UC " + "UNIQUE(" + uniqueColumnList+")";
        else if(dbType.equals(DB2_DB_TYPE))
            return "CONSTRAINT " + tableName + "_UC " + "UNIQUE(" + uniqueColumnList+")";
        else if(dbType.equals(MYSQL_DB_TYPE))
        	return "UNIQUE(" + uniqueColumnList+")";
        else if(dbType.equals(SQLSERVER_DB_TYPE))
        	return "UNIQUE(" + uniqueColumnList+")";
        else
            return "";
	}

	private String getDropTableDefinition(String tableName) {
        // Oracle's CASCADE CONSTRAINTS also drops constraints that depend on the table. MySQL uses
        // IF EXISTS, and SQL Server first checks dbo.sysobjects through object_id, so neither
        // fails when the table is absent.
        if(dbType.equals(ORACLE_DB_TYPE) )
            return "DROP TABLE " + tableName + " CASCADE CONSTRAINTS;";
        else if(dbType.equals(DB2_DB_TYPE) )
            return "DROP TABLE " + tableName + ";";
        else if(dbType.equals(MYSQL_DB_TYPE) )
            return "DROP TABLE IF EXISTS " + tableName + ";";
        else if(dbType.equals(SQLSERVER_DB_TYPE) )
            return "IF EXISTS (SELECT * FROM dbo.sysobjects WHERE id=object_id('" + tableName + "')) DROP TABLE " + tableName + ";";
        else
            return "";
	}

	private Set<String> getUniqueKeys(MUserDefined mUserDefined) {
        Set<String> uniqueCols = new HashSet<String>();
        // Each key of the unique-key map is used as a property name and replaced by that
        // property's column name. The set merges duplicate column names.
        for (Object moniker : mUserDefined.getUniqueKeys().keySet()) {
            uniqueCols.add(mUserDefined.getPropertyByName((String) moniker).getFieldName());
        }
        return uniqueCols;
    }
    
    private String getColumnType(MType mType) {
        // The lookup has two levels: first the dialect's map by dbType, then the column type by
        // the property's MTypeID.
        return dbTypeMap.get(dbType).get(mType.rtti());
    }

    /**
     * These maps are filled once in the static block below and only read afterwards, so every
     * instance shares them. In every dialect LONG maps to the same column type as INTEGER.
     */
    private static Map<MTypeID, String> oracleTypeMap = new HashMap<MTypeID, String>();
	private static Map<MTypeID, String> db2TypeMap    = new HashMap<MTypeID, String>();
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
     * The result is num spaces, so 4 gives "    " and 0 gives an empty string.
     */
    private static String space(int num) {
        StringBuilder sb = new StringBuilder(num);
        for (int ctr = 0; ctr < num; ctr++) {
            sb.append(" ");
        }
        return sb.toString();
    }
    
    /**
     * Works like space, but appends num newline characters.
     */
    private static String newline(int num) {
        StringBuilder sb = new StringBuilder(num);
        for (int ctr = 0; ctr < num; ctr++) {
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Set by the constructors. generateSchema reads types from it, and the constructor checks
     * ensure dbType is one of the four supported constants.
     */
    MTypeFactory mTypeFactory;
    private String dbType;
}
