package com.tibco.ax.gui.bcwebadmin.checker;

import com.tibco.administrator.EntityAdapter;

/**
 * The same thing that the CheckStatus object can hold
 * except that it throws other type of errors capable
 * of crying when it finds one.
 * 
 */
public class UICheckStatus extends CheckStatus {

	/**
	 * Same null or empty rule as containsErrors, but it throws a subtype that callers can catch
	 * apart from other EntityExceptions.
	 */
	public void containsUACConsistencyErrors()
			throws UACConsistencyCheckFailException {
		if (errorList == null)
			return;
		if (errorList.size() == 0) {
			return;
		}
		throw new UACConsistencyCheckFailException(getAllErrorAsString());
	}

	public static class UACConsistencyCheckFailException extends
			EntityAdapter.EntityException {
		public UACConsistencyCheckFailException(String msg) {
			super(msg);
		}
	}

	/**
	 * Throws the base EntityException under the same condition.
	 */
	public void containsEntityErrors() throws EntityAdapter.EntityException {
		if (errorList == null)
			return;
		if (errorList.size() == 0) {
			return;
		}
		throw new EntityAdapter.EntityException(getAllErrorAsString());
	}
}
