/*
 * Creates the DynamoDB tables that DynamoDbStore reads and writes: four META tables with fixed
 * string keys, a BC_CS_LOCK table, and one "BC_" table per model type keyed by OBJOID. The
 * constructor only sets up the client. generateSchema then makes each create call in turn, every
 * table with 100 read and 100 write capacity units.
 */
package com.tibco.ax.jdbc.store.dynamodb;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.jdbc.common.ErrorCodes;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class SchemaGenerator {

	String customerTablePrefix;
	DynamoDB dynamoDB;

	public SchemaGenerator(String dynamoDbUrl, Properties properties) throws SQLException {
		// The prefix comes from "bc.repo.db.user" here, not from "user" as in DynamoDbStore; a
		// missing value fails with CONNECT_ERROR.
		customerTablePrefix = properties.getProperty("bc.repo.db.user");
		if(customerTablePrefix == null) {
			throw new SQLException("Empty user id", "", ErrorCodes.CONNECT_ERROR);
		}
		AmazonDynamoDBClient amazonDynamoDBClient=new AmazonDynamoDBClient();
		 if(StringUtils.isNotEmpty(dynamoDbUrl)){
			amazonDynamoDBClient.setEndpoint(dynamoDbUrl);
		}
		dynamoDB= new DynamoDB(amazonDynamoDBClient);
	}
	
	//generate the schema in DynamoDb based on the user's model
	public void generateSchema() {
			// Every key attribute is declared as type S, which fits the "string/"-prefixed text
			// that DynamoDbStore writes.
			dynamoDB.createTable("META_CLASS",
					Arrays.asList(new KeySchemaElement("JAVANAME", KeyType.HASH)
							),
					Arrays.asList(new AttributeDefinition("JAVANAME", ScalarAttributeType.S)
							),
					new ProvisionedThroughput(100L, 100L));
			
			// CLASS_JAVANAME as hash key with NAME as range key lets one class hold many property
			// items, each keyed by its name.
			dynamoDB.createTable("META_PROPERTY",
					Arrays.asList(new KeySchemaElement("CLASS_JAVANAME", KeyType.HASH),
							new KeySchemaElement("NAME", KeyType.RANGE)
								),
					Arrays.asList(new AttributeDefinition("CLASS_JAVANAME", ScalarAttributeType.S),
							new AttributeDefinition("NAME", ScalarAttributeType.S)
							),
					new ProvisionedThroughput(100L, 100L));
			
			// A subclass item is keyed by its owning class plus PROXY.
			dynamoDB.createTable("META_SUBCLASS",
					Arrays.asList(new KeySchemaElement("CLASS_JAVANAME", KeyType.HASH),
							new KeySchemaElement("PROXY", KeyType.RANGE)
							),
					Arrays.asList(new AttributeDefinition("CLASS_JAVANAME", ScalarAttributeType.S),
							new AttributeDefinition("PROXY", ScalarAttributeType.S)
							),
					new ProvisionedThroughput(100L, 100L));
			
			
			// A relation item is keyed by its owning class plus the relation's JAVANAME.
			dynamoDB.createTable("META_RELATION",
					Arrays.asList(new KeySchemaElement("CLASS_JAVANAME", KeyType.HASH),
							new KeySchemaElement("JAVANAME", KeyType.RANGE)
							),
					Arrays.asList(new AttributeDefinition("CLASS_JAVANAME", ScalarAttributeType.S),
							new AttributeDefinition("JAVANAME", ScalarAttributeType.S)
							),
					new ProvisionedThroughput(100L, 100L));
						
			
			dynamoDB.createTable("BC_CS_LOCK",
					Arrays.asList(new KeySchemaElement("LOCKID" ,KeyType.HASH)
							),
					Arrays.asList(new AttributeDefinition("LOCKID", ScalarAttributeType.S)
							),
					new ProvisionedThroughput(100L, 100L));

			MTypeFactory mTypeFactory = MModel.realizeFromInternalModel();
			Map types = mTypeFactory.getTypes();
			for(Object type : types.values()) {
				MUserDefined ud = (MUserDefined)type;
				// Types that skipEntity rejects get no table.
				if( skipEntity(ud)) {
					continue;
				}
				System.out.println("BC_"+ud.getDomainName());
				// The name is "BC_" plus the domain name, the form DynamoDbStore strips back when
				// it looks up columns. OBJOID as hash key matches the key used by update and
				// delete.
				dynamoDB.createTable("BC_"+ud.getDomainName(),
						Arrays.asList(new KeySchemaElement("OBJOID" ,KeyType.HASH)
								),
								Arrays.asList(new AttributeDefinition("OBJOID", ScalarAttributeType.S)
								),
						new ProvisionedThroughput(100L, 100L));
			}
		
	}
	
	/**
	 * Skips the two named types, compared ignoring case, and any type with no domain name, which
	 * would otherwise give a bare "BC_" table name.
	 */
	private boolean skipEntity(MUserDefined ud) {
		if("SmartRouteBase".equalsIgnoreCase(ud.getName())) {
			return true;
		}
		if("SmartRouteItem".equalsIgnoreCase(ud.getName())) {
			return true;
		}
		if(ud.getDomainName() == null || "".equalsIgnoreCase(ud.getDomainName())) {
			return true;
		}
		return false;
	}

}
