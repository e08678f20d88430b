/*
 * Rebuilds the XML model document from the rows stored in the META_SUBCLASS, META_PROPERTY,
 * META_RELATION and META_CLASS tables. readModel opens a pooled connection with the settings read
 * in the constructor and queries all four tables on one statement. Each row becomes an XML element
 * string, kept in a map keyed by class Java name; subclasses are keyed by class and property.
 * mergeModels then joins them: each META_CLASS row becomes a class element holding its properties,
 * each with its subclasses, followed by its relations. Rows whose class has no META_CLASS row are
 * not emitted.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DbModelReader
{
	/**
	 * Connection settings come from the bc.repo.db.* properties. Each is null when its property is
	 * absent, and all four are handed to the pool manager on every readModel call.
	 */
	private String jdbcDriver;
	private String jdbcUrl;
	private String dbUser;
	private String dbPassword;

	/**
	 * Constructor
	 * @param props map of the properties values.
	 */
	public DbModelReader(Properties props)
	{
		this.jdbcDriver = props.getProperty("bc.repo.db.driver");
		this.jdbcUrl = props.getProperty("bc.repo.db.url");
		this.dbUser = props.getProperty("bc.repo.db.user");
		this.dbPassword = props.getProperty("bc.repo.db.password");
	}

    /**
     * reads the model from DB. 
     * @return XML model
     * @throws SQLException
     */
	public String readModel() throws SQLException
	{
		// The prolog, root element, model element and cache element are fixed text; only the class
		// elements between them come from the database.
		StringBuilder xmlSB = new StringBuilder();
		xmlSB.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlSB.append("<bc:BC xmlns:bc=\"http://www.tibco.com/20050404/AX/BC\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"BC.model.xsd\">");
		xmlSB.append("<bc:model bc:javaName=\"tibcobc\" bc:proxyEnabled=\"true\" bc:proxyPackage=\"com.tibco.ax.fw.impl.om\">");
		xmlSB.append("<bc:cache bc:size=\"5000\" bc:eternal=\"true\"/>");
		// A failed query or an empty META_CLASS throws SQLException here, so no partial document
		// is ever returned.
		String subClassStr = readModelsFromDB();
		xmlSB.append(subClassStr);		
		xmlSB.append("</bc:model>");
		xmlSB.append("</bc:BC>");		
		return xmlSB.toString();
	}
	
	private String readModelsFromDB() throws SQLException {
		Connection conn = getDBConnection();
		try {
		
		// subclassMap maps "class/property" to subclass tags. propertiesMap maps a class to its
		// properties' opening tags, keyed by property Java name. relationsMap maps a class to its
		// relation tags in row order, and classMap maps a class to its opening tag.
		Map<String, List<String>> subclassMap = new HashMap<String, List<String>>();
		Map<String, Map<String, String>> propertiesMap = new HashMap<String, Map<String, String>>();
		Map<String, List<String>> relationsMap = new HashMap<String, List<String>>();
		Map<String, String> classMap = new HashMap<String, String>();
		
		Statement statement = conn.createStatement();
		try {
		ResultSet rs = statement.executeQuery("select * from META_SUBCLASS");
		while (rs.next()) {
			String classJN = normalize(rs.getString("CLASS_JAVANAME"));
			String propJN = normalize(rs.getString("PROPERTY_JAVANAME"));
			String subclassKey = normalize(rs.getString("SUBCLASS_KEY"));
			String proxy = normalize(rs.getString("PROXY"));
			// This key must match the one mergeModels builds: class user and property roles give
			// user/roles.
			String key = classJN + "/" + propJN;
			List<String> subclassLst = subclassMap.get(key);
			if (subclassLst == null) {
				subclassLst = new ArrayList<String>();
				subclassMap.put(key, subclassLst);
			}
			subclassLst.add("<bc:subclass bc:key=\"" + subclassKey + "\" bc:proxy=\"" + proxy + "\"/>");
		}
		
		rs.close();
		
		rs = statement.executeQuery("select * from META_PROPERTY");
		while (rs.next()) {
			String classJN = normalize(rs.getString("CLASS_JAVANAME"));
			String javaName = normalize(rs.getString("JAVANAME"));
			String name = normalize(rs.getString("NAME"));
			String type = normalize(rs.getString("TYPE"));
			String prop_size = normalize(rs.getString("PROP_SIZE"));
			String required = normalize(rs.getString("REQUIRED"));
			
			Map<String, String> properties = propertiesMap.get(classJN);
			if (properties == null) {
				properties = new HashMap<String, String>();
				propertiesMap.put(classJN, properties);
			}
			// A second row with the same class and property Java name replaces the first. The
			// property tag is left open so mergeModels can place the subclass elements inside it
			// before closing it.
			properties.put(javaName, "<bc:property bc:javaName=\"" + javaName + 
					"\" bc:name=\"" + name + "\" bc:type=\"" + type + "\" bc:size=\"" + prop_size + 
					"\" bc:required=\"" + required + "\">"); 
		}
		
		rs.close();
		
		rs = statement.executeQuery("select * from META_RELATION");
		while (rs.next()) {
			String classJN = normalize(rs.getString("CLASS_JAVANAME"));
			String javaName = normalize(rs.getString("JAVANAME"));
			String moniker = normalize(rs.getString("MONIKER"));
			String type = normalize(rs.getString("TYPE"));
			String fp = normalize(rs.getString("FP"));
			String lp = normalize(rs.getString("LP"));
			String relation_constraint = normalize(rs.getString("RELATION_CONSTRAINT"));
			String cascadeDelete = normalize(rs.getString("CASCADEDELETE"));
			
			// Relations are kept in a list, so duplicate rows all appear in the output, in the
			// order the result set returns them.
			List<String> relationsLst = relationsMap.get(classJN);
			if (relationsLst == null) {
				relationsLst = new ArrayList<String>();
				relationsMap.put(classJN, relationsLst);
			}
			
			//<bc:relation bc:javaName="user/roles" bc:moniker="user_groups" bc:type="o2m" bc:lp="Role" bc:fp="user" bc:cascadeDelete="false" bc:constraint="false"/>

			relationsLst.add("<bc:relation bc:javaName=\"" + javaName + 
					"\" bc:moniker=\"" + moniker + "\" bc:type=\"" + type +
					"\" bc:lp=\"" + lp + "\" bc:fp=\"" + fp + 
					"\" bc:cascadeDelete=\"" + cascadeDelete + "\" bc:constraint=\"" + relation_constraint + "\"/>"); 
			
		}
		
		rs.close();
		
		rs = statement.executeQuery("select * from META_CLASS");
		
		while (rs.next()) {
			//"JAVANAME", "NAME", "PROXY", "VIRTUAL", "UNIQUE_COLS", "CLASS_CONSTRAINT", "EXTENDS", "CONTEXT"
			//<bc:class bc:virtual="false" bc:extends="" bc:context="true" bc:javaName="user" bc:name="User" bc:unique="false" bc:proxy="com.tibco.ax.fw.impl.om.UserObj" bc:constraint="false">
			String javaName = normalize(rs.getString("JAVANAME"));
			String name = normalize(rs.getString("NAME"));
			String proxy = normalize(rs.getString("PROXY"));
			String extends_class = normalize(rs.getString("EXTENDS"));
			String context = normalize(rs.getString("CONTEXT"));
			String virtual = normalize(rs.getString("VIRTUAL"));
			String unique_cols = normalize(rs.getString("UNIQUE_COLS"));
			String class_constraint = normalize(rs.getString("CLASS_CONSTRAINT"));
			String proxyPackage = normalize(rs.getString("PROXYPACKAGE"));
			// The class tag is left open for its properties and relations; when JAVANAME repeats,
			// only the last row read is kept.
			classMap.put(javaName, "<bc:class bc:virtual=\"" + virtual +
					"\" bc:extends=\"" + extends_class +
					"\" bc:context=\"" + context +
					"\" bc:javaName=\"" + javaName +
					"\" bc:name=\"" + name +
					"\" bc:unique=\"" + unique_cols +
					"\" bc:proxy=\"" + proxy + 
					"\" bc:proxyPackage=\"" + proxyPackage + 
					"\" bc:constraint=\"" + class_constraint + "\">"); 
					
		}
		
		rs.close();
		// A store whose tables are made before the install (the data grid, DynamoDB) has an empty
		// META_CLASS until DbModelWriter fills it: no model yet, as when the table is missing.
		if (classMap.isEmpty()) {
			throw new SQLException("No model in META_CLASS");
		}
		
		// The nested finally blocks close the statement before the connection, on success or
		// failure.
		return mergeModels(classMap, relationsMap, propertiesMap,subclassMap);
		} finally {
			statement.close();
		}
		} finally {
			conn.close();
		}
		
	}

	/**
	 * merge the XML parts into the resulting mergedXml 
	 * @param classMap map with final model snippets i.e classes.
	 * @param relationsMap relations map 
	 * @param propertiesMap properties
	 * @param subclassMap
	 * @return XML
	 * @throws SQLException
	 */
	private String mergeModels(Map<String, String> classMap, Map<String, List<String>> relationsMap, Map<String, Map<String, String>> propertiesMap, Map<String, List<String>> subclassMap) throws SQLException {
		StringBuilder modelSB = new StringBuilder();
		// Classes and properties come out in HashMap iteration order, which is unspecified and may
		// differ between runs; only relation and subclass order follows row order.
		for (String classJavaName : classMap.keySet()) {
			String classStr = classMap.get(classJavaName);
			// Take class user with property roles, one subclass and one relation: the output is
			// the class tag, the property tag, the subclass tag, </bc:property>, the relation tag,
			// then </bc:class>.
			modelSB.append(classStr);
			Map<String, String> properties = propertiesMap.get(classJavaName);
			if (properties != null) {
				for (String propJavaName : properties.keySet()) {
					modelSB.append(properties.get(propJavaName));
					List<String> subclasses = subclassMap.get(classJavaName + "/" + propJavaName);
					if (subclasses != null) {
						for (String subclass : subclasses) {
							modelSB.append(subclass);
						}
					}
					modelSB.append("</bc:property>");					
				}
			}
			List<String> relations = relationsMap.get(classJavaName);
			if (relations != null) {
				for (String relStr : relations) {
					modelSB.append(relStr);					
				}
			}
			modelSB.append("</bc:class>");
			
		}
		return modelSB.toString();
	}

	/**
	 * Returns the normalize string
	 * @param s the string to normalize
	 * @return "" if the string is NULL otherwise the trimmed string
	 */
	private String normalize(String s) {
		// Null columns become empty strings, so the attribute reads as "" rather than "null".
		// Other values lose leading and trailing whitespace, which also strips the padding from
		// fixed-width CHAR columns.
		if (s == null) return "";
		return s.trim();
	}
	
	/**
	 * Get the DB connection.
	 * @return JDBC connection
	 * @throws SQLException
	 */
	private Connection getDBConnection() throws SQLException {
		try{
			// An SQLException passes through unchanged; any other failure from the pool manager is
			// rewrapped as an SQLException that carries only its message, not its cause.
			return DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, dbUser, dbPassword);
		}
		catch(SQLException sqle){
			throw sqle;
		}
		catch(Exception e){
			throw new SQLException(e.getMessage());
		}
	}

}
