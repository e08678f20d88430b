/*
 * Converts XML trees shaped by schema elements to and from AE-style messages: nested TibrvMsg
 * messages for outbound Rendezvous, a HashMap carried in a JMS ObjectMessage, and MTree trees for
 * inbound Rendezvous. On the Rendezvous path, encode splits the document into header and body, and
 * encode0 wraps the data message from makeRvmsg with format fields and a prefix list. makeRvmsg
 * recurses through schema particles, passing sequences to makeRvmsgSeq and wildcards to
 * encodeWild. xmlEncode/node2Map and xmlDecode/map2Node handle the map form, and decode, decode0,
 * decodeSeq and decodeBody reverse the Rendezvous encoding.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.io.xml.XMLStreamReader;
import com.tibco.net.mime.Base64Codec;
import com.tibco.plugin.EngineUtil;
import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.util.Base64;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.values.XsBase64Binary;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.datamodel.helpers.XiElement;
import com.tibco.xml.datamodel.helpers.XiFragment;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.datamodel.nodes.Element;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.schema.flavor.XSDL;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is the xml encode/decode class, it is used by both inbound and
 * outbound bc flows
 * 
 */
public class B2BCodec implements B2BPluginConstants {

	/**
	 * Shared factory built once in the static block and used by getIfHeaderField, xmlEncode,
	 * xmlDecode and encodeWild's callers; constructSyncResponseShell and decode make their own
	 * factory instead.
	 */
	protected static XiFactory mFactory;

	/**
	 * Receives the error recorded in xmlDecode's finally block and the parse failure in the
	 * tree-returning decodeBody.
	 */
	protected static B2BTracer sTrace = B2BTracer.getTracer();

	static {
		mFactory = XiFactoryFactory.newInstance();
	}

	/**
	 * Builds an empty reply document root/header[/messageID]: flow 1 takes the input class as the
	 * root, and any other flow takes the output class. For example, a class "Order" in namespace
	 * N, param key "hdr" and ID field "msgId" give <Order><hdr><msgId>msgID</msgId></hdr></Order>,
	 * all in N.
	 */
	public static XiNode constructSyncResponseShell(B2BActivityBase activity, int flow, String msgID)
			throws B2BException {
		SmElement sch = flow == 1 ? activity.getInputClass() : activity.getOutputClass();
		B2BParam pam = activity.getParam(flow);
		// Checking the schema
		if (sch == null) {
			throw new B2BException("BW-BCPLUGIN-100006");
		}
		// Checking the pam
		if (pam == null || pam.info() == null) {
			throw new B2BException("BW-BCPLUGIN-100005");
		}
		// Get Message Class namespace
		String nsp = sch.getNamespace();
		String fld = pam.info().getMessageIDFld();
		//create blank xml tree
		XiFactory fac = XiFactoryFactory.newInstance();
		XiNode doc = fac.createDocument();
		XiNode ret = fac.createElement(B2BUtil.toEN(nsp, sch.getName()));
		XiNode hdr = fac.createElement(B2BUtil.toEN(nsp, pam.key()));
		// append subnodes
		doc.appendChild(ret);
		ret.appendChild(hdr);
		// The ID child is written only when B2BUtil.hsl accepts the configured field name;
		// otherwise the header element stays empty.
		if (B2BUtil.hsl(fld)) {
			//And set to messageID
			XiChild.appendString(hdr, B2BUtil.toEN(nsp, fld), msgID);
		}
		return doc;
	}

	/**
	 * Rewrites the engine GUID so that each listed character becomes "_" plus a code and all other
	 * characters pass through unchanged. For example, "a b/c" becomes "a_1b_2c".
	 */
	protected static String getGUID() {
		String tid = EngineUtil.generateGUID();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tid.length(); i++) {
			char c = tid.charAt(i);
			if (c == ' ') {
				buf.append("_1");
			}
			else if (c == '/') {
				buf.append("_2");
			}
			else if (c == '\\') {
				buf.append("_3");
			}
			else if (c == (char) 58) {
				buf.append("_4");
			}
			else if (c == '*') {
				buf.append("_5");
			}
			else if (c == (char) 63) {
				buf.append("_6");
			}
			else if (c == '"') {
				buf.append("_7");
			}
			else if (c == '<') {
				buf.append("_8");
			}
			else if (c == '>') {
				buf.append("_9");
			}
			else if (c == '|') {
				buf.append("_10");
			}
			else {
				buf.append(c);
			}
		}
		tid = buf.toString();
		return tid;

	}

	/**
	 * Fills the AE map with base fields. Operation name and protocol come from the activity
	 * config, and closure and message ID come from the header in the header element's own
	 * namespace. The caller runs this after node2Map, so these values replace any same-named
	 * header entries.
	 */
	protected static void setBaseFields(XiNode cfg, XiNode header, B2BaeInfo aeinfo, Map map) {
		// Requires cfg to hold operationName and protocol children; only the closure and message
		// ID lookups below allow the child to be missing.
		XiNode node = XiChild.getChild(cfg, B2BUtil.toEN("operationName"));
		map.put(aeinfo.getOperationIDFld(), node.getStringValue());
		node = XiChild.getChild(cfg, B2BUtil.toEN("protocol"));
		map.put(aeinfo.getProtocolIDFld(), node.getStringValue());
		node = XiChild.getChild(header, B2BUtil.toEN(header.getName().getNamespaceURI(), aeinfo.getClosureFld()));
		if (node != null) {
			map.put(aeinfo.getClosureFld(), node.getStringValue());
		}
		String msgidField = aeinfo.getMessageIDFld();
		if (msgidField != null && !"".equals(msgidField)) {
			node = XiChild.getChild(header, B2BUtil.toEN(header.getName().getNamespaceURI(), msgidField));
			String tid = aeinfo.getCorrelation();
			// With generateTranID true, the correlation value from aeinfo is used and the header's
			// ID is ignored. With it false, the header's value is used, and a missing header node
			// gives null.
			boolean autotid = B2BUtil.getBoolean(cfg, "generateTranID");
			if (!autotid) {
				tid = node == null ? null : node.getStringValue();
			}
			else {
				tid = aeinfo.getCorrelation();
			}
			// A null ID leaves the key out of the map instead of storing null.
			if (tid != null) {
				//record msgidField 
				map.put(msgidField, tid);
			}
		}
	}

	/**
	 * Returns a new node for header field en. Operation and protocol values come from cfg, and
	 * closure comes from the first atom of found's typed value, so found must be non-null for a
	 * closure field. For any other field, found's content is moved into a fresh element, which
	 * leaves found empty.
	 */
	protected static XiNode getIfHeaderField(XiNode cfg, B2BaeInfo aeinfo, ExpandedName en, XiNode found) {
		if (aeinfo.getOperationIDFld().equals(en.getLocalName())) {
			String val = XiChild.getString(cfg, B2BUtil.toEN("operationName"));
			return mFactory.createElement(en, val);
		}
		if (aeinfo.getProtocolIDFld().equals(en.getLocalName())) {
			String val = XiChild.getString(cfg, B2BUtil.toEN("protocol"));
			return mFactory.createElement(en, val);
		}
		if (aeinfo.getClosureFld().equals(en.getLocalName())) {
			return mFactory.createElement(en, found.getTypedValue().getAtom(0).castAsString());
		}
		XiNode newfound;
		if (aeinfo.getMessageIDFld().equals(en.getLocalName())) {
			String tid = aeinfo.getCorrelation();
			boolean autotid = B2BUtil.getBoolean(cfg, "generateTranID");
			XiNode tidnode;
			if (!autotid) {
				// Without automatic IDs, an existing found node is copied as is; only when it is
				// absent is an element built from the correlation value.
				tid = found == null ? tid : found.getTypedValue().getAtom(0).castAsString();
				tidnode = found == null ? mFactory.createElement(en, tid) : found.copy();
			}
			else {
				tidnode = mFactory.createElement(en, tid);
			}
			return tidnode;
		}
		newfound = mFactory.createElement(en);
		XiElement.moveContent(found, newfound);
		return newfound;
	}

	/**
	 * Flattens the document's root element into an AE map. The header is converted by node2Map and
	 * then overlaid with the base fields. The payload field holds the body as a string: either the
	 * stringData text, or the serialized first body child.
	 */
	public static Map xmlEncode(XiNode doc, B2BActivityBase activity, int flow, B2BaeInfo aeinfo) throws B2BException {
		XiNode node = doc.getFirstChild();
		try {
			SmElement aec = activity.getAESchema(flow);
			SmElement hdr = activity.getHeaderClass(flow);
			if (hdr == null) {
				throw new B2BException("BW-BCPLUGIN-100010");
			}
			String payfield = aeinfo.getPayloadFld();
			// Both the header and the "body" child are looked up in the header class's namespace,
			// not the root's.
			XiNode header = XiChild.getChild(node, B2BUtil.toEN(hdr.getNamespace(), hdr.getName()));
			XiNode body = XiChild.getChild(node, B2BUtil.toEN(hdr.getNamespace(), "body"));
			XiNode newbody = null;
			String stringbody = null;
			ExpandedName schemaEN = new ExpandedName(aec.getExpandedName().getNamespaceURI(), aeinfo.getRealName());
			// String mode applies when the activity is not parsed or the AE info has no body
			// schema. In that mode the payload is taken from body/stringData rather than
			// serialized XML.
			if (body != null && ((!activity.isParsed()) || (!aeinfo.hasBodySchema()))) {
				newbody = mFactory.createElement(new ExpandedName(schemaEN.getNamespaceURI(), payfield));
				XiNode newpld = XiChild.getChild(body, new ExpandedName(body.getName().getNamespaceURI(), "stringData"));
				if (newpld != null) {
					// Expects stringData to have a first child, normally its text node.
					stringbody = newpld.getFirstChild().getStringValue();
				}
			}
			Map aemsgmap = node2Map(aec, header);
			setBaseFields(activity.getConfigParms(), header, aeinfo, aemsgmap);

			// Priority is the placeholder built in string mode, then the first child of body, then
			// nothing. With no body at all the map gets no payload entry.
			XiNode finalpayload = newbody != null ? newbody : (body != null ? body.getFirstChild() : null);
			if (stringbody == null && finalpayload != null) {
				StringWriter sw = new StringWriter();
				B2BSerializerHelper xp10helper = new B2BSerializerHelper(sw, null);
				try {
					finalpayload.serialize(xp10helper);
				}
				catch (SAXException e) {
				}
				stringbody = sw.toString();
			}
			if (stringbody != null) {
				// The payload entry is added after setBaseFields, so a base field with the same
				// name as the payload field would be overwritten here.
				aemsgmap.put(payfield, stringbody);
			}
			return aemsgmap;
		}
		catch (B2BException bex) {
			// B2BExceptions pass through with their own code; any other failure, including number
			// parsing inside node2Map, is wrapped as 100702.
			throw bex;
		}
		catch (Exception ex) {
			throw new B2BException("BW-BCPLUGIN-100702", ex);
		}
	}

	/**
	 * Converts node's children into a map keyed by local name, walking only the element particles
	 * of sme's content model in schema order. Children are matched by the particle's namespace and
	 * name and visited in document order through getChildAfter.
	 */
	public static Map node2Map(SmElement sme, XiNode node) {

		HashMap m = new HashMap();

		SmType type = sme.getType();
		SmModelGroup smg = type == null ? null : type.getContentModel();
		Iterator elems = smg == null ? null : smg.getParticles();
		while (elems != null && elems.hasNext()) {
			SmParticleTerm pt = ((SmParticle) elems.next()).getTerm();
			SmElement currsme = pt instanceof SmElement ? (SmElement) pt : null;
			if (currsme == null) {
				continue;
			} // add ElementGroups?!?
			XiNode n = null;
			while ((n = XiChild.getChildAfter(node, n, new ExpandedName(currsme.getNamespace(), currsme.getName()))) != null) {
				String name = n.getName().getLocalName();
				// A leaf element with text has a child (the text node), so it recurses here. The
				// recursion finds no content model and returns an empty map, which the typed
				// conversion below replaces. For example, <qty>5</qty> typed INT becomes Integer
				// 5. An element with no children at all is read directly as a string.
				Object value = n.hasChildNodes() ? node2Map(currsme, n) : n.getStringValue();
				if (value instanceof Map) {
					if (((Map) value).isEmpty()) {
						// Types are compared by identity with the built-in XSDL constants, so a
						// derived or other type falls through to a plain string. Unparsable
						// numbers throw NumberFormatException to the caller.
						if (currsme.getType() == XSDL.BASE64_BINARY) {
							value = ((XsBase64Binary) n.getTypedValue()).castAsBase64Binary();
						}
						else if (currsme.getType() == XSDL.INTEGER || currsme.getType() == XSDL.INT) {
							value = new Integer(n.getStringValue());
						}
						else if (currsme.getType() == XSDL.BOOLEAN) {
							value = new Boolean(n.getStringValue());
						}
						else if (currsme.getType() == XSDL.LONG) {
							value = new Long(n.getStringValue());
						}
						else if (currsme.getType() == XSDL.DOUBLE) {
							value = new Double(n.getStringValue());
						}
						else {
							value = n.getStringValue();
						}
					}
				}
				// Only a sequenceGN foreign attribute parsed as true by Boolean.valueOf
				// (case-insensitive) marks the element as repeating.
				boolean isseq = false;
				Iterator fm = currsme.getMetaForeignAttributes();
				while (fm != null && fm.hasNext()) {
					SmMetaForeignAttribute fma = (SmMetaForeignAttribute) fm.next();
					if ("sequenceGN".equals(fma.getName())) {
						isseq = Boolean.valueOf(fma.getValue()).booleanValue();
						break;
					}
				}
				// Sequence values are kept in a nested map keyed 1, 2, 3… in document order. For
				// example, three <item> children give item={1:…,2:…,3:…}. Without the flag, a
				// repeated element keeps only its last value.
				if (isseq) {
					Map mo;
					if ((mo = (Map) m.get(name)) != null) {
						mo.put(new Integer(mo.size() + 1), value);
						// The continue moves to the next matching child, since the first entry has
						// already created the nested map.
						continue;
					}
					m.put(name, mo = new HashMap());
					mo.put(new Integer(1), value);
				}
				else {
					m.put(name, value);
				}
			}
		}
		return m;
	}

	/**
	 * Writes map entries back as child elements of node, in the order of sme's element particles.
	 * sme must have a content model, and keys absent from the map, or mapped to null, produce no
	 * element.
	 */
	public static void map2Node(SmElement sme, Map map, XiNode node) {
		SmType type = sme.getType();
		Iterator elems = type.getContentModel().getParticles();
		nextelem: while (elems.hasNext()) {
			SmParticleTerm pt = ((SmParticle) elems.next()).getTerm();
			SmElement currsme = pt instanceof SmElement ? (SmElement) pt : null;
			if (currsme == null) {
				continue;
			} // add ElementGroups?!?
			String name = currsme.getName();
			Object val = map.get(name);
			if (name == null || val == null) {
				continue;
			}
			// The new element uses the parent sme's namespace rather than the particle's own. It
			// is appended before the type check, so a complex field whose value is not a HashMap
			// leaves an empty element.
			XiNode newelem = node.appendElement(new ExpandedName(sme.getNamespace(), name));
			SmType elemtype = currsme.getType();
			SmModelGroup smg = elemtype.getContentModel();
			if (smg == null) {

				if (elemtype == XSDL.BASE64_BINARY) {
					// Binary values may arrive as raw bytes, as node2Map produces them, or as a
					// Base64 string that is decoded here.
					byte[] binval = val instanceof byte[] ? (byte[]) val : Base64Codec.decodeBase64((String) val);
					XmlTypedValue bv = new XsBase64Binary(binval);
					newelem.setTypedValue(bv);
				}
				else {
					newelem.setStringValue(val.toString());
				}
			}
			else if (val instanceof HashMap) {
				Map valmap = (Map) val;
				// A key Integer(1) marks the sequence form written by node2Map; its entries must
				// themselves be maps.
				boolean isseq = valmap.get(new Integer(1)) != null;
				if (isseq) {
					int idx = 1;
					// The loop reads entries 1, 2, 3… until one is missing, adding a sibling
					// element only while more entries remain. For {1:a,2:b}: a fills the first
					// element, size 2 ≥ 2 adds a second, b fills it, size 2 ≥ 3 fails, and entry 3
					// is missing, so the loop jumps to the next particle.
					while (true) {
						Map seqval = (Map) valmap.get(new Integer(idx++));
						if (seqval == null) {
							continue nextelem;
						}
						map2Node(currsme, seqval, newelem);
						if (valmap.size() >= idx) {
							newelem = node.appendElement(new ExpandedName(sme.getNamespace(), name));
						}
					}
				}
				else {
					map2Node(currsme, (Map) val, newelem);
				}
			}
		}
	}

	/**
	 * Selects the header and body children of the document's root element, decides whether the
	 * body is a plain string, and hands both to encode0. An XiNode body is serialized there as
	 * XML, and a string body is sent as is.
	 */
	public static TibrvMsg encode(XiNode doc, B2BActivityBase activity, int flow) throws B2BException {
		XiNode node = doc.getFirstChild();
		try {
			SmElement aec = activity.getAESchema(flow);
			SmElement hdr = activity.getHeaderClass(flow);
			SmElement bdy = activity.getBodyClass(flow);
			if (hdr == null) {
				throw new B2BException("BW-BCPLUGIN-100010");
			}
			Object obj = null;
			XiNode header = XiChild.getChild(node, B2BUtil.toEN(hdr.getNamespace(), hdr.getName()));
			XiNode body = XiChild.getChild(node, B2BUtil.toEN(hdr.getNamespace(), "body"));
			boolean simpleBody = false;
			// The body counts as simple when its class is xs:string, or when its content model has
			// exactly one particle: a string element named stringData. The first particle is cast
			// to SmElement, so a body whose first term is not an element fails here.
			if (bdy != null && bdy.getType() == XSDL.STRING) {
				simpleBody = true;
			}
			else if (bdy != null) {
				SmModelGroup smg = bdy.getType().getContentModel();
				Iterator itr = smg != null ? smg.getParticles() : null;
				SmParticle particle;
				SmElement field;
				SmType type;
				String fieldName;
				if (itr != null && itr.hasNext()) {
					particle = (SmParticle) itr.next();
					field = (SmElement) particle.getTerm();
					type = field.getType();
					fieldName = field.getName();
					if (type == XSDL.STRING && "stringData".equals(fieldName) && !itr.hasNext()) {
						simpleBody = true;
					}
				}
			}

			// skip any comments
			XiNode n = body == null ? null : body.getFirstChild();
			// Leading comments are skipped, but the loop stops at the last sibling even if it is a
			// comment. A body holding only a comment therefore yields that comment node as the
			// payload.
			while (n != null && (n.getNodeKind() == XmlNodeKind.COMMENT && n.hasNextSibling())) {
				n = n.getNextSibling();
			}
			body = n;
			obj = body;
			// if simple string body, extract string and provide it
			if (body != null && simpleBody) {
				// For a simple body the whole text content of the first non-comment child is used,
				// not its markup.
				obj = body.getStringValue();
			}
			return encode0(header, obj, activity.getPayloadTag(flow), hdr.getNamespace(), aec, activity.getAEPaths());

		}
		catch (B2BException bex) {
			throw bex;
		}
		catch (Exception ex) {
			throw new B2BException("BW-BCPLUGIN-100702", ex);
		}
	}

	/*
	 * Builds the outer AE message: format, type, version, prefix list and the
	 * data message made from the header and the payload.
	 */
	private static TibrvMsg encode0(XiNode header, Object body, String plTag, String uri, SmElement top, String[] aePaths) throws B2BException {
		// Wraps the data message in the outer message. Fields are added in this order: ^pfmt^,
		// ^type^, ^ver^, ^prefixList^, then ^data^ built by makeRvmsg from the header. The payload
		// string travels inside ^data^ under the payload tag.
		try {
			TibrvMsg ms0 = new TibrvMsg();
			try {
				// All messages in this class set UTF-8 as the string encoding, and a failure here
				// is only printed before building continues.
				ms0.setStringEncoding("UTF-8");
			}
			catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			TibrvMsg ms1 = null;
			StringWriter sw = new StringWriter();
			String payload = null;

			if (body instanceof XiNode) {
				B2BSerializerHelper xp10helper = new B2BSerializerHelper(sw, null);
				try {
					((XiNode) body).serialize(xp10helper);
				}
				catch (SAXException e) {
				}
				payload = sw.toString();
			}
			else if (body != null) {
				payload = body.toString();
			}
			ms0.add("^pfmt^", new Short((short) 10));
			ms0.add("^type^", new Short((short) 1));
			ms0.add("^ver^", new Short((short) 30));
			ms0.add("^prefixList^", makePrefixList(aePaths));
			ms1 = makeRvmsg(header, payload, plTag, uri, top, aePaths);
			ms0.add("^data^", ms1);
			return ms0;
		}
		catch (TibrvException se) {
			throw new B2BException("BW-BCPLUGIN-100602", se);
		}
	}

	/*
	 * Make the prefixlist
	 */
	private static TibrvMsg makePrefixList(String[] aePaths) throws B2BException {
		// Builds the prefix table that ^idx^ values refer to. "default" and the final entry both
		// name the scalar AE path, and project paths are numbered from 1. For example, aePaths
		// {"/p/a","/p/b"} gives 1=/p/a, 2=/p/b, 3=scalar, and null aePaths gives just 1=scalar.
		try {
			TibrvMsg msg = new TibrvMsg();
			try {
				msg.setStringEncoding("UTF-8");
			}
			catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			int i = 0;
			msg.add("default", "/tibco/public/scalar/ae");
			for (i = 0; aePaths != null && i < aePaths.length; i++) {
				msg.add(String.valueOf(i + 1), aePaths[i]);
			}
			// add ae scalar path after all project ae path
			msg.add(String.valueOf(i + 1), "/tibco/public/scalar/ae");
			return msg;
		}
		catch (TibrvException se) {
			throw new B2BException("BW-BCPLUGIN-100602", se);
		}
	}

	/*
	 * Make the rvmsg
	 */
	private static TibrvMsg makeRvmsg(XiNode root, Object pl, String plTag, String uri, SmElement top, String []aePaths) throws B2BException {
		// Builds one AE data message for schema element top from the XML under root. It returns
		// null when top has no content model or root is null, so callers can skip absent optional
		// groups.
		SmModelGroup smg = top!=null? top.getType().getContentModel() : null;
		if (smg == null || root==null) {
			return null;
		}

		// analyze the type and name
		StringBuffer aep = new StringBuffer();
		StringBuffer aen = new StringBuffer();
		
		// Throws B2BException if neither top nor its type carries both an AE path and class name.
		analyzeSmElement(top, aep, aen);

		try {
			TibrvMsg ms0 = new TibrvMsg();
			try {
				ms0.setStringEncoding("UTF-8");
			}
			catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Iterator itr0;
			SmParticle particle;
			SmParticleTerm spt;
			SmElement sme = null;
			// The path and name are copied to strings here because the same buffers are reused
			// below when child elements are analyzed.
			String path = aep.toString();
			String name = aen.toString();
			String val;
			String key;
			SmType smt;
			SmModelGroup grp;
			TibrvMsg ms1;

			ms0.add("^class^", name);
			// The index is top's 1-based position in aePaths, which matches its key in the prefix
			// list; a path not found there throws.
			ms0.add("^idx^", new Integer(identAePath(aePaths,path)));

			itr0 = smg.getParticles();
			while (itr0.hasNext()) {
				// get the value
				particle = (SmParticle) itr0.next();
				spt = particle.getTerm();
				if (spt instanceof SmElement) {
					sme = (SmElement) spt;
				}
				else if (spt instanceof SmWildcard) {
					// take the first node out
					XiNode elemroot = root.getFirstChild();
					// A wildcard particle ends the walk: the fields already added stay, the XML
					// below root is copied by encodeWild, and later particles are ignored. An
					// empty root returns null, discarding this message.
					return elemroot == null ? null : encodeWild(ms0, elemroot);
				}
				// name the tibrvmsg field
				key = sme.getName();
				smt = sme.getType();
				grp = smt.getContentModel();
				ms1 = null;

				if (grp != null) {
					// Sequence elements are gathered from all of root's children with that name;
					// other complex elements recurse into the single matching child, and a missing
					// child yields null and no field.
					if (analyzeSmElement(sme, aep, aen)) {
						// this complex element is a sequence type
						// analyze and make message list
						ms1 = makeRvmsgSeq(root, uri, sme, aep.toString(), aen.toString(), aePaths);
					}
					else {
						ms1 = makeRvmsg(XiChild.getChild(root, B2BUtil.toEN(uri, key)), null, null, uri, sme, aePaths);
					}
				}
				else if (key.equals(plTag)) {
					// The payload field is filled from the separately serialized body, not from
					// the header XML.
					if (pl != null) {
						ms0.add(key, pl);
					}
				}
				else {
					// A missing child gives null and no field, and a simple type not listed below
					// is dropped. Numeric text is parsed with the wrapper constructors, so bad
					// input throws NumberFormatException, which encode wraps as 100702.
					val = XiChild.getString(root, B2BUtil.toEN(uri, key));
					if (val != null) {
						if (smt == XSDL.STRING) {
							ms0.add(key, val);
						}
						else if (smt == XSDL.INT || smt == XSDL.INTEGER) {
							ms0.add(key, new Integer(val));
						}
						else if (smt == XSDL.LONG) {
							ms0.add(key, new Long(val));
						}
						else if (smt == XSDL.DOUBLE) {
							ms0.add(key, new Double(val));
						}
						else if (smt == XSDL.BOOLEAN) {
							ms0.add(key, new Boolean(val));
						}
						else if (smt == XSDL.BASE64_BINARY) {
							TibrvMsg bin = new TibrvMsg();
							try {
								bin.setStringEncoding("UTF-8");
							}
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Binary values become a nested "binary" message whose index is
							// aePaths.length+1, the scalar entry of the prefix list. With two
							// project paths the index is 3.
							int idx = aePaths != null? aePaths.length : 0;
							bin.add("^class^", "binary");
							bin.add("^idx^", new Integer(idx+1));
							bin.add("^value^", Base64.decode(val));
							ms0.add(key, bin);
						}
					}
				}
				if (ms1 != null)
					ms0.add(key, ms1);
			}
			return ms0;
		}
		catch (TibrvException se) {
			throw new B2BException("BW-BCPLUGIN-100602", se);
		}

	}

	/**
	 * If hit MetaWildcard: only add ELEMENTs and TEXTs ignore other types;
	 * 
	 */
	protected static TibrvMsg encodeWild(TibrvMsg msg, XiNode data) {
		// Copies arbitrary XML into msg. A text node becomes an unnamed string field, an element
		// with no children or with text as its first child becomes a named field holding its
		// serialized atomic value, and other elements become nested messages filled recursively.
		try {
			XiNode node = data;
			// skip anything that is neither an element nor text
			while (node != null && !(node.getNodeKind() == XmlNodeKind.ELEMENT || node.getNodeKind() == XmlNodeKind.TEXT)) {
				node = node.getNextSibling();
			}
			while (node != null) {
				XiNode cn = node.getFirstChild();
				if (node.getNodeKind() == XmlNodeKind.TEXT) {
					msg.add(null, node.getStringValue());
				}
				else if (cn == null) {
					msg.add(node.getName().getLocalName(), node.getAtomicValue().getSerializedForm(null));
				}
				else if (cn.getNodeKind() == XmlNodeKind.TEXT) {
					msg.add(node.getName().getLocalName(), node.getAtomicValue().getSerializedForm(null));
				}
				else {

					TibrvMsg child = new TibrvMsg();
					try {
						child.setStringEncoding("UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					msg.add(node.getName().getLocalName(), child);
					encodeWild(child, node.getFirstChild());
				}
				node = node.getNextSibling();
			}
			return msg;

		}
		catch (Exception ex) {
			// Failures are rethrown unchecked because this method declares no exceptions.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Decode the incoming JMS message into the AE schema.
	 * 
	 */
	public static XiNode xmlDecode(Object source, Message msg, SmElement aeHdr, SmElement root, SmElement header, SmElement body, B2BaeInfo aeinfo) throws B2BException {

		// Holds the caught failure so the finally block can pass it to the tracer; it stays null
		// on success.
		Throwable err = null;
		try {
			// first, create our XiNode
			ObjectMessage jms = (ObjectMessage) msg;
			// get payload as an object, then cast it to a map
			HashMap aemsg = (HashMap) jms.getObject();
			// All built elements use the AE header's namespace, and the header element is named
			// after the header schema element, not the AE schema.
			String ns = aeHdr.getNamespace();
			Document doc = (Document) mFactory.createDocument();
			// get header tag
			XiNode jmsroot = mFactory.createElement(new ExpandedName(ns, header.getName()));

			// This is where the map of stuff gets a schema and turned into XML.
			// and it is the header XML. -- e.g. MessageId and correlationIds, etc.
			map2Node(aeinfo.getAeSchema(), aemsg, jmsroot);

			// eventroot receives the header first and then, only when a payload exists, the body
			// element.
			XiNode eventroot = mFactory.createElement(new ExpandedName(ns, root.getName()));

			// this is the actual application message's rootTag of the schema.
			XiNode eventbody = body == null ? null : mFactory.createElement(new ExpandedName(ns, body.getName()));

			String payfld = aeinfo.getPayloadFld();
			// this is the application message payload (body)
			XiNode payload = XiChild.getChild(jmsroot, new ExpandedName(ns, payfld));

			eventroot.appendChild(jmsroot);
			// Only a present, non-empty payload field produces a body, and body must then be
			// non-null because eventbody is appended to unconditionally.
			if (payload != null && payfld != null && !payfld.equals("")) {
				// process application message.
				if (aeinfo.hasBodySchema() && (!(source instanceof B2BEventSource) || ((B2BEventSource) source).isParsed()) && (!(source instanceof B2BActivityBase) || ((B2BActivityBase) source).isParsed())) {
					// The payload is detached from the header so it appears only in the body.
					String pv = jmsroot.removeChild(payload).getStringValue();
					pv = getEncodedString(pv);
					pv = B2BUtil.removeDocType(pv);
					XiNode bodynode = null;
					// If xml parser failed for some reason
					// then use whatever you can.
					try {
						bodynode = XiParserFactory.newInstance().parse(new InputSource(new StringReader(pv)));
					}
					catch (Exception e) {
						// On a parse failure the raw text is wrapped in a document so the caller
						// still receives the content.
						bodynode = new Document("ErrorDoc");
						bodynode.appendText(pv);
					}
					eventbody.appendChild(XiFragment.cutFragment(bodynode));
				}
				else {
					XiNode strdata = mFactory.createElement(new ExpandedName(ns, "stringData"));
					// In string mode the payload's content moves into a stringData element, and
					// the original field element is discarded.
					payload = (Element) (jmsroot.removeChild(payload));
					XiElement.moveContent(payload, strdata);
					eventbody.appendChild(strdata);
				}
				eventroot.appendChild(eventbody);
			}

			doc.appendChild(eventroot);

			return doc;
		}
		catch (JMSException jmse) {
			err = jmse;
			// A JMS failure keeps its own message text; every other failure, including a message
			// that is not an ObjectMessage holding a HashMap, is reported as 100604.
			throw new B2BException("Invalid inbound JMS Message payload: " + jmse.getMessage(), jmse);
		}
		catch (Exception e) {
			err = e;
			throw new B2BException("BW-BCPLUGIN-100604", e);
		}
		finally {
			// Always log any *unexpected* errors.
			sTrace.error(err);
		}
	}

	/**
	 * converts the string contents using the XML encoding tag specified in the
	 * document like <?xml version="1.0" encoding="ascii"?> for parsing
	 * 
	 * @param str
	 *            - the string to convert
	 * @return the converted string
	 * @throws B2BException
	 */

	protected static String getEncodedString(String str) throws B2BException {
		try {
			// The bytes use the platform default charset; only the encoding declared in the prolog
			// matters here.
			XMLStreamReader sr = new XMLStreamReader(new ByteArrayInputStream(str.getBytes()));
			String enc = sr.getEncoding();
			// For any declared encoding other than UTF-8, the text is round-tripped through that
			// charset. Characters it cannot represent are replaced by String.getBytes with the
			// charset's replacement.
			if ("UTF-8".equals(enc))
				return str;
			else
				return new String(str.getBytes(enc), enc);
		}
		catch (Exception ex) {
			throw new B2BException("Error during decoding string data", ex);
		}
	}

	/**
	 * Decodes the TIB/RV message into the target XiNode. Reverse of the encoding
	 * 
	 */
	public static XiNode decode(Object source, MTree tree, SmElement aeHdr, SmElement root, SmElement header, SmElement body, String bodyTag) throws B2BException {

		// Builds Document → root element (bound to prefix ns0) → header element from decode0 →
		// optional body element, reading field values from the MTree.
		String nsp1 = root.getNamespace();
		XiFactory fact = XiFactoryFactory.newInstance();
		XiNode ret0 = fact.createDocument();
		String tag = root.getName();
		XiNode ret1 = fact.createElement(B2BUtil.toEN(nsp1, tag));
		String plTag = ""; // no payload field by default
		ret1.setNamespace(fact.createNamespace("ns0", nsp1));
		ret0.appendChild(ret1);
		XiNode ret2 = null;
		XiNode ret3 = null;
		// Uses the nested ^data^ tree when present; otherwise the given tree is treated as the
		// data message itself.
		Object obj = tree.getValue("^data^");
		if (obj instanceof MTree) {
			tree = (MTree) obj;
		}
		B2BParam ae = null;
		B2BaeInfo ai = null;
		if (source instanceof B2BActivityBase) {
			B2BActivityBase ac = (B2BActivityBase) source;
			// The payload field name comes from flow 2's parameters; any other source type, or
			// missing info, leaves it empty so no header field is skipped.
			ae = ac.getParam(2);
		}
		else if (source instanceof B2BEventSource) {
			B2BEventSource es = (B2BEventSource) source;
			ae = es.getParam(2);
		}
		ai = ae == null ? null : ae.info();
		plTag = ai == null ? "" : ai.getPayloadFld();
		ret2 = decode0(fact, plTag, tree, header.getName(), aeHdr, nsp1);
		if (ret2 != null) {
			ret1.appendChild(ret2);
		}
		// If one must decode the body, one must do so.
		if (body != null) {
			boolean simpleBody = false;
			// Uses the same simple-body test as encode: xs:string, or a single string particle
			// named stringData.
			if (body.getType() == XSDL.STRING) {
				simpleBody = true;
			}
			else {
				SmModelGroup smg = body.getType().getContentModel();
				Iterator itr = smg != null ? smg.getParticles() : null;
				if (itr != null && itr.hasNext()) {
					SmParticle particle;
					SmElement field;
					SmType type;
					String fieldName;
					particle = (SmParticle) itr.next();
					field = (SmElement) particle.getTerm();
					type = field.getType();
					fieldName = field.getName();
					if (type == XSDL.STRING && "stringData".equals(fieldName) && !itr.hasNext()) {
						simpleBody = true;
					}
				}
			}
			if (simpleBody) {
				// The simple form appends body/stringData only when the body field holds a String;
				// the other form parses that string as XML.
				decodeBody(fact, ret1, tree, bodyTag, nsp1);
			}
			else if ((ret3 = decodeBody(fact, tree, bodyTag, nsp1)) != null) {
				ret1.appendChild(ret3);
			}
		}
		return ret0;
	}

	/*******************************************************************************************************************************************
	 * decode
	 * 
	 * Do not create "body" tag
	 ******************************************************************************************************************************************/
	protected static XiNode decode0(XiFactory factory, String plTag, MTree tree, String compName, SmElement component, String uri) throws B2BException {
		Iterator itr;
		SmParticle particle;
		SmElement field;
		SmType type;
		String fieldName;
		Object obj;
		XiNode ret;
		SmModelGroup grp;
		// Builds an element named compName (or component's own name when compName is null) and
		// fills it from the tree in schema particle order. Each particle is cast to SmElement, and
		// the payload field is skipped.
		SmModelGroup smg = component.getType().getContentModel();
		String tag = compName == null ? component.getName() : compName;
		ret = factory.createElement(B2BUtil.toEN(uri, tag));
		if (smg != null) {
			itr = smg.getParticles();
			while (itr.hasNext()) {
				particle = (SmParticle) itr.next();
				field = (SmElement) particle.getTerm();
				type = field.getType();
				fieldName = field.getName();
				grp = type.getContentModel();
				MTree mte;
				// These buffers are fresh for each particle and are used here only to read the
				// sequence flag.
				StringBuffer aep = new StringBuffer();
				StringBuffer aen = new StringBuffer();

				// the payload field is not decoded here
				if (fieldName.equals(plTag))
					continue;
				if (grp != null) {
					// complex type
					mte = (MTree) tree.getValue(fieldName);

					if (mte != null) {
						// Sequence fields decode each nested item tree into a repeated element. A
						// non-sequence complex field recurses with a null name, so the field's own
						// schema name is used.
						if (analyzeSmElement(field, aep, aen)) {
							// this complex element is a sequence type
							// analyze and make message list
							XiNode[] elms = decodeSeq(factory, mte, field, uri);
							if (B2BUtil.hsi(elms)) {
								for (int i = 0; i < elms.length; i++)
									ret.appendChild(elms[i]);
							}
						}
						else {
							ret.appendChild(decode0(factory, plTag, mte, null, field, uri));
						}
					}
				}
				else if ((obj = tree.getValue(fieldName)) != null) {
					// A nested tree for a simple field is decoded only for base64Binary, from its
					// ^value^ entry; nested trees for other simple types are dropped.
					if (obj instanceof MTree) {
						if (XSDL.BASE64_BINARY == type) {
							MTree bin = (MTree) obj;
							if ((obj = bin.getValue("^value^")) instanceof byte[]) {
								XiChild.appendBytes(ret, B2BUtil.toEN(uri, fieldName), (byte[]) obj);
							}
							else if (obj instanceof String) {
								// A string ^value^ is stored as its default-charset bytes, not
								// Base64-decoded.
								XiChild.appendBytes(ret, B2BUtil.toEN(uri, fieldName), obj.toString().getBytes());
							}
						}
					}
					else {
						ret.appendElement(B2BUtil.toEN(uri, fieldName), obj.toString());
					}
				}
			}
			return ret;

		}
		return ret;
	}

	/**
	 * Appends body/stringData to ret0 when the body field is a String and otherwise does nothing;
	 * it never parses the text.
	 */
	protected static void decodeBody(XiFactory factory, XiNode ret0, MTree tree, String bodyTag, String uri) {
		Object obj = tree.getValue(bodyTag);
		XiNode ret1;
		if (obj instanceof String) {
			ret1 = factory.createElement(B2BUtil.toEN(uri, "body"));
			XiChild.appendString(ret1, B2BUtil.toEN(uri, "stringData"), obj.toString());
			ret0.appendChild(ret1);
		}
	}

	/**
	 * Parses the body field's string into a new body element, returning null when the field is
	 * absent or not a String so that decode appends nothing.
	 */
	protected static XiNode decodeBody(XiFactory factory, MTree tree, String bodyTag, String uri) throws B2BException {
		XiNode ret1;
		XiNode ret0 = null;
		Object obj = tree.getValue(bodyTag);
		try {
			if (obj instanceof String) {
				ret0 = factory.createElement(B2BUtil.toEN(uri, "body"));
				String xml = B2BUtil.removeDocType(obj.toString());
				try {
					ret1 = XiParserFactory.newInstance().parse(new InputSource(new StringReader(xml)));
				}
				catch (Exception e) {
					ret1 = new Document("ErrorDoc");
					ret1.appendText(xml);
				}
				// Cutting the root node's fragment moves the parsed content, or the raw text of
				// the error document, under the body element.
				ret1 = XiFragment.cutFragment(ret1.getRootNode());
				ret0.appendChild(ret1);
			}
			return ret0;
		}
		catch (Exception e) {
			sTrace.error(e);
			throw new B2BException("BW-BCPLUGIN-100702", e);
		}
	}

	/*
	 * Reads the AE path and class name from the meta foreign attributes of
	 * an element or type; returns whether it is marked as a sequence.
	 */
	private static boolean deduceAEClassAndPath(Object top, StringBuffer path, StringBuffer name) {
		// Clears both buffers, then appends every matching meta foreign attribute, so repeated
		// matches concatenate. An object that is neither an element nor a type leaves them empty
		// and returns false.
		Iterator itr0 = null;
		String[] itms0 = new String[] { "aeDir", "declAEDir" };
		String[] itms1 = new String[] { "aeLocal", "declAEType" };
		boolean seq = false;
		// Make sure both empty
		path.setLength(0);
		name.setLength(0);
		if(top instanceof SmElement)
			itr0 = ((SmElement) top).getMetaForeignAttributes();
		else if(top instanceof SmType)
			itr0 = ((SmType) top).getMetaForeignAttributes();
		while (itr0 != null && itr0.hasNext()) {
			SmMetaForeignAttribute mea = (SmMetaForeignAttribute) itr0.next();
			if (B2BUtil.matches(mea.getName(), itms0)) {
				path.append(mea.getValue());
			}
			else if (B2BUtil.matches(mea.getName(), itms1)) {
				name.append(mea.getValue());
			}
			else if ("sequenceGN".equals(mea.getName()) && "true".equals(mea.getValue())) {
				seq = true;
			}
		}
		return seq;
	}

	/**
	 * Returns the value of the named meta foreign attribute of the schema's
	 * type, "" when it is absent and null when there is no schema.
	 */
	public static String deduceSpecAeParam(SmElement sch, String param) {
		if (sch == null)
			return null;
		// The first attribute with a matching name wins; sch must have a type.
		Iterator it = sch.getType().getMetaForeignAttributes();
		SmMetaForeignAttribute att;
		while (it.hasNext()) {
			att = (SmMetaForeignAttribute) it.next();
			if (att != null && att.getName().equals(param))
				return att.getValue();
		}
		return "";
	}

	/**
	 * Finds the AE path and class name of a complex element, first on the
	 * element and then on its type.
	 * 
	 * @param top
	 * @return whether the element is a sequence
	 * @throws B2BException when no AE class or path is found
	 */
	private static boolean analyzeSmElement(SmElement top, StringBuffer aePath, StringBuffer aeName) throws B2BException {
		// A null element, or one without a content model, leaves both buffers empty and returns
		// false without checking anything.
		SmModelGroup smg = top != null? top.getType().getContentModel() : null;
		boolean seq = false;
		aePath.setLength(0);
		aeName.setLength(0);
		if (smg != null && top!=null) {
			seq = deduceAEClassAndPath(top, aePath, aeName);
			// check any null value
			if(aePath.length()==0 || aeName.length()==0) {
				// If the element lacks either value, both are re-read from its type, because
				// deduceAEClassAndPath clears the buffers. A path set only on the element is then
				// discarded, and the sequence flag comes from the type.
				seq = deduceAEClassAndPath(top.getType(), aePath, aeName);
			}
			// check the class and path existence
			if(aePath.length()==0 || aeName.length()==0) {
				throw new B2BException("BW-BCPLUGIN-100007");
			}
		}
		return seq;
	}

	/**
	 * get the index of the ae path
	 * 
	 * @param aePaths
	 * @param path
	 * @return the index of this aepath
	 * @throws B2BException
	 */
	private static int identAePath(String[] aePaths, String path) throws B2BException {
		// Returns the 1-based position of the first equal entry, matching makePrefixList's keys.
		// For example, {"/a","/b"} with "/b" gives 2. path must be non-null.
		int pos = -1;
		// looking for the index of the path
		for (int i = 0; aePaths != null && i < aePaths.length; i++) {
			if (path.equals(aePaths[i])) {
				pos = i + 1;
				break;
			}
		}
		// When no entry matches, the known paths and the requested one are printed before the
		// exception is thrown.
		if (pos < 0) {
			System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			if(aePaths!=null) {
				for (int i = 0; i < aePaths.length; i++) {
					System.out.println("aepath="+aePaths[i]);
				}
			}
			else {
				System.out.println("AEPATHS == null!!!!!!");
			}
			System.out.println("path="+path);
			System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
			throw new B2BException("BW-BCPLUGIN-100102");
		}
		return pos;
	}

	/**
	 * analyze sequence type and make message list
	 * 
	 * @param aePaths
	 */
	private static TibrvMsg makeRvmsgSeq(XiNode root, String uri, SmElement top, String aePath, String aeName, String []aePaths) throws B2BException {
		// Collects every child of root whose local name equals top's name, ignoring namespace,
		// into a list message with items keyed "^1^", "^2^"…. It returns null when no child
		// matches, so makeRvmsg adds no field.
		SmType smt = top.getType();
		SmModelGroup smg = smt.getContentModel();
		StringBuffer aep = new StringBuffer();
		StringBuffer aen = new StringBuffer();
		TibrvMsg mss = null;
		int pos = 0;
		try {
			Iterator itr0 = root.getChildren();
			Iterator itr1;
			SmParticle particle;
			SmElement field;
			SmType type;
			String fieldName;
			String val;
			Object obj;
			XiNode itm;
			TibrvMsg msa;
			TibrvMsg msc;
			TibrvMsg bin;
			XiNode complexElementRoot;
			SmElement complexElementTop;
			//fetch the items that match the sequence type
			while (smg != null && itr0 != null && itr0.hasNext()) {
				if (!((obj = itr0.next()) instanceof XiNode)) {
					continue;
				}
				itm = (XiNode) obj;
				if (itm.getName() == null || !top.getName().equals(itm.getName().getLocalName())) {
					continue;
				}
				// The list header is created lazily on the first match, using the path and class
				// found for the element by makeRvmsg.
				if (mss == null) {
					mss = new TibrvMsg();
					try {
						mss.setStringEncoding("UTF-8");
					}
					catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					// add class
					mss.add("^class^", aeName);
					// add idx
					mss.add("^idx^", identAePath(aePaths, aePath));
				}
				// get names for each sequence
				deduceAEClassAndPath(smt, aep, aen);
				msa = new TibrvMsg();
				try {
					msa.setStringEncoding("UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				msa.add("^class^", aen.toString());
				msa.add("^idx^", identAePath(aePaths, aep.toString()));

				// add sequences
				itr1 = smg.getParticles();
				while (itr1 != null && itr1.hasNext()) {
					particle = (SmParticle) itr1.next();
					field = (SmElement) particle.getTerm();
					type = field.getType();
					fieldName = field.getName();
					if (type.getContentModel() != null) {
						// A complex field encodes the item's matching child, and a missing child
						// returns null so no field is added.
						complexElementRoot = XiChild.getChild(itm, B2BUtil.toEN(uri, fieldName));
						complexElementTop = field;
						msc = makeRvmsg(complexElementRoot, null, null, uri, complexElementTop, aePaths);
						if (msc != null) {
							msa.add(fieldName, msc);
						}
						continue;
					}
					// handle xml simple type
					if (B2BUtil.hsl(val = XiChild.getString(itm, B2BUtil.toEN(uri, fieldName)))) {
						if (type == XSDL.STRING) {
							msa.add(fieldName, val);
						}
						else if (type == XSDL.INT || type == XSDL.INTEGER) {
							msa.add(fieldName, new Integer(val));
						}
						else if (type == XSDL.LONG) {
							msa.add(fieldName, new Long(val));
						}
						else if (type == XSDL.DOUBLE) {
							msa.add(fieldName, new Double(val));
						}
						else if (type == XSDL.BASE64_BINARY) {
							bin = new TibrvMsg();
							try {
								bin.setStringEncoding("UTF-8");
							}
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Binary fields point at aePaths.length+1, the scalar entry of the
							// prefix list, the same as in makeRvmsg.
							int idx = aePaths != null? aePaths.length : 0;
							bin.add("^class^", "binary");
							bin.add("^idx^", new Integer(idx+1));
							bin.add("^value^", Base64.decode(val));
							msa.add(fieldName, bin);
						}
						else if (type == XSDL.BOOLEAN) {
							msa.add(fieldName, new Boolean(val));
						}
					}
				}

				// pos counts items in document order from 1, so the first matching child becomes
				// "^1^".
				pos++;
				// add the sequence item into the messagelist

				mss.add("^" + pos + "^", msa);
			}
			return mss;
		}

		catch (B2BException bex) {
			throw bex;
		}
		catch (TibrvException se) {
			throw new B2BException("BW-BCPLUGIN-100602", se);
		}
		catch (Exception ex) {
			throw new B2BException("BW-BCPLUGIN-100702", ex);
		}
	}

	/**
	 * Decodes every MTree entry of the list tree in enumeration order into one element each and
	 * skips non-tree entries. It returns null rather than an empty array when nothing is decoded.
	 */
	private static XiNode[] decodeSeq(XiFactory factory, MTree tree, SmElement top, String uri) throws B2BException {

		Enumeration en;
		Object obj;
		Vector v0 = new Vector();
		Vector v1 = new Vector();
		en = tree.getNodes();
		while (en.hasMoreElements()) {
			if ((obj = en.nextElement()) instanceof MTree) {
				v0.add(obj);
			}
		}
		MTree tbe;
		for (int i = 0; i < v0.size(); i++) {
			tbe = (MTree) v0.get(i);
			v1.add(decodeSeq0(factory, tbe, top, uri));
		}
		return v1.size() == 0 ? null : (XiNode[]) v1.toArray(new XiNode[0]);
	}

	/**
	 * Decodes one sequence item into an element named after top.
	 * 
	 * @param tree
	 * @param top
	 * @return the decoded element
	 */
	private static XiNode decodeSeq0(XiFactory factory, MTree tree, SmElement top, String uri) throws B2BException {
		// Builds one element named top from an item tree. It relies on top having a content model,
		// which holds because decode0 calls it only for elements analyzeSmElement reports as
		// sequences.
		Iterator itr0;
		SmParticle particle;
		SmElement field;
		SmType type;
		String fieldName;
		Object obj;
		SmType smt = top.getType();
		SmModelGroup smg = smt.getContentModel();
		itr0 = smg.getParticles();
		XiNode ret = factory.createElement(B2BUtil.toEN(uri, top.getName()));
		while (itr0 != null && itr0.hasNext()) {
			particle = (SmParticle) itr0.next();
			field = (SmElement) particle.getTerm();
			type = field.getType();
			fieldName = field.getName();
			if ((obj = tree.getValue(fieldName)) == null) {
				continue;
			}
			else if (obj instanceof MTree) {
				// A nested tree is decoded by decode0 with an empty payload tag, so no field is
				// skipped; only base64Binary fields read the raw ^value^ entry instead.
				if (XSDL.BASE64_BINARY != type) {
					ret.appendChild(decode0(factory, "", (MTree) obj, fieldName, field, uri));
				}
				else {
					MTree bin = (MTree) obj;
					if ((obj = bin.getValue("^value^")) instanceof byte[]) {
						XiChild.appendBytes(ret, B2BUtil.toEN(uri, fieldName), (byte[]) obj);
					}
					else if (obj instanceof String) {
						XiChild.appendBytes(ret, B2BUtil.toEN(uri, fieldName), obj.toString().getBytes());
					}
				}
			}
			else {
				// Scalar values are written as strings with toString, so numbers and booleans lose
				// their wire type.
				XiChild.appendString(ret, B2BUtil.toEN(uri, fieldName), obj.toString());
			}
		}
		return ret;
	}

}
