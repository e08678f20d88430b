/*
 * Migration task whose work step parses the input stream with a new MIIntfsIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Intfs extends MITaskBase {

    public MITask_Intfs(File cdata) {
        super(cdata);
    }
    

    protected void work(InputStream inp) {
        MIIntfsIndexer indexer = new MIIntfsIndexer();
        indexer.parse(inp);
    }

}
