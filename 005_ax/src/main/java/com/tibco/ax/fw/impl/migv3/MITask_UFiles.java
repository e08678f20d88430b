/*
 * Migration task that writes an uploaded-file heading to the report, then parses the input stream
 * with a new MIUlFilesIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_UFiles extends MITaskBase {

    public MITask_UFiles(File cdata) {
        super(cdata);
    }

    protected void work(InputStream inp) {
        MIWriteToReport.printHeading0("Migrating uploadedFile");
        MIUlFilesIndexer indexer = new MIUlFilesIndexer();
        indexer.parse(inp);
    }
}
