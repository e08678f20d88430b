package com.tibco.ax.fw.db;

import java.util.ArrayList;

/**
 * Builds either "SELECT column FROM table WHERE ..." when a where criteria is given, or "SELECT
 * table.column FROM" the joins otherwise.
 */
public class SubQuery {

    protected String tableName;
    protected String columnName;
    protected Criteria whereCriteria;
    protected Joins mJoins;
    
    /** Cached sub query, returned as-is when set */
    protected String mCache;
    
    
    /**
     * Contructor.
     * @param tableName name of table
     * @param columnName name of column
     * @param whereClause criteria of <code>WHERE</code> clause.
     */
    public SubQuery(String tableName, String columnName, Criteria whereClause) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.whereCriteria = whereClause;
        mCache = null;
    }
    
    /**
     * Contructor - used for joins.
     * @param tableName name of table
     * @param columnName name of column
     * @param joins joins to select from.
     */    
    public SubQuery(String tableName, String columnName, Joins joins) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.mJoins = joins;
        mCache = null;        
    }

    /**
     * Builds SQL Statement for nested queries.
     * @return the sub query text
     */
    protected String buildSubQuery(
            ArrayList placeHolder) 
    {	
        if (mCache!=null)
            return mCache;
        
        StringBuffer subQuery = new StringBuffer();
        // The joins constructor leaves whereCriteria null, and that is what selects the joins
        // form.
        if (whereCriteria!=null){
	        subQuery.append(" SELECT " + this.columnName);
	        subQuery.append(" FROM " + this.tableName);
	        // The same placeHolder list is passed down so the caller can bind the sub query's
	        // values together with those of the outer query.
	        subQuery.append(" WHERE " + whereCriteria.buildWhereClause(placeHolder));
        }else{
	        // The column is qualified with the table name because the joined tables may share
	        // column names.
	        subQuery.append(" SELECT " + tableName + "." + this.columnName + " FROM ");
	        subQuery.append(mJoins.build(placeHolder));
        }
        return subQuery.toString();
    }
}
