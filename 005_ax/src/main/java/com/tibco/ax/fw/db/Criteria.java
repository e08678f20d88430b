/*
 * Builds the text of an SQL WHERE clause, followed by any GROUP BY and ORDER BY, from an ordered
 * list of holders. Each holder joins a column Condition, a nested Criteria or a SubQuery to the
 * text before it with AND or OR. Values that are not written into the text are appended, in the
 * order of their ? markers, to a list the caller supplies for binding. buildWhereClause caches its
 * text and values until a mutator sets bModified. buildJointClause builds a variant with no
 * caching, grouping or ordering.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.commons.collections.list.UnmodifiableList;

/**
 * <p>Title: Business Connect Backend Framework (EDI)</p> 
 * <p>Description: This class is used to build database query where clause.
 * Currently this class uses RDB SQL syntax of 'AND' and 'OR' operations to generate
 * the where clause.</p>
 */
public class Criteria  implements Serializable {
	static final long serialVersionUID = -771122717003977133L;
	/**
	 * ConditionHolder entries in the order they were added; that order fixes both the clause text
	 * and the order of the bound values.
	 */
	protected Vector criterias = new Vector();
	/**
	 * GROUP BY column names; null until addGroupByClause is given a non-empty array.
	 */
	protected Vector groupByClause;
	/**
	 * OrderElement entries for ORDER BY; null until an ORDER BY method first creates it.
	 */
	protected ArrayList orderByClause;
	// Order directions
	public static final int ORDER_DIR_ASC = 0;
	public static final int ORDER_DIR_DESC = 1;
	// Caching parsed criteria
	protected boolean bModified;
	/**
	 * Text from the last buildWhereClause call, replayed while nothing has changed.
	 */
	protected String mParsedCriteria;
	/**
	 * Bound values from the last build, in ? order, copied into the caller's list on every call.
	 */
	protected ArrayList mCriteriaValues;

	/**
	 * Operator for the first holder from the one-argument constructors; joiners are written only
	 * once the clause has text, so the first written holder's operator never appears.
	 */
	private static final int OPERATOR_EMPTY = 0; // Used internally. Not used for specify operation.
	public static final int OPERATOR_AND = 1;
	public static final int OPERATOR_OR = 2;
	/**
	 * IN, NOT IN and EQUALS are the sub query operators accepted by addSubQuery.
	 */
	public static final int OPERATOR_IN = 3;
	public static final int OPERATOR_NOTIN = 4;
	public static final int OPERATOR_EQUALS = 5;


	/**
	 * To customize the joining and the contional operations of the columns
	 * the programmer to create these condition objects and add them by
	 * calling addCondition method to this object.
	 * @param condition created by the user
	 */
	public Criteria( Condition condition) {
		ConditionHolder conditionHolder = new ConditionHolder
			(Criteria.OPERATOR_EMPTY, condition);

		criterias.add(conditionHolder);
		bModified = true;
		mParsedCriteria = null;
	}


	/**
	 * Creates an IN, NOT IN or EQUALS clause with a sub query 
	 */
  public Criteria(String leftColumnName, int subQueryOperator, SubQuery subQuery) {
  	ConditionHolder conditionHolder = new ConditionHolder(OPERATOR_EMPTY, leftColumnName, subQueryOperator, subQuery);
		criterias.add( conditionHolder );
		bModified = true;
		mParsedCriteria = null;
  }


  public Criteria() {
  	bModified = true;
  	mParsedCriteria = null;
  }

  /**
   * Counts holders at this level only, including conditions whose null value later makes them
   * produce no text.
   */
  public int size() {
  	return criterias.size();
  }
  
  
  public List getOrderByClause() {
  	// A read-only view over the live list, so later ORDER BY changes show through it.
  	return orderByClause == null ? null : UnmodifiableList.decorate(orderByClause);
  }
  
  
	public Vector getGroupByClause() {
  	// Returns a new Vector, so callers cannot change this criteria's GROUP BY through it.
  	return groupByClause == null ? null : new Vector(groupByClause);
  }
  
 
  /**
   * Removes the condition with the argument column name from this instance. Note that if this
   * object contains a Criteria instance having this sort of Condition instance, this condition will
   * not be removed.
   * @param columnName column being removed
	 */
  public void removeCondition(String columnName) {
  	if (columnName == null)
  		return;
  	
  	// Only top-level Condition holders are compared, case-insensitively, and only the first match
  	// is removed; the break stops iteration right after the removal.
  	Iterator i = criterias.iterator();  
  	
		while (i.hasNext()) {
			 ConditionHolder ch = (ConditionHolder)i.next();
			 Object o = ch.getType();

			 if (o instanceof Condition && columnName.equalsIgnoreCase(((Condition)o).getColumnName())) {
			 	i.remove();
			 	bModified = true;
			 	break;
			 }
		}
  }
  
 
/**
 * Use this method to add a condition specific to a particular column in the where clause
 * @param condition is added to this instance. The condition must go
 * with an operator {@link Criteria#OPERATOR_AND} or {@link Criteria#OPERATOR_OR}
 * 
 * @see Criteria#OPERATOR_AND
 * @see Criteria#OPERATOR_OR
 */
	public void addCondition(int operator, Condition condition) {
  	// The operator is stored as given; only AND and OR produce a joiner when the clause is built.
  	ConditionHolder conditionHolder = new ConditionHolder
  		(operator, condition);
		criterias.add(conditionHolder);
		bModified = true;
	}


/**
 * Use this method to create a sub criteria which is ANDed or ORed with
 * the rest of the conditions.
 */
	public void addSubCriteria(int operator, Criteria subCriteria) {
  	// The sub criteria is kept by reference, so later changes to it are seen through isModified
  	// and force this criteria to rebuild its cached text.
  	ConditionHolder conditionHolder = new ConditionHolder 
  		(operator, subCriteria);
		criterias.add(conditionHolder);
		bModified = true;
	}
	
	
/**
 * Add sub query for IN, NOT IN and EQUAL clause
 */
	public void addSubQuery(int andOrOperator, String leftColumnName, int subQueryOperator, SubQuery subQuery)
	throws B2BException {
		// Rejects any operator other than IN, NOT IN or EQUALS before anything is added.
		if (subQueryOperator != Criteria.OPERATOR_IN && subQueryOperator != Criteria.OPERATOR_NOTIN 
			&& subQueryOperator != Criteria.OPERATOR_EQUALS )
			throw new B2BException (" Invalid operation for sub query");
		ConditionHolder conditionHolder = new ConditionHolder(andOrOperator, leftColumnName, subQueryOperator, subQuery);
  	criterias.add(conditionHolder);
		bModified = true;
	}
	
	
/**
 * Adds the GROUP BY columns
 * @param groupByColumnnames
 */
	public void addGroupByClause(String[] groupByColumnnames) throws B2BException {
		// A null array throws NullPointerException here; an empty one returns without touching an
		// existing GROUP BY.
		final int count = groupByColumnnames.length;
		
		if (count <= 0)
			return;
		
  	String column;

  	// Every name is checked before the old list is cleared, so a null or empty name leaves the
  	// previous GROUP BY unchanged.
  	for (int index = 0; index < count; index++) {
  		column = groupByColumnnames[index];
  		
  		if (column == null || column.length() == 0)
  			throw new B2BException("NULL or empty column name not allowed in GROUP BY clause");
  	}
  			
  	// Replaces rather than appends: a second call discards the columns of the first.
  	if (groupByClause == null)
  	  groupByClause = new Vector();
  	else
  	  groupByClause.clear();

 		for (int index = 0; index < count; index++) {
 			groupByClause.add(groupByColumnnames[index]);
 		}  

		bModified = true;
	}
	
	
/**
 * Adds the ORDER BY columns. When called, any previous ORDER BY will be overwritten
 * @param orderByColumnnames  The names of the columns for order by clause. The column
 * directions default to ascending.
 */
	public void addOrderByClause(String[] orderByColumnnames) throws B2BException {
		// As with GROUP BY, an empty array returns early and keeps any existing ORDER BY.
		final int count = orderByColumnnames.length;
		
		if (count <= 0)
			return;
		
  	String column;

  	// Validation runs before clearing, so a bad name leaves the previous ORDER BY intact.
  	for (int index = 0; index < count; index++) {
  		column = orderByColumnnames[index];
  		
  		if (column == null || column.length() == 0)
  			throw new B2BException("NULL or empty column name not allowed in ORDER BY clause");
  	}
  			
  	if (orderByClause == null)
  		orderByClause = new ArrayList();
  	else
  		orderByClause.clear();
  		
  	OrderElement oe;
 		
 		for (int index = 0; index < count; index++) {
 			oe = new OrderElement();
 			oe.columnName = orderByColumnnames[index];
 			// Every column from this method is ascending; addOrderByColumn is the way to add a
 			// descending one.
 			oe.orderDirection = ORDER_DIR_ASC;
 			orderByClause.add(oe);
 		}
 		
 		bModified = true;
	}


/**
 * Adds a column to order by clause.
 */
	public void addOrderByColumn(String columnName, int direction) {
		// Appends to the existing ORDER BY rather than replacing it; columnName is not checked
		// here.
		if (orderByClause == null)
  		orderByClause = new ArrayList();
  		
  	OrderElement oe = new OrderElement();
 		oe.columnName = columnName;
 		
 		// Any direction other than ORDER_DIR_ASC, such as 7, is stored as DESC.
 		if (direction == ORDER_DIR_ASC)
 			oe.orderDirection = ORDER_DIR_ASC;
 		else
 			oe.orderDirection = ORDER_DIR_DESC;
 		
 		orderByClause.add(oe);
 		bModified = true;
	}

	
	
	public void clearOrderByClause() {
	  	// Marks the criteria modified only when something was removed, so clearing an empty list
	  	// keeps a valid cache.
	  	if (orderByClause != null && orderByClause.size() > 0) {
	  		orderByClause.clear();
 			bModified = true;
	  	}		
	}



  /**
   * True if this level changed or any nested Criteria reports a change, checked recursively;
   * SubQuery holders are not inspected.
   */
  private boolean isModified() {
  	if (bModified)
  		return true;
  	for (Iterator i = criterias.iterator(); i.hasNext();) {
  		Object o = ((ConditionHolder)i.next()).getType();
  		if (o instanceof Criteria && ((Criteria)o).isModified())
  			return true;
  	}
  	return false;
  }

  /**
   * Returns the text and appends its bound values to valuesPlaceHolder, after whatever the list
   * already holds. With main's data, c1 gives A = ? AND B = ? and c2 gives A = ? OR B = ?, so the
   * outer text is, spacing aside, ( A = ? AND B = ? ) AND ( A = ? OR B = ? ) and the list gains a,
   * b, a, b.
   */
  public String buildWhereClause(java.util.List valuesPlaceHolder) {
  	String w;
	  ListIterator listItr;

  	// Cache hit: the stored values are copied into the caller's list, so a cached call leaves the
  	// caller with the same values as a fresh build.
  	if (isModified() == false && mParsedCriteria != null) {  		
  	  listItr = mCriteriaValues.listIterator();
  	  while (listItr.hasNext())
  		  valuesPlaceHolder.add(listItr.next());
  		  
  	  return mParsedCriteria;
  	}
  	
  	StringBuffer where = new StringBuffer();
    
    // A fresh list, so a rebuild carries no values from the previous build.
    mCriteriaValues = new ArrayList();
		
		Enumeration criteriaEnum = criterias.elements();

		while (criteriaEnum.hasMoreElements()) {

	  	ConditionHolder holder = (ConditionHolder)criteriaEnum.nextElement();
		  Object type = holder.getType();

  		// Suppress null data values here. Let all callers work off the same base.
  		// This suppression prevents Null data being constructed as SQL query as follows 
  		// ...<columnname> = NULL clause
  		if (type instanceof Condition) {
  			Object columnValue = ((Condition)type).getValue();

  			if (columnValue == null)
  				continue;
			}
			
		  int criteriaOperator = holder.getOperator();

			// Add AND/OR
  		if (where.length() > 0) {
				// The joiner is written only once text exists, so a holder skipped for its null
				// value leaves no dangling AND or OR.
				switch (criteriaOperator) {
				case OPERATOR_AND:
	  			where.append(" AND ");
	  			break;
				case OPERATOR_OR:
	  			where.append(" OR ");
	  			break;
				}
		  }
		
		  // Has a sub criteria ?
		  if (type instanceof Criteria) {
	  		// The nested build appends its values to this build's list at this point, keeping them
	  		// in the same order as their ? markers.
	  		w = ((Criteria)type).buildWhereClause(mCriteriaValues);
  	  	
  	  	// An empty nested clause, for example one whose conditions all have null values, becomes
  	  	// 1=1 so the surrounding AND or OR still has an operand.
  	  	if (w != null && w.trim().length() > 0) {
      		where.append(" ( ");
      		where.append(w);
      		where.append(" ) ");

    	  } else {
      		where.append(" 1=1 ");
        }

		    continue;
	  	} 
		
			// From here process only IN, NOT IN and EQUAL
  		if (type instanceof SubQuery) {
  			where.append(holder.columnName + " ");
  			
			// The sub query's bound values go into the same list, between those of earlier and
			// later holders.
			switch (holder.subQueryCondition) {
				case OPERATOR_IN:
		  			where.append(" IN ");
		  			break;
				case OPERATOR_NOTIN:
		  			where.append(" NOT IN ");
		  			break;
				case OPERATOR_EQUALS:
		  			where.append(" = ");
		  			break;
			}
			
  			where.append(" ( ");
  			where.append(((SubQuery)type).buildSubQuery(mCriteriaValues));
  			where.append(" ) ");
  			
  			continue;
  		}
  		

	  	// Then has to be a comparison criteria
	  	
	  	Condition compType = (Condition)type;
	  	String columnName = compType.getColumnName();
	  	Object columnValue = compType.getValue();
	    int comparisonType = compType.getOperation();
  	
    	if (null == columnValue) {
      	continue;       	
    	}
    	
  	  if (columnValue instanceof String) {
  	    // Lower case marker
  	    if (((String)columnValue).startsWith("#$%")) {
  	  	  // A String value starting with the marker #$% asks for a case-insensitive match: the
  	  	  // marker is stripped, the value lower-cased and the column wrapped in lower(); for
  	  	  // example #$%Abc on NAME becomes lower(NAME) = ? with abc bound.
  	  	  columnValue =((String)columnValue).substring(3).toLowerCase();
  	  	  columnName = "lower(" + columnName + ")";
  	    }
  	  }
    	
    	switch(comparisonType) {
	      case Condition.OPERATOR_EQUALS:
	      	where.append(columnName);
	        where.append(" = ? ");
	    		mCriteriaValues.add(columnValue);
	    		break;
	      // Writes the value's text straight into the SQL with no ? marker and no bound value.
	      case Condition.OPERATOR_EQUALS_CONSTANT:
	        where.append(columnName);
	        where.append(" = ");
	    		where.append(columnValue);
	    		break;
	      case Condition.OPERATOR_LIKE:
	        where.append(columnName);
	        where.append(" LIKE ? ");
	    		// LIKE wraps the value in % on both sides, so abc is bound as %abc%; STARTS_LIKE
	    		// and ENDS_LIKE below add % only after or only before it.
	    		mCriteriaValues.add("%" + columnValue.toString() + "%");
	    		break;
	      case Condition.OPERATOR_BETWEEN:
	      	where.append(columnName);
	        where.append(" BETWEEN  ? AND ? ");
	    		// Both ends are bound in order, so a value of {1, 5} binds 1 and then 5.
	    		mCriteriaValues.add( ((Object[])columnValue)[0]);
	    		mCriteriaValues.add( ((Object[])columnValue)[1]);
	    		break;
	      case Condition.OPERATOR_LESSTHAN:
	      	where.append(columnName);
	        where.append(" < ? ");
	    		mCriteriaValues.add(columnValue);
	    		break;

	      case Condition.OPERATOR_GREATERTHAN:
	      	where.append(columnName);
	        where.append(" > ? ");
	    		mCriteriaValues.add(columnValue);
	    		break;
	      case Condition.OPERATOR_IS:
	      	where.append(columnName);
	      		
	      		// Identity comparison: only the DATAVALUE_NULL instance itself yields IS NULL;
	      		// another Integer equal to 0 is bound through IS ?.
	      		if (columnValue == Condition.DATAVALUE_NULL) {
	      			where.append(" IS NULL ");
	      		} else {
	        		where.append(" IS ? ");	      		
	    			mCriteriaValues.add(columnValue);
	      		}
	    			
	    		break;
	      case Condition.OPERATOR_NOT:
	      	where.append(columnName);
	      	
	      		// The same identity check as for IS: the marker gives IS NOT NULL, and any other
	      		// value is bound through != ?.
	      		if (columnValue == Condition.DATAVALUE_NULL) { 
	        		where.append(" IS NOT NULL ");
	        	} else {
	        		where.append(" != ? ");
	    			mCriteriaValues.add(columnValue);
	        	}
	    			
	      	break;       	
	      case Condition.OPERATOR_NOT_EQUALS:
	      	where.append(columnName);
	        where.append(" != ? ");
	    		mCriteriaValues.add(columnValue);
	    		break;
	      case Condition.OPERATOR_NOT_LIKE:
	        where.append(columnName);
	        where.append(" NOT LIKE ? ");
	    		mCriteriaValues.add("%" + columnValue.toString() + "%");
	    		break;
	      case Condition.OPERATOR_STARTS_LIKE:
	      	where.append(columnName);
	      	where.append(" LIKE ? ");
	    		mCriteriaValues.add(columnValue.toString() + "%");
	    		break;
	      case Condition.OPERATOR_ENDS_LIKE:
	      	where.append(columnName);
	      	where.append(" LIKE ? ");
	    		mCriteriaValues.add("%" + columnValue.toString());
	    		break;
      }
			
		} // while hasMoreElements()
		
		// Append the GROUP BY
		if (groupByClause != null) {
			String column;
    	Enumeration en = groupByClause.elements();
		  boolean first = true;
		  
		  while (en.hasMoreElements()) {
	      column = (String)en.nextElement();
	      
	      if (first) {
	      	where.append(" GROUP BY ");
	      	first = false;
	      } else 
	      	where.append(", ");
	      	
	      where.append(column);
		  }
		}
		
		// Append the ORDER BY
		if (orderByClause != null) {
			int count = orderByClause.size();
   		OrderElement oe;
   		
   		if (count > 0)
   			where.append(" ORDER BY ");
   		
   		// Columns are written in insertion order, separated by commas, each followed by ASC or
   		// DESC.
   		for (int index = 0; index < count; index++) {
       	if (index != 0)
     			where.append(", ");
     	 
    		oe = (OrderElement)(orderByClause.get(index));
   			where.append(oe.columnName + (oe.orderDirection == ORDER_DIR_ASC ? " ASC " : " DESC "));
   		}
		}
  	
  	// The text is stored before the values are copied out, and bModified is cleared last, so the
  	// next unchanged call serves both from the cache.
  	mParsedCriteria = where.toString();
  	
  	// Add place holders
  	listItr = mCriteriaValues.listIterator();
  	while (listItr.hasNext())
		  valuesPlaceHolder.add(listItr.next());
	  
  	bModified = false;
		
		return mParsedCriteria;
	}
	
	  /**
 	* Internal to build a joint comparison clause.
 	*/
	protected String buildJointClause(ArrayList placeHolderValues) {
  	// Unlike buildWhereClause, this has no cache and no GROUP BY or ORDER BY, does not apply the
  	// #$% lower-case marker, and writes OPERATOR_EQUALS values into the text instead of binding
  	// them; values go straight into the caller's list.
  	StringBuffer where = new StringBuffer();
		Enumeration criteriaEnum = criterias.elements();

		while (criteriaEnum.hasMoreElements()) {

	  	ConditionHolder holder = (ConditionHolder)criteriaEnum.nextElement();
		  Object type = holder.getType();
			
		  int criteriaOperator = holder.getOperator();

  		if (type instanceof Condition && ((Condition)type).getValue() == null)
  			continue;

			// Add AND/OR
			if (where.length() > 0) {
			switch (criteriaOperator) {
			case OPERATOR_AND:
	  			where.append(" AND ");
	  			break;
			case OPERATOR_OR:
	  			where.append(" OR ");
	  			break;
			}
			}
		
		  // Has a sub criteria ?
		  if (type instanceof Criteria) {
	  		where.append(" ( ");
	  		where.append(((Criteria)type).buildJointClause(placeHolderValues));
				where.append(" ) ");
				continue;
	  	} 

  		// The sub query receives the caller's list directly, so its values land between those of
  		// neighbouring holders.
  		if (type instanceof SubQuery) {
  			where.append(holder.columnName + " ");
			switch (holder.subQueryCondition) {
				case OPERATOR_IN:
		  			where.append(" IN ");
		  			break;
				case OPERATOR_NOTIN:
		  			where.append(" NOT IN ");
		  			break;
				case OPERATOR_EQUALS:
		  			where.append(" = ");
		  			break;
			}
  			where.append(" ( ");
  			where.append(((SubQuery)type).buildSubQuery(placeHolderValues));
  			where.append(" ) ");
  			continue;
  		}
		
	  	// Then has to be a comparison criteria
	  	Condition compType = (Condition)type;
	  	String columnName = compType.getColumnName();
	  	Object columnValue = compType.getValue();
	    int comparisonType = compType.getOperation();
  	
    	if (null == columnValue) {
      	continue;       	
    	}
    	
    	switch(comparisonType) {
	      case Condition.OPERATOR_EQUALS:
	      	where.append(columnName);
	        where.append(" = ");
	    		where.append(columnValue);
	    		break;
	      case Condition.OPERATOR_LIKE:
	        where.append(columnName);
	        where.append(" LIKE ? ");
	    		placeHolderValues.add("%" + columnValue.toString() + "%");
	    		break;
	      case Condition.OPERATOR_BETWEEN:
	      	where.append(columnName);
	        where.append(" BETWEEN  ? AND ? ");
	    		placeHolderValues.add(((Object[])columnValue)[0]);
	    		placeHolderValues.add(((Object[])columnValue)[1]);
	    		break;
	      case Condition.OPERATOR_LESSTHAN:
	      	where.append(columnName);
	        where.append(" < ? ");
	    		placeHolderValues.add(columnValue);
	    		break;

	      case Condition.OPERATOR_GREATERTHAN:
	      	where.append(columnName);
	        where.append(" > ? ");
	    		placeHolderValues.add(columnValue);
	    		break;
	      case Condition.OPERATOR_IS:
	      	where.append(columnName);
	      		if (columnValue == Condition.DATAVALUE_NULL) {
	      			where.append(" IS NULL ");
	      		} else {
	        		where.append(" IS ? ");	      		
	    			placeHolderValues.add(columnValue);
	      		}
	    		break;
	      case Condition.OPERATOR_NOT:
	      	where.append(columnName);
	      	
	      		if (columnValue == Condition.DATAVALUE_NULL) { 
	        		where.append(" IS NOT NULL ");
	        	} else {
	        		where.append(" != ? ");
	    			placeHolderValues.add(columnValue);
	        	}
	      	break;       	
	      case Condition.OPERATOR_NOT_LIKE:
	        where.append(columnName);
	        where.append(" NOT LIKE ? ");
	    		placeHolderValues.add("%" + columnValue.toString() + "%");
	    		break;
	      case Condition.OPERATOR_EQUALS_CONSTANT:
	        where.append(columnName);
	        where.append(" = ");
	    		where.append(columnValue);
	    		break;
	      case Condition.OPERATOR_NOT_EQUALS:
	      	where.append(columnName);
	        where.append(" != ? ");
	    		placeHolderValues.add(columnValue);
	    		break;
	      case Condition.OPERATOR_STARTS_LIKE:
	      	where.append(columnName);
	      	where.append(" LIKE ? ");
	    		placeHolderValues.add(columnValue.toString() + "%");
	    		break;
	      case Condition.OPERATOR_ENDS_LIKE:
	      	where.append(columnName);
	      	where.append(" LIKE ? ");
	    		placeHolderValues.add("%" + columnValue.toString());
	    		break;
      }
			
		} // while hasMoreElements()

  	return where.toString();
  }
	
	
	/**
	 * Pairs an AND or OR operator with one Condition, nested Criteria or SubQuery; columnName and
	 * subQueryCondition are set only by the SubQuery constructor. As an inner class, each instance
	 * also refers to its enclosing Criteria.
	 */
	class ConditionHolder  implements Serializable {
	  int operator;
		Object type;
	  String columnName;
	  int subQueryCondition;
	  static final long serialVersionUID = 8573080346476290848L;
	
		ConditionHolder(int operator, Condition type) {
			this.operator = operator;
			this.type = type;
		}
		
		
		ConditionHolder(int operator, Criteria criteria) {
			this.operator = operator;		
			this.type = criteria;
		}
		
		
		ConditionHolder(int operator, String columnName, int subQueryCondition, SubQuery subQuery) {
			this.columnName = columnName;
			this.operator = operator;
			this.type = subQuery;
			this.subQueryCondition = subQueryCondition;
		}
		

		int getOperator() {
			return operator;
		}
		
		
		Object getType() {
			return type;
		}
	}


  /**
   * Builds the two-level example traced at buildWhereClause and prints its text; the catch
   * discards any exception.
   */
  public static void main(String[] args) {
    Criteria c;
    String s;

    try {
    	ArrayList lst = new ArrayList();
    	
    	c = new Criteria();
    	
    	Criteria c1 = new Criteria();
    	c1.addCondition(Criteria.OPERATOR_AND, new Condition ("A", Condition.OPERATOR_EQUALS, "a"));
    	c1.addCondition(Criteria.OPERATOR_AND, new Condition ("B", Condition.OPERATOR_EQUALS, "b"));
    	
    	Criteria c2 = new Criteria();
    	c2.addCondition(Criteria.OPERATOR_OR, new Condition ("A", Condition.OPERATOR_EQUALS, "a"));
    	c2.addCondition(Criteria.OPERATOR_OR, new Condition ("B", Condition.OPERATOR_EQUALS, "b"));
    	
    	c.addSubCriteria(Criteria.OPERATOR_AND, c1);
    	c.addSubCriteria(Criteria.OPERATOR_AND, c2);
    	    	
    	s = c.buildWhereClause(lst);
    	
    	System.out.println(s);
   	}
   	catch (Exception e) {
   		
   	}
	}

	/**
	 * Internal class use to keep the name and the order direction.
	 */
	public class OrderElement  implements Serializable {
		private static final long serialVersionUID = -7361089871962067016L;
		/**
		 * Set directly by Criteria; orderDirection holds ORDER_DIR_ASC or ORDER_DIR_DESC.
		 */
		String columnName;
		int orderDirection;
		
		public String getColumnName() {
			return columnName;
		}
		
	}
	

}
