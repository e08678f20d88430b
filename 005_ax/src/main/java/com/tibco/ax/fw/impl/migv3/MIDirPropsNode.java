/*
 * Gathers the properties of one node: string elements go into props() and ref elements into
 * refs(), both keyed by name with their value. An optional protocol grammar changes only how refs
 * are handled, and every end tag goes to reset_object.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Class Name: MIDirPropsNode
 */
public class MIDirPropsNode extends MISaxBase{

    public MIDirPropsNode (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    /**
     * pg is read in startXmle only for its name; with the one-argument constructor it stays null.
     */
    public MIDirPropsNode (XmlHandlerBase backToHandler, IProtocolGrammar pg) {
        super(backToHandler);
        m_g = pg;
    }



    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        String value = (String)atts.get("value");

        String enabledProtocol = (m_g != null) ? m_g.getName() : null;

        if ("string".equals(ln)){
            m_props.put(id, value);
        }
        else if ("ref".equals(ln)){
            if (enabledProtocol != null) {
                // For a grammar named ebXML, a specLocation ref is stored under
                // schemaDefinitionReference instead of its own name.
                if ("ebXML".equals(enabledProtocol)) {
                    if ("specLocation".equals(id)) {
                        m_refs.put("schemaDefinitionReference", value);
                    }
                    else {
                        m_refs.put(id, value);
                    }
                }
                else {//only ebXML is treated specially
                    m_refs.put(id, value);

                }
            }
            else {//no grammar, so treat like normal direct properties
                    m_refs.put(id, value);
            }
        }

    }

    protected void endXmle (String ln, String data) {
        reset_object(ln);
    }

    /**
     * Both accessors return the live maps, so callers see, and may change, what parsing has
     * collected.
     */
    public Map props () {
        return m_props;
    }

    public Map refs () {
        return m_refs;
    }

    private Map m_props = new HashMap ();
    private Map m_refs = new HashMap ();

    private IProtocolGrammar m_g = null;

}
