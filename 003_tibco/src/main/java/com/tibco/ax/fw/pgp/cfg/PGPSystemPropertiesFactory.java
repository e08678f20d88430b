package com.tibco.ax.fw.pgp.cfg;

/**
 * Holds the {@link PGPProperties} used by PGP processing. A subclass of the hosting
 * product sets sDft before calling {@link #init()}.
 */
public class PGPSystemPropertiesFactory {

    protected static PGPProperties sDft = null;

    /**
     * Null until the hosting product has installed its properties.
     */
    public static PGPProperties dft() {
        return sDft;
    }

    public synchronized static void init() {
        // the properties are installed by the subclass; nothing else to set up
    }
}
