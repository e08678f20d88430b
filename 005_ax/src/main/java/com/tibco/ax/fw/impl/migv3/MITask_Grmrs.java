/*
 * Migration task whose work step feeds the task's input stream to a new MIGrammarIndexer for
 * parsing.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Grmrs extends MITaskBase {

    public MITask_Grmrs(File cdata) {
        super(cdata);
    }
  

    protected void work(InputStream inp) {
        MIGrammarIndexer indexer = new MIGrammarIndexer();
        indexer.parse(inp);
    }

}
