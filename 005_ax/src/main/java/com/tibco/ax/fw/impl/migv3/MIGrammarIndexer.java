/*
 * Walks dir elements, pushing each name after a check that starts an MIGrammar when the dir is
 * named grammar and top(1)[0] is ax.
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

/**
 * Class Name:    MIGrammarIndexer
 */
public class MIGrammarIndexer extends MIIndexer{


    public MIGrammarIndexer () {
        super("dir");
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");

        if ("dir".equals(ln)){

            if ("grammar".equals(id) && "ax".equals(top(1)[0])){
                new MIGrammar (this);
            }

            push(id);
        }

    }


}
