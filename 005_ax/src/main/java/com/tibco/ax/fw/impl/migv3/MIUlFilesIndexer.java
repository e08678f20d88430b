/*
 * Indexer over nested dir elements that pushes each dir name and hands the uploadedFiles directory
 * under the top name ax to MIUlfiles.
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIUlFilesIndexer extends MIIndexer {
    public MIUlFilesIndexer() {
        super("dir");
    }
    
    protected void startXmle(String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("dir".equals(ln)) {
            if ("uploadedFiles".equals(id) && "ax".equals(top(1)[0])) {
                new MIUlfiles(this);
            }
            push(id);
        }
    }
}
