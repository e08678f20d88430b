package com.tibco.ax.fw.db;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Joins builds the table list and WHERE segment for several Joint instances. The text is cached
 * until addJoin or addCriteria is called; later changes to an added Joint or Criteria do not clear
 * the cache.
 */
public class Joins
{
	/**Vector of Joint objects
	*
	*/
	private Vector joinList = new Vector();

	private String mParsedJoin;
	private boolean mModified  = true;

	/**Additional criteria if any to be added
	 *
	 */
	private Criteria mCriteria = null;
	private ArrayList mParsedJoinValues = null;

	/** Default constructor
	 *
	 */
	public Joins()
	{
	}

	public Joins(Joint pJoin)
	{
		this();
		this.joinList.add(pJoin);
	}

	/** Add a join to the list of joins
	 *
	 * @param	pJoin	pJoin Joint instance to add
	 */
	public void addJoin(Joint pJoin)
	{
		this.joinList.add(pJoin);
		this.mModified = true;
	}

	/** Add an additional critieria

	 *
	 * @param	pCriteria	Criteria instance to add
	 */
	public void addCriteria(Criteria pCriteria)
	{
		// This replaces any criteria added earlier instead of combining with it.
		this.mCriteria = pCriteria;
		this.mModified = true;
	}
	/** Parses this instance
	 *
	 * @param valuesHolder	An arrayList that needs to be populated with individual
	 * 							values to be replaced with '?' in the resultant string
	 * @return	String		String containing the table list and "WHERE" clause segment
	 */
	protected String build(ArrayList valuesHolder)
	{
		// When the cached text is reused, the saved bind values are copied again, so valuesHolder
		// still gets one value per '?' in the text.
		if(!this.mModified && this.mParsedJoin!=null)
		{
			ListIterator listItr = this.mParsedJoinValues.listIterator();
			while(listItr.hasNext())
			{
				valuesHolder.add(listItr.next());
			}
			return this.mParsedJoin;
		}

		StringBuffer tempBuffer = new StringBuffer();
		this.mParsedJoinValues = new ArrayList();

		Vector tableNames = new Vector();
		String primaryTablename, secondaryTablename;

		Enumeration joinEnum = this.joinList.elements();
		while(joinEnum.hasMoreElements())
		{
			Joint joint = (Joint)joinEnum.nextElement();
			primaryTablename = joint.getPrimaryTablename();
			secondaryTablename = joint.getSecondaryTablename();

			// Table names are listed once each, in the order first seen. For example, joins A-B
			// and B-C give "A , B , C WHERE ...".
			if(!tableNames.contains(primaryTablename))tableNames.add(primaryTablename);
			if(!tableNames.contains(secondaryTablename))tableNames.add(secondaryTablename);
		}
		Joint joint;
		int count;
		int size = tableNames.size();
		for (count = 0; count < size; count++)
		{
			if (count!=0)
			{
				tempBuffer.append(" , ");
			}
			tempBuffer.append(tableNames.elementAt(count));
		}
		tempBuffer.append(" WHERE ");
		joinEnum = this.joinList.elements();

		if (joinEnum.hasMoreElements())
		{
			joint = (Joint)joinEnum.nextElement();
			tempBuffer.append(joint.buildJoint());

		}
		while(joinEnum.hasMoreElements())
		{
			tempBuffer.append(" AND ");

			joint = (Joint)joinEnum.nextElement();
			tempBuffer.append(joint.buildJoint());

		}
		// The extra criteria is joined with AND after all join conditions. Its values are appended
		// after any that valuesHolder already holds, matching the order of the placeholders.
		if (this.mCriteria!=null)
		{
			tempBuffer.append(" AND ");
			tempBuffer.append(this.mCriteria.buildWhereClause(this.mParsedJoinValues));
			ListIterator listItr = this.mParsedJoinValues.listIterator();
			while(listItr.hasNext())
			{
				valuesHolder.add(listItr.next());
			}
		}
		this.mModified  = false;
		this.mParsedJoin = tempBuffer.toString();
		return this.mParsedJoin;
	}

}
