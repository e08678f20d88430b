/*
 * Migration task whose overridden work step parses the input stream with a new MIRolesIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Roles extends MITaskBase {
    public MITask_Roles(File cdata) {
        super(cdata);
    }
    
    @Override
    protected void work(InputStream inp) {
        MIRolesIndexer indexer = new MIRolesIndexer();
        indexer.parse(inp);
    }
    
}
