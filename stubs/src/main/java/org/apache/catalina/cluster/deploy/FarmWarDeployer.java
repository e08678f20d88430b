// Stand-in for the Tomcat 5.5 cluster API's FarmWarDeployer: holds the farm directories; this single-node stand-in farms nothing.
package org.apache.catalina.cluster.deploy;

public class FarmWarDeployer {
    private String mTempDir;
    private String mDeployDir;
    private String mWatchDir;
    private boolean mWatchEnabled;

    public void setTempDir(String dir) {
        mTempDir = dir;
    }

    public void setDeployDir(String dir) {
        mDeployDir = dir;
    }

    public void setWatchDir(String dir) {
        mWatchDir = dir;
    }

    public void setWatchEnabled(boolean enabled) {
        mWatchEnabled = enabled;
    }
}
