package com.tibco.ax.fw.util.cfgix;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Zip input of an import. The bytes read are counted by the stream it wraps (see
 * ConfigIX.CountingInputStream), which drives the progress shown while the package is parsed.
 */
public class CountingZipInputStream extends ZipInputStream {

    public CountingZipInputStream(InputStream in) {
        super(in);
    }
}
