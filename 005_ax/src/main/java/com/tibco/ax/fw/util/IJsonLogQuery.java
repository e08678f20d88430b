package com.tibco.ax.fw.util;

import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * Defines the types of searches we can perform and offers several overloads of
 * search() for specific types of search optimizations. Also defines the API for
 * storing saved queries.
 * </p>
 * 
 * 
 */
public interface IJsonLogQuery
{
    /**
     * Values for the src argument of searchTxnList.
     */
    String SEARCH_ORIGINATOR_PX = "PX";
    
    String SEARCH_ORIGINATOR_AUDIT = "AUDIT";
    
    String SEARCH_ORIGINATOR_NR = "NR";
    
    String SEARCH_ORIGINATOR_QUEUE = "QUEUE";
    
    String SEARCH_ORIGINATOR_RESEND_TXNS = "RESEND_TXNS";
    
    String SEARCH_ORIGINATOR_RESEND_HISTORY = "RESEND_HISTORY";
    
    /**
     * Transaction list search type.
     */
    public static final String SEARCH_OPTYPE_TXN_LIST = "TransactionList";
    
    /**
     * Transaction summary search type.
     */
    public static final String SEARCH_OPTYPE_TXN_SUMMARY = "TransactionSummary";
    
    /**
     * Transaction detail search type.
     */
    public static final String SEARCH_OPTYPE_TXN_DETAIL = "TransactionDetail";

    // date field for building searchs
    public static final String FROM_DATE = "FromDate";
    
    public static final String TO_DATE = "ToDate";
    // log type in comparing with classes
    public static final int QUERY_LOGTYPE_PX = 4;
    
    public static final int QUERY_LOGTYPE_TCM = 5;
    
    public static final int QUERY_LOGTYPE_AUDIT = 0;
    
    public static final int QUERY_LOGTYPE_NR = 1;
    
    public static final int QUERY_LOGTYPE_QUEUE = 2;
    
    public String search(List<Condition> conditions, Vector<String> fields,
            int queryType, String sortBy, String sortOrder) throws B2BException;

    /**
     * The same search as the five-argument overload, with paging toggled by withPager.
     */
    public String search(List<Condition> conditions, Vector<String> fields,
            int queryType, String sortBy, String sortOrder, boolean withPager)
            throws B2BException;

    /**
     * 
     * @param groupName
     * @param domainValue
     * @param fromTime
     * @param toTime
     * @param criteria
     *            Criteria object.
     * @param fields
     *            The names of the fields to return in the list.
     * @param pageStart
     *            The row within the entire result set to start with.
     * @param pageSize
     *            The total number of rows to return starting in the row
     *            indicated by @pageStart.
     * @param src
     *            The originator of the request (PX, CM, etc.).
     * @return A JSON string representing the transaction list, and if pageStart
     *         > 0, the total number of records.
     * @throws B2BException
     */
    public String searchTxnList(String groupName, String domainValue,
            java.util.Date fromTime, java.util.Date toTime, Criteria criteria,
            Vector<String> fields, int pageStart, int pageSize, String src)
            throws B2BException;

    /*
     * Saved queries: setting and getting query parameters and lists.
     */

    public String addQuery(String queryName, String userID, String tid,
            String domainValue, int queryType,
            List<Condition> conditionsList) throws B2BException;

    /**
     * Delete query.
     * 
     * @param queryName
     *            the query name
     * @param queryType
     *            the query type
     * @throws B2BException
     *             the BC exception
     */
    public void deleteQuery(String queryName, int queryType)
            throws B2BException;

    /**
     * Update query.
     * 
     * @param queryName
     *            the query name
     * @param queryConditionsList
     *            the query conditions
     * @param queryType
     *            the query type
     * @throws B2BException
     *             the BC exception
     */
    public void updateQuery(String queryName,
            List<Condition> queryConditionsList, int queryType)
            throws B2BException;

    /**
     * Gets the query attributes.
     * 
     * @param queryName
     *            the query name
     * @param queryType
     *            the query type
     * @return the query attributes
     * @throws B2BException
     *             the BC exception
     */
    public String getQueryAttributes(String queryName, int queryType)
            throws B2BException;

    /**
     * Gets the query criteria.
     * 
     * @param queryName
     *            the query name
     * @param queryType
     *            the query type
     */
    public String getQueryCriteria(String queryName, int queryType)
            throws B2BException;

    /**
     * Gets the query list by user.
     * 
     * @param userID
     *            the user id
     * @param queryType
     *            the query type
     * @return the query list by user
     * @throws B2BException
     *             the BC exception
     */
    public String getQueryListByUser(String userID, int queryType)
            throws B2BException;

    /**
     * Gets the query list by tp.
     * 
     * @param tid
     *            the tid
     * @param queryType
     *            the query type
     * @return the query list by tp
     * @throws B2BException
     *             the BC exception
     */
    public String getQueryListByTP(String tid, int queryType)
            throws B2BException;

}
