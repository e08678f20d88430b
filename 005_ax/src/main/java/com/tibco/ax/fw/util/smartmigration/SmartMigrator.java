/*
 * Compares two XML Schema meta schemas, a source and a target, and drives the import and export of
 * migrateable objects through a MetaReaderHook. On import, the incoming file is parsed twice. The
 * first parse validates it against the root meta schema and collects any error locations. The
 * second parse builds the DOM that the hook processes. On export, an XML instance is either
 * generated from the root schema element the object names, or loaded from the object's meta
 * reference, then parsed and handed to the hook. Analysis groups each schema's components by kind,
 * matches them by name and recursively compares types, elements, attributes, particles and
 * annotations, collecting advisory strings in mDeltas while mCTX names the component being
 * compared.
 */
package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.ax.fw.xml5.XMLException;
import com.tibco.xml.XMLSDK;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.datamodel.nodes.Element;
import com.tibco.xml.schema.SmAnnotation;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmAttributeGroup;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmTypeFacet;
import com.tibco.xml.schema.SmTypeFacetEnumeration;
import com.tibco.xml.tns.TnsComponent;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsFragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;

public class SmartMigrator implements ISmartMigrator {
	/**
	 * System id under which the root meta schema is registered with builders and caches, and
	 * looked up again when building stubs.
	 */
	private static String METAROOTNAME = "http://meta/base.xsd";
	/**
	 * Class-path resource that initRootMeta loads as the source schema on every import and export,
	 * replacing whatever schema a constructor stored.
	 */
	private static String METAROOTLOCATION = "com/tibco/ax/fw/impl/resource/BCX.xsd";
	private XMLSDK sdk = new XMLSDK();
    private XiFactory factory = sdk.createNodeFactory();

	/**
	 * Kept as ClonedInputSource because the same schema is handed to several parses in turn
	 * (validateXMLs, validate, doExport) through getByteStream and getAsString.
	 */
	private ClonedInputSource mTargetSchema = null;
	private ClonedInputSource mSourceSchema = null;

	/**
	 * Schema caches created in preinit and filled by buildMetaRootRegistry; mode 0 selects the
	 * target side, any other mode the source side.
	 */
	private TnsCache mTargetCache = null;
	private TnsCache mSourceCache = null;

	/**
	 * Map from Integer component kind (0 type, 1 element, 2 attribute as switched on in
	 * analyzeMetas) to a Vector of that schema's components of that kind.
	 */
	private HashMap mTargetMetaRootRegistry = null;
	private HashMap mSourceMetaRootRegistry = null;
	
	/**
	 * Map from a type's base type expanded name to the Vector of types deriving from it; types
	 * without a base share the null key.
	 */
	private HashMap mTypeExtensions = null;

	private String[] mSourceXMLs;
	private String[] mTargetXMLs;

	private Document mDoc;

	/**
	 * analyzeMetas throws if this holds any text after the comparison.
	 */
	private StringBuffer mErrors = new StringBuffer();

	/**
	 * Advisory strings added by the match methods and printed by analyze; entries accumulate
	 * across calls, as nothing in this class clears them.
	 */
	private Vector mDeltas = new Vector();

	/**
	 * Names the component used in diff messages; mBckpCtx holds only one earlier context, so
	 * setContext and resetContext restore a single level.
	 */
	private MetaContext mCTX = new MetaContext(null);
	private MetaContext mBckpCtx = null;

	private BCTrace mTrace = TracerFactory.getTracer();

	/**
	 * Guards matchELEMENT against comparing the same element pair again within one top-level
	 * comparison.
	 */
	private CompStack mStack = new CompStack();
	
	/**
	 * Replaced by a new hook on every doImport and doExport.
	 */
	private MetaReaderHook mMrh;
	
	private File mTempDir;
	private String mRefDir;

    private SmartMigrator() {
    }

	/**
	 * Creates an instance of SmartMigrator on EXPORT using the specified temporary directory.
	 * @param tdir the temporary directory to be used during export
	 * @param refdir the reference directory
	 */
    public SmartMigrator(File tdir, String refdir) {
        // Runs preinit without a schema; mSourceSchema stays null until initRootMeta sets it on
        // import or export.
        this(((InputStream) null) );
        initTempDir(tdir, refdir);
     }
	
	/**
	 * Initializes an instance on EXPORT.
	 * @param sourcemeta BC meta schema to be used for the object being migrated
	 */
	public SmartMigrator(InputStream sourcemeta) {
		try {
			// Caches and registries are created, but no registry is built here, so analysis has
			// nothing to compare on an instance made this way.
			preinit();
			if(sourcemeta != null) {
				mSourceSchema = new ClonedInputSource(sourcemeta, METAROOTNAME);
			}
		} catch (Exception e) {
			throw new SmartMigrationException("Cannot initialize: " + e.getMessage());
		}
	}

	/**
	 * Initializes an instance of SmartMigrator on IMPORT.
	 * @param sourceMeta the source meta schema
	 * @param targetMeta the target meta schema
	 */
	public SmartMigrator(InputStream sourceMeta, InputStream targetMeta) throws SmartMigrationException {
		try {
			// init builds both registries; a SmartMigrationException is rethrown unchanged, any
			// other failure is logged and wrapped with the prefix.
			init(sourceMeta, targetMeta);
		} catch (Exception e) {
			mTrace.error(e);
			String msg = "Error during initializing Smart Migration: ";
			debug(msg + e.getMessage());
			if (e instanceof SmartMigrationException) {
				throw (SmartMigrationException) e;
			}
			else throw new SmartMigrationException(msg + e.getMessage());
		}
	}


	/**
	 * Register a list of object XML locations and validates them against the meta root.
	 * @param mode 0 for target, 1 for source
	 * @param locs list of XML file locations
	 */
	public void registerObjectXMLs(int mode, String[] locs) throws SmartMigrationException {
		// A mode other than 0 or 1 stores nothing, yet validateXMLs still treats it as the source
		// side.
		if (mode == 0) {
			mTargetXMLs = locs;
		} else if (mode == 1) {
			mSourceXMLs = locs;
		}
		try {
			// Any single invalid file aborts the whole registration with one
			// SmartMigrationException.
			validateXMLs(mode);
			debug((mode == 0 ? "Target" : "Source") + " XML objects against Meta Root are OK.");
		} catch (Exception e) {
			mTrace.error(e);
			debug("Error during validating meta objects against root.");
			throw new SmartMigrationException("Error during validating meta objects against root: " + e.getMessage());
		}
	}


	/**
	 * Checks and prints to debug all differences between the two schemas.
	 */
	public void analyze() {
		// analyzeMetas can throw before anything is printed; the advisories only reach the trace
		// when debug output is enabled, because debug checks isDebug.
		analyzeMetas();
		if (mDeltas.size() > 0) {
			debug("Advisories:");
			for (int i = 0; i < mDeltas.size(); i++) {
				debug((String) mDeltas.get(i));
			}
		}
	}
	
	/**
	 * Starts import process.
	 * @param obj the object to be imported
	 * @param outbuff the outbuff to output to
	 * @param imp the XML file coming in
	 */
	public void doImport(IMigrateable obj, OutputStream outbuff, File imp) {
		// Convenience overload with no context holder and no import info.
		doImport(obj, imp, outbuff, null, null);
	}


	/**
	 * Starts import process.
	 * @param obj the object to be imported
	 * @param imp the XML file coming in
	 * @param outbuff the outbuff to output to
	 */
	public void doImport(IMigrateable obj, File imp, OutputStream outbuff, IContextHolder data, ObjectIX objix) {

		try {
			if (imp == null) {
				throw new SmartMigrationException("Input stream must be set for import.");
			}
			// The import always validates against the root meta from the object's class loader,
			// not the schema given to a constructor.
			initRootMeta(obj.getClassLoader());

			BufferedInputStream source = new BufferedInputStream(new FileInputStream(imp));
			
			// The mode 2 here and 1 in doExport are passed to the hook to tell the two flows
			// apart.
			mMrh = new MetaReaderHook(obj, outbuff, 2);
			mMrh.setImportInfo(objix);
			mMrh.setCustomData(data);
			mMrh.setDirs(mTempDir, mRefDir);

			BCXmlBuilder b = new BCXmlBuilder();
			Map errorLocations = null;
			try {
				// First pass: validation only, output discarded; up to 1000 errors are gathered
				// before the builder gives up.
				b.init(source, new ByteArrayOutputStream(), mSourceSchema, null);
				b.setMaxErrors(1000);
				b.parse();
			}
			catch(XMLException xmle) {
				// validation errors are passed on to the hook instead of aborting
				errorLocations = xmle.getErrorLocations();
			}
			// The file is reopened because the first parse consumed the stream; this second parse
			// has no schema, so the DOM is built even when validation failed.
			source = new BufferedInputStream(new FileInputStream(imp));
			b = new BCXmlBuilder();
			b.init(source, null, (InputSource) null, null); 
			
			b.parse();
			// errorLocations stays null when validation passed, which lets the hook tell a clean
			// input from one with recorded errors.
			mMrh.execute(b.getDomSink().getNode(), errorLocations);
		}
		catch(ReplaceHandlerException rhe) {
			throw rhe;
		}
		catch(SkipComponentException sce) {
			throw sce;
		}
		catch(Exception e) {
			// Falls back to the cause's message, then to a fixed text, e.g. a NullPointerException
			// with no message and no cause yields "Errors during import: <unknown error>".
			String msg = e.getMessage();
			if(msg == null) {
				Throwable t = e.getCause();
				msg = (t != null)?t.getMessage():"<unknown error>";
			}
			mTrace.error(e);
			throw new SmartMigrationException("Errors during import: " + msg);
		}
	}

	/**
	 * Starts export process.
	 * @param obj the object to be exported
	 * @return the meta stub and the root meta
	 */
	public String[] doExport(IMigrateable obj, OutputStream os, IContextHolder data) throws SmartMigrationException {
		try {
			initRootMeta(obj.getClassLoader());
			
			// Export continues with a null stream only if a hook is left from an earlier call on
			// this instance.
			if(os == null && mMrh == null) {
				throw new SmartMigrationException("Output stream must be set for export.");
			}
			
			// The root meta text is captured before the hook runs and returned as the second array
			// element.
			String rootmeta = mSourceSchema.getAsString();
			
			mMrh = new MetaReaderHook(obj, os, 1);
			mMrh.setCustomData(data);
			mMrh.setDirs(mTempDir, mRefDir);		
			// Locator expressions handed to the hook for its post-processing step.
			mMrh.setPostProcessLocator("//BC.Participant", "//PresavedResources[1]");
			
			BCXmlBuilder b = new BCXmlBuilder();
			String mref = obj.getMetaReference();
			String stub;
			InputStream metastream;
			// Without a meta reference, an instance skeleton is generated from the root schema
			// element named by getRoot, encoded as UTF-8 bytes for the parser.
			if(mref == null) {
				stub = buildMetaStubFor(obj.getRoot());
				metastream = new ByteArrayInputStream(stub.getBytes("UTF-8"));
			}
			else {
				// The reference is resolved as a class-path resource, and its text becomes the
				// returned stub.
				ClonedInputSource cis = initRefMeta(obj.getClassLoader(), obj.getMetaReference());
				metastream = cis.getByteStream();
				stub = cis.getAsString();
			}
			String[] metaback = new String[]{stub, rootmeta};
			
			// A generated stub is parsed without a schema; a referenced meta is validated against
			// the root schema.
			b.init(metastream, null, (mref == null)?null:mSourceSchema, null);
			b.parse();
			
			mMrh.execute(b.getDomSink().getNode(), null);
			return metaback;
		} catch(Exception e) {
			mTrace.error(e);
			throw new SmartMigrationException("Errors during export: " + e.getMessage());
		}
	}


	
	private void initRootMeta(ClassLoader loader) {
		// A null loader falls back to the loader of this class.
		loader = (loader == null) ? getClass().getClassLoader() : loader;
		mSourceSchema = new ClonedInputSource(loader.getResourceAsStream(METAROOTLOCATION), METAROOTNAME);
	}

	private ClonedInputSource initRefMeta(ClassLoader loader, String reference) {
		loader = (loader == null) ? getClass().getClassLoader() : loader;
		// The resource stream is wrapped under the system id "ref".
		return new ClonedInputSource(loader.getResourceAsStream(reference), "ref");
	}
	
	private String buildMetaStubFor(String name) throws XMLException {
		try {
			BCXmlBuilder b = new BCXmlBuilder();
			// Registers the root schema with a builder under METAROOTNAME; createComponentRegistry
			// then gets no cache, so it looks the schema up by that id through a builder.
			b.insertSchema(mSourceSchema, METAROOTNAME);
			// Each call appends the root schema's components to the source registry again.
			TnsDocument schema = createComponentRegistry(null, METAROOTNAME, mSourceMetaRootRegistry);

			// The result is kept in mDoc; the wrapper element uses the bc prefix, and the default
			// namespace is set to the XMLSchema-instance URI.
			mDoc = new Document();
			XiNode node = mDoc.appendElement(new ExpandedName("http://www.tibco.com/20050404/AX/BC","BC"));
			node.setNamespace("bc", "http://www.tibco.com/20050404/AX/BC");
			node.setNamespace("", "http://www.w3.org/2001/XMLSchema-instance");
			// Child named after the root element; its content comes from that element's schema
			// type.
			node = node.appendElement(new ExpandedName("http://www.tibco.com/20050404/AX/BC",name));
			
			// 1 = element component
			SmElement elem = (SmElement) schema.getSingleFragment().getComponent(name, 1);
			// A missing element makes elem null, and the resulting failure is reported through the
			// catch below.
			buildGroup(elem.getType(), node);

			return XiSerializer.serialize(mDoc);
		}
		catch(Exception e) {
			// Every failure is reported with the element name only; the original message is
			// dropped.
			throw new SmartMigrationException("XML Stub cannot be created for: " + name);
		}	
	}


	/**
	 * Appends content-model elements first, then gives the node every attribute of the type's
	 * attribute model with an empty value.
	 */
	private void buildGroup(SmType type, XiNode node) {
		buildModelGroup(type.getContentModel(), node);
		SmAttributeGroup am = type.getAttributeModel();
		if(am == null) return;
		Iterator atts = am.getParticles();
		while(atts.hasNext()) {
			SmParticle ap = (SmParticle) atts.next();
			SmAttribute att = (SmAttribute) ap.getTerm();
			node.setAttribute(factory.createAttribute(att.getExpandedName(), ""));
		}
	}
	
	/**
	 * Element particles become child elements and nested model groups are flattened into the same
	 * node; other term kinds add nothing. Each element particle yields one child whatever its
	 * occurrence bounds.
	 */
	private void buildModelGroup(SmModelGroup cm, XiNode node) {
		if(cm == null) return;
		Iterator parts = cm.getParticles();
		while(parts.hasNext()) {
			SmParticle p = (SmParticle) parts.next();
			SmParticleTerm term = p.getTerm();
			switch(term.getComponentType()) {
				case 1: // element
					XiNode res = node.appendElement(term.getExpandedName());
					buildElement((SmElement) term, res);
					break;
				case 3: // model group
					buildModelGroup((SmModelGroup) term, node);
					break;
			}
		}
	}
	
	/**
	 * The child's content follows its declared type, so the recursion descends one schema level
	 * per nested element.
	 */
	private void buildElement(SmElement element, XiNode node) {
		SmType type = element.getType();
		buildGroup(type, node);
	}

	private void validateXMLs(int mode) throws Exception {
		// The schema stream is fetched anew for each file, so every file is parsed against a fresh
		// copy.
		String[] xmls = (mode == 0) ? mTargetXMLs : mSourceXMLs;
		ClonedInputSource schema = (mode == 0) ? mTargetSchema : mSourceSchema;
		for (int i = 0; i < xmls.length; i++) {
			BCXmlBuilder builder = new BCXmlBuilder();
			InputSource addedschema = new InputSource(schema.getByteStream());
			addedschema.setSystemId(METAROOTNAME);
			builder.init(new FileInputStream(xmls[i]), new ByteArrayOutputStream(), addedschema, null);
			builder.parse();
		}
	}

	/**
	 * Validates a node against the target or source meta schema.
	 * @param mode 0 for target, otherwise source
	 * @param node the node to validate
	 * @param out where the validation output goes; a buffer is used if null
	 */
	protected void validate(int mode, XiNode node, OutputStream out) throws Exception {
		// Mode 0 selects the target schema, any other value the source schema.
		ClonedInputSource schema = (mode == 0) ? mTargetSchema : mSourceSchema;
		OutputStream target = out != null ? out : new ByteArrayOutputStream();
		BCXmlBuilder builder = new BCXmlBuilder();
		// The node is serialized to UTF-8 and reparsed, so validation runs on the text form rather
		// than the live node.
		builder.init(new ByteArrayInputStream(XiSerializer.serialize(node).getBytes("UTF-8")), target, schema, null);
		builder.parse();
	}

	/**
	 * Must run before any registry is built, since buildMetaRootRegistry and registerMetaComponent
	 * write into these maps.
	 */
	private void preinit() {
		mTargetCache = sdk.createTnsCache();
		mSourceCache = sdk.createTnsCache();
		mTargetMetaRootRegistry = new HashMap();
		mSourceMetaRootRegistry = new HashMap();
		mTypeExtensions = new HashMap();
	}
	
	/**
	 * The source registry is built first, so a broken source schema is reported before the target
	 * is examined.
	 */
	private void init(InputStream sourceMeta, InputStream targetMeta) {
		mTargetSchema = new ClonedInputSource(targetMeta, METAROOTNAME);
		mSourceSchema = new ClonedInputSource(sourceMeta, METAROOTNAME);

		debug("Setting up Meta Root maps.");

		buildMetaRootRegistry(1, mSourceSchema);
		debug("Source Meta Root OK.");

		buildMetaRootRegistry(0, mTargetSchema);
		debug("Target Meta Root OK.");
	}



	private TnsDocument buildMetaRootRegistry(int mode, InputSource is) {
		TnsCache cache = (mode == 0) ? mTargetCache : mSourceCache;
		Map registry = (mode == 0) ? mTargetMetaRootRegistry : mSourceMetaRootRegistry;
		String name = ((mode == 0) ? "Target" : "Source") + " META Root Schema";
		BCXmlBuilder.SchemaFeature sf = null;
		String sysid = null;

		if (is != null) {
			try {
				sysid = is.getSystemId();
				// Example: unresolved closures "a" and "b" produce "a, b, ". The exception thrown
				// inside this try is caught below and rewrapped as "Fatal error in Source META
				// Root Schema: Unresolved closure(s)...".
				sf = BCXmlBuilder.reportSchemaFeature(is.getByteStream(), null, true);
				String[] unc = sf.getUnresolvedClosures();
				if (unc != null && unc.length > 0) {
					String sum = "";
					for (int i = 0; i < unc.length; i++) {
						sum += unc[i] + ", ";
					}
					throw new SmartMigrationException("Unresolved closure(s) found in " + name + ": " + sum);
				}
			} catch (Exception e) {
				throw new SmartMigrationException("Fatal error in " + name + ": " + e.getMessage());
			}
			// The schema enters the cache only after the closure check passed.
			cache.documentAddedOrChanged(is);
		} else {
			// Without an input source the cache is searched under the root system id.
			sysid = METAROOTNAME;
		}

		return createComponentRegistry(cache, sysid, registry);
	}

	private TnsDocument createComponentRegistry(TnsCache cache, String sysid, Map registry) {
		TnsDocument doc;
		// A null cache means the schema is looked up through a builder instead of a cache.
		if (cache == null) {
			BCXmlBuilder b = new BCXmlBuilder();
			doc = b.getSchema(sysid);
		} else {
			doc = cache.getDocument(sysid);
		}
		for (Iterator fgms = doc.getFragments(); fgms.hasNext();) {
			TnsFragment frag = (TnsFragment) fgms.next();
			// -1 requests components of every kind, so types, elements and attributes from all
			// fragments land in the registry.
			for (Iterator comps = frag.getComponents(-1); comps.hasNext();) {
				registerMetaComponent(registry, (TnsComponent) comps.next());
			}
		}
		return doc;
	}

	private void analyzeMetas() {
		// Only component kinds present in the source registry are analysed. A kind the target
		// registry lacks is treated as an empty list.
		Iterator it = mSourceMetaRootRegistry.keySet().iterator();
		Vector sv = null;
		Vector tv = null;
		while (it.hasNext()) {
			Integer ctype = (Integer) it.next();
			sv = (Vector) mSourceMetaRootRegistry.get(ctype);
			tv = (Vector) mTargetMetaRootRegistry.get(ctype);
			if (tv == null) {
				tv = new Vector();
			}
			switch (ctype.intValue()) {
				case 2 : // attribute
					analyzeATTRIBUTEMeta(sv, tv);
					break;
				case 1 : // element
					analyzeELEMENTMeta(sv, tv);
					break;
				case 0 : // type
					analyzeTYPEMeta(sv, tv);
					break;
			}
		}
		// mErrors is checked once after every kind has been compared, so all advisories are
		// gathered first.
		String err = getErrors();
		if (!err.equals("")) {
			throw new SmartMigrationException("Errors found during analysis: " + err);
		}
	}

	private void analyzeTYPEMeta(Vector sv, Vector tv) {
		// Index 0 is the target vector and 1 the source; a later component with the same name
		// replaces an earlier one in its map.
		HashMap srcmap = new HashMap();
		HashMap tgtmap = new HashMap();
		Vector[] vex = new Vector[] { tv, sv };
		for (int i = 0; i < vex.length; i++) {
			for (int j = 0; j < vex[i].size(); j++) {
				SmType comp = (SmType) vex[i].get(j);
				Map map = (i == 1) ? srcmap : tgtmap;
				map.put(comp.getName(), comp);
			}
		}
		Iterator sit = srcmap.keySet().iterator();
		while (sit.hasNext()) {
			// Each top-level type starts with an empty stack, so cycle detection covers one
			// comparison at a time.
			clearStack();
			String name = (String) sit.next();
			SmType st = (SmType) srcmap.get(name);
			SmType tt = (SmType) tgtmap.get(name);
			if (tt == null) {
				mDeltas.add("TYPE diff: " + name + " type missing from TARGET.");
				continue;
			}
			setContext(st);
			matchTYPE(st, tt);
			// Matched names are removed so whatever is left in tgtmap afterwards exists only in
			// the target.
			tgtmap.remove(name);
		}
		if (tgtmap.size() != 0) {
			Iterator rit = tgtmap.keySet().iterator();
			while (rit.hasNext()) {
				String name = (String) rit.next();
				mDeltas.add("TYPE diff: " + name + " type missing from SOURCE.");
			}
		}
	}

	private void analyzeELEMENTMeta(Vector sv, Vector tv) {
		HashMap srcmap = new HashMap();
		HashMap tgtmap = new HashMap();
		Vector[] vex = new Vector[] { tv, sv };
		for (int i = 0; i < vex.length; i++) {
			for (int j = 0; j < vex[i].size(); j++) {
				SmComponent comp = (SmComponent) vex[i].get(j);
				Map map = (i == 1) ? srcmap : tgtmap;
				map.put(comp.getName(), comp);
			}
		}
		Iterator sit = srcmap.keySet().iterator();
		while (sit.hasNext()) {
			clearStack();
			String name = (String) sit.next();
			SmElement selem = (SmElement) srcmap.get(name);
			SmElement telem = (SmElement) tgtmap.get(name);
			if (telem != null) {
				setContext(selem);
				// The element's type is compared before the element's own properties, both under
				// the element's context.
				matchTYPE(selem.getType(), telem.getType());
				matchELEMENT(selem, telem);
			} else {
				mDeltas.add("ELEMENT diff: " + name + " missing from TARGET");
			}
			// Removing a name absent from tgtmap has no effect, so this is harmless for
			// source-only elements.
			tgtmap.remove(name);
		}
		if (tgtmap.size() > 0) {
			Iterator tit = tgtmap.keySet().iterator();
			while (tit.hasNext()) {
				String name = (String) tit.next();
				mDeltas.add("ELEMENT diff: " + name + " missing from SOURCE");
			}
		}
	}

	private void analyzeATTRIBUTEMeta(Vector sv, Vector tv) {
		HashMap smap = new HashMap();
		HashMap tmap = new HashMap();
		// Attributes are keyed by name; duplicates keep the last one.
		for (int i = 0; i < sv.size(); i++) {
			SmComponent satt = (SmComponent) sv.get(i);
			smap.put(satt.getName(), satt);
		}
		for (int i = 0; i < tv.size(); i++) {
			SmComponent tatt = (SmComponent) tv.get(i);
			tmap.put(tatt.getName(), tatt);
		}

		Iterator sit = smap.keySet().iterator();
		while (sit.hasNext()) {
			clearStack();
			String name = (String) sit.next();
			SmAttribute satt = (SmAttribute) smap.get(name);
			SmAttribute tatt = (SmAttribute) tmap.get(name);
			if (tatt == null) {
				mDeltas.add("ATTRIBUTE diff for: " + name + " missing from TARGET.");
				continue;
			}
			setContext(satt);
			matchATTRIBUTE(satt, tatt);
			tmap.remove(name);
		}
		if (tmap.size() > 0) {
			Iterator tit = tmap.keySet().iterator();
			while (tit.hasNext()) {
				String name = (String) tit.next();
				mDeltas.add("ATTRIBUTE diff for: " + name + " missing from SOURCE.");
			}
		}
	}

	/**
	 * Facets are paired by position, not by kind. For example, source [enumeration, pattern]
	 * against target [pattern] reports a type diff for both pairs, while extra target facets are
	 * never reported.
	 */
	private void matchTYPE(SmType srcType, SmType tgtType) {
		Iterator sfc = srcType.getFacets();
		Iterator tfc = tgtType.getFacets();
		while (sfc.hasNext()) {

			SmTypeFacet src = (SmTypeFacet) sfc.next();
			SmTypeFacet tgt = (tfc.hasNext()) ? (SmTypeFacet) tfc.next() : null;

			if (src instanceof SmTypeFacetEnumeration && tgt instanceof SmTypeFacetEnumeration) {
				SmTypeFacetEnumeration senum = (SmTypeFacetEnumeration) src;
				SmTypeFacetEnumeration tenum = (SmTypeFacetEnumeration) tgt;
				XmlTypedValue[] stvs = senum.getEnumerationValues();
				XmlTypedValue[] ttvs = tenum.getEnumerationValues();
				SmComponent[] sc = senum.getSmComponentValues();
				SmComponent[] tc = tenum.getSmComponentValues();
				// A length mismatch is reported, and the values are still compared up to the
				// source length; source values without a target counterpart are skipped.
				if (stvs.length != ttvs.length) {
					mDeltas.add("FACET size diff on: " + srcType.getName());
				}
				for (int i = 0; i < stvs.length; i++) {
					String sev = stvs[i].getAtom(0).castAsString();
					String tev = (i < ttvs.length) ? ttvs[i].getAtom(0).castAsString() : null;
					if (sev == null || tev == null) {
						continue;
					}
					if (!sev.equals(tev)) {
						mDeltas.add("FACET value(s) diff on: '" + sev + "' for " + srcType.getName());
					} else {
						// Annotations on enumeration values are compared only when the values
						// themselves match.
						if (sc[i] != null && tc[i] != null) {
							matchANNOTATION(sc[i].getAnnotation(), tc[i].getAnnotation());
						}
					}
				}
			} else {
				if (tgt == null || !src.getClass().equals(tgt.getClass())) {
					mDeltas.add("FACET type diff on: '" + srcType.getName());
				}
			}
		}
		SmModelGroup sgrp = srcType.getContentModel();
		SmModelGroup tgrp = tgtType.getContentModel();
		// Both present: compared. Exactly one missing: reported. Both missing: nothing.
		if (sgrp != null && tgrp != null) {
			matchMODELGROUP(sgrp, tgrp);
		} else {
			if (sgrp != tgrp) {
				mDeltas.add("MODELGROUP diff: missing model group for type " + srcType.getName());
			}
		}

		SmAttributeGroup sagrp = srcType.getAttributeModel();
		SmAttributeGroup tagrp = tgtType.getAttributeModel();
		if (sagrp != null && tagrp != null) {
			// The attribute model is compared with the same particle-by-name logic as the content
			// model.
			matchMODELGROUP(sagrp, tagrp);
		} else {
			if (sagrp != tagrp) {
				mDeltas.add("ATTRIBUTEGROUP diff: missing attribute group for type " + srcType.getName());
			}
		}
	}

	/**
	* Matches two SmElements
	*/
	private void matchELEMENT(SmElement srcElem, SmElement tgtElem) {
		// false when either element is already on the stack; the stack is then emptied and this
		// element pair is not compared.
		if (!pushStack(srcElem, tgtElem)) {
			return;
		}
		String stn = srcElem.getType().getName();
		String ttn = tgtElem.getType().getName();
		// Both anonymous (null names) counts as equal; on a type name difference the other checks
		// are skipped.
		if (diffNull(stn, ttn)) {
			mDeltas.add("TYPE diff for element: " + srcElem.getName() + " in '" + getContext().getName() + "'.");
			return;
		}

		boolean snill = srcElem.isNillable();
		boolean tnill = tgtElem.isNillable();
		if (snill != tnill) {
			mDeltas.add("NILLABLE diff for element: " + srcElem.getName() + " in '" + getContext().getName() + "'.");
		}
		XmlTypedValue stv = srcElem.getDefaultTypedValue();
		XmlTypedValue ttv = tgtElem.getDefaultTypedValue();
		// Defaults are compared by presence first, then by the string form of their first atom
		// only.
		boolean defdiffe = (stv.isEmpty() != ttv.isEmpty());
		if (defdiffe) {
			mDeltas.add("DEFAULT value diff for element: " + srcElem.getName() + " in '" + getContext().getName() + "'.");
		} else {
			if (!stv.isEmpty() && !stv.getAtom(0).castAsString().equals(ttv.getAtom(0).castAsString())) {
				mDeltas.add("DEFAULT value diff for element: " + srcElem.getName() + " in '" + getContext().getName() + "'.");
			}
		}
		// Only anonymous types are compared inline, with the context switched to the element and
		// restored afterwards; named types are left to analyzeTYPEMeta's comparison by name.
		if (srcElem.getType().getName() == null) {
			setContext(srcElem);
			matchTYPE(srcElem.getType(), tgtElem.getType());
			resetContext();
		}
	}

	private void matchATTRIBUTE(SmAttribute srcAttr, SmAttribute tgtAttr) {
		String stn = srcAttr.getType().getName();
		String ttn = tgtAttr.getType().getName();
		if (diffNull(stn, ttn)) {
			mDeltas.add("TYPE diff for attribute: " + srcAttr.getName() + " in '" + getContext().getName() + "'.");
			return;
		}
		XmlTypedValue stv = srcAttr.getDefaultTypedValue();
		XmlTypedValue ttv = tgtAttr.getDefaultTypedValue();
		boolean defdiffa = (stv.isEmpty() != ttv.isEmpty());
		if (defdiffa) {
			mDeltas.add("DEFAULT value diff for attribute: " + srcAttr.getName() + " in '" + getContext().getName() + "'.");
		} else {
			if (!stv.isEmpty() && !stv.getAtom(0).castAsString().equals(ttv.getAtom(0).castAsString())) {
				mDeltas.add("DEFAULT value diff for attribute: " + srcAttr.getName() + " in '" + getContext().getName() + "'.");
			}
		}
	}

	private void matchMODELGROUP(SmModelGroup srcModel, SmModelGroup tgtModel) {
		if (srcModel == null && tgtModel == null) {
			return;
		}
		HashMap smap = new HashMap();
		HashMap tmap = new HashMap();
		int stor = srcModel.getCompositor();
		int ttor = tgtModel.getCompositor();
		// A compositor difference ends the comparison, so particles inside are not examined.
		if (stor != ttor) {
			mDeltas.add("Compositor diff on TYPE: " + srcModel.getName());
			return;
		}
		for (Iterator it = srcModel.getParticles(); it.hasNext();) {
			SmParticle spart = (SmParticle) it.next();
			// Particles are keyed by term name; unnamed terms share the null key and overwrite one
			// another.
			smap.put(spart.getTerm().getName(), spart);
		}
		for (Iterator it1 = tgtModel.getParticles(); it1.hasNext();) {
			SmParticle tpart = (SmParticle) it1.next();
			tmap.put(tpart.getTerm().getName(), tpart);
		}

		Iterator sit = smap.keySet().iterator();
		while (sit.hasNext()) {
			String name = (String) sit.next();
			SmParticle st = (SmParticle) smap.get(name);
			SmParticle tt = (SmParticle) tmap.get(name);
			if (tt == null) {
				mDeltas.add("PARTICLE diff: '" + name + "' particle missing in group '" + getContext().getName() + "' from TARGET.");
				continue;
			}
			matchPARTICLE(st, tt);
			tmap.remove(name);
		}
		if (tmap.size() != 0) {
			Iterator rit = tmap.keySet().iterator();
			while (rit.hasNext()) {
				SmComponent tt = (SmComponent) tmap.get(rit.next());
				String name = tt.getName();
				// Target-only particles without a name are not reported.
				if (name != null) {
					mDeltas.add("PARTICLE diff: " + name + " particle missing in group + '" + srcModel.getName() + "' from SOURCE.");
				}
			}
		}
	}

	private void matchPARTICLE(SmParticle srcPart, SmParticle tgtPart) {
		SmParticleTerm sterm = srcPart.getTerm();
		SmParticleTerm tterm = tgtPart.getTerm();
		int type = sterm.getComponentType();
		// A kind mismatch stops the comparison; occurrence bounds are then reported independently
		// before recursing by kind.
		if (type != tterm.getComponentType()) {
			mDeltas.add("PARTICLE TYPE diff: " + sterm.getName());
			return;
		}

		if (srcPart.getMaxOccurrence() != tgtPart.getMaxOccurrence()) {
			mDeltas.add("PARTICLE MAX OCCURS diff: " + sterm.getName() + " in '" + getContext().getName() + "'.");
		}
		if (srcPart.getMinOccurrence() != tgtPart.getMinOccurrence()) {
			mDeltas.add("PARTICLE MIN OCCURS diff: " + sterm.getName() + " in '" + getContext().getName() + "'.");
		}

		switch (type) {
			case 1 : // element
				matchELEMENT((SmElement) sterm, (SmElement) tterm);
				break;
			case 2 : // attribute
				matchATTRIBUTE((SmAttribute) sterm, (SmAttribute) tterm);
				break;
			case 3 : // model group
				matchMODELGROUP((SmModelGroup) sterm, (SmModelGroup) tterm);
				break;
			default :
				break;
		}
	}

	/**
	* Match two annotations
	*/
	private void matchANNOTATION(SmAnnotation sa, SmAnnotation ta) {
		// Appinfo entries are compared first, then documentation entries, pairwise in order. The
		// first difference in either category ends the whole method, so documentation is not
		// checked after an appinfo difference.
		if (sa != null && ta != null) {
			final int ATYPE_APP = 0;
			final int ATYPE_DOC = 1;

			Iterator siapp = sa.getAppInfo();
			Iterator sidoc = sa.getDocumentation();

			Iterator tiapp = ta.getAppInfo();
			Iterator tidoc = ta.getDocumentation();

			Iterator[][] its = new Iterator[][] { new Iterator[] { siapp, tiapp }, new Iterator[] { sidoc, tidoc }
		};

		for (int idx = 0; idx < 2; idx++) {
			while (its[idx][0].hasNext()) {
					Element selem = (Element) its[idx][0].next();
					Element telem = (its[idx][1].hasNext()) ? (Element) its[idx][1].next() : null;
					String sann = selem.getStringValue();
					String tann = (telem == null) ? null : telem.getStringValue();
					// Example: both values null while a target entry exists continues; a source
					// value against a null target value is reported.
					if (sann == null || tann == null) {
						if (telem == null || (sann != tann)) {
							mDeltas.add(((idx == ATYPE_APP) ? "<APP>" : "<DOC>") + " ANNOTATION diff in: " + getContext().getName());
							return;
						} else {
							continue;
						}
					}
					if (!sann.equals(tann)) {
						mDeltas.add(((idx == ATYPE_APP) ? "<APP>" : "<DOC>") + " ANNOTATION diff: " + "'" + sann + "' in " + getContext().getName());
						return;
					}
				}
				// Leftover target entries after the source ran out count as a difference.
				if (its[idx][1].hasNext()) {
					mDeltas.add(((idx == ATYPE_APP) ? "<APP>" : "<DOC>") + " ANNOTATION diff in: " + getContext().getName());
				}
			}

		} else {
			// Reports only when exactly one side has an annotation.
			if (sa != ta) {
				mDeltas.add("ANNOTATION diff: " + getContext().getName());
			}
		}
	}

	private void registerMetaComponent(Map registry, TnsComponent comp) {
		int ctype = comp.getComponentType();
		// The kind is boxed into an Integer so it can key the registry; the first component of a
		// kind creates its Vector.
		Vector regcomps = (Vector) registry.get(new Integer(ctype));
		if (regcomps == null) {
			registry.put(new Integer(ctype), regcomps = new Vector());
		}
		regcomps.add(comp);

		// 0 = type component; types are also indexed by their base type
		if(ctype  == 0) {
			SmType base = ((SmType)comp).getBaseType();
			ExpandedName ename = (base == null) ? null : base.getExpandedName();
			Vector v = (Vector) mTypeExtensions.get(ename);
			if(v == null) {
				mTypeExtensions.put(ename, v = new Vector());
			}
			v.add(comp);
		}
	}

	/**
	 * Wraps the component named in diff messages, with "<unknown>" when it is null.
	 */
	private class MetaContext {
		private SmComponent comp;

		MetaContext(SmComponent c) {
			comp = c;
		}

		SmComponent getComp() {
			return comp;
		}

		String getName() {
			return (comp == null) ? "<unknown>" : comp.getName();
		}
	}

	private boolean pushStack(SmComponent src, SmComponent tgt) {
		return mStack.add(src, tgt);
	}

	private void clearStack() {
		mStack.clear();
	}

	/**
	 * Parallel vectors of the source and target elements matched since the last clear; entries are
	 * only removed by clearing, so it holds every element visited, not just the current path.
	 */
	private class CompStack {
		private Vector srcStack = new Vector();
		private Vector tgtStack = new Vector();

		boolean add(SmComponent src, SmComponent tgt) {
			// contains uses equals; a hit on either side empties both vectors.
			if (srcStack.contains(src) || tgtStack.contains(tgt)) {
				srcStack.clear();
				tgtStack.clear();
				return false;
			} else {
				srcStack.add(src);
				tgtStack.add(tgt);
			}
			return true;
		}

		void clear() {
			srcStack.clear();
			tgtStack.clear();
		}
	}

	private String getErrors() {
		return mErrors.toString();
	}

	/**
	 * Releases both schema sources and drops the caches and registries.
	 */
	private void release() {
		mTargetSchema.release();
		mTargetSchema = null;
		mSourceSchema.release();
		mSourceSchema = null;
		mTargetCache = null;
		mSourceCache = null;
		mTargetMetaRootRegistry.clear();
		mTargetMetaRootRegistry = null;
		mSourceMetaRootRegistry.clear();
		mSourceMetaRootRegistry = null;
	}

	/**
	 * Null-aware inequality: (null, null) gives false, ("a", null) gives true, ("a", "b") gives
	 * true, ("a", "a") gives false.
	 */
	private boolean diffNull(Object a, Object b) {
		boolean diffn = (a == null && b != null) || (a != null && b == null);
		if (diffn) {
			return true;
		}
		return (a == null) ? false : !a.equals(b);
	}

	/**
	 * Only one backup is kept: after setContext(A) then setContext(B), resetContext returns to A,
	 * not to the context before A.
	 */
	private void setContext(SmComponent ctx) {
		mBckpCtx = mCTX;
		mCTX = new MetaContext(ctx);
	}

	private void resetContext() {
		// Without a backup the current context stays.
		mCTX = (mBckpCtx == null) ? mCTX : mBckpCtx;
	}

	private MetaContext getContext() {
		return mCTX;
	}

	private void debug(String msg) {
		if (mTrace.isDebug()) {
			mTrace.debug(msg);
		}
	}

	File getTempDir() {
		return mTempDir;
	}
	
	void initTempDir(File f, String refdir) {
		// Prepares a "compdir" subdirectory and deletes the files in it; File.delete does not
		// remove non-empty subdirectories. mTempDir is set to the parent directory, not to
		// compdir.
		File f0 = new File(f, "compdir");
		f0.mkdir();
		File[] prevs = f0.listFiles();
		if(prevs != null && prevs.length > 0) {
			for(int i = 0; i < prevs.length; i++) {
				prevs[i].delete();
			}
		}		
		mTempDir = f;
		mRefDir = refdir;		
	}

	
}
