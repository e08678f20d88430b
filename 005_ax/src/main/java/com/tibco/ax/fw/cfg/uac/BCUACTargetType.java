package com.tibco.ax.fw.cfg.uac;

import java.util.HashMap;
import java.util.Map;

/**
 * BCUACTargetType is an enumeration describing various objects
 * for which access permission might be defined. 
 * 
 */
	
public class  BCUACTargetType {

    public static final BCUACTargetType PARTICIPANT = new BCUACTargetType("Participant");
    public static final BCUACTargetType BIZAGREEMENT = new BCUACTargetType("BizAgreement");
    /**
     * UNKNONN is kept out of the map, so fromString returns it for any unmatched or null key, and
     * getTargets never lists it.
     */
    public static final BCUACTargetType UNKNONN = new BCUACTargetType("UNKNONN");
    private static Map<String, BCUACTargetType> map = new HashMap<String, BCUACTargetType>();
    static {
        map.put(PARTICIPANT.getType(), PARTICIPANT);
        map.put(BIZAGREEMENT.getType(), BIZAGREEMENT);
    }
    
    private String type;
    
	/**
     * Constructs a new configuration target type.
     * 
	 * @param type the name symbolizing the target type
     */
	private BCUACTargetType(String type) 
    {
		this.type = type;
    }

	public String getType() 
    {
		return type;
    }
    
	public static BCUACTargetType fromString(String type)
	{
	    BCUACTargetType t = map.get(type);
	    if (t == null)
	    {
	        t = UNKNONN;
	    }
	    
	    return t;
	}
    
	public String toString() 
    {
		return type;
	}
    
	public static BCUACTargetType[] getTargets() 
    {
    	// The order follows HashMap iteration, which is not defined.
    	return map.values().toArray(new BCUACTargetType[] {});
	}
}
