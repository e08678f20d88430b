/*
 * Runs as a standalone seeder process: main passes a discovery URL and a data store to the
 * constructor, which connects, defines the spaces, loads them, waits for a key press and then
 * calls closeAll. All definitions are made before any space is joined, and both passes pick model
 * types with the same skipEntity test and name them with getSpaceName, so each space that is
 * loaded has a definition. The model is realized from the internal model once in each pass.
 */
package com.tibco.ax.jdbc.store.as;

import com.tibco.as.space.ASCommon;
import com.tibco.as.space.ASException;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.Member;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.RecoveryOptions;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MTypeID;
import com.tibco.ax.fw.model.MUserDefined;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines one space per model entity and one per model table (META_*), and seeds and recovers
 * each from the data store. Then it blocks until input arrives on stdin.
 */
public class AsDataServer {
	
	/**
	 * Connection to the "BusinessConnect" metaspace, shared by the definition and loading steps
	 * and closed at the end of the constructor.
	 */
	Metaspace metaspace;

	public AsDataServer(String asUrl, String dataStore) throws Exception {

		System.out.println("Using Active Space discovery url = " + asUrl + ", data store = " + dataStore);
		
		MemberDef memberDef = MemberDef.create();
		memberDef.setMemberName("BC-AS-DataServer");
		memberDef.setDiscovery(asUrl);
		memberDef.setDataStore(dataStore);
		// connect to AS
		metaspace = ASCommon.getMetaspace("BusinessConnect");
		// ASCommon is asked first for a metaspace already connected under this name in the
		// process; only when it returns none is a new connection made with the member definition
		// that carries the discovery URL and data store.
		if (metaspace == null) {
			metaspace = Metaspace.connect("BusinessConnect", memberDef);
		}
		// create AS space definitions
		createSpaceDefinitions();
		// start AS seeders and load data
		loadSpaceData();
		System.out.println("Recovered BusinessConnect data into Active Space");
		System.out.println("Hit enter to quit ..."); 
		// Blocks the constructor, and so main, until input or end of stream arrives on stdin; the
		// process keeps seeding until then.
		System.in.read();
		metaspace.closeAll();
	}
	
 	public void loadSpaceData() throws ASException {
		MTypeFactory mTypeFactory = MModel.realizeFromInternalModel();
		Map types = mTypeFactory.getTypes();
		for (Object o: types.values()) {
			MUserDefined ud = (MUserDefined) o;
			if (skipEntity(ud)) {
				continue;
			}
			loadSpace(getSpaceName(ud));
		}
		for (String[] meta: META_SPACES) {
			loadSpace(meta[0]);
		}
	}

	private void loadSpace(String name) throws ASException {
		// Joins as a seeder; recovery with data loading runs only when the space is not yet ready,
		// and waitForReady holds the caller until it is, so spaces are loaded one after another.
		Space space = metaspace.getSpace(name, Member.DistributionRole.SEEDER);
		if (!space.isReady()) {
			RecoveryOptions recoveryOptions = RecoveryOptions.create();
			recoveryOptions.setLoadWithData(true);
			metaspace.recoverSpace(name, recoveryOptions);
			space.waitForReady();
		}
	}
	
	public void createSpaceDefinitions() throws ASException {

		MTypeFactory mTypeFactory = MModel.realizeFromInternalModel();
		Map types = mTypeFactory.getTypes();
		for (Object o: types.values()) {
			MUserDefined ud = (MUserDefined) o;
			if (skipEntity(ud)) {
				continue;
			}
			createSpaceDefinition(ud);
		}
		for (String[] meta: META_SPACES) {
			SpaceDef spaceDef = SpaceDef.create(meta[0]);
			spaceDef.setPersistencePolicy(SpaceDef.PersistencePolicy.SYNC);
			spaceDef.setPersistenceType(SpaceDef.PersistenceType.SHARE_NOTHING);
			spaceDef.setReplicationPolicy(SpaceDef.ReplicationPolicy.SYNC);
			// Key fields are non-nullable strings; for META_PROPERTY these are CLASS_JAVANAME and
			// NAME.
			for (String field: meta[1].split(" ")) {
				spaceDef.putFieldDef(FieldDef.create(field, FieldDef.FieldType.STRING));
			}
			// Other fields are nullable strings except PROP_SIZE, so META_PROPERTY gets JAVANAME,
			// TYPE and REQUIRED as strings and PROP_SIZE as an integer.
			for (String field: meta[2].split(" ")) {
				spaceDef.putFieldDef(FieldDef.create(field, "PROP_SIZE".equals(field) ? FieldDef.FieldType.INTEGER : FieldDef.FieldType.STRING).setNullable(true));
			}
			// The key is the whole second entry, so META_RELATION is keyed on CLASS_JAVANAME and
			// JAVANAME together.
			spaceDef.setKey(meta[1].split(" "));
			metaspace.defineSpace(spaceDef);
		}
	}

	/**
	 * The model's own tables, which DbModelWriter fills and DbModelReader reads when a repository
	 * is installed and opened: name, key fields (those of the DynamoDB SchemaGenerator's tables),
	 * other fields.
	 */
	private static final String[][] META_SPACES = {
		{"META_CLASS", "JAVANAME", "NAME PROXY VIRTUAL UNIQUE_COLS CLASS_CONSTRAINT EXTENDS CONTEXT PROXYPACKAGE"},
		{"META_PROPERTY", "CLASS_JAVANAME NAME", "JAVANAME TYPE PROP_SIZE REQUIRED"},
		{"META_SUBCLASS", "CLASS_JAVANAME PROXY", "PROPERTY_JAVANAME SUBCLASS_KEY"},
		{"META_RELATION", "CLASS_JAVANAME JAVANAME", "MONIKER TYPE FP LP RELATION_CONSTRAINT CASCADEDELETE"},
	};
	
	/**
	 * Each entity space gets the same seven fixed fields plus one nullable field per model
	 * property; of these, OBJOID and OBJNID are the non-nullable ones, and OBJOID alone is the
	 * key.
	 */
	private void createSpaceDefinition(MUserDefined ud) throws ASException {
		SpaceDef spaceDef = SpaceDef.create(getSpaceName(ud));
		spaceDef.setPersistencePolicy(SpaceDef.PersistencePolicy.SYNC);
        spaceDef.setPersistenceType(SpaceDef.PersistenceType.SHARE_NOTHING);
        spaceDef.setReplicationPolicy(SpaceDef.ReplicationPolicy.SYNC);
        
        // -------------------------------------
        // Add all columns !!!
        // -------------------------------------
		
		spaceDef.putFieldDef(FieldDef.create("OBJOID", getFieldType(MTypeID.STRING)));
		spaceDef.putFieldDef(FieldDef.create("OBJNID", getFieldType(MTypeID.STRING)));
		spaceDef.putFieldDef(FieldDef.create("OWNER_OID", getFieldType(MTypeID.STRING)).setNullable(true));
		spaceDef.putFieldDef(FieldDef.create("ASSOCID", getFieldType(MTypeID.STRING)).setNullable(true));
		spaceDef.putFieldDef(FieldDef.create("DISPLAY_NAME", getFieldType(MTypeID.STRING)).setNullable(true));
		spaceDef.putFieldDef(FieldDef.create("DESCRIPTION", getFieldType(MTypeID.STRING)).setNullable(true));
		spaceDef.putFieldDef(FieldDef.create("LASTMODIFIED", getFieldType(MTypeID.DATETIME)).setNullable(true));

		// attributes
		for (Object o: ud.getProperties().values()) {
			MProperty mProperty = (MProperty) o;
			// The property's type is mapped through typeMap; a type with no entry there yields
			// null from getFieldType.
			spaceDef.putFieldDef(FieldDef.create(mProperty.getFieldName(), 
					getFieldType(mProperty.getDataType().rtti())).setNullable(true));
		}
		
		spaceDef.setKey(new String[] {"OBJOID".toUpperCase()});
		
        metaspace.defineSpace(spaceDef);
	}

	/**
	 * A domain name of ORDER, for example, gives the space BC_ORDER.
	 */
	private String getSpaceName(MUserDefined ud) {
		// append BusinessConnect domain name
		return "BC_" + ud.getDomainName();
	}
		
	/**
	 * Skips entities with a null or empty domain name. Smart route items get their space too, as
	 * the repository's reset at install deletes from every entity table.
	 */
	private boolean skipEntity(MUserDefined ud) {
		
		// entities without domain name should be skipped from recovery !!!
		if (ud.getDomainName() == null || "".equalsIgnoreCase(ud.getDomainName())) {
			return true;
		}

		return false;
	}
	
	
	
	private FieldDef.FieldType getFieldType(MTypeID typeID) {
		return typeMap.get(typeID);
	}

	/**
	 * Static and shared by all instances; BOOL is stored as INTEGER, so AsStore reports such
	 * columns as Integer and Types.INTEGER.
	 */
	private static Map<MTypeID, FieldDef.FieldType> typeMap = new HashMap<MTypeID, FieldDef.FieldType>();
	static {
		typeMap.put(MTypeID.STRING, FieldDef.FieldType.STRING);
		// object ids (OBJOID, OWNEROID and the other OID properties) are strings
		typeMap.put(MTypeID.OID, FieldDef.FieldType.STRING);
		typeMap.put(MTypeID.INTEGER, FieldDef.FieldType.INTEGER);
		typeMap.put(MTypeID.LONG, FieldDef.FieldType.LONG);
		typeMap.put(MTypeID.FLOAT, FieldDef.FieldType.FLOAT);
		typeMap.put(MTypeID.DOUBLE, FieldDef.FieldType.DOUBLE);
		typeMap.put(MTypeID.DATETIME, FieldDef.FieldType.DATETIME);
		typeMap.put(MTypeID.BLOB, FieldDef.FieldType.BLOB);
		typeMap.put(MTypeID.BOOL, FieldDef.FieldType.INTEGER);
	}

	public static void main(String[] args) throws Exception {
		new AsDataServer(args[0], args[1]);
	}
	
}
