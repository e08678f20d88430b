/*
 * Singleton shared configuration that supplies element declarations from the B2B schema.
 * getConfigClass looks up an element by name in the schema returned by getSchema, which asks the
 * schema store for the schema under sURI and loads it only when the store lacks it. getInstance
 * checks SELF without a lock and initSelf checks again under the class lock, so only one instance
 * is created; SELF is volatile so other threads see the finished object.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.plugin.SharedConfiguration;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmSchema;

public class B2BServerSharedConfig 
extends    SharedConfiguration
implements B2BPluginConstants {
    public static B2BServerSharedConfig getInstance()
    throws B2BException {
        if (SELF == null) {
            initSelf();
        }
        return SELF;
    }
    
    public SmElement getConfigClass() {
        try {
            return getConfigClass("B2BServerInfo"); 
        }
        catch (Exception e) {
            // Any failure is printed and reported as a null config class.
            e.printStackTrace();
            return null;
        }
    }
    
    public SmElement getConfigClass(String element) 
    throws B2BException {
        SmSchema sm = getSchema();
        // A null schema gives a null element.
        return (sm == null) ? null : (SmElement) sm.getComponent(1, element);
    }

    public SmSchema getSchema()
    throws B2BException {
        SmSchema sm = null;
        // If the store lacks the schema, it is read from the bundled resources/b2bschema.xsd,
        // registered under sURI and returned.
        if ((sm = BCSchemaStore.getInstance().getSchema(sURI)) == null) {
            sm = BCSchemaStore.getInstance().setSchema(sURI, this.getClass().getResourceAsStream("resources/b2bschema.xsd"));
        }
        return sm;
    }
    
    // == ctor ==
    
    protected B2BServerSharedConfig()
    throws B2BException {
        super();
    }
    
    protected static synchronized void initSelf() 
    throws B2BException {
        if (SELF == null) {
            SELF = new B2BServerSharedConfig();
        }
    }

    // == static member(s) ==    
    

	protected static String sURI    = "http://www.tibco.com/bw/ax/bc/resources/b2bschema.xsd";
    protected static volatile B2BServerSharedConfig SELF = null;    
    
}
