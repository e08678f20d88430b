/*
 * Implements the JDBC store over ActiveSpaces: each table name is used as a space name in the
 * "BusinessConnect" metaspace, rows are converted between maps and tuples, and every failure
 * leaves as a SQLException carrying an ErrorCodes value. Field names come back upper-cased from
 * both read and getColumnNames. DateTime values are read out as Timestamp, and createTuple turns a
 * Timestamp back into DateTime on write, so rows can round-trip.
 */
package com.tibco.ax.jdbc.store.as;

import com.tibco.as.space.ASCommon;
import com.tibco.as.space.ASException;
import com.tibco.as.space.DateTime;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.Space;
import com.tibco.as.space.Tuple;
import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.store.IJdbcStore;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AsStore implements IJdbcStore {

	/**
	 * Either a connection found through ASCommon or one opened by the constructor; close leaves it
	 * as it is.
	 */
	Metaspace metaspace;
	
	public AsStore(String asUrl, Properties props) throws SQLException {
		// connect to AS
		if (asUrl == null || "".equals(asUrl.trim())) {
			throw new SQLException("Empty AS connect url", "", ErrorCodes.CONNECT_ERROR);
		}
		MemberDef def = MemberDef.create();
		// Each store gets its own member name from a new hex UUID, while the metaspace name stays
		// fixed.
		def.setMemberName("BC-" + UUIDHexGenerator.newUUID());
		def.setDiscovery(asUrl);
		try {
			metaspace = ASCommon.getMetaspace("BusinessConnect");
			if (metaspace == null) {
				metaspace = Metaspace.connect("BusinessConnect", def);
			}
		} catch (ASException e) {
			throw new SQLException(e.getMessage(), "", ErrorCodes.CONNECT_ERROR);
		}
	}

	@Override
	public Vector<Map<String, Object>> read(String from) throws SQLException {
		Browser browser = null;
		try {

			//TODO
			// normalize all 'from' into uppercase OR return normalized version
			// normalization needs to be considered in insert, update, delete, get cols...
			
			Space space = metaspace.getSpace(from);
			browser = space.browse(BrowserDef.BrowserType.GET);
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			Tuple tuple;
			// Row numbers start at 1 and follow browse order, so three tuples get __ROW_NUM 1, 2
			// and 3; this column is not among the names getColumnNames returns.
			int psuedoKey = 1;
			while ((tuple = browser.next()) != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (String fieldName : tuple.getFieldNames()) {
					Object val = tuple.get(fieldName);
					if ( val instanceof DateTime) {
						 // Same milliseconds, now as a java.sql.Timestamp that JDBC callers
						 // expect.
						 val = new Timestamp( ( (DateTime) val ).getTimeInMillis() );
					}
					map.put(fieldName.toUpperCase(), val);
				}
				// pseudo row number column
				map.put("__ROW_NUM", psuedoKey++);
				result.add(map);
			}
			return result;
		} catch (Exception e) {
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		} finally {
			if (browser != null) {
				try {
					// Runs whether or not reading failed; a failure to stop is dropped so that it
					// cannot replace the SQLException thrown from the catch.
					browser.stop();
				} catch (ASException e) {
					// nothing more to release
				}
			}
		}
	}

	@Override
	public void insert(String from, Map<String, Object> input)
			throws SQLException {
		try {
			Space space = metaspace.getSpace(from);
			Tuple tuple = createTuple(input);
			// handle Last TS
			handleDefaultTS(tuple, space);
			space.put(tuple);
		} catch (Exception e) {
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}

	}

	@Override
	public void update(String from, Map<String, Object> input,
			String[] columns, Object[] objects) throws SQLException {
		try {
			Space space = metaspace.getSpace(from);
			int i = 0;
			// Merges the new values into the caller's own input map, pairing columns[i] with
			// objects[i]; an objects array shorter than columns throws inside the try and so
			// surfaces as a SQLException.
			for (String col: columns) {
				Object val = objects[i++];
				input.put(col, val);
			}
			Tuple tuple = createTuple(input);
			// handle Last TS
			handleDefaultTS(tuple, space);
			// The merged full row is written with put, the same call that insert uses.
			space.put(tuple);
		} catch (Exception e) {
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	/**
	 * Sets LASTMODIFIED from DateTime.create() only when the space defines it as DATETIME and the
	 * tuple holds no value for it, so a value given in input is kept. Entity spaces from
	 * AsDataServer define it this way, while the META_* spaces have no such field and are left
	 * unchanged.
	 */
	private void handleDefaultTS(Tuple tuple, Space space) throws SQLException {
		try {
			FieldDef def = space.getSpaceDef().getFieldDef("LASTMODIFIED");
			if (def != null) {
				if (def.getType().equals(FieldDef.FieldType.DATETIME) && tuple.get("LASTMODIFIED") == null) {
					tuple.put("LASTMODIFIED", DateTime.create());
				}
			}
		} catch (ASException e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public void delete(String from, Map<String, Object> input)
			throws SQLException {
		try {
			Space space = metaspace.getSpace(from);
			Tuple tuple = createTuple(input);
			// The tuple passed to take is built from every entry of input, not only the key
			// columns.
			space.take(tuple);
		} catch (Exception e) {
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}

	}

	@Override
	public String[] getColumnNames(String table) throws SQLException {
		try {
			Space tableSpace = metaspace.getSpace(table);
			Collection<FieldDef> fieldDefs = tableSpace.getSpaceDef().getFieldDefs();
			// Names are returned in the order the collection from getFieldDefs yields them.
			String[] fields = new String[fieldDefs.size()];
			int i = 0;
			for (FieldDef def: fieldDefs) {
				fields[i++] = def.getName().toUpperCase();
			}
			return fields;
		} catch (ASException e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
		
	}

	@Override
	public Class getColumnJavaType(String table, String column)
			throws SQLException {
		try {
			Space tableSpace = metaspace.getSpace(table);
			FieldDef.FieldType type = tableSpace.getSpaceDef().getFieldDef(column).getType();
			if (type == FieldDef.FieldType.STRING) {
				return String.class;
			} else if (type == FieldDef.FieldType.SHORT) { 
				return Short.class;
			} else if (type == FieldDef.FieldType.INTEGER) { 
				return Integer.class;
			} else if (type == FieldDef.FieldType.LONG) { 
				return Long.class;
			} else if (type == FieldDef.FieldType.FLOAT) { 
				return Float.class;
			} else if (type == FieldDef.FieldType.DOUBLE) { 
				return Double.class;
			} else if (type == FieldDef.FieldType.BOOLEAN) { 
				return Boolean.class;
			} else if (type == FieldDef.FieldType.DATETIME) { 
				return Timestamp.class;
			} else if (type == FieldDef.FieldType.BLOB) { 
				return byte[].class;
			} else {
				throw new Exception("Unknown Java type for col :" + column + " in table :" + table);
			}
 		} catch (Exception e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public int getColumnSQLType(String table, String column)
			throws SQLException {
		try {
			Space tableSpace = metaspace.getSpace(table);
			FieldDef.FieldType type = tableSpace.getSpaceDef().getFieldDef(column).getType();
			if (type == FieldDef.FieldType.STRING) {
				return Types.VARCHAR;
			} else if (type == FieldDef.FieldType.SHORT) { 
				return Types.INTEGER;
			} else if (type == FieldDef.FieldType.INTEGER) { 
				return Types.INTEGER;
			} else if (type == FieldDef.FieldType.LONG) { 
				return Types.BIGINT;
			} else if (type == FieldDef.FieldType.FLOAT) { 
				return Types.REAL;
			} else if (type == FieldDef.FieldType.DOUBLE) { 
				return Types.DOUBLE;
			} else if (type == FieldDef.FieldType.BOOLEAN) { 
				return Types.BOOLEAN;
			} else if (type == FieldDef.FieldType.DATETIME) { 
				return Types.TIMESTAMP;
			} else if (type == FieldDef.FieldType.BLOB) { 
				return Types.BLOB;
			} else {
				throw new Exception("Unknown SQL type for col :" + column + " in table :" + table);
			}
		} catch (Exception e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public void beginTransaction() throws SQLException {
		try {
			// The transaction belongs to the metaspace connection, which the constructor may have
			// taken from ASCommon instead of opening it; commit and rollback act on that same
			// connection.
			metaspace.beginTransaction();
		} catch (ASException e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public void commit() throws SQLException {
		try {
			metaspace.commitTransaction();
		} catch (ASException e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public void rollback() throws SQLException {
		try {
			metaspace.rollbackTransaction();
		} catch (ASException e) { 
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public void close() throws SQLException {
	}
	
	/**
	 * Converts each value by runtime type; any java.util.Date, Timestamp included, becomes
	 * DateTime from its milliseconds, while null and unlisted types are skipped, so
	 * {"NAME":"x","SIZE":null} yields a tuple holding NAME only.
	 */
	private Tuple createTuple(Map<String, Object> map) {
		Tuple tuple = Tuple.create();
		for (String col: map.keySet()) {
			Object val = map.get(col);
			if (val instanceof String) {
				tuple.putString(col, (String) val);
			} else if (val instanceof Character) {
				tuple.putChar(col, (Character) val);
			} else if (val instanceof Boolean) {
				tuple.putBoolean(col, (Boolean) val);
			} else if (val instanceof Date) {
				tuple.putDateTime(col, DateTime.create(((Date) val).getTime()));
			} else if (val instanceof Short) {
				tuple.putShort(col, (Short) val);
			} else if (val instanceof Integer) {
				tuple.putInt(col, (Integer) val);
			} else if (val instanceof Long) {
				tuple.putLong(col, (Long) val);
			} else if (val instanceof Float) {
				tuple.putFloat(col, (Float) val);
			} else if (val instanceof Double) {
				tuple.putDouble(col, (Double) val);
			} else if (val instanceof byte[]) {
				tuple.putBlob(col, (byte[]) val);
			}
		}
		return tuple;
	}

}
