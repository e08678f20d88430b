/*
 * A lazily created singleton that loads the plugin's exception XSD from the classpath and keeps
 * the named exception element for B2BException.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.plugin.PluginExceptionLoader;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmSchema;

public class B2BExceptionsLoader extends PluginExceptionLoader implements
        B2BPluginConstants {

    /**
     * SELF is volatile and init checks it again under its lock, so concurrent first calls create
     * only one loader.
     */
    public static B2BExceptionsLoader getInstance() {
        if (SELF == null)
            init();
        return SELF;
    }

    public ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }

    public SmSchema getSchema() {
        return mSchema;
    }

    public SmElement getElement() {
        return mException;
    }

    protected B2BExceptionsLoader() {
        // If the schema fails to load, mException stays null and getElement returns null.
        mSchema = loadSchema(EXP_SCHEMA, EXP_ID);
        if (mSchema != null) {
            mException = (SmElement) mSchema.getComponent(1, EXP_ELEM);
        }
    }

    protected static synchronized void init() {
        if (SELF == null)
            SELF = new B2BExceptionsLoader();
    }

    protected static final String EXP_SCHEMA = "com/tibco/plugin/ax/bc/resources/BCExceptions.xsd";

    protected static final String EXP_ID = "BCPluginExceptions";

    private static final String EXP_ELEM = "BCPluginException";

    protected static volatile B2BExceptionsLoader SELF;

    protected SmElement mException;

    protected static SmSchema mSchema;
}
