/*
 * Stores a type factory's model as rows in META_CLASS, META_PROPERTY, META_SUBCLASS and
 * META_RELATION, the tables DbModelReader turns back into XML. writeModel opens a pooled
 * connection, and writeUserDefined fills one batched insert per table in that order, walking every
 * type of the factory each time. The helper methods set the parameters and add one batch entry per
 * property, subclass or association. Rows are only inserted; nothing here updates or deletes
 * existing ones.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DbModelWriter
{
    /**
     * This is the same namespace URI the reader writes into its root element.
     */
    public static final String NS_BC = "http://www.tibco.com/20050404/AX/BC";
    
    private String jdbcDriver;
    private String jdbcUrl;
    private String dbUser;
    private String dbPassword;
	private String dbVendorHint;
    
    public DbModelWriter(String jdbcDriver, String jdbcUrl, String user,
                         String password, String dbVendorHint)
    {
        this.jdbcDriver = jdbcDriver;
        this.jdbcUrl = jdbcUrl;
        this.dbUser = user;
        this.dbPassword = password;
        this.dbVendorHint = dbVendorHint;
    }

    /**
     * The connection is closed when writeUserDefined returns or throws.
     */
    public void writeModel(MTypeFactory mTypeFactory) throws SQLException {
        Connection conn = getDBConnection();

        try {
            writeUserDefined(mTypeFactory, conn);
        } finally {
            conn.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void writeUserDefined(MTypeFactory mTypeFactory, Connection conn) throws SQLException {

        PreparedStatement classPrepStmt = conn.prepareStatement("INSERT INTO META_CLASS(JAVANAME, NAME, PROXY, VIRTUAL, UNIQUE_COLS, CLASS_CONSTRAINT, EXTENDS, CONTEXT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        Map uds = mTypeFactory.getTypes();
        for(Object o: uds.values()) {
            MUserDefined mUserDefined = (MUserDefined)o;
            classPrepStmt.setString(1, mUserDefined.getName());
            classPrepStmt.setString(2, mUserDefined.getDomainName());
            classPrepStmt.setString(3, mUserDefined.getProxyMoniker());
            // Booleans are stored as the strings true and false, which the reader copies verbatim
            // into the class attributes.
            classPrepStmt.setString(4, new Boolean(mUserDefined.isVirtual()).toString());
            // Each unique key name is followed by a space, so keys a and b give "a b ", which the
            // reader trims to "a b".
            classPrepStmt.setString(5, getUniqueKeys(mUserDefined.getUniqueKeys()));
            classPrepStmt.setString(6, new Boolean(mUserDefined.isConstrained()).toString());
            classPrepStmt.setString(7, mUserDefined.getBaseTypeID());
            classPrepStmt.setString(8, new Boolean(mUserDefined.isContext()).toString());
            classPrepStmt.addBatch();
        }
        classPrepStmt.executeBatch();
        // A failure while closing the statement is ignored, so the remaining tables are still
        // written.
        try {
            classPrepStmt.close();
        }
        catch (Exception e) {}

        PreparedStatement propPrepStmt = conn.prepareStatement("INSERT INTO META_PROPERTY(CLASS_JAVANAME, JAVANAME, NAME, TYPE, PROP_SIZE, REQUIRED) VALUES (?, ?, ?, ?, ?, ?)");
        // Properties of all types share one batch, which is sent with a single executeBatch.
        for(Object o: uds.values()) {
            MUserDefined mUserDefined = (MUserDefined)o;
            writeProperties(mUserDefined, propPrepStmt);
        }
        propPrepStmt.executeBatch();
        try {
            propPrepStmt.close();
        }
        catch (Exception e) {}

        PreparedStatement subclassPrepStmt = conn.prepareStatement("INSERT INTO META_SUBCLASS(CLASS_JAVANAME, PROPERTY_JAVANAME, SUBCLASS_KEY, PROXY) VALUES (?, ?, ?, ?)");
        // Subclass rows are written for every property in the type's map. The class column comes
        // from the property's getPropertyOf owner rather than from this loop's type.
        for(Object o: uds.values()) {
            MUserDefined mUserDefined = (MUserDefined)o;
            Map props = mUserDefined.getProperties();
            for(Object p: props.values()) {
                MProperty mProperty = (MProperty)p;
                writePropertySubClasses(mProperty, subclassPrepStmt);
            }
        }
        subclassPrepStmt.executeBatch();
        try {
            subclassPrepStmt.close();
        }
        catch (Exception e) {}

        PreparedStatement relPrepStmt = conn.prepareStatement("INSERT INTO META_RELATION(CLASS_JAVANAME, JAVANAME, MONIKER, TYPE, FP, LP, RELATION_CONSTRAINT, CASCADEDELETE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        for(Object o: uds.values()) {
            MUserDefined mUserDefined = (MUserDefined)o;
            writeRelations(mUserDefined, relPrepStmt);
        }
        relPrepStmt.executeBatch();
        try {
            relPrepStmt.close();
        }
        catch (Exception e) {}
    }

    @SuppressWarnings("unchecked")
    private void writeProperties(MUserDefined mUserDefined, PreparedStatement prepStmt) throws SQLException {
        Map props = mUserDefined.getProperties();
        for(Object o: props.values()) {
            MProperty mProperty = (MProperty)o;
            // Properties with an inheritedFrom value are skipped, so only those declared on the
            // type itself get a META_PROPERTY row.
            if(mProperty.getInheritedFrom() != null) {
                continue;
            }
            prepStmt.setString(1, mUserDefined.getName());
            prepStmt.setString(2, mProperty.getName());
            // NAME holds the property's field name, which the reader emits as bc:name; TYPE holds
            // the string form of the data type's rtti().
            prepStmt.setString(3, mProperty.getFieldName());
            prepStmt.setString(4, mProperty.getDataType().rtti().toString());
            // Size is written as an integer; the reader reads it back as a string for bc:size.
            prepStmt.setInt(5, mProperty.getSize());
            prepStmt.setString(6, new Boolean((mProperty.isMandatory())).toString());
            prepStmt.addBatch();
        }
    }

    @SuppressWarnings("unchecked")
    private void writePropertySubClasses(MProperty mProperty, PreparedStatement prepStmt) throws SQLException {
        Map subclasses = mProperty.getSubclasses();
        for(Object o: subclasses.values()) {
            MSubclass mSubclass = (MSubclass)o;
            prepStmt.setString(1, mProperty.getPropertyOf().getName());
            prepStmt.setString(2, mProperty.getName());
            prepStmt.setString(3, mSubclass.getKey());
            prepStmt.setString(4, mSubclass.getProxyMoniker());
            prepStmt.addBatch();
        }
    }

    @SuppressWarnings("unchecked")
    private void writeRelations(MUserDefined mUserDefined, PreparedStatement prepStmt) throws SQLException {
        Map props = mUserDefined.getAssociations();
        for(Object o: props.values()) {
            MAssociation mAssociation = (MAssociation)o;
            prepStmt.setString(1, mUserDefined.getName());
            prepStmt.setString(2, mAssociation.getName());
            prepStmt.setString(3, mAssociation.getMoniker());
            // Associations that are not one-to-many are stored as o2o; the reader copies o2m or
            // o2o into bc:type.
            prepStmt.setString(4, mAssociation.isOneToMany() ? "o2m" : "o2o");
            prepStmt.setString(5, mAssociation.getFProp());
            prepStmt.setString(6, mAssociation.getLProp());
            prepStmt.setString(7, new Boolean(mAssociation.isConstraint()).toString());
            prepStmt.setString(8, new Boolean(mAssociation.isCascadeDelete()).toString());
            prepStmt.addBatch();
        }
    }

    @SuppressWarnings("unchecked")
	private String getUniqueKeys(Map uniqueKeyMap) {
		String s = "";
		// Only the map's keys are used, and an empty map gives an empty string.
		for(Object o: uniqueKeyMap.keySet()) {
			s = s + o.toString() + " ";
		}
		return s;
	}

	private Connection getDBConnection() throws SQLException {
		try{
			// As in the reader, failures other than SQLException are rewrapped as an SQLException
			// that carries only the message.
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
