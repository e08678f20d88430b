package com.tibco.ax.fw.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Various system utilities, including the startup delay flag.
 */

public class StartupUtil {

    /**
     * Starts true; resetStartupDelay clears it, and nothing sets it back.
     */
    private static boolean startupDelayFlag = true;

    private static Properties sEnvVars;

    private static boolean sWinOS;

    static {
        // Runs once at class load. On any failure sEnvVars is an empty Properties, and every
        // lookup returns null.
        loadEnvVars();
    }

    /**
     * Returns whether Startup Delay is set
     */
    public static boolean startupDelay() {

        return startupDelayFlag;
    }

    /**
     * Sets startupDelay=false
     */
    public static synchronized void resetStartupDelay() {

        startupDelayFlag = false;
    }

    /**
     * Returns true if current OS is Windows otherwise false
     */
    public static boolean isWinOS() {
        return sWinOS;
    }

    /**
     * Returns value for environment variable defined in OS. If cannot find
     * specified variable returns null
     */
    public static String getOSEnvVariable(String name) {
        return (sEnvVars == null || name == null) ? null : sEnvVars.getProperty(name);
    }

    /**
     * Loads the OS environment variables by dumping them into a temporary file
     * and reading it back as properties.
     */

    private static void loadEnvVars() {
        String os = (System.getProperties().getProperty("os.name")).toLowerCase();
        boolean w32 = (os.indexOf("windows") >= 0);
        Properties p = new Properties();

        sWinOS = w32;
        try {
            String td = System.getProperties().getProperty("java.io.tmpdir");
            File tmp = File.createTempFile("tibcobc", "txt", new File(td));
            String cmdStr = w32 ? "cmd.exe /c set > " : "env > ";
            Process proc = w32 ? Runtime.getRuntime().exec(cmdStr + tmp.getAbsolutePath())
                    : Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", cmdStr + tmp.getAbsolutePath()});
            // exec does not wait for the command, so wait until the file has been written.
            proc.waitFor();

            byte[] b = CompressionUtil.getBytesFromStream(new FileInputStream(tmp));

            String str = new String(b);

            // escape backslashes so Properties.load keeps them literally
            StringBuffer buf = new StringBuffer(1024);
            // Properties.load treats a backslash as an escape; doubling each one keeps a value
            // such as C:\temp intact.
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if ('\\' == c)
                    buf.append("\\\\");
                else
                    buf.append(c);
            }
            str = buf.toString();

            p.load(new ByteArrayInputStream(str.getBytes()));
            tmp.delete();
        } catch (Throwable t) {
        }

        sEnvVars = p;
    }
}
