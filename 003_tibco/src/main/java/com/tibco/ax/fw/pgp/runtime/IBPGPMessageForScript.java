package com.tibco.ax.fw.pgp.runtime;

import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Inbound PGP message for scripts: the processed message is written to a file in the given
 * output directory, named after the inbound file name.
 */
public class IBPGPMessageForScript extends IBPGPMessage {

    protected String mOutputPath;
    protected String mOutputFileName;

    public IBPGPMessageForScript(PGPConfigInfo config, InputStream ibmsg, String outputPath) throws Exception {
        super(config, ibmsg);
        mOutputPath = outputPath;
    }

    /**
     * A name that would leave the output directory is cut to its last part.
     */
    @Override
    protected OutputStream createOutput() throws Exception {
        String name = getInboundFileName();
        if (name == null) {
            name = "pgp-" + System.currentTimeMillis() + ".out";
        }
        name = new File(name).getName();
        File out = new File(mOutputPath, name);
        mOutputFileName = out.getPath();
        return new FileOutputStream(out);
    }

    @Override
    protected BufferedFileInputStream createProcessedMessage(OutputStream out) throws Exception {
        return new BufferedFileInputStream(mOutputFileName, false);
    }

    @Override
    protected void discard(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignore) {
            }
            new File(mOutputFileName).delete();
        }
    }

    @Override
    public String getProcessedMessageFileName() {
        return mOutputFileName;
    }
}
