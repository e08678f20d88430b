/*
 * Builds XML Schema text that describes the request and response root elements of CMI operations.
 * It starts from the uploaded schema file named "cmi-1.0" and, for three update operations,
 * rewrites the file's content. The rewrite parses the stored schema, removes any top-level element
 * with the request name, appends a freshly generated one, and serializes the result. The generated
 * elements list every activated grammar whose settings are available in participants, together
 * with that grammar's binding, node, transaction and action properties. Properties are filtered by
 * tree or binding mode, hidden and label properties are skipped, and property flavors are mapped
 * to XSD types.
 */
package com.tibco.ax.fw.impl.ext.cmi;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.INodeTypeMeta;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.sax.EmptyEntityResolver;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and constants, so no state is shared between calls apart from the
 * uploaded file object that getXSD rewrites.
 */
public class OIExtension {
	/**
	 * Namespace used for every schema element that is looked up or created below, such as
	 * xs:schema, xs:element and xs:choice.
	 */
	public static final String NS_XS = "http://www.w3.org/2001/XMLSchema";

	/**
	 * The *_OP values are compared with the operation name in getXSD. The *_REQ values are the
	 * names of the top-level elements that the matching generators remove and then rebuild.
	 */
	public static final String UPDATE_EP_OP = "updateEnabledProtocol";
	public static final String UPDATE_EP_REQ = "UPDATEEnabledProtocolREQ";
	public static final String UPDATE_OP_TREE_OP = "updateOperationTree";
	public static final String UPDATE_OP_TREE_REQ = "UPDATEOperationTreeREQ";
	public static final String UPDATE_OP_BINDING_OP = "updateOperationBinding";
	public static final String UPDATE_OP_BINDING_REQ = "UPDATEOperationBindingREQ";

	/**
	 * Fetches the "cmi-1.0" file and decodes its bytes as UTF-8. When the operation name is one of
	 * the three update names, the method regenerates the schema and writes it back onto the object
	 * the catalog returned. The three names differ, so at most one rewrite runs. Any other
	 * operation gets the file content unchanged.
	 */
	private static IUploadedFile getXSD(OmOInfo op) {
		IOperationInfo oi = op.getOI();
		IRepository repo = oi.getGrammar().getItemStore().getRepository();
		IUploadedFile file = repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByName("cmi-1.0");
		if (UPDATE_EP_OP.equals(oi.getOperationName())) {
			// The content is re-read on every call. If it already carries a generated request
			// element from an earlier call, the generator replaces that element rather than adding
			// a second copy.
			file.setContent(getUpdateEnabledProtocolSchema(repo, new String(file.getContent(), Charset.forName("UTF-8"))).getBytes(Charset.forName("UTF-8"))); 
		}
		if (UPDATE_OP_TREE_OP.equals(oi.getOperationName())) {
			file.setContent(getUpdateOperationTreeSchema(repo, new String(file.getContent(), Charset.forName("UTF-8"))).getBytes(Charset.forName("UTF-8")));
		}
		if (UPDATE_OP_BINDING_OP.equals(oi.getOperationName())) {
			file.setContent(getUpdateOperationBindingSchema(repo, new String(file.getContent(), Charset.forName("UTF-8"))).getBytes(Charset.forName("UTF-8")));
		}
		return file;
	}
	
	/**
	 * Input and output use the same schema file. The caller tells them apart by the root element
	 * names from getInputRootElement and getOutputRootElement.
	 */
	public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {
		return getXSD(op);
	}

	public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op) {
		return getXSD(op);
	}

	/**
	 * Operation ids starting with "1.0/Tcm/" use the operation name plus "REQ", so
	 * "updateOperationTree" gives "updateOperationTreeREQ". Other ids need an "action" property,
	 * which is compared case-insensitively with login and logout. Otherwise the result is the
	 * upper-cased action, then the target as stored, then "REQ". For example, action "update" with
	 * target "OperationTree" gives "UPDATEOperationTreeREQ", which matches UPDATE_OP_TREE_REQ.
	 */
	public static String getInputRootElement(OmOInfo op) {
		IOperationInfo oi = op.getOI();
		if (oi.getOperationId().startsWith("1.0/Tcm/")) {
			return oi.getOperationName() + "REQ";
		}
		String action = oi.getProperties().get("action").toString();
		if (action.equalsIgnoreCase("login")) {
			return "LOGINREQ";
		}
		if (action.equalsIgnoreCase("logout")) {
			return "LOGOUTREQ";
		}
		// Target is read only after the login and logout cases, so those two operations need no
		// "target" property.
		String target = oi.getProperties().get("target").toString();
		return action.toUpperCase() + target + "REQ";
	}

	/**
	 * Mirrors getInputRootElement with a "RESP" suffix. For example, action "update" with target
	 * "Partner" gives "UPDATEPartnerRESP".
	 */
	public static String getOutputRootElement(OmOInfo op) {
		IOperationInfo oi = op.getOI();
		if (oi.getOperationId().startsWith("1.0/Tcm/")) {
			return oi.getOperationName() + "RESP";
		}
		String action = oi.getProperties().get("action").toString();
		if (action.equalsIgnoreCase("login")) {
			return "LOGINRESP";
		}
		if (action.equalsIgnoreCase("logout")) {
			return "LOGOUTRESP";
		}
		String target = oi.getProperties().get("target").toString();
		return action.toUpperCase() + target + "RESP";
	}

	/**
	 * Generates the UPDATEOperationBindingREQ element. It is a sequence of host, partner,
	 * hostInitiates (a boolean) and operationPath, followed by a choice of exactly one grammar
	 * element. Each grammar element is filled by addOperationTreeSchema in binding mode.
	 */
	private static String getUpdateOperationBindingSchema(IRepository repo, String baseSchema) {
		XiParser parser = XiParserFactory.newInstance();
        parser.setParserHandlers(new EmptyEntityResolver(), null);

        // create the XI node containing the XML document
        XiNode doc = null;
        try {
            doc = parser.parse(new InputSource(new StringReader(baseSchema)));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only direct xs:element children of xs:schema are scanned. Each of them is expected to
        // carry a name attribute, because its value is read without a check.
        XiNode schemaRoot = XiChild.getChild(doc, ExpandedName.makeName(NS_XS, "schema"));
        Iterator itr = XiChild.getIterator(schemaRoot, ExpandedName.makeName(NS_XS, "element"));
        while (itr.hasNext()) {
			XiNode child = (XiNode) itr.next();
			String elmName = child.getAttribute(ExpandedName.makeName("name")).getStringValue();
			if (UPDATE_OP_BINDING_REQ.equals(elmName)) {
				schemaRoot.removeChild(child);
			}
		}
        
        // The regenerated element goes at the end of the schema, after all the base definitions.
        XiNode requestRootElm = schemaRoot.appendElement(ExpandedName.makeName(NS_XS, "element"));
        requestRootElm.setAttributeStringValue(ExpandedName.makeName("name"), UPDATE_OP_BINDING_REQ);
        
        XiNode complexTypeElm = requestRootElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
		XiNode sequenceElm = complexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
		
		XiNode hostElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		hostElm.setAttributeStringValue(ExpandedName.makeName("name"), "host");
		hostElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:string");
		
		XiNode partnerElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		partnerElm.setAttributeStringValue(ExpandedName.makeName("name"), "partner");
		partnerElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:string");
		
		XiNode isHostViewElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		isHostViewElm.setAttributeStringValue(ExpandedName.makeName("name"), "hostInitiates");
		isHostViewElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:boolean");
		
		XiNode operationPathElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		operationPathElm.setAttributeStringValue(ExpandedName.makeName("name"), "operationPath");
		operationPathElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:string");
		
		// A choice means a request names exactly one grammar. The alternatives follow the key
		// order of the grammar map.
		XiNode choiceElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "choice"));
		Map grammars = repo.getOperationStore().getCompleteSetOfGrammars();
		for (Object o:grammars.keySet()) {
			String grmName = (String) o;
			IProtocolGrammar grammar = (IProtocolGrammar) grammars.get(grmName);
			// The same activation and participant-availability test is used in
			// getUpdateOperationTreeSchema and addProtocolsSchema, so all three schemas list the
			// same grammars.
			if (grammar.isActivated() && grammar.getProtocolSettingsMeta().isAvailableInParticipant()) {
				XiNode grmElm = choiceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				grmElm.setAttributeStringValue(ExpandedName.makeName("name"), grmName);
				// Binding mode leaves out node types and adds the override flags to each
				// transaction.
				addOperationTreeSchema(grmName, grmElm, repo, true);
			}
		}
        return XiSerializer.serialize(doc);
	}

	/**
	 * Generates the UPDATEOperationTreeREQ element: an operationPath string, then a choice of one
	 * grammar element. The grammar element is built in tree mode, so node types are included and
	 * no override flags appear.
	 */
	private static String getUpdateOperationTreeSchema(IRepository repo, String baseSchema) {
		XiParser parser = XiParserFactory.newInstance();
        parser.setParserHandlers(new EmptyEntityResolver(), null);

        // create the XI node containing the XML document
        XiNode doc = null;
        try {
            doc = parser.parse(new InputSource(new StringReader(baseSchema)));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        XiNode schemaRoot = XiChild.getChild(doc, ExpandedName.makeName(NS_XS, "schema"));
        Iterator itr = XiChild.getIterator(schemaRoot, ExpandedName.makeName(NS_XS, "element"));
        while (itr.hasNext()) {
			XiNode child = (XiNode) itr.next();
			String elmName = child.getAttribute(ExpandedName.makeName("name")).getStringValue();
			if (UPDATE_OP_TREE_REQ.equals(elmName)) {
				schemaRoot.removeChild(child);
			}
		}
        
        XiNode requestRootElm = schemaRoot.appendElement(ExpandedName.makeName(NS_XS, "element"));
        requestRootElm.setAttributeStringValue(ExpandedName.makeName("name"), UPDATE_OP_TREE_REQ);
        
        XiNode complexTypeElm = requestRootElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
        XiNode sequenceElm = complexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
        
        XiNode operationPathElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		operationPathElm.setAttributeStringValue(ExpandedName.makeName("name"), "operationPath");
		operationPathElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:string");
		
		XiNode choiceElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "choice"));
		Map grammars = repo.getOperationStore().getCompleteSetOfGrammars();
		for (Object o:grammars.keySet()) {
			String grmName = (String) o;
			IProtocolGrammar grammar = (IProtocolGrammar) grammars.get(grmName);
			if (grammar.isActivated() && grammar.getProtocolSettingsMeta().isAvailableInParticipant()) {
				XiNode grmElm = choiceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				grmElm.setAttributeStringValue(ExpandedName.makeName("name"), grmName);
				addOperationTreeSchema(grmName, grmElm, repo, false);
			}
		}
        return XiSerializer.serialize(doc);
	}
	
	/**
	 * Chooses the property filter for the mode. Binding mode keeps binding-relevant properties,
	 * and tree mode drops binding-only ones.
	 */
	private static Map filterOperationProps(Map properties, boolean isBinding) {
		if (isBinding) {
			return filterForOpBinding(properties);
		} else {
			return filterForOpTree(properties);
		}
	}
	
	/**
	 * Keeps a property if it is visible only at binding time or can be overridden at binding. An
	 * overridable property that is not binding-only passes both this filter and filterForOpTree,
	 * so it appears in both schemas.
	 */
	private static Map filterForOpBinding(Map properties) {
		Map filteredProps = new HashMap();
		Iterator itrProps = properties.keySet().iterator();
		while (itrProps.hasNext()) {
			Object key = itrProps.next();
			IPropertyDefinition propertyDefinition = (IPropertyDefinition) properties.get(key);
			if (propertyDefinition.isVisibleAtBindingTimeOnly() || propertyDefinition.isBindingOverridable()) {
				filteredProps.put(key, propertyDefinition);
			}
		}
		return filteredProps;
	}

	/**
	 * Keeps every property except binding-only ones, so a property that is both hidden and
	 * binding-only is dropped here before the hidden test is reached.
	 */
	private static Map filterForOpTree(Map properties) {
		Map filteredProps = new HashMap();
		Iterator itrProps = properties.keySet().iterator();
		while (itrProps.hasNext()) {
			Object key = itrProps.next();
			IPropertyDefinition propertyDefinition = (IPropertyDefinition) properties.get(key);
			if (!propertyDefinition.isVisibleAtBindingTimeOnly()) {
				filteredProps.put(key, propertyDefinition);
			}
		}
		return filteredProps;
	}

	/**
	 * Appends complexType, sequence and choice under the grammar element, so a request picks one
	 * node type or transaction. In tree mode, each node type with properties becomes an
	 * alternative, using its properties unfiltered. In both modes, each transaction with
	 * properties becomes an alternative holding a Properties element followed by OutboundAction
	 * and InboundAction when a matching action is found.
	 */
	private static void addOperationTreeSchema(String grmName, XiNode grmElm, IRepository repo, boolean isBinding) {
		XiNode complexTypeElm = grmElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
		XiNode sequenceElm = complexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
		XiNode choiceElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "choice"));
		// The grammar is fetched again by name from the operation store, rather than reusing the
		// map value the caller already checked.
		IProtocolGrammar ipg = repo.getOperationStore().getGrammarByName(grmName);
		if (!isBinding) {
			INodeTypeMeta[] nodeTypeMetaArr = ipg.getNodeTypesMeta().getNodes();
			for (int i = 0; i < nodeTypeMetaArr.length; i++) {
				Map props = nodeTypeMetaArr[i].getProperties();
				// Node types without properties produce no alternative at all.
				if (props.isEmpty()) continue;
				XiNode nodeElm = choiceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				// Node alternatives use the type name, while transaction alternatives use the
				// display name. In both cases spaces become hyphens, so they are valid element
				// names.
				nodeElm.setAttributeStringValue(ExpandedName.makeName("name"), formattedName(nodeTypeMetaArr[i].getName()));
				addPropertiesSchema(nodeElm, props);
			}
		}
		ITransactionTypeMeta[] transactionTypeMetaArr = ipg.getTransactionTypesMeta().getTransactions();
		for (int i = 0; i < transactionTypeMetaArr.length; i++) {
			Map props = transactionTypeMetaArr[i].getProperties();
			// The emptiness test uses the unfiltered map. If filtering then removes everything,
			// the Properties element still appears, with an empty sequence.
			if (props.isEmpty()) continue;
			XiNode trnElm = choiceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
			trnElm.setAttributeStringValue(ExpandedName.makeName("name"), formattedName(transactionTypeMetaArr[i].getDisplayName()));
			XiNode trnComplexTypeElm = trnElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
			XiNode trnSequenceElm = trnComplexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
			// Binding mode places two optional boolean flags before Properties, so the order is
			// override flags, Properties, then the actions.
			if (isBinding) {
				XiNode overrideOpSettingsElm = trnSequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				overrideOpSettingsElm.setAttributeStringValue(ExpandedName.makeName("name"), "overrideOperationSettings");
				overrideOpSettingsElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:boolean");
				overrideOpSettingsElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), "0");
				overrideOpSettingsElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
				XiNode overrideActionSettingsElm = trnSequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				overrideActionSettingsElm.setAttributeStringValue(ExpandedName.makeName("name"), "overrideActionSettings");
				overrideActionSettingsElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:boolean");
				overrideActionSettingsElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), "0");
				overrideActionSettingsElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
			}
			XiNode propsElm = trnSequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
			propsElm.setAttributeStringValue(ExpandedName.makeName("name"), "Properties");
			// Properties is always required exactly once, even when its filtered property set
			// produces no fields.
			propsElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), "1");
			propsElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
			addPropertiesSchema(propsElm, filterOperationProps(props, isBinding));
			// The outbound action is the first found under the names notify, request, Request,
			// Outbound and outbound, checked in that order.
			IActionTypeMeta actionMeta = transactionTypeMetaArr[i].getActionByName("notify");
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("request");
			}
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("Request");
			}
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("Outbound");
			}
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("outbound");
			}
			// props is reused for the action's properties. It is null when none of the names
			// matched, and in that case no OutboundAction is added.
			props = (actionMeta != null) ? actionMeta.getProperties() : null;
			if (props != null && !props.isEmpty()) {
				XiNode obActionElm = trnSequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				obActionElm.setAttributeStringValue(ExpandedName.makeName("name"), "OutboundAction");
				// The action element is required only when its filtered properties include a field
				// that addPropertiesSchema will emit. For example, a set of only hidden or label
				// properties gives minOccurs 0. The filter is applied twice, and each call builds
				// a separate map from the same input.
				String minOccurs = hasDisplayProperties(filterOperationProps(props, isBinding)) ? "1" : "0";
				obActionElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), minOccurs);
				obActionElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
				addPropertiesSchema(obActionElm, filterOperationProps(props, isBinding));
			}
			// The inbound action is looked up under response, Response, Inbound and inbound, in
			// that order. Transactions that define only notify get no InboundAction.
			actionMeta = transactionTypeMetaArr[i].getActionByName("response");
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("Response");
			}
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("Inbound");
			}
			if (actionMeta == null) {
				actionMeta = transactionTypeMetaArr[i].getActionByName("inbound");
			}
			props = (actionMeta != null) ? actionMeta.getProperties() : null;
			if (props != null && !props.isEmpty()) {
				XiNode ibActionElm = trnSequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				ibActionElm.setAttributeStringValue(ExpandedName.makeName("name"), "InboundAction");
				String minOccurs = hasDisplayProperties(filterOperationProps(props, isBinding)) ? "1" : "0";
				ibActionElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), minOccurs);
				ibActionElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
				addPropertiesSchema(ibActionElm, filterOperationProps(props, isBinding));
			}
		}
	}

	/**
	 * Generates the UPDATEEnabledProtocolREQ element: a participantName string, then a choice
	 * between hostProtocols and partnerProtocols. Each of these two wraps optional per-grammar
	 * elements built from host or partner binding properties.
	 */
	private static String getUpdateEnabledProtocolSchema(IRepository repo, String baseSchema) {
		XiParser parser = XiParserFactory.newInstance();
        parser.setParserHandlers(new EmptyEntityResolver(), null);

        // create the XI node containing the XML document
        XiNode doc = null;
        try {
            doc = parser.parse(new InputSource(new StringReader(baseSchema)));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        XiNode schemaRoot = XiChild.getChild(doc, ExpandedName.makeName(NS_XS, "schema"));
        Iterator itr = XiChild.getIterator(schemaRoot, ExpandedName.makeName(NS_XS, "element"));
        while (itr.hasNext()) {
			XiNode child = (XiNode) itr.next();
			String elmName = child.getAttribute(ExpandedName.makeName("name")).getStringValue();
			if (UPDATE_EP_REQ.equals(elmName)) {
				schemaRoot.removeChild(child);
			}
		}
        
		XiNode requestRootElm = schemaRoot.appendElement(ExpandedName.makeName(NS_XS, "element"));
		requestRootElm.setAttributeStringValue(ExpandedName.makeName("name"), UPDATE_EP_REQ);
		XiNode complexTypeElm = requestRootElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
		XiNode sequenceElm = complexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
		XiNode participantNameElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		participantNameElm.setAttributeStringValue(ExpandedName.makeName("name"), "participantName");
		participantNameElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:string");
		XiNode choiceElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "choice"));
		XiNode choiceHostElm = choiceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		choiceHostElm.setAttributeStringValue(ExpandedName.makeName("name"), "hostProtocols");
		addProtocolsSchema(choiceHostElm, true, repo);
		XiNode choicePartnerElm = choiceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
		choicePartnerElm.setAttributeStringValue(ExpandedName.makeName("name"), "partnerProtocols");
		addProtocolsSchema(choicePartnerElm, false, repo);
		
		return XiSerializer.serialize(doc);
	}

	/**
	 * For each activated grammar that is available in participants, reads the host or partner
	 * binding properties depending on isHost. Grammars with no such properties are skipped. Each
	 * grammar element is optional and appears at most once, and its properties are passed through
	 * unfiltered.
	 */
	private static void addProtocolsSchema(XiNode protocolsRootElm, boolean isHost, IRepository repo) {
		XiNode complexTypeElm = protocolsRootElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
		XiNode sequenceElm = complexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
		Map grammars = repo.getOperationStore().getCompleteSetOfGrammars();
		Iterator itrGrammars = grammars.keySet().iterator();
		while (itrGrammars.hasNext()) {
			String grammarName = (String) itrGrammars.next();
			IProtocolGrammar grammar = (IProtocolGrammar) grammars.get(grammarName);
			if (!(grammar.isActivated() && grammar.getProtocolSettingsMeta().isAvailableInParticipant())) {
				continue;
			}
			Map props = isHost ? grammar.getHostBindingsMeta().getProperties() : grammar.getPartnerBindingsMeta().getProperties();
			if (props.isEmpty()) continue;
			XiNode protocolRootElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
			protocolRootElm.setAttributeStringValue(ExpandedName.makeName("name"), grammarName);
			protocolRootElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), "0");
			protocolRootElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
			addPropertiesSchema(protocolRootElm, props);
		}
	}

	/**
	 * Returns true as soon as one property is neither hidden nor of LABEL flavor. This is the same
	 * test addPropertiesSchema uses, so true means at least one element would be emitted. An empty
	 * map returns false.
	 */
	private static boolean hasDisplayProperties(Map properties) {
		Iterator itrProps = properties.keySet().iterator();
		while (itrProps.hasNext()) {
			IPropertyDefinition prop = (IPropertyDefinition) properties.get(itrProps.next());
			boolean isHidden = prop.isHidden();
			boolean isLabel = BCPropertyDataType.LABEL.equals(prop.getFlavor());
			if (!isHidden && !isLabel) {
				return true;				
			}
		}
		return false;
	}
	
	/**
	 * Adds complexType and sequence under the given element. Each property that is not hidden and
	 * not a label becomes an optional element, named with spaces turned into hyphens and
	 * documented with its display name. An empty map still yields an empty sequence.
	 */
	private static void addPropertiesSchema(XiNode protocolRootElm, Map properties) {
		XiNode complexTypeElm = protocolRootElm.appendElement(ExpandedName.makeName(NS_XS, "complexType"));
		XiNode sequenceElm = complexTypeElm.appendElement(ExpandedName.makeName(NS_XS, "sequence"));
		Iterator itrProps = properties.keySet().iterator();
		while (itrProps.hasNext()) {
			IPropertyDefinition prop = (IPropertyDefinition) properties.get(itrProps.next());
			boolean isHidden = prop.isHidden();
			boolean isLabel = BCPropertyDataType.LABEL.equals(prop.getFlavor());
			if (!isHidden && !isLabel) {
				XiNode propertyElm = sequenceElm.appendElement(ExpandedName.makeName(NS_XS, "element"));
				propertyElm.setAttributeStringValue(ExpandedName.makeName("name"), formattedName(prop.getName()));
				propertyElm.setAttributeStringValue(ExpandedName.makeName("minOccurs"), "0");
				propertyElm.setAttributeStringValue(ExpandedName.makeName("maxOccurs"), "1");
				XiNode annotationElm = propertyElm.appendElement(ExpandedName.makeName(NS_XS, "annotation"));
				XiNode documentationElm = annotationElm.appendElement(ExpandedName.makeName(NS_XS, "documentation"));
				documentationElm.setStringValue(prop.getDisplayName());
				// ENUM flavor comes back as the marker "enumeration", which is not an XSD type and
				// so is never written as a type attribute.
				String type = getXSDType(prop.getFlavor());
				if ("enumeration".equals(type)) {
					// A non-empty enumeration class name makes the property a plain xs:string. A
					// null or empty name leads to an inline list of allowed values instead.
					boolean hasJavaEnumerator = StringUtils.isNotEmpty(prop.getEnumerationJavaClass());
					if (hasJavaEnumerator) {
						propertyElm.setAttributeStringValue(ExpandedName.makeName("type"), "xs:string");
					} else {
						addEnumeration(propertyElm, prop);
					}
				} else {
					propertyElm.setAttributeStringValue(ExpandedName.makeName("type"), type);
				}
			}
		}
	}

	/**
	 * Attaches an anonymous simpleType that restricts xs:string, with one xs:enumeration per value
	 * returned for a null argument, written through toString. The property element gets no type
	 * attribute, because the nested simpleType already defines its type.
	 */
	private static void addEnumeration(XiNode propertyElm, IPropertyDefinition prop) {
		XiNode simpleTypeElm = propertyElm.appendElement(ExpandedName.makeName(NS_XS, "simpleType"));
		XiNode restrictionElm = simpleTypeElm.appendElement(ExpandedName.makeName(NS_XS, "restriction"));
		restrictionElm.setAttributeStringValue(ExpandedName.makeName("base"), "xs:string");
		Object[] enums = prop.getEnumeratedObjects(null);
		for (Object enumVal:enums) {
			XiNode enumerationElm = restrictionElm.appendElement(ExpandedName.makeName(NS_XS, "enumeration"));
			enumerationElm.setAttributeStringValue(ExpandedName.makeName("value"), enumVal.toString());
		}
	}

	/**
	 * Maps property flavors to XSD built-in types. PASSWORD becomes xs:string and UPLOADED_FILE
	 * becomes xs:base64Binary. Any unlisted flavor, and a null flavor, falls back to xs:string.
	 */
	private static String getXSDType(BCPropertyDataType type) {
		if (BCPropertyDataType.STRING.equals(type)) {
			return "xs:string";
		} else if (BCPropertyDataType.INTEGER.equals(type)) {
			return "xs:integer";
		} else if (BCPropertyDataType.DECIMAL.equals(type)) {
			return "xs:decimal";
		} else if (BCPropertyDataType.BOOLEAN.equals(type)) {
			return "xs:boolean";
		} else if (BCPropertyDataType.DATE.equals(type)) {
			return "xs:date";
		} else if (BCPropertyDataType.PASSWORD.equals(type)) {
			return "xs:string";
		} else if (BCPropertyDataType.UPLOADED_FILE.equals(type)) {
			return "xs:base64Binary";
		} else if (BCPropertyDataType.ENUM.equals(type)) {
			return "enumeration";
		}
		return "xs:string";
	}

	/**
	 * Replaces each space character with a hyphen, so "Send Message" becomes "Send-Message". Tabs
	 * and other whitespace are left as they are.
	 */
	private static String formattedName(String name) {
		return name.replaceAll("[ ]", "-");
	}

}
