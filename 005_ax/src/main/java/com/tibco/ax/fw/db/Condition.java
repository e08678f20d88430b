package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;

/**
 * <p>Title: Business Connect Backend Framework (EDI)</p> 
 * <p>Description: This class represents a single column condition 
 * 									in DB query.</p>
 */
public class Condition implements Serializable {

	protected String columnName;
	protected int operationId = -1;  // IN SOME CASES, OMISSION OF THE OPERATIONID IS ACCEPTABLE.THEN -1 IS USED.
	protected Object value = null;
	protected int type = 0; // SEE DATA_TYPE_ CONSTANTS

  /**
  *  Create a new entry depicting a condition on a 
  *  particular column. This entry after adding to the criteria instance 
  *  causes additional conditions in the query as follows 
  * 
  *  <pre> <code>SELECT * FROM table_name
  *           WHERE <column_name> <operator> <value><br>&nbsp;...<br>
  *           			AND|OR condition type </code></pre><p>
  * 
  * column_name and value can be null
  * @param column_name the related query parameter being selected upon
  * @param operation the comparison operation on this column and the value 
  * (see static defs in this class). 
  * @param value the desired matching value
  * @exception B2BException is thrown if operation = OPERATOR_BETWEEN   
  *  and value is not an object array with array size of two.
  */		
	public Condition (String column_name, int operation, Object value) throws B2BException {
		this.columnName = column_name;
		this.operationId = operation;
		this.value = value;
		
		if ( operation == Condition.OPERATOR_BETWEEN ) {
			if ( ! (value instanceof Object[]) ) throw new
				B2BException (" BETWEEN operation requires array of size 2 as value.");
			Object[] arrayVal = (Object[])value;
			if ( arrayVal.length != 2 ) throw new
				B2BException (" BETWEEN operation requires array of size 2 as value.");
		}	
	}

	
/** 
 * Sets the column name
 */
	public void setColumnName( String col ) {
		columnName = col;
	}
	
/** 
 * Return the column name
 */
  public String getColumnName() { return columnName; }
	
/** 
 * Sets the operator
 */
	public void setOperator(int opId) {
		operationId = opId;
	}
	
/** 
 * Return the operation;
 */
  public int getOperation() { return operationId; }
	
/**
 * returns the right value for this condition
 */	
	public Object getValue() {
		return value;
	}
	
/**
 * Sets the right hand side value for the sql query where clause.
 */
	public void setValue(Object val) {
		value = val;
	}
	
/**
 * Sets the type of data for the the right hand side value for the sql query where clause.
 * This is intended to provide hints to the caller.
 */
	public void setType(int nType) {
		type = nType;
	}
	
/**
 * Gets the type of value
 */
	public int getType() {
    return type;
  }
	
	/** Indicates that the data value of this condition is explicit null 
	 * ie SELECT T.ColumnName FROM TableName T WHERE T.ColumnName IS NULL
	 * A plain null value means the condition is not set, so this marker lets
	 * client applications ask specifically for null data.
	 */ 
	public static final Integer DATAVALUE_NULL = new Integer(0);
  
  public static final int OPERATOR_EQUALS =0;
  public static final int OPERATOR_LIKE = 1;
  public static final int OPERATOR_BETWEEN = 2;
  public static final int OPERATOR_LESSTHAN = 3;
  public static final int OPERATOR_GREATERTHAN = 4;
  public static final int OPERATOR_IS = 5;
  public static final int OPERATOR_NOT = 6;
  public static final int OPERATOR_NOT_EQUALS = 7;
  public static final int OPERATOR_NOT_LIKE = 9;
  public static final int OPERATOR_STARTS_LIKE = 10;
  public static final int OPERATOR_ENDS_LIKE = 11;
  
  public static final int OPERATOR_EQUALS_CONSTANT=8; 		
	
	public static final int DATA_TYPE_BOOLEAN = 0;
	public static final int DATA_TYPE_INTEGER = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_DATE	= 3;
	public static final int DATA_TYPE_UPLOADED_FILE = 4;
	
		
}
