/*
 * Reads the JDBC driver, URL, user and password once from the repository's connection object, then
 * passes them to the schema and code generators on request. The constructor casts the connection
 * object to RepoSystemJdbc, so any other type throws ClassCastException.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.model.MCodeGen;
import com.tibco.ax.fw.model.MSchemaGen;

public class CustomModelHelperImpl implements ICustomModel {

	private RepositoryConnection repositoryConnection;
	private String dbDriver;
	private String dbUrl;
	private String dbUser;
	private String dbPassword;
	
	public CustomModelHelperImpl(RepositoryConnection connection) {
		super();
		this.repositoryConnection = connection;
		
		// These values are copied once, so the generators below always use the settings that were
		// current at construction.
		IJdbcInfo jdbc = (RepoSystemJdbc)connection.getRepository().getConnectionObject();
		dbDriver = jdbc.getJdbcDriver();
		dbUrl = jdbc.getJdbcUrl();
		dbUser = jdbc.getUsername();
		dbPassword = jdbc.getPasswordAsString();
	}
	
	public String retrieveSchema (String dbType) throws Exception{
		// Each call builds a new generator for the given database type from the stored connection
		// settings.
		MSchemaGen mSchemaGen = new MSchemaGen(dbType, dbDriver, dbUrl, dbUser, dbPassword);
		return mSchemaGen.generateSchema();
	}
	
	public void createCode(String codeFolder) throws Exception {
		// Generated output goes under codeFolder; any failure propagates as the generator's
		// exception.
		MCodeGen mCodeGen = new MCodeGen(codeFolder, dbDriver, dbUrl, dbUser, dbPassword);
		mCodeGen.generateCode();
	}
}
