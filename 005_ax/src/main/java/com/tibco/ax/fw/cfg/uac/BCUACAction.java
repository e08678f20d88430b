package com.tibco.ax.fw.cfg.uac;

/**
 * BCUACAction represents a type of operation that relates to 
 * configuration items being stored in the 
 * configuratio repository.
 * 
 */
	
public class  BCUACAction {

    // labels granting or denying each action
    private static final String YESCREATE = "+C";
    /**
     * Each action has a grant label "+X" and a deny label "-X", where the letter is C, R, U, D or
     * A.
     */
    private static final String NOCREATE = "-C";
    private static final String YESREAD = "+R";
    private static final String NOREAD = "-R";
    private static final String YESUPDATE = "+U";
    private static final String NOUPDATE = "-U";
    private static final String YESDELETE = "+D";
    private static final String NODELETE = "-D";
    private static final String YESREADAUDITLOG = "+A";
    private static final String NOREADAUDITLOG = "-A";

    /** 
     * A generic configuration action such as creating a new
     * list of smart routing servers. 
     */
	public static final BCUACAction CREATE = new BCUACAction("CREATE", YESCREATE, NOCREATE);

    /** 
     * A generic configuration action such as retrieving the
     * configuration of a previously configured smart routing
     * server. 
     */
    public static final BCUACAction READ = new BCUACAction("READ", YESREAD, NOREAD);

    /** 
     * A generic configuration action such as updating the
     * configuration of a previously configured partner to exchange
     * a new certificate. 
     */
    public static final BCUACAction UPDATE = new BCUACAction("UPDATE", YESUPDATE, NOUPDATE);

    /** 
     * A generic configuration action such as deleting
     * a previously configured partner. 
     */
    public static final BCUACAction DELETE = new BCUACAction("DELETE", YESDELETE, NODELETE);

    /** 
     * A generic operation that implies the possibility to read the 
     * audit log.
     */
    public static final BCUACAction READAUDITLOG = new BCUACAction("READAUDITLOG", YESREADAUDITLOG, NOREADAUDITLOG);

    /**
     *  The list of prefefined actions.
     */
    public static final BCUACAction[] actionList = {CREATE, READ, UPDATE, DELETE, READAUDITLOG};
                                    
    /**
     * Only the private constructor sets these fields. The five constants are therefore the only
     * instances and can be compared with ==, as implies does.
     */
    private String name;
    private String posStr;
    private String negStr;

	/**
     * Constructs a new configuration action.
     * 
	 * @param name the name symbolizing the action
     * @param posStr permission to carry out the operation
     * @param negStr prohibition to carry out the operation
     */
	private BCUACAction(String name, String posStr, String negStr) 
    {
		this.name = name;
        this.posStr = posStr;
        this.negStr = negStr;
    }

	/**
     * Checks if the operation can be implied, i.e. can be authorized by another one.
     * 
	 * @param act the requested operation
	 * @return true if the actual operation is enough for the requested one or false otherwise
	 */
	public boolean implies(BCUACAction act) {
        // update means read as well
		if (UPDATE == this && READ == act) return true;
        // delete means read as well
		if (DELETE == this && READ == act) return true;
        // generic case
		return false;
	}

    /**
     * Grant label, for example "+U" for UPDATE.
     */
    public String getPosStr()
    {
        return posStr;
    }

    /**
     * Deny label, for example "-D" for DELETE.
     */
    public String getNegStr()
    {
        return negStr;
    }

	/**
	 * Returns the actions list.
	 * 
	 * @return the actions list
	 */
	public static BCUACAction[] getActions() {
		// Returns the public array itself rather than a copy, so a write into it changes
		// actionList for every caller.
		return actionList;
	}

	/**
	 * Returns the name passed to the constructor, which matches the constant's field name, for
	 * example "READAUDITLOG".
	 */
	public String toString() {
		return name;
	}
}
