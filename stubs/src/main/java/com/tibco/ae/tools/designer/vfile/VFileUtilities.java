// Stand-in for the designer's com.tibco.ae.tools.designer.vfile.VFileUtilities: copies a stream into a project file.
package com.tibco.ae.tools.designer.vfile;

import com.tibco.objectrepo.vfile.VFileStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VFileUtilities {
    private VFileUtilities() {
    }

    public static void copy(InputStream in, VFileStream dest) throws IOException {
        OutputStream out = dest.getOutputStream();
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
