package com.tibco.ax.tcm.service.helpers;

import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.util.B2BException;

/**
 * Audit log query of the self-service sessions.
 */
public class SServiceCriteria extends Criteria {

	/**
	 * Restricts the query to the session logged under this transaction id.
	 */
	public SServiceCriteria addTransIdCriteria(String transId) throws B2BException {
		addCondition(Criteria.OPERATOR_AND,
				new Condition(AuditTransactionContext.TRANSACTION_ID, Condition.OPERATOR_EQUALS, transId));
		return this;
	}
}
