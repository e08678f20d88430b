package com.tibco.ax.fw.cfg;

/**
 * Defines the ConfigStore product, version, build and buildDate.
 */
public final class ConfigStoreVersion {
    /**
     * The name of the product.
     */
    public static final String product = "TIBCO BusinessConnect Configuration Store"; //$NON-NLS-1$

    /**
     * The product version.
     */
    public static final String version = "7.4.0"; //$NON-NLS-1$

    /**
     * The product build.
     */
    public static final String build = "028"; //$NON-NLS-1$

    /**
     * The build date.
     */
    public static final String buildDate = "2024-01-17"; //$NON-NLS-1$

	/**
	 * Gets the version string in the form <br>
	 * &lt;product&gt; Version &lt;version&gt;.&lt;build&gt;,
	 * &lt;build date&gt;
	 * 
	 * @return The product version.
	 */
    public static String getVersion() {
		return product + " Version " //$NON-NLS-1$
				+ version + "." + build + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ buildDate;
    }
    
    /**
     * Prints the version on the console.
     * @param argv unused.
     */
    public static void main(final String[] argv) {
    	// Prints that single line; argv is ignored.
    	System.out.println(getVersion());
    }
}
