/*
 * Migration task whose work step parses the input stream with a new MISystemIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Syss extends MITaskBase {

    public MITask_Syss(File cdata) {
        super(cdata);
    }
    

    protected void work(InputStream inp) {
        MISystemIndexer indexer = new MISystemIndexer();
        indexer.parse(inp);
    }
}
