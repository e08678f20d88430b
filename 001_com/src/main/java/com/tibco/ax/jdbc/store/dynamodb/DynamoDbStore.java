/*
 * Maps JDBC store calls onto DynamoDB tables. read scans a whole table page by page. Every write
 * tags its values with a type prefix through serialize, and read restores them through
 * deserialize. update and delete address an item by its OBJOID, held in "string/" form. Column
 * names and types come from fixed lists for META tables and from the MModel user model for other
 * tables.
 */
package com.tibco.ax.jdbc.store.dynamodb;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.AttributeUpdate;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MTypeID;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.store.IJdbcStore;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class DynamoDbStore implements IJdbcStore {	

	public static final String ROW_KEY = "__ROW_KEY__";
	String customerTablePrefix;
	/**
	 * The low-level client serves scans and shutdown; dynamoDB wraps this same client for put,
	 * update and delete.
	 */
	AmazonDynamoDBClient amazonDynamoDBClient;
	DynamoDB dynamoDB;

	public DynamoDbStore(String dynamoDbUrl, Properties properties) throws SQLException {
		// A missing "user" property fails construction with CONNECT_ERROR.
		customerTablePrefix = properties.getProperty("user");
		if(customerTablePrefix == null) {
			throw new SQLException("Empty customer id", "", ErrorCodes.CONNECT_ERROR);
		}
		amazonDynamoDBClient=new AmazonDynamoDBClient();
		 // A null or empty URL keeps the SDK's default endpoint.
		 if(StringUtils.isNotEmpty(dynamoDbUrl)){
			amazonDynamoDBClient.setEndpoint(dynamoDbUrl);
		}
		dynamoDB= new DynamoDB(amazonDynamoDBClient);
	}


	@Override
	public Vector<Map<String, Object>> read(String table) throws SQLException {
		Vector<Map<String, Object>> result =  new Vector<Map<String, Object>>();
		int psuedoKey = 1;
		Map<String, AttributeValue> lastKeyEvaluated = null;
		// scan page by page until no last evaluated key is returned
        do {
		    // A null start key scans from the beginning; each later page starts after the key the
		    // previous page reported.
		    ScanRequest scanRequest = new ScanRequest().withTableName(table).withExclusiveStartKey(lastKeyEvaluated);
			ScanResult scanResult = amazonDynamoDBClient.scan(scanRequest);
	        for (Map<String, AttributeValue> item : scanResult.getItems()){
	        	Map<String, Object> map = new HashMap<String, Object>();
	        	for(String colName : item.keySet()) {
	        		AttributeValue val = item.get(colName);
	        		Object value = null;
	        		// Tries string, number, binary and boolean in that order. An attribute of any
	        		// other kind leaves value null, which deserialize rejects with SQLException.
	        		if(val.getS() != null) {
	        			value = val.getS();
	        		} else if(val.getN() != null) {
	        			// Number attributes arrive as text, so deserialize expects them to carry
	        			// one of the known prefixes too.
	        			value = val.getN();
	        		} else if(val.getB() != null) {
	        			// Binary attributes arrive as a ByteBuffer, which deserialize turns into
	        			// its backing array.
	        			value = val.getB();
	        		} else if(val.getBOOL() != null) {
	        			value = val.getBOOL();
	        		}
	        		map.put(colName.toUpperCase(), deserialize(value));
	        	}
	    		map.put("__ROW_NUM", psuedoKey++);
	        	result.add(map);
	        }
	    	lastKeyEvaluated = scanResult.getLastEvaluatedKey();
        } while (lastKeyEvaluated != null);
		return result;
	}

	@Override
	public void insert(String table, Map<String, Object> row) throws SQLException {
		Item item = new Item();
		for (String col : row.keySet()) {
			if(row.get(col) != null && !"".equals(row.get(col).toString()))
			item.with(col, serialize(row.get(col)));
		}
		item.with("LASTMODIFIED", serialize(new Date()));
		dynamoDB.getTable(table).putItem(item);
	}
	
	@Override
	public void update(String table, Map<String, Object> key,
			String[] updateCols, Object[] updateVals) throws SQLException {
		UpdateItemSpec updateItemSpec = new UpdateItemSpec();
		// The key gets the "string/" prefix to match how insert stored a String OBJOID; OBJOID
		// "42" is looked up as "string/42".
		updateItemSpec.withPrimaryKey(new PrimaryKey("OBJOID", "string/"+key.get("OBJOID")));		
		int i = 0;
		// updateVals is read in step with updateCols, so it needs at least as many entries. Unlike
		// insert, a null value here is stored as "null/".
		for(String col : updateCols) {			
			updateItemSpec.addAttributeUpdate(new AttributeUpdate(col).put(serialize(updateVals[i++])));
		}
		updateItemSpec.addAttributeUpdate(new AttributeUpdate("LASTMODIFIED").put(serialize(new Date())));
		dynamoDB.getTable(table).updateItem(updateItemSpec);
	}

	@Override
	public void delete(String table, Map<String, Object> row) throws SQLException {
		// Uses the same "string/"-prefixed OBJOID key as update.
		dynamoDB.getTable(table).deleteItem(new PrimaryKey("OBJOID", "string/"+row.get("OBJOID")));;
	}
	
	// values are stored as strings carrying a type prefix, booleans and binaries as they are
	Object serialize(Object val) throws SQLException {
		// Example: Integer 42 becomes "integer/42", and a Date at epoch millisecond 1000 becomes
		// "date/1000". Byte and any other unlisted type throw.
		if(val == null) {
			return "null/";
		}
		if(val instanceof String) {
			return "string/"+val;
		}		
		if(val instanceof Date) {
			return "date/"+((Date)val).getTime();
		}
		
		if(val instanceof Short) {
			return "short/"+val;
		}
		if(val instanceof Integer) {
			return "integer/"+val;
		}
		if(val instanceof Long) {
			return "long/"+val;
		}
		if(val instanceof Float) {
			return "float/"+val;
		}	
		if(val instanceof Double) {
			return "double/"+val;
		}
		if(val instanceof Boolean) {
			return val;
		}
		if(val instanceof byte[]) {
			return val;
		}	
		throw new SQLException("Serialize : unknown type" + val.getClass());
	}
	
	/**
	 * Inverts serialize for prefixed strings, and dates come back as Timestamp; "long/7" gives 7L.
	 * A string without a known prefix throws SQLException, as does any other type, null included.
	 */
	Object deserialize(Object value) throws SQLException {
		if(value instanceof String) {
			String text = (String)value;
			if(text.startsWith("null/")) {
				return null;
			}
			if(text.startsWith("string/")) {
				return text.substring("string/".length());
			}
			if(text.startsWith("date/")) {
				return new Timestamp(Long.parseLong(text.substring("date/".length())));
			}
			if(text.startsWith("short/")) {
				return Short.parseShort(text.substring("short/".length()));
			}
			if(text.startsWith("integer/")) {
				return Integer.parseInt(text.substring("integer/".length()));		
			}
			if(text.startsWith("long/")) {
				return Long.parseLong(text.substring("long/".length()));				
			}
			if(text.startsWith("float/")) {
				return Float.parseFloat(text.substring("float/".length()));
			}	
			if(text.startsWith("double/")) {
				return Double.parseDouble(text.substring("double/".length()));
			}
			throw new SQLException("Deserialize : unknown prefix" + value);
		}
		if(value instanceof Boolean) {
			return value;
		}
		if(value instanceof byte[]) {
			return value;
		}	
		if (value instanceof ByteBuffer) {
			// array() returns the whole backing array and ignores position and limit.
			return  ((ByteBuffer) value).array();
		}
		throw new SQLException("Deserialize : unknown type" + value);
	}

	@Override
	public String[] getColumnNames(String table) throws SQLException {
		// A META-prefixed name outside these four falls through to the model lookup, with its
		// prefix kept.
		if(table.startsWith("META")) {
			if("META_CLASS".equals(table)) {
				return new String[] {"JAVANAME", "NAME", "PROXY", "PROXYPACKAGE", "EXTENDS", "CONTEXT", "VIRTUAL", "UNIQUE_COLS", "CLASS_CONSTRAINT"};
			}
			if("META_PROPERTY".equals(table)) {
				return new String[] {"CLASS_JAVANAME", "NAME", "JAVANAME", "TYPE", "PROP_SIZE", "REQUIRED"};
			}
			if("META_SUBCLASS".equals(table)) {
				return new String[] {"CLASS_JAVANAME", "PROPERTY_JAVANAME", "SUBCLASS_KEY", "PROXY"};
			}
			if("META_RELATION".equals(table)) {
				return new String[] {"CLASS_JAVANAME", "JAVANAME", "MONIKER", "TYPE", "FP", "LP", "RELATION_CONSTRAINT", "CASCADEDELETE"};
			}
		}
		String strippedTableName =  table.startsWith("BC_")?table.substring("BC_".length()):table;
		List<String> properties = new ArrayList<String>();
	 	MTypeFactory mTypeFactory = MModel.realizeFromInternalModel();
	 	MUserDefined udTable = null;
	 	Map types = mTypeFactory.getTypes();
	 	for(Object type : types.values()) {
	 		MUserDefined ud = (MUserDefined)type;
	 		if(strippedTableName.equals(ud.getDomainName())) {
	 			udTable = ud;
	 			break;
	 		}
	 	}
	 	Map props = udTable.getProperties();
	 	for(Object key : props.keySet()) {
	 		MProperty mProperty = (MProperty)props.get(key);
	 		properties.add(mProperty.getFieldName());
	 	}
	 	return properties.toArray(new String[0]);
	}

	@Override
	public Class getColumnJavaType(String table, String col) throws SQLException {
		// Keep this mapping in step with getColumnSQLType. Both map CHAR and OID onto the string type.
		String colType = getColumnType(table, col);
		MTypeID mTypeID = MTypeID.fromString(colType);
		if(mTypeID.equals(MTypeID.STRING) ||
			mTypeID.equals(MTypeID.CHAR) || mTypeID.equals(MTypeID.OID)) {
			return String.class;
		}
		if(mTypeID.equals(MTypeID.INTEGER)) {
			return Integer.class;
		}
		if(mTypeID.equals(MTypeID.LONG)) {
			return Long.class;
		}
		if(mTypeID.equals(MTypeID.FLOAT)) {
			return Float.class;
		}
		if(mTypeID.equals(MTypeID.DOUBLE)) {
			return Double.class;
		}
		if(mTypeID.equals(MTypeID.BOOL)) {
			return Boolean.class;
		}
		if(mTypeID.equals(MTypeID.DATETIME)) {
			return Timestamp.class;
		}
		if(mTypeID.equals(MTypeID.BLOB)) {
			return byte[].class;
		}
		throw new SQLException("Unknown Java type for col :" + col + " in table :" + table, "", ErrorCodes.EXECUTE_ERROR);
	}

	@Override
	public int getColumnSQLType(String table, String col) throws SQLException {
		String colType = getColumnType(table, col);
		MTypeID mTypeID = MTypeID.fromString(colType);
		if(mTypeID.equals(MTypeID.STRING) ||
			mTypeID.equals(MTypeID.CHAR) || mTypeID.equals(MTypeID.OID)) {
			return java.sql.Types.VARCHAR;
		}
		if(mTypeID.equals(MTypeID.INTEGER)) {
			return java.sql.Types.INTEGER;
		}
		if(mTypeID.equals(MTypeID.LONG)) {
			return java.sql.Types.BIGINT;
		}
		if(mTypeID.equals(MTypeID.FLOAT)) {
			return java.sql.Types.FLOAT;
		}
		if(mTypeID.equals(MTypeID.DOUBLE)) {
			return java.sql.Types.DOUBLE;
		}
		if(mTypeID.equals(MTypeID.BOOL)) {
			return java.sql.Types.BOOLEAN;
		}
		if(mTypeID.equals(MTypeID.DATETIME)) {
			return java.sql.Types.TIMESTAMP;
		}
		if(mTypeID.equals(MTypeID.BLOB)) {
			return java.sql.Types.BLOB;
		}
		throw new SQLException("Unknown SQL type for col :" + col + " in table :" + table, "", ErrorCodes.EXECUTE_ERROR);
	}
	
	/**
	 * Every META column is STRING except META_PROPERTY.PROP_SIZE, which is INTEGER. For model
	 * tables it returns the type name of the property whose field name equals col, or STRING when
	 * none matches. Both callers parse the result back with MTypeID.fromString.
	 */
	private String getColumnType(String table, String col) {
		if(table.startsWith("META")) {
			if(table.equals("META_PROPERTY") &&
					col.equals("PROP_SIZE")) {
				return MTypeID.INTEGER.toString();
			}
			return MTypeID.STRING.toString();
		}
		// Uses the same "BC_" stripping as getColumnNames, so "BC_ORDER" and "ORDER" resolve to
		// the same type.
		String strippedTableName =  table.startsWith("BC_")?table.substring("BC_".length()):table;
		MTypeFactory mTypeFactory = MModel.realizeFromInternalModel();
		MUserDefined udTable = null;
	 	Map types = mTypeFactory.getTypes();
	 	for(Object type : types.values()) {
	 		MUserDefined ud = (MUserDefined)type;
	 		if(strippedTableName.equals(ud.getDomainName())) {
	 			udTable = ud;
	 			break;
	 		}
	 	}
	 	Map props = udTable.getProperties();
	 	for(Object key : props.keySet()) {
	 		MProperty mProperty = (MProperty)props.get(key);
	 		if(col.equals(mProperty.getFieldName())) {
	 			return mProperty.getDataType().rtti().toString();
	 		}
	 	}
	 	return MTypeID.STRING.toString();
	}

	@Override
	public void beginTransaction() throws SQLException {
	}

	@Override
	public void commit() throws SQLException {
	}

	@Override
	public void rollback() throws SQLException {
	}

	@Override
	public void close() throws SQLException {
		// Shuts down the shared client that dynamoDB also wraps, so the store cannot be used after
		// close.
		amazonDynamoDBClient.shutdown();
	}
}
