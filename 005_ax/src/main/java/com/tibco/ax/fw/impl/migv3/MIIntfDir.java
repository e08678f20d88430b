/*
 * Mirrors the nested dir elements of a protocol grammar's interfaces as interface dirs, using a
 * shared stack whose top is the dir currently open. Each instance finds or adds its dir under the
 * current top and pushes it, so nested MIIntfDir and MIIntfInfo handlers work beneath it. The dir
 * is popped when its end tag arrives, after realize copies the gathered _DIR_PROPS_NODE_
 * description and properties onto it.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;
import java.util.Stack;

public class MIIntfDir extends MISaxBase {
	
	public MIIntfDir(String id, XmlHandlerBase backToHandler, Stack dirs, IProtocolGrammar g) {
		super(backToHandler);
		m_dirs = dirs;
		m_g = g;
		m_skip = false;
		// For the RosettaNet grammar, dirs whose name is one character long, Custom or PIP get no
		// dir of their own; their children go under the current top of the stack.
		if ("RosettaNet".equals(g.getName())) {
			if (id.length() == 1 || "Custom".equals(id)|| "PIP".equals(id))
				m_skip = true;
		}
		
		if (m_skip == false) {
			IInterfaceDir top = (IInterfaceDir) m_dirs.peek();
			// An existing dir with this name is reused, so migrating the same tree twice does not
			// add a duplicate.
			if ((m_dir = top.getDirByName(id)) == null)
				m_dir = top.addDir(id);
			MIWriteToReport.printHeading0ln(id);
			m_dirs.push(m_dir);
		}
	}
	
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("dir".equals(ln)) {
			new MIIntfDir(id, this , m_dirs, m_g);
		} else if ("object".equals(ln)) {
			// Only the ebXML grammar gets a grammar-aware props node; every other object becomes
			// an MIIntfInfo under the current dir.
			if ("_DIR_PROPS_NODE_".equals(id)) {
				if ("ebXML".equals(m_g.getName()))
					m_props = new MIDirPropsNode(this,m_g);
				else
					m_props = new MIDirPropsNode(this);
			} else {
				new MIIntfInfo(id, this, m_dirs, m_g);
			}
		}
	}

	protected void endXmle(String ln, String data) {
		if ("dir".equals(ln)) {
			// A skipped dir pushed nothing, so it neither pops nor realizes; this keeps the shared
			// stack balanced.
			if (m_skip == false) {
				realize();
				m_dirs.pop();
			}
			reset_dir(ln);
		}
	}
	
	private void realize() {
		// Without a _DIR_PROPS_NODE_ child the dir keeps its current description and properties.
		if (m_props == null)
			return;
		
		String s = (String) m_props.props().remove("descr");
		Map dps = m_dir.getProperties();
		if (s != null) {
			// The description is cut to its first 255 characters; a 300-character text keeps
			// characters 0 to 254.
			if (s.length() > 255)
				s = s.substring(0,255);
			m_dir.setDescription(s);
		}
		// For ebXML, agencyID and lblVersionSchema are stored under new names and id and
		// specElementName are dropped. If a specLocation ref is present, the value of the business
		// document name ref moves to the schema definition reference key. A missing agencyID or
		// lblVersionSchema is put back as null.
		if ("ebXML".equals(m_g.getName())) {
			Map props = m_props.props();
			Map refs = m_props.refs();
			String agid = (String) props.remove("agencyID");
			props.remove("id");
			props.remove("specElementName");
			String vschema = (String) props.remove("lblVersionSchema");
			if (refs.containsKey("specLocation")) {
				String speclocation = (String) refs.remove("Document%2EbusinessDocumentName");
				refs.put("Document%2EschemaDefinitionReference", speclocation);
			}
			props.put("businessProcessAgencyID", agid);
			props.put("versionSchema", vschema);
		}
		
		// The props and refs, changed as above, go into the property map taken from the dir at the
		// start of realize.
		maybeSetProps(m_props.props(), dps);
		maybeSetRefs(m_props.refs(),dps);
	}
	
	private IInterfaceDir m_dir;
	
	private MIDirPropsNode m_props;
	private IProtocolGrammar m_g;
	private Stack m_dirs;
	private boolean m_skip;
}
