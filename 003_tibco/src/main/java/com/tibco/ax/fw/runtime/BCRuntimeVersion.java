/*
 * Builds one-line version descriptions for the runtime agent, the processing engine, the server
 * engine and each protocol plugin. The agent line is read from a Version object, the server and
 * plugin lines come from BCProductInfo lookups keyed by a product code, and the engine line is
 * fixed text. banner prints the server line and then each plugin line that comes back non-blank.
 */
package com.tibco.ax.fw.runtime;

import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.infra.base.Version;
import com.tibco.rt.TRAVersion;

import java.io.PrintStream;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class BCRuntimeVersion {
    
    /**
     * The build label gets a leading V, so major 1, minor 2, patch 3 and label 4 give 'version
     * 1.2.3, build V4'.
     */
    public static String TRA() {
        final Version version = TRAVersion.getVersion();

        StringBuffer buffer = new StringBuffer();
        buffer.append("TIBCO Runtime Agent:")
              .append(" version ")
              .append(version.getMajorVersion())
              .append(".")
              .append(version.getMinorVersion())
              .append(".")
              .append(version.getPatchVersion())
              .append(", build ").append("V").append(version.getLabel())
              ;

        // A hotfix of 0 adds nothing to the line, while hotfix 2 appends ' Hotfix 2'.
        int hotfix = version.getHotFix();
        if(hotfix>0) {
            buffer.append(" Hotfix ").append(hotfix);
        }

        return buffer.toString();

    }

    public static String BW() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TIBCO BusinessWorks Processing Engine:").append(" version ")
                                                            .append("5.11.0").append(", build ")
                                                            .append("V42_hotfix08").append(", ")
                                                            .append("2014-3-23");
        return buffer.toString();
    }

    public static String GatewayServer() {
        // This uses the same three BCProductInfo lookups that ProtocolPlugin runs for a plugin
        // type. StringBuffer appends a null result as the text 'null'.
        final String code = "BC";
        String version = BCProductInfo.getPluginVersion(code, null);
        String buildNumber = BCProductInfo.getPluginBuildNumber(code, null);
        String buildDate = BCProductInfo.getPluginBuildDate(code, null);

        StringBuffer buffer = new StringBuffer();

        buffer.append("TIBCO BusinessConnect Server Engine:").append(" version ").append(version)
                .append(", build ").append(buildNumber).append(", ").append(buildDate);

        return buffer.toString();
    }

    /**
     * Returns null instead of a line when the version is null, empty or whitespace, and banner
     * then skips that plugin. Only the version is tested here, not the build number or date.
     */
    public static String ProtocolPlugin(final String type) {
        String version;
        String buildNumber = BCProductInfo.getPluginBuildNumber(type, null);
        String buildDate = BCProductInfo.getPluginBuildDate(type, null);

        StringBuffer buffer = new StringBuffer();
        version = BCProductInfo.getPluginVersion(type, null);
        if (StringUtils.isNotBlank(version)) {
            buffer.append("TIBCO BusinessConnect Protocol Plugin ").append(type).append(":")
                    .append(" version ").append(version).append(", build ").append(buildNumber)
                    .append(", ").append(buildDate);
        }

        return buffer.length() > 0 ? buffer.toString() : null;
    }

    public static void banner(PrintStream out) {
        out.println(BCRuntimeVersion.GatewayServer());

        // Each product entry is cast to String and used as the plugin type.
        Iterator iter = BCProductInfo.iterateProducts();
        while(iter.hasNext()) {
            String type = (String) iter.next();
            final String pluginVersion = ProtocolPlugin(type);
            if (StringUtils.isNotBlank(pluginVersion)) {
                out.println(pluginVersion);
            }
        }
    }

    public static void main(String args[]) {
        BCRuntimeVersion.banner(System.out);

        // Ends the JVM with status 0 after the banner is written.
        System.exit(0);

    }

}
