// Stand-in for the administration server's com.tibco.pof.util.TempFileManager: temporary folders.
package com.tibco.pof.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class TempFileManager {
    private TempFileManager() {
    }

    public static File createTempFolder(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }
}
