package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.HashMap;

/**
 *	Interface defining the reporting access methods
 */
public interface IReportAccess
{
	/**
	 * The array has nine slots, and only index 1 holds a value. Code that indexes into it must
	 * handle null entries.
	 */
	public static final String[] REPORTING_PARAMS = {	null, "BC_TRANSACTIONS", null, null, null, null, null, null, null };

	/**
	 * @param	pStartDate	Date, starting date of data
	 * @param	pEndDate	Date, ending date of data
	 * @param	pPartnerName	The partner name transactions are with.  Empty
	 *					string or null will return all for completed outbound, received
	 *					transactions.
	 * @return HashMap 
	 * @throws B2BException
	 */
	public HashMap getOutboundTransactions(Date pStartDate, Date pEndDate, String pPartnerName)
		throws B2BException;
		
	/**
	 * @param	pStartDate	Date, starting date of data
	 * @param	pEndDate	Date, ending date of data
	 * @param	pPartnerName	The partner name transactions are with.  Empty
	 *					string or null will return all for completed inbound
	 *					transactions.
	 * @return HashMap 
	 * @throws B2BException
	 */
	public HashMap getInboundTransactions(Date pStartDate, Date pEndDate, String pPartnerName)
			throws B2BException;
		
	/**
	 * @param	pStartDate	Date, starting date of data
	 * @param	pEndDate	Date, ending date of data
	 * @param	pStatus	the message status to report on
	 * @param	pPartnerName	The partner name transactions are with.  Empty
	 *					string or null will return all for the given status.
	 * @return HashMap 
	 * @throws B2BException
	 */
	public HashMap getTransactionsByStatus(Date pStartDate, Date pEndDate, String pStatus, String pPartnerName)
	throws B2BException;
}
