package com.tibco.ax.fw.cfg.common;

/**
 * Major, minor and patch are ints, while build and hotfix are Strings. getVersionString has no
 * setter, so it cannot be set directly through this interface.
 */
public interface IInstallationInfo extends IContextItem {

    // attributes
    /**
     * @return String
     */
    public String getVersionString();

    /**
     * @return int
     */
    public int getMajor();

    /**
     * @param major int
     */
    public void setMajor(final int major);

    /**
     * @return int
     */
    public int getMinor();

    /**
     * @param minor int
     */
    public void setMinor(final int minor);

    /**
     * @return int
     */
    public int getPatch();

    /**
     * @param patch int
     */
    public void setPatch(final int patch);

    /**
     * @return String
     */
    public String getBuild();

    /**
     * @param buildNum String
     */
    public void setBuild(final String buildNum);

    /**
     * @return String
     */
    public String getHotfix();

    /**
     * @param hotfix String
     */
    public void setHotfix(final String hotfix);
}
