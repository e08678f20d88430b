/*
 * Turns audit-log searches and saved-query requests into ILogView calls and renders the answers as
 * JSON text with json-simple. search routes by operation type to one of three searches. Each
 * search splits the incoming conditions into a Criteria plus separate arguments, fetches
 * transaction contexts or entries, and flattens each one to a field map. It takes column names
 * from the first row's keys, or from selectColumns when nothing matched, and hands everything to
 * convertSearchResultToJson. The saved-query methods store and read Criteria by oid and log type,
 * and stored conditions render through opMap and typeMap.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IAuditLogFldsMeta;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.ILogView;
import com.tibco.ax.fw.db.LogViewImpl;
import com.tibco.ax.fw.db.TransactionContext;
import com.tibco.ax.fw.db.TransactionEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonLogQuery implements IJsonLogQuery{
    
    /**
     * Ten years of 365 days: 10 × 365 × 24 × 3600 × 1000 = 315,360,000,000 ms. The L suffixes keep
     * the product in long; as int it would overflow past roughly 2.1 billion.
     */
    static final long tenYrMsecs = 10L * 365L * 24L * 3600L * 1000L;
    
    private ILogView logview = null;
    private IRepository iRepo = null;
    /**
     * Maps operator codes to names for getOperator. Keys are autoboxed Integers, so a code with no
     * entry, such as 8, renders as a null operator.
     */
    private Map opMap = new HashMap();
    /**
     * Maps condition type codes to type names, read by getType in the same way.
     */
    private Map typeMap = new HashMap();

    /**
     * The env map is not read. Each call builds a new instance bound to the given log view and
     * repository.
     */
    public static IJsonLogQuery getInstance(ILogView ilv, IRepository repo, Map env) {
        return new JsonLogQuery(ilv, repo);
    }
    
    private JsonLogQuery(ILogView ilv, IRepository repo) {
        logview = ilv;
        iRepo = repo;
        logview.setMaxEntries(-1);
        opMap.put(0, "EQUALS");
        opMap.put(1, "LIKE");
        opMap.put(2, "BETWEEN");
        opMap.put(3, "LESSTHAN");
        opMap.put(4, "GREATERTHAN");
        opMap.put(5, "IS");
        opMap.put(6, "NOT");
        opMap.put(7, "NOT_EQUALS");
        opMap.put(9, "NOT_LIKE");		
        opMap.put(10, "STARTS_LIKE");
        opMap.put(11, "ENDS_LIKE");
        typeMap.put(0, "BOOLEAN");
        typeMap.put(1, "INTEGER");
        typeMap.put(2, "STRING");
        typeMap.put(3, "DATE");
    }

    public String search(final List<Condition> conditions, final Vector<String> selectColumns, final int maxrows, final String origin, final String operationType) throws B2BException {
            // Defaults to and = true, which makes searchTransactionList add each condition with
            // code 1.
            return search(conditions, selectColumns, maxrows, origin, operationType, true);
    }

    /**
     * The operation type is matched case-sensitively. The and flag affects only TransactionList,
     * and origin is passed along but not read by any of the three searches.
     */
    public String search(final List<Condition> conditions, final Vector<String> selectColumns, final int maxrows, final String origin, final String operationType, final boolean and) throws B2BException {
            if("TransactionList".equals(operationType)) {
                    return this.searchTransactionList(conditions, selectColumns, maxrows, origin, and);
            } else if ("TransactionSummary".equals(operationType)) {
                    return this.searchTransactionSummary(conditions, selectColumns, maxrows, origin);
            } else if ("TransactionDetail".equals(operationType)) {
                    return this.searchTransactionDetails(conditions, selectColumns, maxrows, origin);
            } else {
                    throw new B2BException("Unknown query type '" + operationType + "'."); 
            }
    }
    
    /**
     * Paged search. totalRows comes from a separate count over the criteria, not from the page
     * size; the log view adds the date, status and protocol conditions to that criteria in place,
     * so the count keeps them. The -1 passed on means no row cap in the JSON.
     */
    public String searchTxnList(String status, String protocol, Date from, Date to, Criteria criteria, Vector<String> selectColumns, int startIndex, int numRows, String origin) throws B2BException{
        
        if (criteria == null)
            criteria = new Criteria();
        Vector<Map<String, Object>> results = new Vector<Map<String, Object>>();
        
        // The date bounds are passed on as given, null included, unlike searchTransactionList,
        // which fills in a ten-year window.
        Vector txnCtxts = logview.getAuditTransactions(from, to, status, protocol, new Vector(selectColumns), criteria, startIndex, numRows, false);
        
        for(Object o: txnCtxts) {
            TransactionContext tc = (TransactionContext)o;
            results.add(convertTxnCtxToMap(tc));
        }
        
        // Column names come from the first row's keys, which include BC_TRANS_ID and every
        // non-empty field, so they can differ from selectColumns. With no rows, the requested
        // columns are echoed back.
        List columnNames = new ArrayList();
        if(results.size() > 0) {
            Map first=results.get(0);
            columnNames.addAll(first.keySet());
        }
        else
            columnNames.addAll(selectColumns);
        
        int totalRows = this.logview.getAuditTransactionCount(criteria);
        
        return convertSearchResultToJson(columnNames, totalRows, results, -1);
    }

	public String addQuery(String name, String usr, String tp, String desc, int logType, List<Condition> conditions) 
    throws B2BException {
		// A fresh hex UUID becomes the new query's oid and is returned as the only member of the
		// JSON object. Every condition is added with code 1.
		String oid = UUIDHexGenerator.newUUID();
		Criteria crit = new Criteria();
        for(Condition cond: conditions) {
                crit.addCondition(1, cond);
        }
        logview.saveQueryByOID(oid, usr, name, tp, desc, logType, crit);
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("oid", oid);
        return jsonResponse.toJSONString();
	}

	public void deleteQuery(String oid, int logType) throws B2BException {
		logview.deleteQueryByOID(oid, logType);
	}
	
	public void updateQuery(String oid, List<Condition> conditions, int logType) throws B2BException {
        // Reads the stored attributes back so the query can be saved again under the same oid with
        // only its conditions replaced. The local names differ from the keys, but each value
        // returns to the argument position addQuery uses for user, name, partner and description.
        Map headers = logview.retreiveQueryAttributesByOID(oid, logType);
        String username = (String)headers.get("user");
        String type = (String)headers.get("name");
        String partner = (String)headers.get("partner");
        String name = (String)headers.get("description");
        logview.deleteQueryByOID(oid, logType);
        Criteria crit = new Criteria();
        for(Condition cond: conditions) {
                crit.addCondition(1, cond);
        }
        logview.saveQueryByOID(oid, username, type, partner, name, logType, crit);
	}

    public String getQueryAttributes(String oid, int logType) 
        throws B2BException {
        Map attrs = logview.retreiveQueryAttributesByOID(oid, logType);
        JSONObject jsonResponse = new JSONObject();
        // Every stored attribute is copied into the JSON object unchanged.
        jsonResponse.putAll(attrs);
        return jsonResponse.toJSONString();
    }
    
    public String getQueryCriteria(String oid, int logType) 
    throws B2BException {
        List<Condition> conditions = logview.retreiveQueryCriteriaByOID(oid, logType);
        return convertListOfMapsToJson(mapOperAndType(conditions));
     }
    
    public String getQueryListByUser(String usr, int logType) 
    throws B2BException {
        return convertListOfMapsToJson(logview.getQueryListByUser(usr, logType));
    }
    
    public String getQueryListByTP(String tp, int logType) 
    throws B2BException {
        // Each returned query map is changed in place by adding its stored criteria, rendered
        // through mapOperAndType, under "conditions". That entry stays null when the log view
        // returns no criteria, and a null query list renders as an empty array.
        List queries = logview.getQueryListByTP(tp, logType);
        if(queries != null) {
	        for(Object query: queries) {
	    	    Map map = (Map)query;
	    	    String oid=(String)map.get("oid");
	    	    List<Condition> conditions = logview.retreiveQueryCriteriaByOID(oid, logType);
	    	    if(conditions != null)
	    	        conditions = mapOperAndType(conditions);
	    	    map.put("conditions", conditions);
	    	}
        }
        return convertListOfMapsToJson(queries);   
    }

	String searchTransactionList(final List<Condition> conditions, 
			final Vector<String> selectColumns, final int maxrows, final String origin, final boolean and) throws B2BException {
       	// status is not reassigned in this method, so a null status is always passed on.
       	String status = null, protocol = null;
       	Date from = null, to = null;
        Criteria crit = new Criteria();
        for(Condition cond: conditions) {
        	// The protocol and the FromDate and ToDate pseudo-columns are pulled out of the
        	// condition list and passed as separate arguments. Every other condition goes into the
        	// Criteria with code 1 when and is true, and code 2 otherwise. If one of the
        	// pulled-out columns repeats, the last value wins.
        	if(AuditTransactionContext.PROTOCOL_NAME.equals(cond.getColumnName())) {
        		protocol = (String) cond.getValue();
        	} else if("FromDate".equals(cond.getColumnName())) {
        		from = (Date) cond.getValue();        		
        	} else if("ToDate".equals(cond.getColumnName())) {
        		to = (Date) cond.getValue();        		
        	} else {
        		crit.addCondition(and? 1: 2, cond);        		
        	}
       	}
        // Each missing bound becomes a point ten years from now. With no dates given, the window
        // runs from ten years back to ten years ahead.
        if(from == null) {
    		from = new Date(System.currentTimeMillis() - tenYrMsecs);
    	}
        if(to == null) {
    		to = new Date(System.currentTimeMillis() + tenYrMsecs);
    	}
        
        Vector<Map<String, Object>> results = new Vector<Map<String, Object>>();
        
        Vector txnCtxts = logview.getAuditTransactions(from, to, status, protocol, new Vector(selectColumns), crit);
        
        for(Object o: txnCtxts) {
        	TransactionContext tc = (TransactionContext)o;
        	results.add(convertTxnCtxToMap(tc));
        }
        
        List columnNames = new ArrayList();
        if(results.size() > 0) {
        	Map first=results.get(0);
        	columnNames.addAll(first.keySet());
        }
        else
        	columnNames.addAll(selectColumns);
        // totalRows counts all matches, while maxrows only limits the rendered rows. For example,
        // 250 matches with maxrows 100 give totalRows 250 and 100 rows.
        return convertSearchResultToJson(columnNames, results.size(), results, maxrows);
	}

	String searchTransactionSummary(final List<Condition> conditions, 
			final Vector<String> selectColumns, final int maxrows, final String origin) throws B2BException {
        Criteria crit = new Criteria();
        for(Condition cond: conditions) {
        	// Only BC_TRANS_ID conditions are kept; every other condition is dropped.
        	if("BC_TRANS_ID".equals(cond.getColumnName()))
        		crit.addCondition(1, cond);
       	}
        
        Vector<Map<String, Object>> results = new Vector<Map<String, Object>>();
        
        // The log view must be a LogViewImpl, or the cast throws ClassCastException;
        // searchTransactionDetails has the same requirement.
        Vector txnCtxts = ((LogViewImpl)logview).retrieveTransactionContext("LOGVIEW", crit, new Vector(selectColumns), 1);
        
        for(Object o: txnCtxts) {
        	TransactionContext tc = (TransactionContext)o;
        	results.add(convertTxnCtxToMap(tc));
        }
        
        List columnNames = new ArrayList();
        if(results.size() > 0) {
        	Map first=results.get(0);
        	columnNames.addAll(first.keySet());
        }
        else
        	columnNames.addAll(selectColumns);
        return convertSearchResultToJson(columnNames, results.size(), results, maxrows);
	}


	String searchTransactionDetails(final List<Condition> conditions, 
			final Vector<String> selectColumns, final int maxrows, final String origin) throws B2BException {
        Criteria crit = new Criteria();
        // Entries are ordered by timestamp with order code 0.
        crit.addOrderByColumn(AuditTransactionContext.TIMESTAMP, 0);
        String protocol = null;
        for(Condition cond: conditions) {
        	if("BC_TRANS_ID".equals(cond.getColumnName()))
        		crit.addCondition(1, cond);
        	else if(AuditTransactionContext.PROTOCOL_NAME.equals(cond.getColumnName())) {
        		protocol = (String) cond.getValue();
        	}
       	}
        
        Vector<Map<String, Object>> results = new Vector<Map<String, Object>>();
        
        Vector txnEntries = ((LogViewImpl)logview).retrieveTransactionEntry(crit, new Vector(selectColumns));
        
        for(Object o: txnEntries) {
        	TransactionEntry te = (TransactionEntry)o;
        	results.add(convertTxnEntryToMap(te, protocol));
        }
        
        List columnNames = new ArrayList();
        if(results.size() > 0) {
        	Map first=results.get(0);
        	columnNames.addAll(first.keySet());
        }
        else
        	columnNames.addAll(selectColumns);
        return convertSearchResultToJson(columnNames, results.size(), results, maxrows);
	}
	
	private Map<String, Object> convertTxnCtxToMap(TransactionContext ctx) {
        Map<String, Object> mp = new HashMap<String, Object>();
        String protocol = (String)ctx.getFieldValue(AuditTransactionContext.PROTOCOL_NAME);
        for (Enumeration e=ctx.getFieldNames(); e.hasMoreElements(); ) {
                String field = (String)e.nextElement();
                String fieldName = field;
                // Fields with empty names are skipped.
                if(StringUtils.isNotEmpty(fieldName))
                		mp.put(fieldName, ctx.getFieldValue(field));
        }
        // This is put last, so the context ID overwrites any field also named BC_TRANS_ID.
        mp.put("BC_TRANS_ID", ctx.getContextID());
        return mp;
	}
	
	/**
	 * Returns null for a null op or one the protocol's grammar does not list. A null protocol, or
	 * one unknown to the operation store, throws RuntimeException.
	 */
	private String getOperationType(String protocol, String op) {
		if(protocol == null)
			throw new RuntimeException("Protocol needed");
		if(op == null)
			return null;
		IProtocolGrammar grm = iRepo.getOperationStore().getGrammarByName(protocol);
		if(grm == null)
			throw new RuntimeException("Protocol not found: " + protocol);
		Map ops = grm.getInterfaces();
		if(ops.get(op) == null)
			return null;
		else
			return ((IOperationInfo)ops.get(op)).getOperationType();
   }
	
	private Map<String, Object> convertTxnEntryToMap(TransactionEntry entry, String protocol) {
        Map<String, Object> mp = new HashMap<String, Object>();
        for (Enumeration e=entry.getFieldNames(); e.hasMoreElements(); ) {
                String field = (String)e.nextElement();
                String fieldName = field;
                // With a protocol, each field is renamed to its display name. Two fields that
                // share a display name collapse into one key, and the later one in enumeration
                // order wins.
                if(StringUtils.isNotEmpty(protocol))
                	fieldName = getColumnDisplayName(field, protocol);
                if(StringUtils.isNotEmpty(fieldName))
                	mp.put(fieldName, entry.getFieldValue(field));
        }
        return mp;
}

    /**
     * Falls back to the raw field name when the protocol's audit-log metadata has no property by
     * that name. An unknown protocol throws RuntimeException, which ends the whole detail search.
     */
    private String getColumnDisplayName(String field, String protocol) {
        IProtocolGrammar grm = iRepo.getOperationStore().getGrammarByName(protocol);
        if(grm == null)
            throw new RuntimeException("Protocol not found: " + protocol);
        IAuditLogFldsMeta meta = grm.getAuditLogFldsMeta();
        IPropertyDefinition prop = meta.getPropertyByName(field);
        if(prop != null)
            return prop.getDisplayName();
        else
            return field;
    }
    
    /**
     * Works in reverse of getColumnDisplayName. It scans every property for a display name equal
     * to field and returns that property's name, taking the first match in the property map's
     * iteration order. With no match, field comes back unchanged.
     */
    private String getColumnName(String field, String protocol) {
        IProtocolGrammar grm = iRepo.getOperationStore().getGrammarByName(protocol);
        if(grm == null)
            throw new RuntimeException("Protocol not found: " + protocol);
        IAuditLogFldsMeta meta = grm.getAuditLogFldsMeta();
        Map props=meta.getProperties();
        for(Object name: props.keySet() ) {
                IPropertyDefinition pd = meta.getPropertyByName((String)name);
                if(field.equals(pd.getDisplayName()))
                        return pd.getName();
        }
        return field;
}


	/**
	 * Builds an object with totalRows and a rows array holding one JSON object per result, with
	 * exactly the given columns. A column absent from a row becomes null.
	 */
	private String convertSearchResultToJson(List<String> selectColumns, int totalRows, Vector<Map<String, Object>> results, int maxrows){
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("totalRows", totalRows);
		int i = 0;
		// The formatter is local to this call, so no formatter state is shared between calls. Date
		// values render as year-month-day and 24-hour time in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray rows = new JSONArray();
		for (Map<String, Object> map : results) {
			// A maxrows of -1 renders every row. Otherwise i is checked before each row is added:
			// maxrows 2 renders rows 0 and 1 and stops at the third, and maxrows 0 renders none.
			if(maxrows != -1)
				if(i++ >= maxrows)
				break;
			JSONObject row = new JSONObject();
			for (String field :selectColumns) {
					if(map.get(field) instanceof Date)
						row.put(field, df.format((Date)map.get(field)));
					else
						row.put(field, map.get(field)!=null?map.get(field) : null);
			}
			rows.add(row);
		}
		jsonResponse.put("rows", rows);
		return jsonResponse.toString();
    }
	
	/**
	 * Each element must be a Map, and its entries become one JSON object. A null list yields an
	 * empty array.
	 */
	private String convertListOfMapsToJson(List lst){
    	JSONArray rows = new JSONArray();
    	if(lst != null) {
	    	for(Object o: lst){
	    	   Map cond = (Map)o;
	    	   JSONObject row = new JSONObject();
	    	   row.putAll(cond);
	    	   rows.add(row);
	    	}
    	}
		return rows.toJSONString();
    }
    
    /**
     * Turns each condition into a map holding the operator name, type name, column name and value.
     * Date values use the same pattern as search results, so saved criteria come back as plain
     * JSON values.
     */
    private List mapOperAndType(List<Condition> inpList) {
    	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List outList = new ArrayList();
        for(Condition cond: inpList) {
            Map<String, Object> filter = new HashMap<String, Object>();
            int opCode = cond.getOperation();
            filter.put("operator", getOperator(opCode));
            int typeCode = cond.getType();
            filter.put("type", getType(typeCode));
            Object value = cond.getValue();
            if (value instanceof Date) {
            	value = fmt.format((Date)value);
            }
            filter.put("value", value);
            filter.put("name", cond.getColumnName());
            outList.add(filter);
        }
        return outList;
    }
    
    private String getOperator(int op) {
            return (String) opMap.get(op);
    }
    
    private String getType(int op) {
            return (String) typeMap.get(op);
    }
}
