package com.tibco.ax.fw.util;

import java.util.UUID;

/********************************************************************
 * Description:
 * 
 * Generates random UUID-based identifiers as upper-case strings.
 ********************************************************************/

public class GUIDHexGenerator extends UUIDGenerator {

    /**
     * Change this property to force the implementation that GUID should extend. In this case we
     * can have UUID as either random or hex: in any case the proper chosen implementation will be used
     */
    public static final String PROP_USE_DOUBLE_HEX_SPEC = "bc.uuid.hex.generator.spec";

    /**
     * whether the hex generator is used, read from the system property
     */
    public static boolean USE_DOUBLE_HEX_SPEC = resetDefault(true); // will look for potentially alternative config
            

    /**
     * An absent property yields useDoubleHex; any value other than "true", ignoring case, yields
     * false.
     */
    public static boolean resetDefault(boolean useDoubleHex) {
    	return Boolean.parseBoolean(System.getProperty(PROP_USE_DOUBLE_HEX_SPEC, Boolean.toString(useDoubleHex)));
    }


    /**
     * Create a new UUID-based identifier
     * @return a new UUID-based identifier
     */
    public static String newUUID() {
    	return USE_DOUBLE_HEX_SPEC ?
    		new GUIDHexGenerator().generate() : new UUIDRadixGenerator().generate();
    }
    
    /**
     * Create a new UUID-based identifier
     */
    public String generate()
    {
       UUID uid = UUID.randomUUID();
        
        // A random version-4 UUID as 36 upper-case characters in hyphenated 8-4-4-4-12 groups.
        return uid.toString().toUpperCase();
    }
    
    
    /**
     * Prints UUID values directly, so the output is lower-case and bypasses generate and newUUID.
     */
    public static void main(String[] args) throws Exception {
    
        for (int i=0; i<10; i++)
    	System.out.println("ID: "+UUID.randomUUID());
    }

 
}
