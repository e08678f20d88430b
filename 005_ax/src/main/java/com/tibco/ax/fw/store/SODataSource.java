package com.tibco.ax.fw.store;

import com.tibco.ax.fw.util.MiscUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>Abstract factory for physical data source, with pooling methods</p>
 */

public abstract class SODataSource {

    private static volatile SODataSource s_ds;

    protected SODataSource() {
    }

    /**
     * <p>Set up this data source with the given properties</p> 
     *
     * @param props
     */
    public abstract void realize(Properties props);

    /**
     * <p>Return a Store Connection</p>
     *
     * @return
     */
    public abstract SOStore getConnection();

    /**
     * <p>Find and assign a Store Connection from pool (if applicable)</p>
     *
     * @param scope
     * @return
     */
    public abstract SOStore getConnection(Object scope);

    /**
     * <p>Accessor</p>
     *
     * @return
     */
    public static SODataSource dft() {
        // Null until registerImplementation has run.
        return s_ds;
    }

    /**
     * <p>Association of Interface with Implementation
     * The Implementation Class MUST have an Empty Constructor</p>
     *
     * @param implClass
     * @param props
     */
    public static synchronized void registerImplementation(String implClass, Properties props, ClassLoader loader) {
        // The first registration wins. Later calls are ignored, even with a different class or
        // properties.
        if (s_ds == null) {
            // The class needs a no-argument constructor and must extend SODataSource, or the cast
            // fails.
            SODataSource ds = (SODataSource) MiscUtil.createInstance(implClass, loader);
            // s_ds is assigned only after realize completes. If realize throws, nothing is
            // registered.
            ds.realize(props);
            s_ds = ds;
        }
    }

    public static synchronized void registerImplementation(String implClass, java.util.Properties props) {
        // always load implementation class from the same classloader this class was loaded
        registerImplementation(implClass, props, (new SOException("")).getClass().getClassLoader());
    }

    /**
     * Per-instance property bag, separate from the static registration.
     */
    protected Map m_src = new HashMap();

    public void putProperty(Object key, Object closure) {
        m_src.put(key, closure);
    }

    public Object getProperty(Object key) {
        return m_src.get(key);
    }

    public void removeProperty(Object key) {
        m_src.remove(key);
    }

    /**
     * <p>List all connections</p>
     *
     * @param implClass
     * @return
     */
    public abstract List listAllConnections(String implClass);
}

// EOF
