package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * <p>
 * Static utility that manages the sequence numbering scheme kept in the
 * BC_IDS table.
 * </p>
 * <p>
 * This utility makes use of a Hashtable object to cache the 
 * various key sequences (the key is the value of the 'tableName'
 * field in the BC_IDS table).
 * </p>
 * <p>
 * In the BC_IDS the field "ID" holds the last ID handed out. Every
 * time an ID is requested it is incremented, written back to the DB
 * and kept in the internal cache for the next request.
 * </p>
 */
public class GenerateSequenceNumber
{
	private static final String BC_IDS_TABLE_NAME = "BC_IDS";
	private static Connection conn;
	private static PreparedStatement set_next_id;
	private static PreparedStatement get_next_id;
	private static Hashtable<String, Integer> hash = new Hashtable<String, Integer>(7);
	/**
	 * This is shared static state set by each call and read by the helpers. The helpers are
	 * correct only while running under GetNextSeqNumber's lock.
	 */
	private static String table;
	
	/**
	 * Generates the next value for the sequence number based on the table
	 * used to gather the ID from. 
	 * 
	 * @param connection DB connection
	 * @param idName what table to use to get sequence from
	 * @return int, next table sequence number
	 */
	public static synchronized int GetNextSeqNumber(Connection connection, String idName)
	{
		table = idName;
		int value = 0;
		// Only the first request for a name reads BC_IDS. After that, values come from the cache
		// and are written back, but never reread.
		if((hash.containsKey(table) == false))
		{
			value = getIDFromDB(connection);
		}
		else
		{
			value = getNextIdFromCache(connection);	
		}
		return value;
	}
	
	
	/**
	 * Retrieves the next sequence number from the BC_IDS table
	 * for the table given by 'table'.
	 * 
	 * @param conn database connection
	 * @return int, next table id
	 */		
	protected static int getIDFromDB(Connection conn)
	{
		// Throws when the row is missing or the query fails. Nothing is cached in that case, so
		// the next call queries again.
		int nextId = 0;
		
		try
		{
			get_next_id = conn.prepareStatement((
				"SELECT ID FROM " +
				BC_IDS_TABLE_NAME +
				" WHERE tableName = ?"));
			get_next_id.setString(1, table);
			ResultSet rs = get_next_id.executeQuery();
			rs.next();
			// For example, a stored ID of 41 returns 42 and writes 42 back.
			nextId = rs.getInt(1) + 1;
			updateDatabase(conn, nextId);
			hash.put(table, new Integer(nextId));
			rs.close();
			get_next_id.close();
		}
		catch (Exception ex)
		{
			// unable to find the initial row for the table
			throw new B2BRuntimeException("Unable to retrieve current ID for" +
							   " table: " + table, ex);
		}
		finally
		{
			closeQuietly(get_next_id);
		}
		return nextId;
	}
	
	/**
	 * Gets the next ID from the internal hashtable.
	 * 
	 * @param conn database connection
	 * @return int, the next table number
	 */
	
	protected static int getNextIdFromCache(Connection conn)
	{
		Integer num = hash.get(table);
		// For example, a cached 42 gives 43, which is written before it is cached.
		int number = num.intValue() + 1;
		updateDatabase(conn, number);
		
		hash.put(table, new Integer(number));
		return number;
	}
	
	/**
	 * Updates the current ID value in the DB
	 * 
	 * @param conn database connection
	 * @param number value to update current table to
	 */
	
	protected static void updateDatabase(Connection conn, int number)
	{
		try
		{
			set_next_id = conn.prepareStatement((
				"UPDATE " +
				BC_IDS_TABLE_NAME +
				" SET ID = " + number +
				" WHERE tableName = ?"));
			set_next_id.setString(1, table);
			set_next_id.executeUpdate();
			// This commits all pending work on the caller's connection. JDBC throws if the
			// connection is in auto-commit mode.
			conn.commit();
			set_next_id.close();
		}
		catch(Exception e)
		{
			// When the update fails, getNextIdFromCache does not advance the cache, because its
			// put comes after this call.
			throw new B2BRuntimeException(e);
		}			
		finally
		{
			closeQuietly(set_next_id);
		}
	}

	private static void closeQuietly(PreparedStatement stmt)
	{
		try
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
