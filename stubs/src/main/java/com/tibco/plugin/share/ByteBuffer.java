// Stand-in for the integration engine's com.tibco.plugin.share.ByteBuffer: byte helpers of the shared palette code.
package com.tibco.plugin.share;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ByteBuffer {
    private ByteBuffer() {
    }

    public static byte[] getBytesFromFile(String file) throws IOException {
        return Files.readAllBytes(new File(file).toPath());
    }
}
