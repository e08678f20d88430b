/*
 * Builds SQL WHERE text with "?" placeholders from an ordered tree of column conditions, nested
 * Criteria and sub-queries, and collects the bind values in placeholder order. Callers add entries
 * through the add methods; each entry is stored with the operator that joins it to the text before
 * it. buildWhereClause walks the entries, recurses into nested Criteria and sub-queries, then
 * appends GROUP BY and ORDER BY. It caches the text and values until a mutator sets bModified,
 * here or in any nested Criteria. buildJointClause is a second, uncached walk that writes into a
 * caller-supplied list.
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

public class Criteria implements Serializable {

	static final long serialVersionUID = -771122717003977133L;

	/**
	 * Ordered ConditionHolder entries; their order fixes both the SQL text order and the order of
	 * the bind values.
	 */
	protected Vector criterias = new Vector();
	/**
	 * Flat list of the Condition objects added directly to this Criteria; nested Criteria and
	 * sub-queries are not included.
	 */
	protected List conditions = new ArrayList();
	protected Vector groupByClause;
	protected ArrayList orderByClause;
	public static final int ORDER_DIR_ASC = 0;
	public static final int ORDER_DIR_DESC = 1;
	/**
	 * Set by every mutator and cleared only at the end of buildWhereClause; while it is false and
	 * mParsedCriteria is set, the cached text and mCriteriaValues are reused.
	 */
	protected boolean bModified;
	protected String mParsedCriteria;
	protected ArrayList mCriteriaValues;

	// Joint conditions...

	private static final int OPERATOR_EMPTY = 0;
	/**
	 * Joining operators for entries. OPERATOR_IN, OPERATOR_NOTIN and OPERATOR_EQUALS are used as
	 * the sub-query comparison instead.
	 */
	public static final int OPERATOR_AND = 1;
	public static final int OPERATOR_OR = 2;

	public static final int OPERATOR_IN = 3;
	public static final int OPERATOR_NOTIN = 4;
	public static final int OPERATOR_EQUALS = 5;

	/**
	 * The first entry gets OPERATOR_EMPTY because no joining operator is written before the first
	 * piece of emitted text.
	 */
	public Criteria(Condition condition)
	{
                 ConditionHolder holder = new ConditionHolder(OPERATOR_EMPTY, condition);
		 criterias.add(holder);
		 conditions.add(condition);
		 bModified = true;
		 mParsedCriteria = null;
	}

	/**
	 * Unlike the Condition constructor, this does not check the sub-query comparison, and the
	 * sub-query is not added to conditions.
	 */
	public Criteria(String columnName, int subQueryCondition, SubQuery subQuery)
	{

		ConditionHolder holder = new ConditionHolder(OPERATOR_EMPTY,
				columnName, subQueryCondition, subQuery);
		criterias.add(holder);
		bModified = true;
		mParsedCriteria = null;
	}

	public Criteria() {
		bModified = true;
		mParsedCriteria = null;
	}

	public int size() {
		return criterias.size();
	}

	/**
	 * Returns the live internal list, so changes made by the caller are not seen by the bModified
	 * check.
	 */
	public List getConditions() {
		return conditions;
	}

	/**
	 * Returns a read-only view, not a copy, so later changes to the order clause show through it.
	 */
	public List getOrderByClause() {
		return orderByClause == null ? null : UnmodifiableList.decorate(orderByClause);
	}

	public Vector getGroupByClause() {
		// A copy keeps the internal list safe from callers
		return groupByClause == null ? null : new Vector(groupByClause);
	}

	/**
	 * Removes only the first entry in criterias whose column matches, ignoring case, but every
	 * matching entry in conditions. Nested Criteria and sub-queries are left alone.
	 */
	public void removeCondition(String columnName) {

		if (columnName == null)
			return;

		for (Iterator it = criterias.iterator(); it.hasNext();) {

			ConditionHolder holder = (ConditionHolder) it.next();
			Object o = holder.getType();
			if (o instanceof Condition) {
				if (columnName.equalsIgnoreCase(((Condition) o).getColumnName())) {
					it.remove();
					break;
				}
			}
		}

		if (conditions != null) {

			// Walks backwards so that removing an element does not shift the entries still to be
			// visited.
			for (int i = conditions.size() - 1; i >= 0; i--)
			{
				Condition c  = (Condition)conditions.get(i);
				if (c.getColumnName().equalsIgnoreCase(columnName))
					conditions.remove(c);
			}
		}
		bModified = true;
	}

	public void addCondition(int operation, Condition condition) {
		ConditionHolder holder = new ConditionHolder(operation, condition);
		criterias.add(holder);
		conditions.add(condition);
		bModified = true;
	}

	/**
	 * The nested Criteria keeps its own modified flag; isModified checks it, so later changes to
	 * the child still invalidate this parent's cache.
	 */
	public void addSubCriteria(int operation, Criteria criteria) {
		ConditionHolder holder = new ConditionHolder(operation, criteria);
		criterias.add(holder);
		bModified = true;
	}

	public void addSubQuery(int operation, String columnName,
			int subQueryCondition, SubQuery subQuery) throws B2BException {

		// Only the three sub-query comparisons are accepted, and the check runs before anything is
		// stored, so a rejected call leaves the Criteria unchanged.
		if (subQueryCondition != OPERATOR_IN 
				&& subQueryCondition != OPERATOR_NOTIN
				&& subQueryCondition != OPERATOR_EQUALS)
			throw new B2BException(" Invalid operation for sub query");

		ConditionHolder holder = new ConditionHolder(operation, columnName,
				subQueryCondition, subQuery);
		criterias.add(holder);
		bModified = true;
	}
	/**
	 * The addGroupByClause method
	 * <br> 
	 * @param groupByColumnnames
	 * @return void
	 */
	public void addGroupByClause(String[] groupByColumnnames)throws B2BException
	{
		String    columnName;
		int       count;

		count  = groupByColumnnames.length;
		// An empty array returns early and keeps any existing GROUP BY columns.
		if (count <= 0) return;

		// Every name is checked before the clause is touched, so a bad name anywhere leaves the
		// earlier GROUP BY unchanged.
		for (int index=0; index < count; index++)
		{
			columnName = (String)groupByColumnnames[index];
			if (columnName == null || columnName.length() == 0) throw new B2BException("NULL or empty column name not allowed in GROUP BY clause");
		} // for(...)

		// The columns replace any earlier ones rather than being appended.
		if (groupByClause == null)
		{
			groupByClause = new Vector();
		}
		else
		{
			groupByClause.clear();
		} // if(...)
		for (int index=0; index < count; index++)
		{
			groupByClause.add(groupByColumnnames[index]);
		} // for(...)
		bModified  = true;
	} // addGroupByClause(...)


	/**
	* The addOrderByClause method
	* <br> 
	* @param orderByColumnnames
	* @return void
	*/
	public void addOrderByClause(String[] orderByColumnnames)throws B2BException
	{
		int       count;
		String    columnName;

		count  = orderByColumnnames.length;
		if (count <= 0) return;

		for (int index=0; index < count; index++)
		{
			columnName = (String)orderByColumnnames[index];
			if (columnName == null || columnName.length() == 0) throw new B2BException("NULL or empty column name not allowed in ORDER BY clause");
		} // for(...)
		
		// This replaces every earlier ORDER BY entry, including ones added through
		// addOrderByColumn.
		if (orderByClause == null)
		{
			orderByClause = new ArrayList();
		}
		else
		{
			orderByClause.clear();
		} // if(...)

		OrderElement oe = null;
		for (int index=0; index < count; index++)
		{
			oe = new OrderElement();
			oe.columnName     = (String)orderByColumnnames[index];
			// Every column given here sorts ascending; use addOrderByColumn for descending.
			oe.orderDirection = ORDER_DIR_ASC;
			
			orderByClause.add(oe);
		} // for(...)
		bModified  = true;
	} // addOrderByClause(...)

	/**
	* The addOrderByColumn method
	* <br> 
	* @param columnName
	* @return void
	*/
	public void addOrderByColumn(String columnName, int direction)
	{
		if (orderByClause == null)
		{
			orderByClause = new ArrayList();
		}
		OrderElement oe = new OrderElement();
		oe.columnName = columnName;
		// Any direction other than ORDER_DIR_ASC, for example 7, is stored as ORDER_DIR_DESC.
		if (direction == ORDER_DIR_ASC)
			oe.orderDirection = ORDER_DIR_ASC;
		else
			oe.orderDirection = ORDER_DIR_DESC;
		orderByClause.add(oe);
		bModified = true;
	} // addOrderByColumn(...)


	/**
	* The clearOrderByClause method
	* <br> 
	* @return void
	*/
	public void clearOrderByClause()
	{

		// The cache is only invalidated when there was something to clear.
		if (orderByClause != null && orderByClause.size() > 0)
		{
			orderByClause.clear();
			bModified = true;
		} // if(...)
	} // clearOrderByClause(...)


	/**
	 * True if this Criteria or any nested Criteria, at any depth, changed since its last build;
	 * sub-queries and Condition objects are not checked.
	 */
	private boolean isModified() {
		if (bModified) return true;
		for (Iterator it = criterias.iterator(); it.hasNext();) {
			Object o = ((ConditionHolder) it.next()).getType();
			if (o instanceof Criteria && ((Criteria) o).isModified()) return true;
		}
		return false;
	}

	public String buildWhereClause(List valuesPlaceHolder) {

		// On a cache hit the stored values are still appended to the caller's list, so each call
		// yields a full set of bind values.
		if (!isModified() && mParsedCriteria != null) {
			ListIterator listItr = mCriteriaValues.listIterator();
			while (listItr.hasNext()) {
				valuesPlaceHolder.add(listItr.next());
			}
			return mParsedCriteria;
		}

		StringBuffer where = new StringBuffer();
		// A fresh list is made so the cached values always match the text built on this pass.
		mCriteriaValues = new ArrayList();

		Enumeration criteriaEnum = criterias.elements();
		while (criteriaEnum.hasMoreElements()) {
			ConditionHolder holder = (ConditionHolder) criteriaEnum
					.nextElement();
			Object type = holder.getType();

			// Ignore null value conditions...
			if (type instanceof Condition) {
				Object columnValue = ((Condition) type).getValue();
				// Conditions with a null value are skipped entirely, including their joining
				// operator. With A=1 (AND), B=null (AND) and C=2 (OR), the result is "A = ?  OR C
				// = ? ".
				if (columnValue == null) {
					continue;
				}
			}

			int criteriaOperator = holder.getOperator();
			// The operator of whichever entry is emitted first is never written, because where is
			// still empty at that point.
			if (where.length() > 0)
			{
				// Non-empty where clause, append the joining operator...
				switch (criteriaOperator) {
				case OPERATOR_AND:
					where.append(" AND ");
					break;
				case OPERATOR_OR:
					where.append(" OR ");
					break;
				}
			} // if(...)
			if (type instanceof Criteria) {
				// The child adds its bind values to this Criteria's list at this position, so the
				// value order matches the order of the "?" marks.
				String w = ((Criteria) type).buildWhereClause(mCriteriaValues);
				// An empty child becomes " 1=1 ", which keeps the joining operator before it valid
				// SQL.
				if (w != null && w.trim().length() > 0) {
					where.append(" ( ");
					where.append(w);
					where.append(" ) ");
				} else {

					where.append(" 1=1 ");
				}
			} else if (type instanceof SubQuery) {
				where.append(holder.columnName + " ");
				// The sub-query's values go into the same list, after any values added for earlier
				// entries.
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
				where.append(((SubQuery) type).buildSubQuery(mCriteriaValues));
				where.append(" ) ");
			} else {
				Condition compType = (Condition) type;
				String columnName  = compType.getColumnName();
				Object columnValue = compType.getValue();
				int comparisonType = compType.getOperation();

				// Ignore NULL values...
				if (null == columnValue) continue;
			
				// Values with this prefix are compared case-insensitively
				if (columnValue instanceof String && (((String) columnValue)).startsWith("#$%")) {
					// For example, "#$%Smith" with column NAME becomes the value "smith" compared
					// against "lower(NAME)".
					columnValue = ((String) columnValue).substring("#$%".length()).toLowerCase();
					columnName = "lower(" + columnName + ")";
				}

				// The comparison code picks the SQL form. Codes 1, 9, 10 and 11 wrap the value for
				// LIKE or NOT LIKE; code 2 needs an array of two values.
				switch (comparisonType) {
				case 0:
					where.append(columnName);
					where.append(" = ? ");
					mCriteriaValues.add(columnValue);
					break;

				case 1:
					where.append(columnName);
					where.append(" LIKE ? ");
					// A value of "ab" is bound as "%ab%", matching it anywhere in the column.
					mCriteriaValues.add("%" + columnValue.toString() + "%");
					break;
				case 2:
					where.append(columnName);
					where.append(" BETWEEN  ? AND ? ");
					// The value must be an array whose first two elements are the lower and upper
					// bounds, bound in that order.
					mCriteriaValues.add(((Object[]) columnValue)[0]);
					mCriteriaValues.add(((Object[]) columnValue)[1]);
					break;
				case 3:
					where.append(columnName);
					where.append(" < ? ");
					mCriteriaValues.add(columnValue);
					break;

				case 4:
					where.append(columnName);
					where.append(" > ? ");
					mCriteriaValues.add(columnValue);
					break;
				case 5:
					where.append(columnName);
					// The shared null marker is checked by identity and written as IS NULL, with
					// no placeholder or bound value.
					if (columnValue == Condition.DATAVALUE_NULL)
						where.append(" IS NULL ");
					else {
						where.append(" IS ? ");
						mCriteriaValues.add(columnValue);
					}
					break;
				case 6:
					where.append(columnName);
					if (columnValue == Condition.DATAVALUE_NULL)
						where.append(" IS NOT NULL ");
					else {
						where.append(" != ? ");
						mCriteriaValues.add(columnValue);
					}
					break;
				case 7:
					where.append(columnName);
					where.append(" != ? ");
					mCriteriaValues.add(columnValue);
					break;
				case 8:
					// Do not quote the column value.
					where.append(columnName);
					where.append(" = ");
					where.append(columnValue);   // no quote
					break;
				case 9:
					where.append(columnName);
					where.append(" NOT LIKE ? ");
					mCriteriaValues.add("%" + columnValue.toString() + "%");
					break;
				case 10:
					where.append(columnName);
					where.append(" LIKE ? ");
					// Code 10 binds "ab" as "ab%", which matches column values that start with
					// "ab".
					mCriteriaValues.add(columnValue.toString() + "%");
					break;
				case 11:
					where.append(columnName);
					where.append(" LIKE ? ");
					// Code 11 binds "ab" as "%ab", which matches column values that end with "ab".
					mCriteriaValues.add("%" + columnValue.toString());
					break;
				} // switch
			}
		} // while(...)

		// Add the GROUP BY clause (if applicable)
		if (groupByClause != null)
		{
			// GROUP BY and ORDER BY are appended to the same text. If there are no conditions, the
			// result starts with " GROUP BY" or " ORDER BY".
			Enumeration   en = groupByClause.elements();
			String        columnName;
			boolean       first = true;

			while (en.hasMoreElements())
			{
				columnName = (String)en.nextElement();
				if (first)
				{
					where.append(" GROUP BY ");
					first = false;
				}
				else
				{
					where.append(", ");
				} // if(...)

				where.append(columnName);
			} // while(...)
		} // if(...)
		// Add the ORDER BY clause (if applicable)
		if (orderByClause != null)
		{
			int            count = orderByClause.size();
			OrderElement   oe;

			// An empty but non-null order list, such as after clearOrderByClause, adds no ORDER
			// BY.
			if (count > 0)
			{
				where.append(" ORDER BY ");
			} // if(...)
			for (int index=0; index < count; index++)
			{
				if (index != 0) where.append(", ");
				oe = (OrderElement)orderByClause.get(index);
				where.append(oe.columnName + ((oe.orderDirection == ORDER_DIR_ASC) ? " ASC " : " DESC "));
			} // for(...)
		} // if(...)

		// The text is stored before the values are copied out; both feed the cache path at the top
		// of the method.
		mParsedCriteria = where.toString();

		ListIterator listItr = mCriteriaValues.listIterator();
		while (listItr.hasNext()) {
			valuesPlaceHolder.add(listItr.next());
		}

		// Only this object's flag is cleared here; nested Criteria clear their own flags during
		// their recursive builds.
		bModified = false;
		return mParsedCriteria;
	}

	/**
	 * An uncached walk that writes values straight into the caller's list. It has no "1=1" for
	 * empty children, no lower-case prefix handling, and no GROUP BY or ORDER BY.
	 */
	protected String buildJointClause(ArrayList placeHolderValues) {
		StringBuffer where = new StringBuffer();

		Enumeration criteriaEnum = criterias.elements();
		while (criteriaEnum.hasMoreElements()) {
			ConditionHolder holder = (ConditionHolder) criteriaEnum
					.nextElement();
			Object type = holder.getType();

			int criteriaOperator = holder.getOperator();

			// Ignore null value conditions...
			if (type instanceof Condition && ((Condition) type).getValue() == null) {
				continue;
			}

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

			// An empty child produces " (  ) " here, because the result is wrapped without
			// checking whether it is empty.
			if (type instanceof Criteria) {
				where.append(" ( ");
				where.append(((Criteria) type).buildJointClause(placeHolderValues));
				where.append(" ) ");
			} else if (type instanceof SubQuery) {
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
				where.append(((SubQuery) type).buildSubQuery(placeHolderValues));
				where.append(" ) ");
			} else {
				Condition compType = (Condition) type;
				String columnName = compType.getColumnName();
				Object columnValue = compType.getValue();
				int comparisonType = compType.getOperation();

				// Ignore NULL values...
				if (null == columnValue) continue;
				
				switch (comparisonType) {

				case 0:
					where.append(columnName);
					where.append(" = ");
					where.append(columnValue);
					break;
				case 1:
					where.append(columnName);
					where.append(" LIKE ? ");
					placeHolderValues.add("%" + columnValue.toString() + "%");
					break;

				case 2:
					where.append(columnName);
					where.append(" BETWEEN  ? AND ? ");
					placeHolderValues.add(((Object[]) columnValue)[0]);
					placeHolderValues.add(((Object[]) columnValue)[1]);
					break;
				case 3:
					where.append(columnName);
					where.append(" < ? ");
					placeHolderValues.add(columnValue);
					break;

				case 4:
					where.append(columnName);
					where.append(" > ? ");
					placeHolderValues.add(columnValue);
					break;
				case 5:
					where.append(columnName);
					if (columnValue == Condition.DATAVALUE_NULL) {
						where.append(" IS NULL ");
					} else {
						where.append(" IS ? ");
						placeHolderValues.add(columnValue);
					}
					break;
				case 6:
					where.append(columnName);
					if (columnValue == Condition.DATAVALUE_NULL)
						where.append(" IS NOT NULL ");
					else {
						where.append(" != ? ");
						placeHolderValues.add(columnValue);
					}
					break;
				case 9:
					where.append(columnName);
					where.append(" NOT LIKE ? ");
					placeHolderValues.add("%" + columnValue.toString() + "%");
					break;
				// Comparison codes not listed above add no text for their column.
				default:
					break;
				} // switch
			}
		}

		return where.toString();
	}

	/**
	 * One entry in criteria: its joining operator and its Condition, Criteria or SubQuery.
	 * columnName and subQueryCondition are set only for sub-queries.
	 */
	class ConditionHolder implements Serializable {

		String columnName;
		int operator;
		Object type;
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

		ConditionHolder(int operator, String columnName,
				int subQueryCondition, SubQuery subQuery) {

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
	 * Builds two nested groups. It prints " ( A = ?  AND B = ?  )  AND  ( A = ?  OR B = ?  ) " and
	 * leaves the values a, b, a, b in lst; the OR on c2's first condition is dropped because it
	 * comes first in its group.
	 */
	public static void main(String args[]) {
		try {

			ArrayList lst = new ArrayList();
			Criteria c = new Criteria();

			Criteria c1 = new Criteria();
			c1.addCondition(Criteria.OPERATOR_AND, new Condition("A",
					0, "a"));

			c1.addCondition(Criteria.OPERATOR_AND, new Condition("B",
					0, "b"));

			Criteria c2 = new Criteria();

			c2.addCondition(Criteria.OPERATOR_OR, new Condition("A",
					0, "a"));

			c2.addCondition(Criteria.OPERATOR_OR, new Condition("B",
					0, "b"));

			c.addSubCriteria(Criteria.OPERATOR_AND, c1);
			c.addSubCriteria(Criteria.OPERATOR_AND, c2);

			String s = c.buildWhereClause(lst);
			System.out.println(s);

		} catch (Exception exc) {
		}

	}
	/**
	 * One ORDER BY column and its direction; buildWhereClause reads the fields directly.
	 */
	public class OrderElement implements Serializable
	{
		private static final long  serialVersionUID = -7361089871962067016L;
		String columnName;
		int    orderDirection;
		
		public String getColumnName() {
			return columnName;
		}
	}
}
