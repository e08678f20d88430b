/*
 * For each object element, marks a grammar by the object's name. Only if gm() then returns
 * non-null does it start an MIProtocolGrammar for that object; every end tag goes to reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MIGrammar
 */
public class MIGrammar extends MISaxBase{

    public MIGrammar (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");

        if ("object".equals(ln)){
            iniz(id);
            if (gm() != null){
                new MIProtocolGrammar(id, this);
            }
        }
    }

    protected void endXmle (String ln, String data) {
        reset_dir(ln);
    }

    private void iniz(String name){
        markGrammar(name);
    }

}
