/*
 * Migration task that parses its input stream with a new MIHostIndexer, and declares the shared
 * static MIRoleBindings field m_hostRBS.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Host extends MITaskBase {
    public static MIRoleBindings m_hostRBS;
    public MITask_Host(File cdata) {
        super(cdata);
    }
    protected void work(InputStream inp) {
        MIHostIndexer indexer = new MIHostIndexer();
        indexer.parse(inp);
    }
}
