/*
 * Copies name/value properties kept as XML inside the blob columns of BC_PROTOCOL, BC_CHANNELINFO,
 * BC_PBV (two column sets) and BC_OPB into row-per-property tables, keyed by the owning object's
 * OBJNID/OBJOID and a built property key. Each flatten method selects source rows, parses each
 * blob with DOM and walks its property elements; bcNodeList then queues an insert, an update or
 * nothing for each element, using a four-statement array whose order {insert, count, update,
 * select} every caller keeps. A row in BC_CS_STRUCTURED_STATUS under one task name records whether
 * a full run has completed and when it started. jasperPoller reads that row and picks a full
 * flatten of all five sources, a delta run driven by BC_UACLOG in the audit database, or no run.
 * Each instance draws connections through its own DbAccess and remembers only the latest pooled
 * entry, so parallel work gets a fresh instance per task.
 */
package com.tibco.ax.fw.util.cfgix.jasper;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.StringReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads from the property blobs of bc_protocol, bc_channelinfo, bc_pbv, bc_opb and
 * inserts the data against the corresponding name and value into the tables
 * bc_cs_protocol_properties bc_cs_transport_properties
 * bc_cs_ba_protocol_properties bc_cs_ba_stms bc_cs_ba_ob_properties
 */
public class JasperFlattenBlobs implements JasperFlattenBlobConstants {
	
	/**
	 * Task name under which every read and write of BC_CS_STRUCTURED_STATUS is keyed.
	 */
	private static final String EXTRACT_STRUCTURED_DATA = "Extract_Structured_Data";

	BCTrace trace = TracerFactory.getTracer();

	/**
	 * Set only by the constructor that receives JDBC info; initDB works from its parameter, not
	 * from this field.
	 */
	private IJdbcInfo mInfo;

	private IRepository repository;

	public IRepository getRepository() {
		return repository;
	}

	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	/**
	 * Source of every connection handed out by getDBConnection;
	 * doDeltaChangesToExtractStrcuturedData points it at the audit database for its log queries
	 * and then back at "bc-db".
	 */
	private DbAccess dbaccess=null;
	
	/**
	 * This holds only the entry from the latest getDBConnection call, and closeResources, when
	 * given a connection, frees whatever entry is here at that time.
	 */
	private DBConnectionEntry connEntry=null;
	
	public IJdbcInfo getmInfo() {
		return mInfo;
	}

	public void setmInfo(IJdbcInfo mInfo) {
		this.mInfo = mInfo;
	}
	
	/**
	 * Takes the repository and JDBC info directly, so no "bc-db" lookup is made.
	 */
	public JasperFlattenBlobs(IRepository iRepo,IJdbcInfo mInfo) {
		this.setmInfo(mInfo);
		this.initDB(iRepo,mInfo);
	}

	/**
	 * Only the first instance in the process, found by DbAccessFactory not yet being initialised,
	 * opens a ConfigurationRepository on the given JDBC settings for edit, stores it in the
	 * repository field in place of the argument, and initialises the factory with it. Later
	 * instances skip this and only build their DbAccess.
	 */
	private void initDB(IRepository iRepo, IJdbcInfo mInfo) {
		setRepository(iRepo);
		if (DbAccessFactory.isDBFactoryInit() == false) {
			ConfigurationRepository.setWantsPeerUpdates(false);

			try {
				ConfigurationRepository cr = new ConfigurationRepository(
						this.getConfigJDBCProps(mInfo.getJdbcDriver(), mInfo.getJdbcUrl(), mInfo.getUsername(), mInfo.getPasswordAsString()));

				// The context is granted access on "*" with both flags true before openForEdit is
				// called on it.
				OmUserAuthContext authContxt = new OmUserAuthContext("dummy", "dummy");
				authContxt.setAccess("*", true, true);
				repository = cr.openForEdit(authContxt);

				DbAccessFactory.init(repository);

			} catch (Exception e) {
				// A failure is only logged; the DbAccess below is still created and the repository
				// field may still hold the argument.
				trace.error(e.getMessage());
			}

		}
		// Created on every path, so getDBConnection has a DbAccess even when factory set-up
		// failed.
		dbaccess = new DbAccess("", mInfo);
	}
	
	/**
	 * Used for every task instance; the connection settings come from the repository's "bc-db"
	 * JDBC entry, and mInfo is left unset.
	 */
	public JasperFlattenBlobs(IRepository iRepo) {
		setRepository(iRepo);
		IJdbcInfo jdbcinfo = repository.getSystemStore().getServerInfo().getJdbcInfoByName("bc-db");
		this.initDB(iRepo, jdbcinfo);
	}

	/**
	 * Converts the String input to org.w3c.dom.Document
	 * 
	 * @param xmlStr
	 * @return the parsed document, or null if parsing fails
	 */
	private Document convertStringToDocument(String xmlStr) {

		// The factory is not made namespace aware, so names such as "bc:Property" and "bc:_id" are
		// matched as literal prefixed names. Callers build xmlStr with new String(bytes), that is,
		// with the platform default charset.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xmlStr)));
		} catch (Exception e) {
			trace.error(e);
			// A null result reaches splitPropertyList or splitBCPropertyListForOPB, whose
			// getElementsByTagName call then throws; the caller's per-row catch logs it and skips
			// that row's batches.
			return null;
		}
		return doc;

	}

	/**
	 * Flattening the bc_protocol blobs to columns
	 */
	public void flattenProtocolBlobs(String whereClause) {
		// whereClause is either "" (read every row, delete nothing) or "<select suffix>~<delete
		// list>", for example " where OBJOID IN('a', 'b')~('c')", which reads rows a and b and
		// then deletes rows whose PROTOCOLID is 'c'.
		Connection con=null;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = this.getDBConnection();
			trace.debug("Started flattening the Blob files from bc_protocol table for the columns HPROPS and PPROPS.");
			String selectWhereClause=null;
			String deleteWhereClause=null;
			// the select clause and the delete id list are separated by '~'
			if(!whereClause.equals("")) {
				// Both parts split at the first '~'. A non-empty clause without '~' makes
				// substring(0, -1) throw, and the outer catch logs it. A clause of the form
				// "~('c')" gives an empty select suffix, so every row is read.
				selectWhereClause=whereClause.substring(0, whereClause.indexOf('~'));
				deleteWhereClause=whereClause.substring(whereClause.indexOf('~')+1, whereClause.length());
			}
			
			selectWhereClause=!whereClause.equals("")?"SELECT HPROPS,PPROPS,OBJNID,OBJOID FROM BC_PROTOCOL"+selectWhereClause:
				"SELECT HPROPS,PPROPS,OBJNID,OBJOID FROM BC_PROTOCOL";
			
			pstmt = con.prepareStatement(selectWhereClause);
			rs = pstmt.executeQuery();

			// A fresh set of four statements is prepared for each source row and closed in the
			// finally block. The array order is fixed because bcNodeList addresses them as ps[0]
			// insert, ps[1] count, ps[2] update and ps[3] select.
			while (rs.next()) {
				
				PreparedStatement countQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_PROTOCOL_PROPERTIES WHERE PROTOCOLNAME = ? AND BCKEY = ? AND PROTOCOLID = ?");
				PreparedStatement updateQuery = con.prepareStatement("UPDATE BC_CS_PROTOCOL_PROPERTIES SET BCVALUE = ? WHERE PROTOCOLNAME = ? AND BCKEY = ? AND PROTOCOLID = ?");
				PreparedStatement insertQuery =  con.prepareStatement("INSERT INTO BC_CS_PROTOCOL_PROPERTIES (PROTOCOLNAME,BCKEY,BCVALUE,PROTOCOLID) VALUES (?,?,?,?)");
				PreparedStatement selectQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_PROTOCOL_PROPERTIES WHERE  BCKEY =? AND BCVALUE = ? AND PROTOCOLNAME = ? AND PROTOCOLID =?");
				PreparedStatement[] ps={insertQuery,countQuery,updateQuery,selectQuery};
				
				try {
					/**
					 * taking the blob values from bc_protocol table
					 */
					
					Blob hProps = rs.getBlob("HPROPS");
					Blob pProps = rs.getBlob("PPROPS");
					// OBJNID goes into the name column and OBJOID into the id column, so they are
					// passed as id[0] and id[1] in that order.
					String protocolName = rs.getString("OBJNID");
					String protocolId = rs.getString("OBJOID");

					byte[] hPropsData = null;
					byte[] pPropsData = null;

					if (hProps != null) {

						// Blob offsets start at 1, and the length is narrowed to int for the byte
						// array.
						hPropsData = hProps.getBytes(1, (int) hProps.length());
						// Host properties get keys such as "host.<bc:_id>", and partner properties
						// below get "partner.<bc:_id>", so the two halves of one protocol do not
						// collide.
						splitPropertyList(ps, "bc:Property", "host", convertStringToDocument(new String(hPropsData)),
								protocolName, protocolId);
					}
					if (pProps != null) {
						pPropsData = pProps.getBytes(1, (int) pProps.length());
						splitPropertyList(ps, "bc:Property", "partner", convertStringToDocument(new String(pPropsData)),
								protocolName, protocolId);
					}
					
					
					// The batches run only after the whole row has been walked. For that reason
					// the existence checks in bcNodeList do not see rows queued earlier for the
					// same blob. Inserts run before updates.
					insertQuery.executeBatch();
					updateQuery.executeBatch();

				} catch (Exception e) {
					trace.error(e);
				}finally {
					// This overload passes no connection, so the pooled entry stays in use for the
					// remaining rows.
					closeResources(countQuery, updateQuery, insertQuery, selectQuery);
				}

			}
		
			// Deletions run once, after all selected rows; the list is the parenthesised, quoted
			// id list built by frameQuery, for example "('c', 'd')".
			if (deleteWhereClause != null && deleteWhereClause.length() > 0) {
				String deletQuery = "DELETE FROM BC_CS_PROTOCOL_PROPERTIES WHERE PROTOCOLID IN " + deleteWhereClause;
				// The select statement is closed before the variable is reused, so the final
				// closeResources closes the delete statement.
				pstmt.close();
				pstmt = con.prepareStatement(deletQuery);
				pstmt.executeUpdate();
			}
			
			trace.debug("Completed flattening the blob files from bc_protocol table for the columns HPROPS and PPROPS.");

		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			// Passing the connection here is what returns the pooled entry held in connEntry.
			closeResources(con, rs, pstmt);
		}

	}

	/**
	 * Closes all the closable Resources
	 * @param con
	 * @param rs
	 * @param pstmt
	 */
	private void closeResources(Connection con,ResultSet rs,PreparedStatement... pstmt) {
		// The pooled connection is released through connEntry rather than by closing con, and
		// only for calls that pass a connection. A failure closing one resource skips the
		// rest.
		try {
			if(rs!=null) {
				rs.close();
			}
			for (PreparedStatement preparedStatement : pstmt) {
				if(preparedStatement!=null) {
					preparedStatement.close();
				}
			}
			if(con!=null && connEntry!=null) {
				dbaccess.freeDBConnection(connEntry);
			}
			
		} catch (SQLException e) {
			trace.error(e);
		}
		
		
	}

	/**
	 * Flattening the bc_channelinfo blobs to columns
	 */
	public void flattenTransportBlobs(String whereClause) {
		// The clause format and splitting rules are the same as in flattenProtocolBlobs; here the
		// rows come from BC_CHANNELINFO and the deletions go to BC_CS_TRANSPORT_PROPERTIES by
		// TRANSPORTID.
		Connection con=null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = this.getDBConnection();
			trace.debug("Started flattening the blob files from bc_channelinfo table for the column CONTENT.");
			String selectWhereClause=null;
			String deleteWhereClause=null;
			if(!whereClause.equals("")) {
				selectWhereClause=whereClause.substring(0, whereClause.indexOf('~'));
				deleteWhereClause=whereClause.substring(whereClause.indexOf('~')+1, whereClause.length());
			}
			
			selectWhereClause=!whereClause.equals("")?"SELECT CONTENT,OBJNID,OBJOID FROM BC_CHANNELINFO"+selectWhereClause:
				"SELECT CONTENT,OBJNID,OBJOID FROM BC_CHANNELINFO";
			pstmt = con.prepareStatement(selectWhereClause);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				PreparedStatement countQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_TRANSPORT_PROPERTIES WHERE TRANSPORTNAME = ? AND BCKEY = ? AND TRANSPORTID = ?");
				PreparedStatement updateQuery = con.prepareStatement("UPDATE BC_CS_TRANSPORT_PROPERTIES SET BCVALUE = ? WHERE TRANSPORTNAME = ? AND BCKEY = ? AND TRANSPORTID = ?");
				PreparedStatement insertQuery =  con.prepareStatement("INSERT INTO BC_CS_TRANSPORT_PROPERTIES (TRANSPORTNAME,BCKEY,BCVALUE,TRANSPORTID) VALUES (?,?,?,?)");
				PreparedStatement selectQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_TRANSPORT_PROPERTIES WHERE  BCKEY =? AND BCVALUE = ? AND TRANSPORTNAME = ? AND TRANSPORTID =?");
				PreparedStatement[] ps={insertQuery,countQuery,updateQuery,selectQuery};
				
				try {
					/**
					 * taking the blob values from bc_channelinfo table
					 */
					Blob blobContent = rs.getBlob("CONTENT");
					String transportName = rs.getString("OBJNID");
					String transportId = rs.getString("OBJOID");
					
					byte[] hPropsData = null;

					if (blobContent != null) {
						hPropsData = blobContent.getBytes(1, (int) blobContent.length());
						// hostOrPartner is null, so each transport key is the bare bc:_id value.
						splitPropertyList(ps, "bc:Property", null, convertStringToDocument(new String(hPropsData)),
								transportName, transportId);
					}
					insertQuery.executeBatch();
					updateQuery.executeBatch();

				} catch (Exception e) {
					trace.error(e);
				}finally {
					closeResources(countQuery, updateQuery, insertQuery, selectQuery);
				}
			}
			
			if (deleteWhereClause != null && deleteWhereClause.length() > 0) {
				String deletQuery = "DELETE FROM BC_CS_TRANSPORT_PROPERTIES WHERE TRANSPORTID IN " + deleteWhereClause;
				pstmt.close();
				pstmt = con.prepareStatement(deletQuery);
				pstmt.executeUpdate();
			}

			trace.debug("Completed flattening the blob files from bc_channelinfo table for the column CONTENT.");

		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, rs, pstmt);
		}

	}

	/**
	 * Flattening the bc_pbv blobs to columns
	 */

	public void flattenProtocolBindingBlobs(String whereClause) {
		// The clause format is the same as in flattenProtocolBlobs. OBJNID is stored as
		// PARTICIPANTID and OBJOID as PROTOCOLBINDINGID.
		Connection con=null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = this.getDBConnection();
			trace.debug("Started flattening the blob files from bc_pbv table for the columns HPROPS and PPROPS.");
			String selectWhereClause=null;
			String deleteWhereClause=null;
			if(!whereClause.equals("")) {
				selectWhereClause=whereClause.substring(0, whereClause.indexOf('~'));
				deleteWhereClause=whereClause.substring(whereClause.indexOf('~')+1, whereClause.length());
			}
			selectWhereClause=!whereClause.equals("")?"SELECT HPROPS,PPROPS,OBJNID,OBJOID FROM BC_PBV"+selectWhereClause:
				"SELECT HPROPS,PPROPS,OBJNID,OBJOID FROM BC_PBV";
			
			pstmt = con.prepareStatement(selectWhereClause);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				
				PreparedStatement countQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_BA_PROTOCOL_PROPERTIES WHERE PARTICIPANTID = ? AND BCKEY = ? AND PROTOCOLBINDINGID = ?");
				PreparedStatement updateQuery = con.prepareStatement("UPDATE BC_CS_BA_PROTOCOL_PROPERTIES SET BCVALUE = ? WHERE PARTICIPANTID = ? AND BCKEY = ? AND PROTOCOLBINDINGID = ?");
				PreparedStatement insertQuery =  con.prepareStatement("INSERT INTO BC_CS_BA_PROTOCOL_PROPERTIES (PARTICIPANTID,BCKEY,BCVALUE,PROTOCOLBINDINGID) VALUES (?,?,?,?)");
				PreparedStatement selectQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_BA_PROTOCOL_PROPERTIES WHERE  BCKEY =? AND BCVALUE = ? AND  PARTICIPANTID =? AND PROTOCOLBINDINGID = ? ");
				PreparedStatement[] ps={insertQuery,countQuery,updateQuery,selectQuery};
				try {
					/**
					 * taking the blob values from bc_pbv table
					 */

					Blob hProps = rs.getBlob("HPROPS");
					Blob pProps = rs.getBlob("PPROPS");
					String participantId = rs.getString("OBJNID");
					String protocolBindingId = rs.getString("OBJOID");

					byte[] hPropsData = null;
					byte[] pPropsData = null;

					if (hProps != null) {
						hPropsData = hProps.getBytes(1, (int) hProps.length());
						splitPropertyList(ps, "bc:Property", "host",
								convertStringToDocument(new String(hPropsData)), participantId, protocolBindingId);
					}
					if (pProps != null) {
						pPropsData = pProps.getBytes(1, (int) pProps.length());
						// Partner keys from BC_PBV begin with "Partner." (capital P), while
						// BC_PROTOCOL partner keys begin with "partner.".
						splitPropertyList(ps, "bc:Property", "Partner",
								convertStringToDocument(new String(pPropsData)), participantId, protocolBindingId);
					}
					insertQuery.executeBatch();
					updateQuery.executeBatch();

				} catch (Exception e) {
					trace.error(e);
				}finally {
					closeResources(countQuery, updateQuery, insertQuery, selectQuery);
				}
			}
			
			if (deleteWhereClause != null && deleteWhereClause.length() > 0) {
				String deletQuery = "DELETE FROM BC_CS_BA_PROTOCOL_PROPERTIES  WHERE PROTOCOLBINDINGID IN "
						+ deleteWhereClause;
				pstmt.close();
				pstmt = con.prepareStatement(deletQuery);
				pstmt.executeUpdate();
			
			}
			
			trace.debug("Completed flattening the blob files from bc_pbv table for the columns HPROPS and PPROPS.");

		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, rs, pstmt);
		}

	}

	/**
	 * Reads the STMS blob of BC_PBV and passes only OBJOID as the id, so the BC_CS_BA_STMS
	 * statements have one id placeholder, and each setter's id.length > 1 branch is skipped.
	 */
	public void flattenScheduledTransmissionBlobs(String whereClause) {
		Connection con=null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = this.getDBConnection();

			trace.debug("Started flattening the blob files from bc_pbv table for the column STMS.");
			String selectWhereClause=null;
			String deleteWhereClause=null;
			if(!whereClause.equals("")) {
				selectWhereClause=whereClause.substring(0, whereClause.indexOf('~'));
				deleteWhereClause=whereClause.substring(whereClause.indexOf('~')+1, whereClause.length());
			}
			selectWhereClause=!whereClause.equals("")?"SELECT STMS,OBJOID FROM BC_PBV"+selectWhereClause:"SELECT STMS,OBJOID FROM BC_PBV";
			
			pstmt = con.prepareStatement(selectWhereClause);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				
				PreparedStatement countQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_BA_STMS WHERE PROTOCOLBINDINGID = ? AND BCKEY = ?");
				PreparedStatement updateQuery = con.prepareStatement("UPDATE BC_CS_BA_STMS SET BCVALUE = ? WHERE PROTOCOLBINDINGID = ? AND BCKEY = ?");
				PreparedStatement insertQuery =  con.prepareStatement("INSERT INTO BC_CS_BA_STMS (PROTOCOLBINDINGID,BCKEY,BCVALUE) VALUES (?,?,?)");
				PreparedStatement selectQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_BA_STMS WHERE BCKEY =? AND BCVALUE = ? AND PROTOCOLBINDINGID = ?");
				PreparedStatement[] ps={insertQuery,countQuery,updateQuery,selectQuery};
				
				try {
					/**
					 * taking the blob values from bc_pbv table
					 */

					Blob stmsProps = rs.getBlob("STMS");

					String protocolBindingId = rs.getString("OBJOID");

					byte[] hPropsData = null;

					if (stmsProps != null) {
						hPropsData = stmsProps.getBytes(1, (int) stmsProps.length());
						// With a single id the parameter positions still line up: count binds id
						// then key, select binds key, value, id, insert binds id, key, value, and
						// update binds value, id, key.
						splitPropertyList(ps, "bc:Property", null,
								convertStringToDocument(new String(hPropsData)), protocolBindingId);
					}
					insertQuery.executeBatch();
					updateQuery.executeBatch();
				} catch (Exception e) {
					trace.error(e);
				}finally {
					closeResources(countQuery, updateQuery, insertQuery, selectQuery);
				}
			}
			
			if (deleteWhereClause != null && deleteWhereClause.length() > 0) {
				// This deletion list comes from the PROTOCOLBINDINGVIEW deletes gathered in the
				// delta run, the same list that feeds the BC_CS_BA_PROTOCOL_PROPERTIES deletion.
				String deletQuery = "Delete from BC_CS_BA_STMS WHERE PROTOCOLBINDINGID IN " + deleteWhereClause;
				pstmt.close();
				pstmt = con.prepareStatement(deletQuery);
				pstmt.executeUpdate();
			}
			
			trace.debug("Completed flattening the blob files from bc_pbv table for the column STMS.");

		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, rs, pstmt);
		}

	}

	/**
	 * Flattening the bc_opb blobs to columns
	 */
	public void flattenOperationBindingBlobs(String whereClause) {
		Connection con=null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = this.getDBConnection();
			trace.debug("Started flattening the blob files from bc_opb table for the column PROPS.");
			String selectWhereClause=null;
			String deleteWhereClause=null;
			if(!whereClause.equals("")) {
				selectWhereClause=whereClause.substring(0, whereClause.indexOf('~'));
				deleteWhereClause=whereClause.substring(whereClause.indexOf('~')+1, whereClause.length());
			}
			// OBJNID is stored as OPERATIONBINDINGNAME and OBJOID as OPERATIONBINDINGID.
			selectWhereClause=!whereClause.equals("")?"SELECT PROPS,OBJNID,OBJOID FROM BC_OPB"+selectWhereClause:"SELECT PROPS,OBJNID,OBJOID FROM BC_OPB";
			
			pstmt = con.prepareStatement(selectWhereClause);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				
				PreparedStatement countQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_BA_OB_PROPERTIES WHERE OPERATIONBINDINGNAME = ? AND BCKEY = ? AND OPERATIONBINDINGID = ?");
				PreparedStatement updateQuery = con.prepareStatement("UPDATE BC_CS_BA_OB_PROPERTIES SET BCVALUE = ? WHERE OPERATIONBINDINGNAME = ? AND BCKEY = ? AND OPERATIONBINDINGID = ?");
				PreparedStatement insertQuery =  con.prepareStatement("INSERT INTO BC_CS_BA_OB_PROPERTIES (OPERATIONBINDINGNAME,BCKEY,BCVALUE,OPERATIONBINDINGID) VALUES (?,?,?,?)");
				PreparedStatement selectQuery = con.prepareStatement("SELECT COUNT(1) FROM BC_CS_BA_OB_PROPERTIES WHERE  BCKEY =? AND BCVALUE = ? AND OPERATIONBINDINGNAME = ? AND OPERATIONBINDINGID =?");
				PreparedStatement[] ps={insertQuery,countQuery,updateQuery,selectQuery};
				
				try {
					/**
					 * taking the blob values from bc_opb table
					 */
					Blob props = rs.getBlob("PROPS");
					String operationBindingName = rs.getString("OBJNID");
					String protocolBindingId = rs.getString("OBJOID");

					byte[] hPropsData = null;

					if (props != null) {
						hPropsData = props.getBytes(1, (int) props.length());
						// The same bytes are parsed twice. The first pass stores the bc:Property
						// children of each bc:XSI element that has a bc:actionType. The second
						// pass stores each bc:XSI element itself as a property, using its own
						// bc:_id and bc:value attributes.
						splitBCPropertyListForOPB(ps, null, convertStringToDocument(new String(hPropsData)),
								operationBindingName, protocolBindingId);
						splitPropertyList(ps, "bc:XSI", null, convertStringToDocument(new String(hPropsData)),
								operationBindingName, protocolBindingId);
					}
					insertQuery.executeBatch();
					updateQuery.executeBatch();

				} catch (Exception e) {
					trace.error(e);
				}finally {
					closeResources(countQuery, updateQuery, insertQuery, selectQuery);
				}
			}
			
			if (deleteWhereClause != null && deleteWhereClause.length() > 0) {
				String deletQuery = "Delete from BC_CS_BA_OB_PROPERTIES WHERE OPERATIONBINDINGID IN "
						+ deleteWhereClause;
				pstmt.close();
				pstmt = con.prepareStatement(deletQuery);
				pstmt.executeUpdate();
			}
			trace.debug("Completed flattening the blob files from bc_opb table for the column PROPS.");

		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, rs, pstmt);
		}

	}

	/**
	 * Operation binding blob contains a special operation properties. This
	 * method process the operation binding properties.
	 * 
	 * @param ps
	 * @param hostOrPartner
	 * @param propsDoc
	 * @param id
	 */
	private void splitBCPropertyListForOPB(PreparedStatement[] ps,String hostOrPartner,
			Document propsDoc, String... id) {
		// getElementsByTagName returns every matching descendant in document order, so nested
		// bc:XSI elements are visited too.
		NodeList xsiNodeList = propsDoc.getElementsByTagName("bc:XSI");

		for (int xsiIndex = 0; xsiIndex < xsiNodeList.getLength(); xsiIndex++) {
			Node xsiNode = xsiNodeList.item(xsiIndex);
			// Contains request/response
			if (xsiNode.getNodeType() == Node.ELEMENT_NODE) {
				Element xsieElement = (Element) xsiNode;

				// DOM returns "" for an absent attribute, so bc:XSI elements without bc:actionType
				// fail the test below and are skipped.
				String typeOfaction = xsieElement.getAttribute("bc:actionType");

				if (typeOfaction != null && !(typeOfaction.equals(""))) {

					// Every bc:Property descendant of this bc:XSI is taken, not only its direct
					// children, and each one is stored with this element's action type.
					NodeList bcNodeList = xsieElement.getElementsByTagName("bc:Property");

					for (int i = 0; i < bcNodeList.getLength(); i++) {

						Node node = bcNodeList.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							bcNodeList(ps, typeOfaction,
									hostOrPartner, node, id);
						}
					}
				}
			}

		}
	}

	/**
	 * Splits a DOM property list into individual property pairs
	 * 
	 * @param ps
	 * @param key
	 *            tag name of the property elements
	 * @param hostOrPartner
	 *            data type which indicates whether the name-value pair belong
	 *            to host/partner section
	 * @param propsDoc
	 *            contains the root element of the property list
	 * @param id
	 */
	private void splitPropertyList(PreparedStatement[] ps,String key, String hostOrPartner,
			Document propsDoc, String... id) {

		// Each matching element is handed to bcNodeList with no action type, so its key is the
		// bc:_id value, optionally prefixed with hostOrPartner and a dot.
		NodeList nodeList = propsDoc.getElementsByTagName(key);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				bcNodeList(ps,null,hostOrPartner,node,id);
			}
		}
	}

	/**
	 * Queues at most one statement per element. If the count query finds the key for this object
	 * and the select query finds the same value, nothing is queued. If the key exists with another
	 * value, an update is queued, and if the key is absent, an insert is queued. For example, an
	 * existing host.timeout of 20 and a blob value of 30 give an update, while 30 against 30 gives
	 * nothing.
	 */
	private void bcNodeList(PreparedStatement[] ps,String typeOfaction, String hostOrPartner,Node node, String... id) {
		Element eElement = (Element) node;

		try {
			setPreparedStatementCountQuery(ps[1], typeOfaction, hostOrPartner, eElement,id);

			// checkRecordExists also returns false when the query fails, so a failed count leads
			// to a queued insert.
			if (this.checkRecordExists(ps[1])) {
				setPreparedStatementSelectQuery(ps[3],"bc:value", typeOfaction, hostOrPartner, eElement,id);
				if (!this.checkRecordExists(ps[3])) {
					setPreparedStatementUpdateQuery(ps[2],"bc:value", typeOfaction, hostOrPartner, eElement,id);
					ps[2].addBatch();
				}
			} else {
				setPreparedStatementInsertQuery(ps[0],"bc:value", typeOfaction, hostOrPartner, eElement,id);
				ps[0].addBatch();
			}
		} catch (SQLException e) {
			trace.error(e);
		}
	}

	/**
	 * All four setters build the key the same way. When typeOfaction equals "request" or
	 * "response", ignoring case, the key is "[hostOrPartner.]typeOfaction.bc:_id"; otherwise it is
	 * "[hostOrPartner.]bc:_id". The action keeps its original case, so "host", "Request" and "url"
	 * give "host.Request.url". Only the parameter positions differ between setters, to match each
	 * statement's SQL.
	 */
	private void setPreparedStatementSelectQuery(PreparedStatement ps, String valueAttribute,
			String typeOfaction, String hostOrPartner, Element eElement, String...id) {
		try {
			
			if(typeOfaction!=null&& (typeOfaction.equalsIgnoreCase("request")||typeOfaction.equalsIgnoreCase("response"))) {
				if(hostOrPartner!=null) {
					ps.setString(1, hostOrPartner.concat(".").concat(typeOfaction)
							.concat(".").concat(eElement.getAttribute("bc:_id")));
				}else {
					ps.setString(1,typeOfaction.concat(".").concat(eElement.getAttribute("bc:_id")));
				}
			}else if(hostOrPartner!=null) {
				ps.setString(1, hostOrPartner.concat(".").concat(eElement.getAttribute("bc:_id")));
			}else {
				ps.setString(1, eElement.getAttribute("bc:_id"));
			}
			
			
			// valueAttribute is always "bc:value" here; a missing attribute binds "".
			ps.setString(2, eElement.getAttribute(valueAttribute));
			ps.setString(3, id[0]);
			// Only the STMS path passes a single id; every other path passes a name and an id.
			if(id.length>1) {
				ps.setString(4, id[1]);
			}
		} catch (SQLException e) {
			trace.error(e);
		}
	}

	/**
	 * Binds the name or first id at 1, the key at 2, the value at 3 and the second id, when given,
	 * at 4, matching the INSERT column order.
	 */
	private void setPreparedStatementInsertQuery(PreparedStatement ps,String valueAttribute,
			String typeOfaction, String hostOrPartner, Element eElement, String... id) {
		try {
			ps.setString(1,id[0]);
			
			if(typeOfaction!=null&& (typeOfaction.equalsIgnoreCase("request")||typeOfaction.equalsIgnoreCase("response"))) {
				if(hostOrPartner!=null) {
					ps.setString(2, hostOrPartner.concat(".").concat(typeOfaction)
							.concat(".").concat(eElement.getAttribute("bc:_id")));
				}else {
					ps.setString(2,typeOfaction.concat(".").concat(eElement.getAttribute("bc:_id")));
				}
			}else if(hostOrPartner!=null) {
				ps.setString(2, hostOrPartner.concat(".").concat(eElement.getAttribute("bc:_id")));
			}else {
				ps.setString(2, eElement.getAttribute("bc:_id"));
			}
			ps.setString(3, eElement.getAttribute(valueAttribute));
			if(id.length>1) {
				ps.setString(4,  id[1]);
			}
		} catch (SQLException e) {
			trace.error(e);
		}
	}

	/**
	 * Binds the first id at 1, the key at 2 and the second id at 3, matching the count query's
	 * WHERE order. The value is not bound because this query only tests whether the key exists.
	 */
	private void setPreparedStatementCountQuery(PreparedStatement ps, String typeOfaction,
			String hostOrPartner, Element eElement, String...id) {
		try {
			ps.setString(1, id[0]);
			if(typeOfaction!=null&& (typeOfaction.equalsIgnoreCase("request")||typeOfaction.equalsIgnoreCase("response"))) {
				if(hostOrPartner!=null) {
					ps.setString(2, hostOrPartner.concat(".").concat(typeOfaction)
							.concat(".").concat(eElement.getAttribute("bc:_id")));
				}else {
					ps.setString(2,typeOfaction.concat(".").concat(eElement.getAttribute("bc:_id")));
				}
			}else if(hostOrPartner!=null) {
				ps.setString(2, hostOrPartner.concat(".").concat(eElement.getAttribute("bc:_id")));
			}else {
				ps.setString(2, eElement.getAttribute("bc:_id"));
			}
			if(id.length>1) {
				ps.setString(3,  id[1]);
			}
		} catch (SQLException e) {
			trace.error(e);
		}
	}
	
	/**
	 * Binds the new value first because it fills SET BCVALUE = ?. The first id, the key and the
	 * optional second id follow, in the WHERE order.
	 */
	private void setPreparedStatementUpdateQuery(PreparedStatement ps, String valueAttribute,
			String typeOfaction, String hostOrPartner, Element eElement, String...id) {
		try {
			ps.setString(1, eElement.getAttribute(valueAttribute));
			ps.setString(2, id[0]);
			
			if(typeOfaction!=null&& (typeOfaction.equalsIgnoreCase("request")||typeOfaction.equalsIgnoreCase("response"))) {
				if(hostOrPartner!=null) {
					ps.setString(3, hostOrPartner.concat(".").concat(typeOfaction)
							.concat(".").concat(eElement.getAttribute("bc:_id")));
				}else {
					ps.setString(3,typeOfaction.concat(".").concat(eElement.getAttribute("bc:_id")));
				}
			}else if(hostOrPartner!=null) {
				ps.setString(3, hostOrPartner.concat(".").concat(eElement.getAttribute("bc:_id")));
			}else {
				ps.setString(3, eElement.getAttribute("bc:_id"));
			}
			
			if(id.length>1) {
				ps.setString(4,  id[1]);
			}
		} catch (SQLException e) {
			trace.error(e);
		}
	}

	/**
	 * Each call overwrites connEntry with the new pooled entry, so only the latest connection can
	 * be freed by closeResources. On failure the error is logged and null is returned, and the
	 * caller's prepareStatement then throws into its own catch.
	 */
	public Connection getDBConnection() {
		Connection mConn=null;
		try {
			
			dbaccess.checkDBConnectionPool();
			connEntry = dbaccess.getDBConnection();
			mConn= connEntry.getConnection();
		} catch (Exception e) {
			trace.error(e);
			
		}
		return mConn;
	}

	/**
	 * @param ps
	 * @return true if Record exists false if Record doesn't exist
	 */
	public boolean checkRecordExists(PreparedStatement ps) {
		
		// Reads the first column of the first row as a count. No row or a count of 0 gives false,
		// and so does any exception after it is logged. The statement is left open for the caller
		// to close or reuse.
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			if (!rs.next() || rs.getLong(1) == 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			trace.error(e);
		}finally {
			try {
				if(rs!=null) {
					rs.close();
				}				
			} catch (SQLException e) {
				trace.error(e);
			}
		}
		return false;

	}
	
	/**
	 * change the status to true of bc_cs_structured_status table column is_job_completed
	 */
	public void updateCSStructuredStatus() {
		// Stamps the status row with the current time and marks it completed; the flatten runs use
		// the private overload with their own start time instead.
		updateCSStructuredStatus(getCurrentTimeStamp());
	}

	/**
	 * Only the row for EXTRACT_STRUCTURED_DATA is changed, and completion is stored as the string
	 * "true". If no such row exists, the update changes nothing.
	 */
	private void updateCSStructuredStatus(Timestamp lastTs) {
		Connection con=null;
		PreparedStatement ps=null;
		try {
			con=this.getDBConnection();
			ps = con.prepareStatement("UPDATE BC_CS_STRUCTURED_STATUS SET LAST_TS = ?, IS_JOB_COMPLETED = ? WHERE TASK_NAME  = ?");

			ps.setTimestamp(1, lastTs);
			ps.setString(2, "true");
			ps.setString(3,EXTRACT_STRUCTURED_DATA);
			ps.executeUpdate();
		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con,ps);
		}
	}

	/**
	 * Returns the stored LAST_TS, or null when there is no status row or the query fails.
	 */
	private Timestamp getLastUpdatedCSStructuredStatus() {
		
	    Connection con=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		Timestamp ts=null;
		try {
			con=this.getDBConnection();
			ps = con.prepareStatement("SELECT LAST_TS , IS_JOB_COMPLETED FROM BC_CS_STRUCTURED_STATUS WHERE TASK_NAME  = ?");
			ps.setString(1,EXTRACT_STRUCTURED_DATA);
			rs = ps.executeQuery();

			if (rs.next()) {
				ts = rs.getTimestamp("LAST_TS");
			}
		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, rs, ps);
		}
		
		return ts;
		
	}
	
	/**
	 * Returns IS_JOB_COMPLETED as stored ("true" or "false"), or null when there is no row or the
	 * query fails; jasperPoller treats null as a first run.
	 */
	public String getCSStructuredStatus() {
		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		String status=null;
		try {
			con=this.getDBConnection();
			ps = con.prepareStatement("SELECT LAST_TS , IS_JOB_COMPLETED FROM BC_CS_STRUCTURED_STATUS WHERE TASK_NAME  = ?");
			ps.setString(1,EXTRACT_STRUCTURED_DATA);
			rs = ps.executeQuery();

			if (rs.next()) {
				status = rs.getString("IS_JOB_COMPLETED");
			}
		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, rs, ps);
		}
		
		return status;
		
	}
	
	/**
	 * delete all the entries from bc_cs_structured_status table
	 */
	public void deleteCSStructuredStatus() {
		// Removes every status row regardless of task name, so the next jasperPoller call sees no
		// row and starts a full flatten.
		Connection con=null;
		PreparedStatement ps=null;
		
		try {
			con=this.getDBConnection();
			ps=con.prepareStatement("DELETE FROM BC_CS_STRUCTURED_STATUS");
			ps.executeUpdate();
		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, ps);
		}
		
		
	}

	/**
	 * Returns false if a completed flattening job is recorded; otherwise records
	 * a new, not yet completed job and returns true.
	 * @return
	 */
	public boolean areBlobsFlattened() {
		
		// A completed row makes this return false, and the finally block still releases the
		// connection. When no completed row is found, a row is inserted with "false" and both
		// timestamps set to now, which marks a full run as in progress. The method also returns
		// true after a logged error.
		Connection con=null;
		PreparedStatement ps=null;
		
		try {
			con=this.getDBConnection();
			ps=con.prepareStatement("SELECT COUNT(1) FROM BC_CS_STRUCTURED_STATUS WHERE TASK_NAME = ? AND IS_JOB_COMPLETED = ?");
			ps.setString(1, EXTRACT_STRUCTURED_DATA);
			ps.setString(2, "true");
			if(this.checkRecordExists(ps)) {
				/* All blobs are flattened already */
				return false;
			}else {
				// The count statement is closed before the variable is reused for the insert, so
				// the finally block closes the insert statement.
				ps.close();
				ps = con.prepareStatement("INSERT INTO BC_CS_STRUCTURED_STATUS (TASK_NAME,LAST_TS,CREATE_TS,IS_JOB_COMPLETED) VALUES (?,?,?,?)");
				ps.setString(1, EXTRACT_STRUCTURED_DATA);
				ps.setTimestamp(2, getCurrentTimeStamp());
				ps.setTimestamp(3, getCurrentTimeStamp());
				ps.setString(4, "false");
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			trace.error(e);
		} catch (Exception e) {
			trace.error(e);
		}finally {
			closeResources(con, ps);
		}
		
		return true;
	}
	
	/**
	 * Closes the given statements; the current connection entry stays in use
	 * @param ps
	 */
	private void closeResources(PreparedStatement...ps) {
		
		// No connection is passed, so connEntry is not freed; the per-row cleanup in the flatten
		// loops relies on this.
		this.closeResources(null, null, ps);
		

	}
	
	private void closeResources(Connection con,PreparedStatement ps) {
		
		// Passes the connection, so the pooled entry is freed along with the statement.
		this.closeResources(con,null,ps);
		

	}
	
	/**
	 * Returns the current wall-clock time in the JVM's time zone.
	 */
	private static Timestamp getCurrentTimeStamp() {
	    Date today = new Date();
	    return new Timestamp(today.getTime());

	}
	
	/**
	 * @param currentPollingInterval
	 * @throws SQLException
	 */
	public void doDeltaChangesToExtractStrcuturedData(long currentPollingInterval) throws SQLException {
		
		// Captured before any query so that the LAST_TS written at the end is no later than the
		// first audit read. The next delta run then starts from this time.
		Timestamp runStartTs = getCurrentTimeStamp();
		Timestamp sinceTs = null;
		boolean auditQueryFailed = false;
		// An interval of 0 means "since the last recorded run". The stored LAST_TS is then used
		// directly as the lower bound, which requires a status row, since sinceTs.getTime() is
		// called on it.
		if(currentPollingInterval==0) {
			sinceTs = this.getLastUpdatedCSStructuredStatus();
			currentPollingInterval = (runStartTs.getTime()
					-sinceTs.getTime()) / 1000;
		}
		
		Connection con=null;
		ResultSet rs=null;
		PreparedStatement pstmt=null;
		/* Lists to hold the uids */
		List<String> operationBindingCreateUpdateList=new ArrayList<>();
		List<String> channelInfoCreateUpdateList=new ArrayList<>();
		List<String> protocolBindingSTMSViewCreateUpdateList=new ArrayList<>();
		List<String> enabledProtocolCreateUpdateList=new ArrayList<>();
		List<String> operationBindingDeleteList=new ArrayList<>();
		List<String> channelInfoDeleteList=new ArrayList<>();
		List<String> enabledProtocolDeleteList=new ArrayList<>();
		List<String> protocolBindingViewCreateUpdateList=new ArrayList<>();
		List<String> protocolBindingViewDeleteList=new ArrayList<>();
		List<String> protocolBindingSTMSViewDeleteList=new ArrayList<>();		
		try {
			// The log queries run against the audit database, so this instance's DbAccess is
			// replaced for the duration of the try block.
			IJdbcInfo auditInfo = repository.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo();
			dbaccess = new DbAccess("", auditInfo);
			con=this.getDBConnection();
			// Each timestamp is computed separately from the same interval, or is the stored
			// LAST_TS when the interval is 0.
			Timestamp operationBinding_LAST_TS = sinceTs!=null?sinceTs:getCurrentTimeStamp(currentPollingInterval);
			Timestamp channelInfo_LAST_TS = sinceTs!=null?sinceTs:getCurrentTimeStamp(currentPollingInterval);
			Timestamp enabledProtcol_LAST_TS = sinceTs!=null?sinceTs:getCurrentTimeStamp(currentPollingInterval);
			Timestamp protocolBinding_LAST_TS = sinceTs!=null?sinceTs:getCurrentTimeStamp(currentPollingInterval);
			Timestamp protocolBinding_STMS_LAST_TS = sinceTs!=null?sinceTs:getCurrentTimeStamp(currentPollingInterval);
			
			// The '?' inside the quoted pattern belongs to the literal and is not a bind marker,
			// so parameter 1 is the time bound. Log rows at or after that time are read.
			pstmt=con.prepareStatement("SELECT OID, OPERATION_ACTION FROM BC_UACLOG WHERE OID LIKE 'OPERATIONBINDING?%' AND OPERATION_TIME >= ?");
			pstmt.setTimestamp(1, operationBinding_LAST_TS);
			rs=pstmt.executeQuery();
			// Sorts the OIDs by action into the create/update and delete lists. Closing the
			// statement before the next prepare also closes this result set.
			this.getUACLogList(rs,operationBindingCreateUpdateList,operationBindingDeleteList);
			
			pstmt.close();
			pstmt=con.prepareStatement("SELECT OID, OPERATION_ACTION FROM BC_UACLOG WHERE OID LIKE 'CHANNELINFO?%' AND OPERATION_TIME >= ?");
			pstmt.setTimestamp(1, channelInfo_LAST_TS);
			rs=pstmt.executeQuery();
			this.getUACLogList(rs, channelInfoCreateUpdateList, channelInfoDeleteList);
			
			pstmt.close();
			pstmt=con.prepareStatement("SELECT OID, OPERATION_ACTION FROM BC_UACLOG WHERE OID LIKE 'ENABLEDPROTOCOL?%' AND OPERATION_TIME >= ?");
			pstmt.setTimestamp(1, enabledProtcol_LAST_TS);
			rs=pstmt.executeQuery();
			this.getUACLogList(rs, enabledProtocolCreateUpdateList, enabledProtocolDeleteList);
			
			pstmt.close();
			pstmt=con.prepareStatement("SELECT OID, OPERATION_ACTION FROM BC_UACLOG WHERE OID LIKE 'PROTOCOLBINDINGVIEW?%' AND OPERATION_TIME >= ?");
			pstmt.setTimestamp(1, protocolBinding_LAST_TS);
			rs=pstmt.executeQuery();
			this.getUACLogList(rs, protocolBindingViewCreateUpdateList, protocolBindingViewDeleteList);
			
			pstmt.close();
			// The same PROTOCOLBINDINGVIEW query is run again to fill a separate pair of lists,
			// used for the STMS task.
			pstmt=con.prepareStatement("SELECT OID, OPERATION_ACTION FROM BC_UACLOG WHERE OID LIKE 'PROTOCOLBINDINGVIEW?%' AND OPERATION_TIME >= ?");
			pstmt.setTimestamp(1, protocolBinding_STMS_LAST_TS);
			rs=pstmt.executeQuery();
			this.getUACLogList(rs, protocolBindingSTMSViewCreateUpdateList, protocolBindingSTMSViewDeleteList);
		} catch (SQLException e) {
			trace.error(e);
			auditQueryFailed = true;
		} catch (Exception e) {
			trace.error(e);
			auditQueryFailed = true;
		}finally {
			closeResources(con, rs, pstmt);
		}
		
		// DbAccess is pointed back at "bc-db" whether or not the log queries succeeded, so later
		// calls on this instance reach the main database.
		IJdbcInfo jdbcinfo = repository.getSystemStore().getServerInfo().getJdbcInfoByName("bc-db");
		dbaccess = new DbAccess("", jdbcinfo);
		if (auditQueryFailed) {
			// After a failed log query the status row is left unchanged, so the next run with
			// interval 0 starts again from the same LAST_TS.
			return;
		}
		
		String operationBindingCreateUpdateWhereClauseItems="";
		String channelInfoCreateUpdateWhereClauseItems="";
		String enabledProtocolCreateUpdateWhereClauseItems="";
		String protocolBindingViewCreateUpdateWhereClauseItems="";
		String protocolBindingSTMSViewCreateUpdateWhereClauseItems="";
		
		/* OPERATION BINDING*/
		if(operationBindingCreateUpdateList.size()>0) {
			// Gives a select suffix such as " where OBJOID IN('a', 'b')", which the flatten
			// methods append directly after the table name.
			operationBindingCreateUpdateWhereClauseItems=" where OBJOID IN";
			operationBindingCreateUpdateWhereClauseItems=this
					.frameQuery(operationBindingCreateUpdateList, operationBindingCreateUpdateWhereClauseItems);
		}
		/* CHANNEL INFO */
		if(channelInfoCreateUpdateList.size()>0) {
			channelInfoCreateUpdateWhereClauseItems=" where OBJOID IN";
			channelInfoCreateUpdateWhereClauseItems=this
					.frameQuery(channelInfoCreateUpdateList, channelInfoCreateUpdateWhereClauseItems);
		}
		/* ENABLED PROTOCOL*/
		if(enabledProtocolCreateUpdateList.size()>0) {
			enabledProtocolCreateUpdateWhereClauseItems=" where OBJOID IN";
			enabledProtocolCreateUpdateWhereClauseItems=this
					.frameQuery(enabledProtocolCreateUpdateList, enabledProtocolCreateUpdateWhereClauseItems);
		}
		/* PROTOCOL BINDING CONSOLIDATA VIEW */
		if(protocolBindingViewCreateUpdateList.size()>0) {
			protocolBindingViewCreateUpdateWhereClauseItems=" where OBJOID IN";
			protocolBindingViewCreateUpdateWhereClauseItems=this
					.frameQuery(protocolBindingViewCreateUpdateList, protocolBindingViewCreateUpdateWhereClauseItems);
		}
		/* PROTOCOL BINDING  STMS CONSOLIDATA VIEW */
		if(protocolBindingSTMSViewCreateUpdateList.size()>0) {
			protocolBindingSTMSViewCreateUpdateWhereClauseItems=" where OBJOID IN";
			protocolBindingSTMSViewCreateUpdateWhereClauseItems=this
					.frameQuery(protocolBindingSTMSViewCreateUpdateList, protocolBindingSTMSViewCreateUpdateWhereClauseItems);
		}
		
		
		String operationBindingItems="";
		String channelInfoDeleteItems="";
		String enabledProtocolDeleteItems="";
		String protocolBindingViewDeleteItems="";
		String protocolBindingSTMSViewDeleteItems="";
		
		/* OPERATION BINDING*/
		if(operationBindingDeleteList.size()>0) {
			// Delete lists get no prefix, just "('x', 'y')", because each flatten method supplies
			// its own "DELETE ... WHERE <id column> IN".
			operationBindingItems=this.frameQuery(operationBindingDeleteList,operationBindingItems);
		}
		/* CHANNEL INFO */
		if(channelInfoDeleteList.size()>0) {
			channelInfoDeleteItems=this.frameQuery(channelInfoDeleteList,channelInfoDeleteItems);
		}
		/* ENABLED PROTOCOL*/
		if(enabledProtocolDeleteList.size()>0) {
			enabledProtocolDeleteItems=this.frameQuery(enabledProtocolDeleteList,enabledProtocolDeleteItems);
		}
		/* PROTOCOL BINDING CONSOLIDATA VIEW */
		if(protocolBindingViewDeleteList.size()>0) {
			protocolBindingViewDeleteItems=this.frameQuery(protocolBindingViewDeleteList,protocolBindingViewDeleteItems);
			// The PROTOCOLBINDINGVIEW delete list feeds both the PROTOCOLBINDING and the STMS
			// deletions.
			protocolBindingSTMSViewDeleteItems=frameQuery(protocolBindingViewDeleteList, protocolBindingSTMSViewDeleteItems);
		}
		
		List<RunnableTask> taskList = new ArrayList<>();
		String[] taskNameList = { "PROTOCOL", "TRANSPORT", "PROTOCOLBINDING", "STMS", "OPERATIONBINDING" };
		// first five entries are the create/update clauses, the last five the matching delete lists
		String[] whereClauseItemList = {enabledProtocolCreateUpdateWhereClauseItems, channelInfoCreateUpdateWhereClauseItems,
				protocolBindingViewCreateUpdateWhereClauseItems, protocolBindingSTMSViewCreateUpdateWhereClauseItems,
				operationBindingCreateUpdateWhereClauseItems, enabledProtocolDeleteItems, channelInfoDeleteItems,
				protocolBindingViewDeleteItems, protocolBindingSTMSViewDeleteItems, operationBindingItems };
		
		for (int i = 0; i < taskNameList.length; i++) {
			// Each clause is either the literal "" assigned above or a string returned by
			// frameQuery, so the reference comparison in taskCreate tells them apart. A task is
			// added only when at least one of its two clauses is non-empty.
			this.taskCreate(taskList, taskNameList[i], whereClauseItemList[i], whereClauseItemList[i+5]);

		}
		
		trace.info("Started Flattening the Blob files to Structured Tables for External Reporting Reporting");
		
		for (RunnableTask runnableTask : taskList) {
			ThreadPoolUtil.execute(runnableTask);

		}
		
		// The loop body is empty, so this thread keeps calling isAllFinished until every task has
		// called setFinished(true) at the end of its run.
		while (!ThreadPoolUtil.isAllFinished(taskList)) {
		}
		// Marks the job completed with LAST_TS set to this run's start, even when no task was created.
		updateCSStructuredStatus(runStartTs);
		trace.info("Finished Flattening the Blob files to Structured Tables for External Reporting Reporting");
		
	}
	
	/**
	 * Appends the list as a parenthesized, comma separated item list.
	 * @param list
	 * @param whereClause
	 * @return
	 */
	private String frameQuery(List<String> list,String whereClause) {
		// Arrays.toString joins items with ", " inside square brackets, and every bracket in the
		// result is then turned into a parenthesis. For example, " where OBJOID IN" with the items
		// 'a' and 'b' becomes " where OBJOID IN('a', 'b')".
		whereClause=whereClause.concat(Arrays.toString(list.toArray(new String[0])));
		return whereClause.replace('[', '(').replace(']', ')');

	}
	
	/**
	 * @param taskList
	 * @param taskName
	 * @param createUpdatewhereClause
	 * @param deleteWhereClause
	 * @return
	 */
	private List<RunnableTask> taskCreate(List<RunnableTask> taskList,String taskName,String createUpdatewhereClause,String deleteWhereClause) {
		// Each task gets a fresh instance because getDBConnection keeps its pooled entry in the
		// instance field connEntry, and concurrent tasks on one instance would overwrite it. The
		// combined clause, for example " where OBJOID IN('a')" + "~" + "('b')", is split again by
		// the flatten method.
		if(createUpdatewhereClause!=""||deleteWhereClause!=""){
			
			String whereClause=createUpdatewhereClause+'~'+deleteWhereClause;
			JasperFlattenBlobs blobs = new JasperFlattenBlobs(getRepository());
			RunnableTask task = new RunnableTask() {
			
				@Override
				public void run() {
					try {
						switch (taskName) {
						case "PROTOCOL":
							blobs.flattenProtocolBlobs(whereClause);
							break;
						case "TRANSPORT":
							blobs.flattenTransportBlobs(whereClause);
							break;
						case "PROTOCOLBINDING":
							blobs.flattenProtocolBindingBlobs(whereClause);
							break;
						case "STMS":
							blobs.flattenScheduledTransmissionBlobs(whereClause);
							break;
						case "OPERATIONBINDING":
							blobs.flattenOperationBindingBlobs(whereClause);
							break;
						}

					} catch (Exception e) {
						// setFinished is reached on both the normal and the exception path, so the
						// waiting loop in the caller ends even if a flatten call throws.
						setFinished(true);
					}
					setFinished(true);
				}
			};
			taskList.add(task);
		}
		return taskList;
	}
	
	/**
	 * Each OID is wrapped in single quotes with embedded quotes doubled, so O'ID becomes 'O''ID'.
	 * A null OID becomes 'null' through String.valueOf. Actions other than exactly "create",
	 * "update" or "delete" are ignored.
	 */
	private void getUACLogList(ResultSet rs,List<String> createUpdateList,List<String> deleteList) {
		try {
			while (rs.next()) {
				String oid = rs.getString("OID");
				String operation = rs.getString("OPERATION_ACTION");
				if (operation.equals("create") || operation.equals("update")) {
					createUpdateList.add("'"+String.valueOf(oid).replace("'", "''")+"'");
				} else if (operation.equals("delete")) {
					deleteList.add("'"+String.valueOf(oid).replace("'", "''")+"'");
				}
			}
		} catch (SQLException e) {
			trace.error(e);
		}

	}
	
	/**
	 * Returns now minus pollingInterval seconds, so 300 gives a time five minutes ago. The
	 * interval is narrowed to int before it is subtracted.
	 */
	private Timestamp getCurrentTimeStamp(long pollingInterval) {
	    Date today = new Date();
	    
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(today.getTime());
	    cal.add(Calendar.SECOND, -((int)pollingInterval));
	    today = new Timestamp(cal.getTime().getTime());
	    
	    today = new Timestamp(today.getTime());
	    
	    
	    
	    return (Timestamp) today;

	}
	/**
	 * @param currentPollingInterval
	 */
	
	public void jasperPoller(long currentPollingInterval) {
	        
		// Three cases. With no status row, or a failed status query, areBlobsFlattened decides,
		// and its true result starts a full flatten. A stored "false" means a full run is recorded
		// as still in progress, so nothing runs. Any other stored value leads to a delta run over
		// the given interval.
		boolean skipPoller=false;
	    String pollerRun=this.getCSStructuredStatus();
	    boolean status=false;
	    /**
	     * pollerRun is not null this means job is not getting started for the first time
	     */
	    if(pollerRun!=null) {
	    	
	    	if(pollerRun.equalsIgnoreCase("false")) {
	        	//poller should not run as its running till now
	    		skipPoller=true;
		    	status=true;
	        }else {
	        	//poller should run to do the delta changes to structured tables
		    	status=false;
	        	skipPoller=false;
	        }
	    
	    }else {
	    	// areBlobsFlattened also inserts the in-progress row that the full run later marks
	    	// completed.
	    	status=this.areBlobsFlattened();
	    	skipPoller=false;
	    }
		
		if(skipPoller==false) {
			syncFlattenJob( currentPollingInterval,status);
		}
		
		
	}
	
	/**
	 * This method will either do a flatten job synchronously from poller or do a delta changes to
	 * Extract structured data.
	 * @param currentPollingInterval
	 * @param areBlobsFlattened
	 */
	public void syncFlattenJob(long currentPollingInterval,boolean areBlobsFlattened) {
		// A true flag runs a full flatten. Five tasks, each with its own instance, read every
		// source row with an empty clause, so nothing is deleted. When all five finish, the status
		// row is marked completed with LAST_TS set to this run's start. A false flag hands over to
		// the delta run.
		if (areBlobsFlattened) {
			Timestamp runStartTs = getCurrentTimeStamp();
			List<RunnableTask> taskList=new ArrayList<>();
			String[] taskNameList = { "PROTOCOL", "TRANSPORT", "PROTOCOLBINDING", "STMS", "OPERATIONBINDING" };
			
			for (int i = 0; i < taskNameList.length; i++) {
				// A fresh instance per task keeps each task's connection entry separate from the
				// others.
				this.taskCreate(new JasperFlattenBlobs(getRepository()), taskList, taskNameList[i]);
				
			}
			
			trace.info("Started Flattening the Blob files to Structured Tables for External Reporting Reporting");
			
			for (RunnableTask runnableTask : taskList) {
				ThreadPoolUtil.execute(runnableTask);
				
			}
			
			while (!ThreadPoolUtil.isAllFinished(taskList)) {
			}
			
			this.updateCSStructuredStatus(runStartTs);
			trace.info("Finished Flattening the Blob files to Structured Tables for External Reporting Reporting");
			
		} else {
			try {
				this.doDeltaChangesToExtractStrcuturedData(currentPollingInterval);
			} catch (SQLException e) {
				trace.error(e);
			}			
		}
	}
	
	/**
	 * @param blobs
	 * @param taskList
	 * @param taskName
	 * @return
	 */
	private List<RunnableTask> taskCreate(JasperFlattenBlobs blobs,List<RunnableTask> taskList,String taskName) {
		// Unlike the delta overload, this run method has no catch; setFinished is reached after
		// the flatten call returns, and each flatten method catches Exception itself.
		RunnableTask task = new RunnableTask() {
			@Override
			public void run() {
				switch (taskName) {
				case "PROTOCOL":
					blobs.flattenProtocolBlobs("");
					break;
				case "TRANSPORT":
					blobs.flattenTransportBlobs("");
					break;
				case "PROTOCOLBINDING":
					blobs.flattenProtocolBindingBlobs("");
					break;
				case "STMS":
					blobs.flattenScheduledTransmissionBlobs("");
					break;
				case "OPERATIONBINDING":
					blobs.flattenOperationBindingBlobs("");
					break;
				}
				setFinished(true);
			}
		};
		
		
		taskList.add(task);
		return taskList;
	}
	
	/**
	 * Builds the repository database connection properties.
	 * @param configJdbcDriver
	 * @param configJdbcUrl
	 * @param configUser
	 * @param configPassword
	 * @return
	 */
	private Properties getConfigJDBCProps(String configJdbcDriver, String configJdbcUrl, String configUser,
            String configPassword) {
        // Properties is a Hashtable, so a null driver, URL, user or password makes put throw
        // NullPointerException, which initDB's catch logs.
        Properties jdbcProps = new Properties();
        jdbcProps.put( "bc.repo.db.driver", configJdbcDriver);
        jdbcProps.put( "bc.repo.db.url", configJdbcUrl);
        jdbcProps.put( "bc.repo.db.user", configUser);
        jdbcProps.put( "bc.repo.db.password", configPassword);
        return jdbcProps;
}
	
}
