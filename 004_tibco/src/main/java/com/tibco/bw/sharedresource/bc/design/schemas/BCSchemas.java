/*
 * Turns a protocol configuration tree of XiNode children into schema files in the workspace and a
 * BCConnection model, then answers schema lookups against that model. An instance wraps the shared
 * resource found by create. load walks the operation entries and writes each referenced schema,
 * plus any extra entries packed with it, under a BCSchemas/<protocol>/<operation path> folder. It
 * then points each entry at its stored file, removes every schema node not named by an AE info
 * entry, and rebuilds the AE schema cache and the model lists. getBcioSchema later reads those
 * lists and the cache to configure a BCIOSchema. The cache and the fault schema are static and
 * shared by all instances.
 */
package com.tibco.bw.sharedresource.bc.design.schemas;

import com.tibco.amf.model.sharedresource.jndi.NamedResource;
import com.tibco.bw.design.util.BWResourceUtil;
import com.tibco.bw.design.util.ModelHelper;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCAEInfo;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCOperationInfo;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCSchema;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCSchemaInfo;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrFactory;
import com.tibco.bw.sharedresource.bc.model.helper.Messages;
import com.tibco.plugin.EngineUtil;
import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.bc.B2BUtil;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xpd.resources.XpdResourcesPlugin;
import com.tibco.xpd.resources.projectconfig.ProjectConfig;
import com.tibco.xpd.resources.projectconfig.SpecialFolders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarInputStream;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;

/**
 * Utility to get schemas information in BC with helpful API
 * 
 */
public class BCSchemas {

    /**
     * Set only by create, and it may be null when no resource matches the path. getBcConnection,
     * and everything built on it, dereferences it without a check; only getBcioSchema tests it
     * first.
     */
    private NamedResource namedResource;

    /**
     * Operation name that getBcioSchema accepts in place of a known operation, configuring the
     * schema with no operation info.
     */
    private static final String OPERATION_NAME_WILDCARD = "*";//$NON-NLS-1$

    /**
     * Private, so create is the only way to get an instance with its resource set.
     */
    private BCSchemas() {
    }

    public static BCSchemas create(IProject project, String sharedResourcePath) {
        // A null path is looked up as "" rather than passed on.
        NamedResource namedResource = (NamedResource) ModelHelper.INSTANCE.getNamedResource(project, sharedResourcePath == null ? "" : sharedResourcePath);
        BCSchemas bcSchemas = new BCSchemas();
        bcSchemas.namedResource = namedResource;
        return bcSchemas;
    }

    /**
     * Created on the first call and then returned to every caller, independent of any instance.
     */
    public static BCFaultSchema getBcFaultSchema() {
        if (bcFaultSchema == null) {
            bcFaultSchema = new BCFaultSchema();
        }
        return bcFaultSchema;
    }

    /**
     * Builds the schema for one message by chaining lookups through the connection model. Each
     * lookup that fails returns the BCIOSchema unconfigured, so callers get an empty schema
     * instead of an exception. The flags go to configure unchanged; misc also lets a missing
     * operation through.
     */
    public BCIOSchema getBcioSchema(String messageName, String operationName, boolean body, boolean asyncoutput, boolean generateId, boolean input,
            boolean misc) {
        BCIOSchema bcioSchema = new BCIOSchema();

        if (namedResource == null) {
            return bcioSchema;
        }

        // ---------
        // 1. get AE info
        BCAEInfo aeInfo = null;
        // Message names are matched exactly, and the first AE info entry with that name wins.
        for (BCAEInfo i : getBcConnection().getAeInfoList()) {
            if (i.getName().equals(messageName)) {
                aeInfo = i;
                break;
            }
        }

        if (aeInfo == null) {
            return bcioSchema;
        }

        // ---------
        // 2. get AE schema
        BCSchema bcSchema = null;
        // The schema name comes from the connection's protocol, not from the message, so every
        // message on one connection resolves against the same schema entry.
        String aeSchemaName = B2BUtil.aeSchemaGUID(getBcConnection().getProtocol());
        for (BCSchema i : getBcConnection().getSchemaList()) {
            if (aeSchemaName.equals(i.getName())) {
                bcSchema = i;
                break;
            }
        }

        if (bcSchema == null) {

            return bcioSchema;
        }

        // ---------
        // 3. load AE schema
        XSDSchema aeSchema = aeSchemaCache.get(aeSchemaName);
        // On a cache miss the schema is decoded from the model entry and cached under the same
        // key, so the second get finds it unless loading produced nothing. An IOException while
        // loading also ends in the empty result.
        if (aeSchema == null) {
            try {
                loadAeSchema(aeSchemaName, bcSchema);
                aeSchema = aeSchemaCache.get(aeSchemaName);
                if (aeSchema == null) {
                    return bcioSchema;
                }
            } catch (IOException e) {
                return bcioSchema;
            }
        }

        // ---------
        // 4. get AE element declaration
        XSDElementDeclaration aeElementDeclaration = aeSchema.resolveElementDeclaration(aeInfo.getAeSchemaDetails().getRootElementName());
        // The lookup returns a declaration object even for a name the schema lacks, so a null DOM
        // element is how a missing root element is detected here.
        if (aeElementDeclaration.getElement() == null) {
            return bcioSchema;
        }
        // ---------------
        // 5. get BC operation info
        BCOperationInfo operationInfo = null;
        // A null operationName never matches, so operationInfo stays null for it.
        for (BCOperationInfo i : getBcConnection().getOpInfoList()) {
            if (operationName != null && operationName.equals(i.getName())) {
                operationInfo = i;
                break;
            }
        }

        // ---------------
        // 6. check operation info
        if (operationInfo == null && !misc) {
            // Reached only when no operation matched and misc is false. The wildcard "*" still
            // proceeds with a null operationInfo, while any other name, null included, returns the
            // empty schema.
            if (!OPERATION_NAME_WILDCARD.equals(operationName)) {
                return bcioSchema;
            }
        }
        // operationInfo is null here in both the wildcard case and the misc case.
        bcioSchema.configure(this, aeSchema, aeInfo, operationInfo, body, asyncoutput, generateId, input);
        return bcioSchema;
    }
    
    /**
     * Expects protoConfigData to hold opInfoList, schemaList and aeInfoList children. Afterwards
     * each input/output entry's schemaName holds a project-relative file path or "", the non-AE
     * schemaList nodes are gone, and the model and AE cache reflect what remains. Any failure
     * surfaces as a RuntimeException carrying the message and the cause.
     */
    public void load(XiNode protoConfigData, String protocol) {
        Iterator<Object> itr = protoConfigData.getChildren();
        // Maps schema node name to node. A later node with the same name replaces the earlier one
        // in the map, so only the last of such duplicates is removed at the end.
        HashMap<Object, Object> sms = new HashMap<Object, Object>();
        Vector<Object> ops = new Vector<Object>();
        Vector<Object> aes = new Vector<Object>();
        Object obj;
        while (itr.hasNext()) {
            if (!((obj = itr.next()) instanceof XiNode))
                continue;
            XiNode itm = (XiNode) obj;
            String key = itm.getName().getLocalName();
            // Element names are compared exactly here, while getSchemaAsBytes ignores case.
            if (PROP_opInfoList.equals(key))
                ops.add(itm);
            else if (PROP_schemaList.equals(key)) {
                key = XiChild.getString(itm, B2BUtil.toEN(prop_name));
                sms.put(key, itm);
            } else if (PROP_aeInfoList.equals(key)) {
                // Only the schema name inside aeSchemaDetails is collected, so those schemaList
                // nodes survive the cleanup below and stay available to refreshAeSchemaCache and
                // parse.
                obj = XiChild.getChild(itm, B2BUtil.toEN(PROP_aeSchemaDetails));
                if (obj instanceof XiNode) {
                    key = XiChild.getString((XiNode) obj, B2BUtil.toEN(PROP_schemaName));
                    aes.add(key);
                }
            }
        }
        // remove ae schemas from list
        for (int i = 0; i < aes.size(); i++) {
            // Leaves sms with every schemaList node not named by an AE info entry; these are
            // removed from the tree after the operation loop.
            sms.remove((Object) aes.get(i));
        }
        try {
            XiNode itm = null;
            XiNode child;
            String key;
            String rootElement;
            String pSchemaURI;
            String pSchemaName;
            String rtSchemaURI;
            String pValidationType;
            Iterator<Object> children;
            Iterator<Object> it;
            byte[] sst;
            String bcName;
            HashMap<Object, Object> schemas;
            IFolder opFolder = null;
            String schemaPtr;

            for (int i = 0; i < ops.size(); i++) {
                itm = (XiNode) ops.get(i);
                children = itm.getChildren();
                // The outer child scan has finished, so its iterator variable is reused for this
                // operation's children.
                itr = children;
                // A name such as "Order/Create" becomes the folder path below the protocol folder.
                bcName = XiChild.getString(itm, B2BUtil.toEN(prop_name));
                // Reset for each operation, so the first entry with a root element creates that
                // operation's folder. An operation with no such entry creates no folders.
                opFolder = null;
                while (itr.hasNext()) {
                    if (!((obj = itr.next()) instanceof XiNode))
                        continue;
                    child = (XiNode) obj;
                    if (child.getName() == null)
                        continue;
                    key = child.getName().getLocalName();
                    // Only input and output schema entries are rewritten; other children of the
                    // operation node stay as they are.
                    if (!PROP_inputSchemaList.equals(key) && !PROP_outputSchemaList.equals(key))
                        continue;
                    rootElement = XiChild.getString(child, B2BUtil.toEN(PROP_rootElementName));
                    schemaPtr = "";
                    // Entries that B2BUtil.hsl rejects get no file, yet their schemaName is still
                    // overwritten with "" below.
                    if (B2BUtil.hsl(rootElement)) {
                        try {
                            pSchemaURI = XiChild.getString(child, B2BUtil.toEN(PROP_schemaName));
                            rtSchemaURI = pSchemaURI;
                            pSchemaName = pSchemaURI;
                            pValidationType = XiChild.getString(child, B2BUtil.toEN(PROP_validationType));
                            // Example: "schemas/Order" gives pos 7 and pSchemaName "Order", which
                            // has no dot and becomes "Order.xsd"; "a/b.xsd" becomes "b.xsd".
                            // getSchemaAsBytes matches nodes by the full URI, not by this file
                            // name.
                            if (B2BUtil.hsl(pSchemaURI)) {
                                int pos = pSchemaURI.lastIndexOf("/");
                                if (pos >= 0)
                                    pSchemaName = pSchemaURI.substring(pos + 1);
                                // set .xsd if no extension
                                pos = pSchemaName.lastIndexOf(".");
                                if (pos < 0)
                                    pSchemaName += ".xsd";
                            }
                            schemas = getSchemaAsBytes(protoConfigData, rtSchemaURI, pSchemaName);
                            // The main schema's key is pSchemaName. The uncompressed path stores
                            // the content under exactly that key; compressed content must contain
                            // an entry by that name. Removing it leaves only the extra entries in
                            // the map.
                            sst = (byte[]) schemas.remove(pSchemaName);
							if (opFolder == null) {
								opFolder = createSchemaFolders(protocol, bcName);
							}
                            // Stored under the root element name and validation type: root "Order"
                            // with type "xsd" gives "Order.xsd", overwriting any existing file of
                            // that name.
                            IFile vfs2 = storeAFile(opFolder, new StringBuilder(rootElement).append(".").append(pValidationType).toString(), new ByteArrayInputStream(sst)); //$NON-NLS-1$
                            schemaPtr = vfs2.getProjectRelativePath().toString();
                            if (!schemas.isEmpty()) {
                                String schemaName2 = null;
                                byte[] schemaContent = null;
                                IFolder leafFolder;
                                String relativeFolderPath;
                                int index;
                                for (it = schemas.keySet().iterator(); it.hasNext();) {
                                    schemaName2 = (String) it.next();
                                    schemaContent = (byte[]) schemas.get(schemaName2);
                                    leafFolder = opFolder;
                                    relativeFolderPath = null;
                                    // A key such as "inc/common.xsd" splits at index 3 into folder
                                    // "inc" below the operation folder and file "common.xsd". A
                                    // key without "/" is stored directly in the operation folder.
                                    index = schemaName2.lastIndexOf("/"); //$NON-NLS-1$
                                    if (index != -1) {
                                        relativeFolderPath = schemaName2.substring(0, index);
                                        leafFolder = getLeafFolder(opFolder, relativeFolderPath);
                                        schemaName2 = schemaName2.substring(index + 1);
                                    }
                                    storeAFile(leafFolder, schemaName2, new ByteArrayInputStream(schemaContent));
                                }
                            }
                        } catch (Exception e) {
                            // On any failure the root element is written back and the failure is
                            // passed on, so no schema node is removed and the reference is kept.
                            XiChild.setString(child, B2BUtil.toEN(PROP_rootElementName), rootElement);
                            throw e;
                        }
                    }
                    // Replaces the schema reference with the project-relative path of the stored
                    // file, e.g. "BCSchemas/p/Order/Create/Order.xsd". It is "" when there is no
                    // root element.
                    XiChild.setString(child, B2BUtil.toEN(PROP_schemaName), schemaPtr);
                }
            }

            // Runs only after all files are written, because getSchemaAsBytes looks these nodes up
            // in the tree during the loop.
            itr = sms.values().iterator();
            while (itr.hasNext()) {
                protoConfigData.removeChild((XiNode) itr.next());
            }
            // The AE entry is reloaded from the tree rather than from the model, replacing any
            // schema cached earlier. parse then rebuilds the lists that getBcioSchema reads.
            refreshAeSchemaCache(protoConfigData, protocol);
            parse(protoConfigData);
        } catch (Exception e) {
            throw new RuntimeException(Messages.MESSAGE_DIALOG_ERROR_EXPLODE_SCHEMAS_ERROR + ": " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Reads the AE schema node's raw bytes straight from the tree, unlike loadAeSchema, which
     * decodes the Base64 text held in the model. Unreadable values and IOExceptions are ignored,
     * leaving whatever the cache already held.
     */
    private void refreshAeSchemaCache(XiNode protoConfigData, String protocol) {
        String aeSchemaName = B2BUtil.aeSchemaGUID(protocol);
        // Every node with the AE name is loaded in turn, so if several match, the last one loaded
        // stays in the cache.
        Iterator<Object> it = XiChild.getIterator(protoConfigData, ExpandedName.makeName(PROP_schemaList));
        while (it.hasNext()) {
            XiNode n = (XiNode) it.next();
            if (aeSchemaName.equals(XiChild.getString(n, ExpandedName.makeName(prop_name)))) {
                try {
                    byte[] content = XiChild.getBytes(n, ExpandedName.makeName(PROP_content));
                    boolean compressed = XiChild.getBoolean(n, ExpandedName.makeName(PROP_isCompressed));
                    if (compressed) {
                        content = decompress(content);
                    }
                    ResourceSet rs = new ResourceSetImpl();
                    // The placeholder URI only gives the resource an .xsd extension, which the
                    // resource set uses to pick a resource factory. The content itself comes from
                    // the stream.
                    Resource r = rs.createResource(URI.createURI("*.xsd")); //$NON-NLS-1$
                    r.load(new ByteArrayInputStream(content), Collections.EMPTY_MAP);
                    // Takes the first root object of the loaded resource as the schema.
                    aeSchemaCache.put(aeSchemaName, (XSDSchema) r.getContents().get(0));
                } catch (XmlAtomicValueCastException e) {
                    // do nothing
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Rebuilds the connection model from the tree, turning each opInfoList, schemaList and
     * aeInfoList child into one model object, in child order.
     */
    private void parse(XiNode protoConfigData) {
        // ---------------
        // parse to BC
        Iterator<Object> it = protoConfigData.getChildren();
        // The lists are cleared first, so a second load replaces them instead of appending
        // duplicates.
        getBcConnection().getOpInfoList().clear();
        getBcConnection().getSchemaList().clear();
        getBcConnection().getAeInfoList().clear();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof XiNode) {
                XiNode n = (XiNode) o;
                if (PROP_opInfoList.equals(n.getName().getLocalName())) {
                    getBcConnection().getOpInfoList().add(parseBCOperationInfo(n));
                }
                if (PROP_schemaList.equals(n.getName().getLocalName())) {
                    getBcConnection().getSchemaList().add(parseBCSchema(n));
                }
                if (PROP_aeInfoList.equals(n.getName().getLocalName())) {
                    getBcConnection().getAeInfoList().add(parseBCAEInfo(n));
                }
            }
        }
    }

    // ------------------------------------------
    // private methods
    // ------------------------------------------

    private BCOperationInfo parseBCOperationInfo(XiNode node) {
        // A missing or non-boolean isNotify leaves the model default, because the cast exception
        // is ignored. Input and output entries are added in tree order.
        BCOperationInfo e = BcsrFactory.eINSTANCE.createBCOperationInfo();
        e.setName(XiChild.getString(node, ExpandedName.makeName(prop_name)));

        try {
            e.setNotify(XiChild.getBoolean(node, ExpandedName.makeName(PROP_isNotify)));
        } catch (XmlAtomicValueCastException e1) {
            // Do nothing
        }

        Iterator<Object> itis = XiChild.getIterator(node, ExpandedName.makeName(PROP_inputSchemaList));
        while (itis.hasNext()) {
            e.getInputSchemas().add(parseBCSchemaInfo((XiNode) itis.next()));
        }

        Iterator<Object> itos = XiChild.getIterator(node, ExpandedName.makeName(PROP_outputSchemaList));
        while (itos.hasNext()) {
            e.getOutputSchemas().add(parseBCSchemaInfo((XiNode) itos.next()));
        }
        return e;
    }

    private BCSchema parseBCSchema(XiNode node) {
        BCSchema e = BcsrFactory.eINSTANCE.createBCSchema();
        e.setName(XiChild.getString(node, ExpandedName.makeName(prop_name)));

        try {
            // The model keeps the content as Base64 text of the raw bytes; loadAeSchema reverses
            // this with decodeBase64.
            String content = new String(Base64.encodeBase64(XiChild.getBytes(node, ExpandedName.makeName(PROP_content))));
            e.setContent(content);
        } catch (XmlAtomicValueCastException e1) {
            // Do nothing
        }

        try {
            // As with the other boolean flags, an unreadable value keeps the model default.
            e.setCompressed(XiChild.getBoolean(node, ExpandedName.makeName(PROP_isCompressed)));
        } catch (XmlAtomicValueCastException e1) {
            // Do nothing
        }

        try {
            e.setParseSchema(XiChild.getBoolean(node, ExpandedName.makeName(PROP_parseSchema)));
        } catch (XmlAtomicValueCastException e1) {
            // Do nothing
        }

        return e;
    }

    /**
     * Copies each string field straight across. aeSchemaDetails becomes a BCSchemaInfo, whose root
     * element name getBcioSchema resolves in the AE schema.
     */
    private BCAEInfo parseBCAEInfo(XiNode node) {
        BCAEInfo e = BcsrFactory.eINSTANCE.createBCAEInfo();
        e.setName(XiChild.getString(node, ExpandedName.makeName(prop_name)));
        e.setBaseType(XiChild.getString(node, ExpandedName.makeName(prop_baseType)));
        e.setSubject(XiChild.getString(node, ExpandedName.makeName(prop_subject)));
        e.setMessageIDFld(XiChild.getString(node, ExpandedName.makeName(PROP_messageIDFld)));
        e.setOperationIDFld(XiChild.getString(node, ExpandedName.makeName(PROP_operationIDFld)));
        e.setProtocolIDFld(XiChild.getString(node, ExpandedName.makeName(PROP_protocolIDFld)));
        e.setClosureFld(XiChild.getString(node, ExpandedName.makeName(PROP_closureFld)));

        e.setPayLoadFld(XiChild.getString(node, ExpandedName.makeName(PROP_payLoadFld)));

        try {
            e.setMiscMsg(XiChild.getBoolean(node, ExpandedName.makeName(PROP_isMiscMsg)));
        } catch (XmlAtomicValueCastException e1) {
            // Do nothing
        }
        e.setAeClassName(XiChild.getString(node, ExpandedName.makeName(PROP_aeClassName)));

        try {
            e.setFromBC(XiChild.getBoolean(node, ExpandedName.makeName(PROP_isFromBC)));
        } catch (XmlAtomicValueCastException e1) {
            // Do nothing
        }
        e.setAeSchemaDetails(parseBCSchemaInfo(XiChild.getChild(node, ExpandedName.makeName(PROP_aeSchemaDetails))));
        return e;
    }

    /**
     * Used for operation input/output entries and for AE schema details alike. After load,
     * schemaName holds the project-relative path that load wrote into the tree.
     */
    private BCSchemaInfo parseBCSchemaInfo(XiNode node) {
        BCSchemaInfo e = BcsrFactory.eINSTANCE.createBCSchemaInfo();
        e.setRootElementName(XiChild.getString(node, ExpandedName.makeName(PROP_rootElementName)));
        e.setSchemaName(XiChild.getString(node, ExpandedName.makeName(PROP_schemaName)));
        e.setSchemaNamespace(XiChild.getString(node, ExpandedName.makeName(PROP_schemaNamespace)));
        e.setValidationType(XiChild.getString(node, ExpandedName.makeName(PROP_validationType)));
        return e;
    }
    // -----------------Schemas exploding----------------------------

    private static final String PROP_opInfoList = "opInfoList"; //$NON-NLS-1$
    /**
     * Local names of the child elements read from and written to the configuration tree; they must
     * match the tree exactly, except the schemaList check in getSchemaAsBytes, which ignores case.
     */
    private static final String PROP_inputSchemaList = "inputSchemaList"; //$NON-NLS-1$
    private static final String PROP_outputSchemaList = "outputSchemaList"; //$NON-NLS-1$
    private static final String PROP_schemaList = "schemaList"; //$NON-NLS-1$
    private static final String PROP_aeInfoList = "aeInfoList"; //$NON-NLS-1$
    private static final String PROP_aeSchemaDetails = "aeSchemaDetails"; //$NON-NLS-1$
    private static final String PROP_isCompressed = "isCompressed"; //$NON-NLS-1$
    private static final String PROP_parseSchema = "parseSchema"; //$NON-NLS-1$
    private static final String prop_name = "name"; //$NON-NLS-1$
    private static final String PROP_payLoadFld = "payLoadFld"; //$NON-NLS-1$
    private static final String prop_baseType = "baseType"; //$NON-NLS-1$
    private static final String prop_subject = "subject"; //$NON-NLS-1$
    private static final String PROP_messageIDFld = "messageIDFld"; //$NON-NLS-1$
    private static final String PROP_operationIDFld = "operationIDFld"; //$NON-NLS-1$
    private static final String PROP_protocolIDFld = "protocolIDFld"; //$NON-NLS-1$
    private static final String PROP_closureFld = "closureFld"; //$NON-NLS-1$
    private static final String PROP_isMiscMsg = "isMiscMsg"; //$NON-NLS-1$
    private static final String PROP_aeClassName = "aeClassName"; //$NON-NLS-1$
    private static final String PROP_isFromBC = "isFromBC"; //$NON-NLS-1$
    private static final String PROP_rootElementName = "rootElementName"; //$NON-NLS-1$
    private static final String PROP_schemaName = "schemaName"; //$NON-NLS-1$
    private static final String PROP_schemaNamespace = "schemaNamespace"; //$NON-NLS-1$
    private static final String PROP_validationType = "validationType"; //$NON-NLS-1$
    private static final String PROP_isNotify = "isNotify"; //$NON-NLS-1$
    private static final String PROP_content = "content"; //$NON-NLS-1$
    /**
     * Keyed only by schema name and shared by all instances. A schema loaded for one connection is
     * reused by any other whose protocol yields the same name, until a later load replaces it.
     */
    private static Map<String, XSDSchema> aeSchemaCache = new Hashtable<String, XSDSchema>();
    /**
     * Created on first use by getBcFaultSchema.
     */
    private static BCFaultSchema bcFaultSchema;

	/**
	 * Finds the first schemaList node whose name equals schemaURI, ignoring case, and returns its
	 * content as a map from entry name to bytes. Compressed content is unpacked by B2BUtil.unJar
	 * and may yield several entries; otherwise the single entry goes under schemaName.
	 */
	private HashMap<Object, Object> getSchemaAsBytes(XiNode protocol, String schemaURI, String schemaName) throws B2BException {
        Iterator<Object> itr = protocol.getChildren();
        XiNode schema = null;
        Object obj;
        XiNode itm;
        String name;
        while (itr.hasNext()) {
            if (!((obj = itr.next()) instanceof XiNode))
                continue;
            itm = (XiNode) obj;
            if (itm.getName() == null)
                continue;
            name = itm.getName().getLocalName();
            if (!PROP_schemaList.equalsIgnoreCase(name))
                continue;
            name = XiChild.getString(itm, B2BUtil.toEN(prop_name));
            if (schemaURI.equalsIgnoreCase(name)) {
                schema = itm;
                break;
            }
        }
        // A missing node is reported with code BW-BCPLUGIN-100009 and the URI.
        if (schema == null)
            throw new B2BException("BW-BCPLUGIN-100009", schemaURI); //$NON-NLS-1$

        boolean mIsCompressed = B2BUtil.getBoolean(schema, PROP_isCompressed);

        B2BUtil.getBoolean(schema, PROP_parseSchema);
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        byte[] content = B2BUtil.getBytes(schema, PROP_content);
        try {
            // Content flagged compressed but null falls into the else branch, so the map then
            // holds null under schemaName.
            if (content != null && mIsCompressed)
                B2BUtil.unJar(content, map);
            else
                map.put(schemaName, content);
            return map;
        } catch (Exception e) {
            // Any failure while unpacking is reported as BW-BCPLUGIN-100501 with the URI, without
            // the original exception.
            throw new B2BException("BW-BCPLUGIN-100501", schemaURI); //$NON-NLS-1$
        }
    }
    
	/**
	 * Creates or reuses the protocol folder under the schemas root and one folder per "/" segment
	 * of bcName, returning the deepest. Protocol p with bcName "Order/Create" gives
	 * BCSchemas/p/Order/Create after normalization, and an empty bcName gives the protocol folder.
	 * Any failure is wrapped as BW-BCPLUGIN-100205.
	 */
	private IFolder createSchemaFolders(String protocol, String bcName) throws B2BException {
        StringTokenizer tkz = new StringTokenizer(bcName, "/"); //$NON-NLS-1$
		IFolder schemasRoot = null, parentFolder = null, childFolder = null, folder = null;
        // The protocol is normalized by EngineUtil and the segments by B2BUtil, so folder names
        // depend on both.
        protocol = EngineUtil.getNormalizedName(protocol);
        try {
			folder = getSchemasFolder();
			schemasRoot = folder;
			folder = schemasRoot.getFolder(protocol);
			if (!folder.exists()) {
				folder.create(true, true, null);
				parentFolder = folder;
			} else {
				parentFolder = folder;
			}
			while (tkz.hasMoreTokens()) {
                String tkn = tkz.nextToken();
                tkn = B2BUtil.getNormalizedName(tkn);
				folder = parentFolder.getFolder(tkn);
				if (!folder.exists()) {
					folder.create(true, true, null);
					childFolder = folder;
				} else {
					childFolder = folder;
				}
				parentFolder = childFolder;
			}
			return parentFolder;
        } catch (Exception e) {
            throw new B2BException("BW-BCPLUGIN-100205", e); //$NON-NLS-1$
        }
    }

	/**
	 * parse writes and getBcioSchema reads the same model object through this cast, so lists
	 * rebuilt by load are seen by later lookups on the instance.
	 */
	public BCConnection getBcConnection() {
		return (BCConnection) namedResource.getConfiguration();
	}

	/**
	 * Resolved from the connection model; getSchemasFolder uses it to reach the project
	 * configuration.
	 */
	public IProject getProject() {
		return BWResourceUtil.getProject(getBcConnection());
	}
	
	/**
	 * Prefers a folder named "BCSchemas" among the project's special folders of the schema kind.
	 * Otherwise it creates BCSchemas at the project root if absent and registers it as that kind,
	 * so the next call finds it in the list.
	 */
	private IFolder getSchemasFolder() throws CoreException {
		List<IFolder> folders = new ArrayList<IFolder>();
		ProjectConfig c = XpdResourcesPlugin.getDefault().getProjectConfig(getProject());
		SpecialFolders sf = c.getSpecialFolders();
		folders.addAll(sf.getEclipseIFoldersOfKind("com.tibco.amx.zion.schema")); //$NON-NLS-1$
		IFolder schemasFolder = null;
		for (IFolder i : folders) {
			if (i.getName().equals("BCSchemas")) { //$NON-NLS-1$
				schemasFolder = i;
				break;
			}
		}
		if (schemasFolder == null) {
            // In this fallback the project comes from the named resource rather than from
            // getProject.
            IProject iproject = BWResourceUtil.getProject(namedResource);
			schemasFolder = iproject.getFolder("BCSchemas"); //$NON-NLS-1$
			if (!schemasFolder.exists()) {
				schemasFolder.create(true, true, null);
			}
			sf.addFolder(schemasFolder, "com.tibco.amx.zion.schema"); //$NON-NLS-1$
		}
		return schemasFolder;
	}
    
    /**
     * Walks relativeFolderPath below parent, creating folders as needed, and returns the last one.
     * depth counts levels below parent, so ".." can undo only levels this walk added: "a/../b"
     * ends at parent/b, while "../x" throws IOException. "." is ignored.
     */
    private IFolder getLeafFolder(IFolder parent, String relativeFolderPath) throws Exception {
        IFolder leafFolder = parent;
        StringTokenizer st = new StringTokenizer(relativeFolderPath, "/"); //$NON-NLS-1$
        String dirName = null;
        int depth = 0;
        while (st.hasMoreTokens()) {
            dirName = st.nextToken();
            dirName = B2BUtil.getNormalizedName(dirName);
            // Tokens that B2BUtil.nol flags after normalization are skipped without changing
            // depth.
            if (B2BUtil.nol(dirName)) {
                continue;
            }
            if (dirName.equals("..")) {
                if (depth == 0) {
                    throw new IOException("Schema folder path leaves the operation folder: " + relativeFolderPath); //$NON-NLS-1$
                }
                // depth is above zero here, so the parent is a folder this walk descended from.
                leafFolder = (IFolder) leafFolder.getParent();
                depth--;
                continue;
            }
            if (dirName.equals(".")) {
                continue;
            }
            // descend into the folder, creating it when missing
            leafFolder = leafFolder.getFolder(dirName);
            depth++;
            if (!leafFolder.exists()) {
                leafFolder.create(true, true, null);
            }
        }
        return leafFolder;
    }
    
    /**
     * Overwrites an existing file or creates a new one. Both calls pass force, so workspace sync
     * state does not block the write, and setContents also keeps local history.
     */
    private IFile storeAFile(IFolder root, String name, InputStream inputStream) throws CoreException {
        IFile file = root.getFile(name);
        if (file.exists()) {
            file.setContents(inputStream, true, true, null);
        } else {
            file.create(inputStream, true, null);
        }
        return file;
    }

    /**
     * Decodes the model's Base64 content, unpacks it when flagged compressed, loads it as XSD and
     * caches it under aeSchemaName.
     */
    private void loadAeSchema(String aeSchemaName, BCSchema bcSchema) throws IOException {
        ResourceSet rs = new ResourceSetImpl();
        Resource r = rs.createResource(URI.createURI("*.xsd")); //$NON-NLS-1$
        byte[] content = Base64.decodeBase64(bcSchema.getContent().getBytes());
        if (bcSchema.isCompressed()) {
            content = decompress(content);
        }
        r.load(new ByteArrayInputStream(content), Collections.EMPTY_MAP);
        // Takes the first root object of the loaded resource as the schema.
        XSDSchema aeSchema = (XSDSchema) r.getContents().get(0);
        aeSchemaCache.put(aeSchemaName, aeSchema);
    }

    /**
     * Concatenates the bytes of every jar entry, in order, into one array; with a single entry the
     * result is just that entry's contents. I/O errors come out as RuntimeException rather than
     * IOException, so the IOException handlers of callers do not see them.
     */
    private byte[] decompress(byte[] data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            JarInputStream jis = new JarInputStream(bais);
            byte[] buffer = new byte[1024];
            // A manifest at the start of the jar is consumed by JarInputStream itself and is not
            // copied.
            while (jis.getNextJarEntry() != null) {
                int readCount = 0;
                while ((readCount = jis.read(buffer, 0, 1024)) > 0) {
                    baos.write(buffer, 0, readCount);
                }
            }
            jis.close();
            data = baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return data;
    }
}
