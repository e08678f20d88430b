/*
 * Migration task whose work step parses the input stream with a new MIPartnersIndexer instance.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Partners extends MITaskBase {

    public MITask_Partners(File cdata) {
        super(cdata);
    }
    

    protected void work(InputStream inp) {
        MIPartnersIndexer indexer = new MIPartnersIndexer();
        indexer.parse(inp);
    }

}
