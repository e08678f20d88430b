/*
 * Migration task whose work step parses the input stream with a new MIUsersIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Users extends MITaskBase {
    public MITask_Users(File cdata) {
        super(cdata);
    }
    protected void work(InputStream inp) {
        MIUsersIndexer indexer = new MIUsersIndexer();
        indexer.parse(inp);
    }
}
