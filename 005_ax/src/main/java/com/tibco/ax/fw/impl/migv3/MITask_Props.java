/*
 * Migration task whose work step parses the input stream with a new MIPropsIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Props extends MITaskBase {
    public MITask_Props(File cdata) {
        super(cdata);
    }
    protected void work(InputStream inp) {
        MIPropsIndexer indexer = new MIPropsIndexer();
        indexer.parse(inp);
    }
}
