package com.tibco.ax.fw.runtime.util;

/**
 * UserLogAccess is an interface to help user log user-defined
 * states along with the user-defined state machine to the audit log.
 * 
 */
public interface UserLogAccess{
    /**
     * These three codes are the only status values UserLogAccessImpl.log accepts. Any other int
     * makes it throw.
     */
    public static final int COMPLETED = 0;
    public static final int PENDING = 1;
    public static final int ERROR = 2;
	/**
	 * Log user's state and description along with the several implicit parameters.
	 * 
	 * @param state user defined states
	 * @param status ERROR, PENDING or COMPLETED
	 * @param description description of this state
	 * @throws Exception if the arguments are invalid or logging fails
	 */
	public void log(String state, int status, String description) throws Exception;
}
