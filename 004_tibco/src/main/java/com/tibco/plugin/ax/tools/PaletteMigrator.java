/*
 * Migrates a designer project's BusinessConnect palette resources to the layout expected by the
 * installed palette. initialize stores the document and runs checkPalette. checkPalette compares
 * the installed palette version with the version recorded in the project and sets static fields:
 * the migration mode, the error code and the old version. Those fields are read through
 * needMigrate, errorCode and getOldVersion, and later steps branch on the mode, so initialize must
 * run before migrate, which also uses the tracer it sets. migrate walks the folder tree, gathering
 * BusinessConnect shared resources and the BusinessConnect activities and starters found directly
 * inside process definitions, and rewrites schema import paths along the way. Each gathered
 * resource is then updated according to the mode, and the project is saved unless nothing was
 * gathered.
 */
package com.tibco.plugin.ax.tools;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.AEResourceUtils;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.DesignerFolder;
import com.tibco.ae.designerapi.DesignerResourceStore;
import com.tibco.ae.designerapi.ui.DesignerTool;
import com.tibco.ae.designerapi.ui.Palette;
import com.tibco.ae.designerapi.ui.PaletteRegistry;
import com.tibco.ae.processapi.BWActivityResource;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.ae.tools.designer.vfile.VFileUtilities;
import com.tibco.ae.tools.palettes.generalpalette.TextDocumentResource;
import com.tibco.ae.tools.palettes.processpalette.ProcessDefinition;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.objectrepo.mapper.BWMigrationAssocUtils;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.plugin.EngineUtil;
import com.tibco.plugin.ax.bc.B2BActivityBaseUI;
import com.tibco.plugin.ax.bc.B2BPluginConstants;
import com.tibco.plugin.ax.bc.B2BProcessStarterBaseUI;
import com.tibco.plugin.ax.bc.B2BServerSharedUI;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.bc.B2BUtil;
import com.tibco.plugin.ax.bc.B2BaeInfo;
import com.tibco.plugin.ax.bc.BCSchemaStore;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.NamespaceToPrefixResolver;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.nsutils.ImportRegistryEntry;
import com.tibco.xml.nsutils.NamespaceImporter;
import com.tibco.xml.nsutils.NamespaceManipulationUtils;
import com.tibco.xml.xdata.DefaultNamespaceMapper;
import com.tibco.xml.xdata.bind.Binding;
import com.tibco.xml.xdata.bind.BindingNodePrefixRenamer;
import com.tibco.xml.xdata.bind.ElementBinding;
import com.tibco.xml.xdata.bind.TemplateBinding;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenuItem;

/**
 * Instances hold per-run collections, while the mode, versions, error code and tracer are static,
 * so every caller of the static getters sees the result of the latest checkPalette run, and
 * dispose on any instance clears those fields.
 */
public class PaletteMigrator implements DesignerTool, B2BPluginConstants {

	/**
	 * MODE_SIMPLE covers projects with no recorded palette version or a 3.5 version; MODE_LEGACY
	 * covers 5.0 and 5.1 projects when the installed palette is 5.2.0 or later; MODE_FULL covers
	 * the remaining 5.x and 6.x projects.
	 */
	private static final int MODE_SIMPLE = 1;
	private static final int MODE_LEGACY = 2;
	private static final int MODE_FULL = 3;

	/**
	 * Folder name inserted into schema folders, schema paths, import locations and operation
	 * names; all these rewrites must use the same string so the paths still resolve after
	 * migration.
	 */
	private static final String EMPTY = "Empty";

	/**
	 * Starts at 0, which matches no mode; checkPalette changes it only when the versions are
	 * accepted, so a rejected check leaves the earlier value in place.
	 */
	private static int migrationMode = 0;

	private DesignerDocument document;
	/**
	 * Filled by collectResources in traversal order and cleared at the start of each
	 * migrateDocument run.
	 */
	private Vector resources = new Vector();
	/**
	 * Maps a schema path without its leading slash to the renamed path; renameSchemaFiles fills it
	 * and updateSchemaName reads it.
	 */
	private HashMap schemaRenames = new HashMap();
	/**
	 * Identity values already seen during one run, so a second shared resource with the same
	 * identity can be detected.
	 */
	private HashMap useKeys = new HashMap();

	private static B2BTracer tracer;
	private static boolean migrationNeeded = false;

	/**
	 * Set by checkPalette only when it rejects a version; otherwise it keeps its previous value.
	 */
	private static String errorCode;

	
	private static String oldVersion; 

	final private boolean enabled = false;

	/**
	 * The document must be assigned before checkPalette, because checkPalette reads the project
	 * property from its root folder.
	 */
	public void initialize(DesignerDocument document) {
		tracer = B2BTracer.setTracer(document);
		this.document = document;
		migrationNeeded = checkPalette();
	}

	/**
	 * Returns the result of the last checkPalette run on any instance.
	 */
	public static boolean needMigrate() {
		return migrationNeeded;
	}

	public static String errorCode() {
		return errorCode;
	}

   public static String getOldVersion()
   {
      return oldVersion;
   }
   
	public void cleanup(DesignerDocument document) {
		// Keep this quiet.
	}

	/**
	 * tracer, errorCode and oldVersion are static, so after this call getOldVersion and errorCode
	 * return null for every caller, while needMigrate keeps its last value.
	 */
	public void dispose() {
		this.resources.clear();
		this.document = null;
		this.resources = null;
		this.tracer = null;
		this.errorCode = null;
        this.oldVersion = null;
		this.schemaRenames = null;
	}

	public JMenuItem getMenuItem(DesignerDocument doc) {
		return null;
	}

	public JMenuItem getResourcePopupMenuItem(DesignerDocument doc) {
		return null;
	}

	public String getName() {
		return "BusinessConnect Palette 5.x Migration";
	}

	/**
	 * The completion message is reported even when migrateDocument found no resources and returned
	 * early.
	 */
	public void migrate(DesignerDocument design) {
		if (design == null) {
			return;

		}
		migrateDocument(design);
		tracer.report("BC Palette migration completed successfully.");
	}

	/**
	 * Walks the tree depth first. Shared resources and process definitions are collected or
	 * scanned, but the walk does not descend into them; any other resource with children is
	 * searched recursively.
	 */
	private void collectResources(AEResource root) {
		AEResource[] children = root.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof B2BServerSharedUI) {
				resources.add(children[i]);
				tracer.report("Found shared resource '"
						+ children[i].getName() + "'.");
			} else if (children[i] instanceof ProcessDefinition) {
				// Import paths are rewritten during the walk, before mergeEZCommFolders runs, and
				// whether or not any BusinessConnect task is found; this relies on migrationMode
				// having been set already.
				updateImports((ProcessDefinition) children[i]);
				AEResource[] bcResources = children[i].getChildren();
				if (bcResources != null)
					for (int j = 0; j < bcResources.length; j++) {
						//
						// Collect the BusinessConnect activities and process
						// starters of the Process Definition (PD).
						//
						if ((bcResources[j] != null)
								&& ((bcResources[j] instanceof B2BActivityBaseUI) || (bcResources[j] instanceof B2BProcessStarterBaseUI))) {
							resources.add(bcResources[j]);
							tracer
									.report("Found task '"
											+ bcResources[j].getName()
											+ "' in Process Definition '"
											+ children[i].getName() + "'.");
						}
					}
			} else if (children[i].hasChildren())
				collectResources(children[i]);
		}
	}

	/**
	 * Recursively visits every descendant of parent, but not parent itself. Each element binding
	 * whose namespace equals oldNamespace gets a new name in newNamespace with the same local
	 * name. Recursion continues into every child, whatever its type.
	 */
	private void renameNamespace(Binding parent, String oldNamespace,
			String newNamespace) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			Binding child = parent.getChild(i);
			if (child instanceof ElementBinding) {
				ElementBinding elementBinding = (ElementBinding) child;
				if (oldNamespace.equals(elementBinding.getName()
						.getNamespaceURI())) {
					elementBinding.setLiteralName(new ExpandedName(newNamespace,
							child.getName().getLocalName()));
				}
			}

			renameNamespace(child, oldNamespace, newNamespace);
		}
	}

	/**
	 * Resets resources and useKeys so a repeated run starts fresh; schemaRenames is not reset.
	 * Steps run in this order: collect, stop without saving if nothing was found, merge folders
	 * (legacy mode only), update each resource for the mode, then save.
	 */
	private void migrateDocument(DesignerDocument document) {
		this.document = document;
		resources.clear();
		useKeys.clear();

		tracer
				.report("BC Palette Migration is checking for resources in project from palette version '"
						+ oldVersion + "'.");
		collectResources(this.document.getRootFolder());

		if (resources.size() == 0) {
			tracer
					.report("No BC Palette resources have been found in the project, migration skipped.");
			return;
		} else {
			tracer.report("BC Palette Migration observed " + resources.size()
					+ " BC resource container(s).");
		}
		// Folders are merged before the per-resource rewrites so that the Empty segments those
		// rewrites add point at folders that exist.
		if (migrationMode == MODE_LEGACY) {
			mergeEZCommFolders(this.document.getRootFolder());
		}
		for (int i = 0, size = resources.size(); i < size; i++) {
			AEResource ba = (AEResource) resources.get(i);
			if (migrationMode == MODE_SIMPLE)
				migrateResourceMode1(ba);
			else if (migrationMode == MODE_LEGACY)
				migrateLegacyResource(ba);
			else if (migrationMode == MODE_FULL)
				ensureDbType(ba);

		}
		tracer.report("Saving project...");
		this.document.save();
	}

	/**
	 * Only shared resources whose imported_protocol is EZComm are rewritten, and an early return
	 * skips touchResource for the others. For each opInfoList, a two-segment operation name "A/B"
	 * becomes "A/Empty/B", and Empty is inserted after the third segment of each input and output
	 * schema name. Example: "BCSchemas/EZComm/P/Q/a" becomes "BCSchemas/EZComm/P/Empty/Q/a".
	 * Activities and starters get the same operation-name change.
	 */
	private void migrateLegacyResource(AEResource ba) {
		if (ba instanceof B2BServerSharedUI) {
			B2BServerSharedUI shared = (B2BServerSharedUI) ba;
			try {
				String p = (String) shared
						.getValue("imported_protocol");

				if (!"EZComm".equals(p))
					return;
				XiNode root = null;
				XiNode config = shared.getConfiguration();
				XiNode protocolInfo = (config == null) ? null : XiChild
						.getChild(config, B2BUtil.toEN("protocolInfo"));
				// Starting from a null node, each pass moves on to the next opInfoList child of
				// protocolInfo until none is left.
				while ((root = XiChild.getChildAfter(protocolInfo, root,
						B2BUtil.toEN("opInfoList"))) != null) {
					XiNode oper = XiChild.getChild(root, B2BUtil.toEN("name"));
					if (oper != null) {
						String s = oper.getStringValue();
						String[] names = s.split("/");
						if (names.length == 2) {
							oper.setStringValue(names[0] + "/" + EMPTY + "/"
									+ names[1]);
						}
					}
					XiNode input = XiChild.getChild(root, B2BUtil
							.toEN("inputSchemaList"));
					XiNode in = (input == null) ? null : XiChild.getChild(
							input, B2BUtil.toEN("schemaName"));
					if (in != null) {
						String s = in.getStringValue();
						String[] names = s.split("/");
						StringBuffer s2 = new StringBuffer();
						for (int i = 0; i < names.length; i++) {
							s2.append(names[i]
									+ ((i == names.length - 1) ? "" : "/"));
							if (i == 2)
								s2.append(EMPTY + "/");
						}
						in.setStringValue(s2.toString());
					}
					XiNode output = XiChild.getChild(root, B2BUtil
							.toEN("outputSchemaList"));
					XiNode out = (output == null) ? null : XiChild.getChild(
							output, B2BUtil.toEN("schemaName"));
					if (out != null) {
						String s = out.getStringValue();
						String[] names = s.split("/");
						StringBuffer s2 = new StringBuffer();
						for (int i = 0; i < names.length; i++) {
							s2.append(names[i]
									+ ((i == names.length - 1) ? "" : "/"));
							if (i == 2)
								s2.append(EMPTY + "/");
						}
						out.setStringValue(s2.toString());
					}
				}
				tracer.report("Updated Shared Resource '" + ba.getName()
						+ "'.");
			} catch (Exception e) {
				tracer.report("Failed to updated Shared Resource '"
						+ ba.getName() + "': " + e.getMessage());
			}
		} else if (ba instanceof B2BActivityBaseUI) {
			updateOperationName(ba);
		} else if (ba instanceof B2BProcessStarterBaseUI) {
			updateOperationName(ba);
		}
		document.touchResource(ba);
	}

	/**
	 * For shared resources, the schema files are renamed before updateSchemaNames so that
	 * schemaRenames already holds the mappings. The server name and imported protocol are then
	 * copied over, the transport is set, and placeholder discovery values are written. Activities
	 * and starters are handed to updateProcessDefinition.
	 */
	private void migrateResourceMode1(AEResource ba) {
		if (ba instanceof B2BServerSharedUI) {
			/** An attempt at avoiding creation of duplicates */
			HashMap useKeys = this.useKeys;
			B2BServerSharedUI aea = (B2BServerSharedUI) ba;
			renameSchemaFiles((DesignerFolder) document.getRootFolder()
					.getChild("BCSchemas"));
			updateSchemaNames(aea.getConfiguration());
			String sparField = (String) aea.getValue("bc_installationName");
			try {
				String aKey = (String) aea.getValue("identity");
				// The first resource with a given identity keeps it and records it. A later
				// resource with the same identity gets "dpl-" plus a new GUID instead. A null
				// identity is never replaced.
				if (aKey != null && useKeys.get(aKey) != null)
					aea.setValue("identity", "dpl-"
							+ EngineUtil.generateGUID());
				else
					useKeys.put(aKey, "");

				aea.setValue("bcservername", sparField);
				aea.setValue("pptransport",
						BCTransportType.TIBRV.toString());
				String protocol = (String) aea
						.getValue("bc_protocol");
				aea.setValue("imported_protocol",
						protocol);

				// Reassert value
				aea.setValue("bc_protocol", protocol);
				aea.setValue("updateppcfg",
						Boolean.toString(true));

				aea
						.setValue(
								"discovery_jdbcUrlName",
								"Example: jdbc:weblogic:mssqlserver4:<database name>@<hostname>:<port>");
				aea.setValue("discovery_jdbcDriverName",
						"Example: weblogic.jdbc.mssqlserver4.Driver");
				aea.setValue("discovery_user", "Example: username");
				aea.setValue("discovery_password", "********");
				aea.setValue("bc_dqWorkerCompleteTime", "0");
				// A failure to set the choice value is ignored, so the rest of the update still
				// proceeds and the resource is still touched.
				try {
					B2BUtil.setChoiceValue(aea, "Configuration",
							"bc_protocol",
							protocol == null ? "" : (String) protocol);
				} catch (Exception exb) {
				}

				document.touchResource(aea);
				tracer.report("Updated Shared Resource '" + ba.getName() + "'.");
			} catch (Exception e) {
				tracer.report("Failed to updated Shared Resource '"
						+ ba.getName() + "': " + e.getMessage());
			}
		} else if (ba instanceof B2BActivityBaseUI) {
			setProtocolEZComm(ba);
			updateProcessDefinition(ba);
		} else if (ba instanceof B2BProcessStarterBaseUI) {
			setProtocolEZComm(ba);
			updateProcessDefinition(ba);
		}
	}

	/**
	 * The parent cast holds because collectResources takes these tasks only from process
	 * definition children. The referenced shared configuration's bc_protocol selects the AE
	 * schema, whose namespace becomes the target. Existing prefixes are rebound to the target when
	 * they belong to the per-class r/p namespaces, and all input bindings in the process
	 * definition are then rewritten to use the target prefix.
	 */
	private void updateProcessDefinition(AEResource ba) {
		ProcessDefinition procDef = (ProcessDefinition) ba.getParent();

		String sharedRef = (String) ba
				.getValue("sharedB2BConfig");

		XiNode serverConfig = null;

		try {
			serverConfig = B2BUtil.getSharedConfig(document, sharedRef);
			String aeSchemaGUID = B2BUtil.aeSchemaGUID(XiChild.getString(
					serverConfig, B2BUtil
							.toEN("bc_protocol")));

			BCSchemaStore schemaStore = BCSchemaStore.getInstance();
			schemaStore.loadAESchema(serverConfig);
			String targetNamespace = schemaStore.getSchema(aeSchemaGUID)
					.getNamespace();
			B2BaeInfo[] aeInfos = B2BUtil.getAeInfoIncludeMisc(BWUtilities
					.getRepoAgent(document), serverConfig);

			NamespaceImporter namespaceMapper = procDef.getNamespaceMapper();

			DefaultNamespaceMapper newMapper = new DefaultNamespaceMapper();
			HashMap namespace2prefix = new HashMap();

			if (namespaceMapper instanceof DefaultNamespaceMapper) {
				DefaultNamespaceMapper mapper = (DefaultNamespaceMapper) namespaceMapper;
				for (Iterator it = mapper.getPrefixes(); it.hasNext();) {
					String prefix = (String) it.next();
					String namespace = mapper.getNamespaceURI(prefix);
					addMapperEntry(newMapper, prefix, namespace);
					namespace2prefix.put(namespace, prefix);
				}
			}

			HashMap replaceNamespaces = new HashMap();
			for (int i = 0; i < aeInfos.length; i++) {
				String className = aeInfos[i].getClassName();
				// Example: class name "Order" yields the namespaces ending in "rOrder" and
				// "pOrder"; whichever prefix the process used for them is rebound to
				// targetNamespace.
				String rNamespace = "http://www.tibco.com/bw/ax/bc/r"
						+ className;
				String pNamespace = "http://www.tibco.com/bw/ax/bc/p"
						+ className;
				String rPrefix = (String) namespace2prefix.get(rNamespace);
				String pPrefix = (String) namespace2prefix.get(pNamespace);
				if (rPrefix != null) {
					// remove returns the value stored for that key, which is the prefix, so
					// replaceNamespaces collects old prefixes rather than URIs; these are the keys
					// passed to renamePrefixUsages below.
					String usedNamespace = (String) namespace2prefix
							.remove(rNamespace);
					replaceNamespaces.put(usedNamespace, "");
					newMapper.addNamespaceURI(rPrefix, targetNamespace);
				}
				if (pPrefix != null) {
					String usedNamespace = (String) namespace2prefix
							.remove(pNamespace);
					replaceNamespaces.put(usedNamespace, "");
					newMapper.addNamespaceURI(pPrefix, targetNamespace);

				}
			}

			// Namespaces not tied to an aeInfo class keep their original prefixes in the new
			// mapper.
			for (String namespace : (Set<String>) namespace2prefix.keySet()) {
				newMapper.addNamespaceURI((String) namespace2prefix
						.get(namespace), namespace);
			}
			// The mapper is installed before renameInputRoot because that method reads the process
			// definition's mapper.
			procDef.setNamespaceMapper(newMapper);

			if (ba instanceof B2BActivityBaseUI) {
				renameInputRoot((B2BActivityBaseUI) ba, procDef,
						targetNamespace);
			}

			// When both the r and p prefixes were rebound, this returns just one of them, and
			// usages of both old prefixes are renamed to it.
			String targetPrefix = newMapper
					.getPrefixForNamespaceURI(targetNamespace);

			for (AEResource ae : procDef.getChildren()) {
				if (ae instanceof BWActivityResource) {
					BWActivityResource activityResource = (BWActivityResource) ae;
					TemplateBinding binding = activityResource
							.getInputBindings();
					for (String namespace : (Set<String>) replaceNamespaces.keySet()) {
						NamespaceManipulationUtils.renamePrefixUsages(binding
								.asXiNode(),
								BindingNodePrefixRenamer.INSTANCE, namespace,
								targetPrefix);
					}
					activityResource.setInputBindings(binding);
				}

			}

			document.touchResource(procDef);
			tracer.report("Updated Process Definiton '" + procDef.getName()
					+ "'.");

		} catch (Exception e) {
			// A missing-namespace failure is dropped without a report; any other failure is
			// reported and the process definition is not touched.
			if (!((Object) e instanceof NamespaceToPrefixResolver.NamespaceNotFoundException))
				tracer.report("Failed to update Process Definition '"
						+ procDef.getName() + "': " + e.getMessage());
		}

	}

	/**
	 * Assumes the input template's first child is the root element. Its namespace is read before
	 * the rename, because the rename changes the name it would be read from. Descendants still in
	 * that old namespace are then moved to targetNamespace as well.
	 */
	private void renameInputRoot(B2BActivityBaseUI ba,
			ProcessDefinition procDef, String targetNamespace) {
		TemplateBinding binding = ba.getInputBindings();

		Binding firstChild = (Binding) binding.getChild(0);
		String localName = firstChild.getName().getLocalName();
		String oldNS = firstChild.getName().getNamespaceURI();
		BWMigrationAssocUtils.renameInputRootElement(binding, new ExpandedName(
				targetNamespace, localName), procDef.getNamespaceMapper());
		renameNamespace(binding.getChild(0), oldNS, targetNamespace);
		ba.setInputBindings(binding);
	}

	/**
	 * Applies the recorded schema renames to the schema references of the
	 * Shared Resource configuration.
	 */

	private void updateSchemaNames(XiNode config) {
		// Each child of protocolInfo is scanned for every inputSchemaList and outputSchemaList.
		// When none exists, the do-while passes null once, which updateSchemaName ignores.
		XiNode protocolInfo = XiChild.getChild(config, new ExpandedName(null,
				"protocolInfo"));
		Iterator iter = protocolInfo.getChildren();
		while (iter.hasNext()) {
			XiNode item = (XiNode) iter.next();
			XiNode oper = XiChild.getChild(item, new ExpandedName(null,
					("inputSchemaList")));
			do {
				updateSchemaName(oper);
			} while ((oper = XiChild.getChildAfter(item, oper, new ExpandedName(
					null, ("inputSchemaList")))) != null);
			oper = XiChild.getChild(item, new ExpandedName(null,
					("outputSchemaList")));
			do {
				updateSchemaName(oper);
			} while ((oper = XiChild.getChildAfter(item, oper,
					new ExpandedName(null, ("outputSchemaList")))) != null);

		}
	}

	private void updateSchemaName(XiNode oper) {
		if (oper != null) {
			String name = XiChild.getString(oper, new ExpandedName(null,
					"schemaName"));
			// Falling back to the same name makes the inequality test below skip unmapped names,
			// so a node is written only when a different mapping exists.
			String name2 = (String) schemaRenames.get(name);
			if (name2 == null)
				name2 = name;
			if (name2 != null && name != null && !name.equals(name2)) {
				XiChild.setString(oper, new ExpandedName(null, "schemaName"),
						name2);
				tracer.report("Updated Schema '" + name + "' to: '" + name2
						+ "'");
			}
		}
	}

	/**
	 * Checks the installed palette and the project's palette version and
	 * selects the migration mode.
	 * 
	 * @return false if the versions are not supported, true otherwise
	 */
	private boolean checkPalette() {
		// An absent installed palette skips the installed-version check. An installed version that
		// is not 5.x or 6.x is rejected with the first error code.
		boolean result = true;
		Palette installed = PaletteRegistry.getSharedInstance()
				.getRegisteredPalette("ae.palette.B2B");
		if (installed != null) {
			String newVersion = installed.getVersion();
			boolean validPalette = (newVersion.startsWith("6.") || newVersion.startsWith("5.")) ? true
					: false;

			if (!validPalette) {
				result = false;
				errorCode = "BW-BCPLUGIN-101001";
				return result;
			}
		}

		String pVersion = document.getRootFolder().getProjectProperty(
				"ae.palette.B2B.version");
		// Recorded before the project version is validated, so even a rejected version is
		// available through getOldVersion.
		oldVersion = pVersion;
		// Project may not have been used with B2BPlugin
		if ((pVersion != null) && !pVersion.startsWith("3.5")
				&& !pVersion.startsWith("5.") && !pVersion.startsWith("6.")) {
			errorCode = "BW-BCPLUGIN-101004";
			return false;
		}

		// These are plain string comparisons. Example: "5.1.3" is at least "5.0.0" and less than
		// "5.2", so the project gets legacy mode if the installed version compares at or above
		// "5.2.0". With no installed palette, a 5.x project falls through to full mode.
		if (pVersion != null && pVersion.compareTo("5.0.0") >= 0
				&& pVersion.compareTo("5.2") < 0
				&& installed != null
				&& installed.getVersion().compareTo("5.2.0") >= 0) {
			migrationMode = MODE_LEGACY;
            return true;
		}
		if (pVersion != null && (pVersion.startsWith("5.") || pVersion.startsWith("6.")))
		{
		    migrationMode = MODE_FULL;
		    return true;
		}
		// Reached when the project has no recorded version or a 3.5 version.
		migrationMode = MODE_SIMPLE;
		return result;
	}

	/**
	 * Recursively scans the folder. Each text document that BCXmlBuilder recognizes as a schema is
	 * copied into a new file in the same directory, with the lowercased feature type as its
	 * extension. The old-to-new path is recorded, the old resource is removed, and the new file is
	 * loaded.
	 */
	private void renameSchemaFiles(DesignerFolder root) {
		// /BCSchemas
		if (root == null)
			return;

		AEResource[] c = root.getChildren();
		for (int i = 0; i < c.length; i++) {
			AEResource a = c[i];
			if (a instanceof DesignerFolder)
				renameSchemaFiles((DesignerFolder) a);
			if (a instanceof TextDocumentResource) {
				try {
					String contents = ((TextDocumentResource) a).getText();
					BCXmlBuilder.SchemaFeature feature = null;
					try {
						feature = BCXmlBuilder
								.reportSchemaFeature(new ByteArrayInputStream(
										contents.getBytes()), null);
					} catch (Exception ex) {
						// Content the builder cannot parse is left unchanged.
						continue;
					}
					if (feature != null) {
						String oldPath = a.getPath();
						// The leading slash is dropped so the key has the same form as the schema
						// names stored in the configuration.
						if (oldPath.startsWith("/"))
							oldPath = oldPath.substring(1);
						String ext = feature.getType().toLowerCase();
						// Only the extension at the end of the path is replaced, because of the
						// "$" anchor.
						String newPath = oldPath.replaceAll(a
								.getVFileExtension()
								+ "$", ext);
						DesignerResourceStore store = document
								.getResourceStore();
						VFileStream stream = store.getVFileDirectoryFor(root)
								.createChild(a.getName(), ext);
						VFileUtilities.copy(new ByteArrayInputStream(contents
								.getBytes()), stream);
						schemaRenames.put(oldPath, newPath);
						root.removeResource(a);
						store.loadResourceFrom(root, stream);
					}
				} catch (Exception ex) {

				}
			}
		}
	}

	private void updateEZCommProtocol(B2BServerSharedUI a) {
		renameTibXmlSchemas(a);
	}

	private void renameTibXmlSchemas(B2BServerSharedUI aea) {
		XiNode config = aea.getConfiguration();
		XiNode root = null;
		XiNode protocolInfo = (config == null) ? null : XiChild.getChild(
				config, B2BUtil.toEN("protocolInfo"));
		if (protocolInfo == null)
			return;
		while ((root = XiChild.getChildAfter(protocolInfo, root, B2BUtil
				.toEN("schemaList"))) != null) {
			XiNode x = XiChild.getChild(root, B2BUtil.toEN("name"));
			String s = x == null ? null : x.getStringValue();
			if (s != null && s.endsWith("/tibXML")) {
				x.setStringValue(s.replaceAll("/tibXML$", "/EZComm"));
			}
		}
		root = null;
		while ((root = XiChild.getChildAfter(protocolInfo, root, B2BUtil
				.toEN("aeInfoList"))) != null) {
			XiNode aedeets = XiChild.getChild(root, B2BUtil
					.toEN("aeSchemaDetails"));
			XiNode x = aedeets == null ? null : XiChild.getChild(aedeets,
					B2BUtil.toEN("schemaName"));
			String s = x == null ? null : x.getStringValue();
			if (s != null && s.endsWith("/tibXML")) {
				x.setStringValue(s.replaceAll("/tibXML$", "/EZComm"));
			}
		}

	}

	/**
	 * Under BCSchemas/EZComm, each protocol folder gets an Empty folder, and every other subfolder
	 * is copied into it and then removed. Example: BCSchemas/EZComm/P/Q becomes
	 * BCSchemas/EZComm/P/Empty/Q. Files directly inside P stay where they are.
	 */
	private void mergeEZCommFolders(DesignerFolder root) {
		AEResource x = null;
		AEResource a = root.getChild("BCSchemas");
		if (a instanceof DesignerFolder)
			x = ((DesignerFolder) a).getChild("EZComm");
		if (x instanceof DesignerFolder) {
			AEResource[] c = ((DesignerFolder) x).getChildren();
			for (int i = 0; i < c.length; i++) {
				if (c[i] instanceof DesignerFolder) {
					try {
						DesignerFolder b = (DesignerFolder) c[i];
						DesignerFolder f2 = (DesignerFolder) AEResourceUtils
								.createResourceOfType("ae.designerfolder");
						f2.setName(EMPTY);
						b.addResource(f2);
						// The child list is read after Empty was added, so the name check keeps
						// Empty from being moved into itself.
						AEResource[] c2 = b.getChildren();
						for (int j = 0; j < c2.length; j++) {
							if (c2[j] instanceof DesignerFolder
									&& !EMPTY.equals(c2[j].getName())) {
								DesignerFolder e = (DesignerFolder) c2[j];
								DesignerFolder f3 = (DesignerFolder) AEResourceUtils
										.createResourceOfType("ae.designerfolder");
								f3.setName(e.getName());
								f2.addResource(f3);
								f3.addContentsFrom(e, true, true);
								b.removeResource(e);
							}
						}
					} catch (Exception ex) {

					}
				}
			}
		}
	}

	private void renameTibXmlFolder(DesignerFolder root) {
		AEResource x = null;
		AEResource a = root.getChild("BCSchemas");
		if (a instanceof DesignerFolder)
			x = ((DesignerFolder) a).getChild("tibXML");
		if (x instanceof DesignerFolder) {
			try {
				((DesignerFolder) x).setName("EZComm");
				tracer.report("tibXML schema folder converted successfully.");
			} catch (Exception ex) {
				tracer.report("tibXML schema folder conversion failed: "
						+ ex.getMessage());
			}
		}
	}

	private void addMapperEntry(DefaultNamespaceMapper newMapper, String prefix,
			String namespace) {

	}

	/**
	 * A null value becomes an empty string; existing values are kept. No touchResource call
	 * follows, and failures are ignored.
	 */
	private void ensureDbType(AEResource ba) {
		try {
			String s = (String) ba.getValue("discovery_jdbcDbType");
			if (s == null || "".equals(s))
				ba.setValue("discovery_jdbcDbType", "");
		} catch (Exception ex) {

		}
	}

	/**
	 * A two-segment name "A/B" becomes "A/Empty/B", matching the opInfoList rewrite in the shared
	 * resource. Other segment counts stay unchanged, and a null name fails inside the try and is
	 * ignored.
	 */
	private void updateOperationName(AEResource ac) {
		try {
			String name = (String) ac.getValue("operationName");
			String[] names = name.split("/");
			if (names.length == 2) {
				ac.setValue("operationName", names[0] + "/" + EMPTY + "/"
						+ names[1]);
			}
		} catch (Exception ex) {

		}
	}

	private void setProtocolEZComm(AEResource ba) {
		try {
			boolean touchResource = (true && false) ? true : false;
			if (!touchResource)
				return;
			if (ba instanceof B2BProcessStarterBaseUI) {
				((B2BProcessStarterBaseUI) ba).setValue(
						"protocol",
						"EZComm");
				touchResource = true;
			} else if (ba instanceof B2BActivityBaseUI) {
				((B2BActivityBaseUI) ba).setValue(
						"protocol",
						"EZComm");
				touchResource = true;
			}

			if (touchResource) {
				document.touchResource(ba);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Only legacy mode changes locations. A replaced entry keeps its namespace URI.
	 */
	private void updateImports(ProcessDefinition procDef) {
		ImportRegistryEntry[] imports = procDef.getSchemaImportRegistry().getImports();
		if (imports == null)
			return;
		for (int i = 0; i < imports.length; i++) {
			String location = imports[i].getLocation();
			if (location == null)
				continue;
			// This rewrite must match the folder layout made by mergeEZCommFolders. The counter
			// starts at "BCSchemas", and "Empty/" goes after the second segment that follows it,
			// whatever the segments before it. For example "../../BCSchemas/EZComm/P/Q/a.xsd"
			// becomes "../../BCSchemas/EZComm/P/Empty/Q/a.xsd".
			if (migrationMode == MODE_LEGACY
					&& location.indexOf("BCSchemas/EZComm") > -1) {
				String[] names = location.split("/");
				StringBuffer buf = new StringBuffer();
				int index = -1;
				for (int j = 0; j < names.length; j++) {
					buf.append(names[j] + ((j == names.length - 1) ? "" : "/"));
					if ("BCSchemas".equals(names[j]))
						index = 0;
					else if (index >= 0)
						index++;
					if (index == 2) {
						buf.append(EMPTY + "/");
					}
				}
				imports[i] = new ImportRegistryEntry(imports[i]
						.getNamespaceURI(), buf.toString());
			}
			// Writes the whole array back after each entry with a location, so earlier
			// replacements are saved along with it.
			procDef.getSchemaImportRegistry().setImports(imports);
		}
	}
}
