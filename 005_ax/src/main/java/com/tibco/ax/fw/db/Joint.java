package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;

/**
 * A Joint holds a primary and a secondary table and a Criteria comparing their columns. buildJoint
 * caches the rendered clause until a condition is added.
 */
public class Joint
{
	String mPrimaryTableName;
	String mSecondaryTableName;
	Criteria mCriteria;

	private	boolean		bModified = true;
	String	mJoinClause = null;

	/**Operators*/
	public static final int OPERATOR_EQUALS			= 0;
	public static final int OPERATOR_BETWEEN			= 2;
	public static final int OPERATOR_LESSTHAN			= 3;
	public static final int OPERATOR_GREATERTHAN		= 4;
	public static final int OPERATOR_IS				= 5;
	public static final int OPERATOR_NOT				= 6;

	/**Default constructor
	 */
	public Joint(){}

	/** Constructor - used for constructing the join instance
	 *
	 */
	public Joint(String pPrimaryTablename, String pSecondaryTablename)
	{
		this();
		this.mPrimaryTableName = pPrimaryTablename;
		this.mSecondaryTableName = pSecondaryTablename;
	}
	/** Add a condition to the collection.
	 */
	public void addCondition(String pPrimaryColumnName, int pOperation,
			String pSecondaryColumnName)
		throws B2BException
		{
			// A name without a dot gets its table prefix, for example "ID" becomes "A.ID". A name
			// that already has a dot is used as given.
			if (pPrimaryColumnName.indexOf(".")==-1)
			{
				pPrimaryColumnName =  this.mPrimaryTableName + "."	+ pPrimaryColumnName;
			}
			if (pSecondaryColumnName.indexOf(".")==-1)
			{
				pSecondaryColumnName =  this.mSecondaryTableName + "."	+ pSecondaryColumnName;
			}

			Condition condition =
			 	new Condition
					(
						pPrimaryColumnName,
						pOperation,
						pSecondaryColumnName
						);
			// The first condition creates the Criteria, and later ones are added to it with the
			// fixed join type passed here.
			if (this.mCriteria==null)
			{
				this.mCriteria = new Criteria(condition);
			}
			else
			{
				this.mCriteria.addCondition( 1, condition);
			}

			this.bModified  = true;
		}

	/** Adding the join condition explicitly
	 * @param	pJoinType	pJoinType the operation used to add the condition to the criteria
	 * @param 	pCondition	Condition condition to add as a join condition
	 */
	public void addCondition(int pJoinType, Condition pCondition)
	{
		// Qualify column names with their table names
		String pColumnName = pCondition.columnName;

		if (pColumnName.indexOf(".")==-1)
		{
			pColumnName  = this.mPrimaryTableName +"."+ pColumnName;
			pCondition.setColumnName(pColumnName);
		}
		// The condition value must be a String column name; any other type fails this cast.
		pColumnName = (String) pCondition.getValue();

		if (pColumnName.indexOf(".")==-1)
		{
			pColumnName  = this.mSecondaryTableName +"."+ pColumnName;
			pCondition.setValue(pColumnName);
		}
		// This overload does not create mCriteria. At least one condition must be added through
		// the three-argument form first.
		this.mCriteria.addCondition(pJoinType,pCondition);
		this.bModified  = true;
	}

	/** Build the WHERE clause for a join
	 */
	public String buildJoint()
	{
		if (!this.bModified && mJoinClause != null)
		 return this.mJoinClause;

		StringBuffer tempBuffer = new StringBuffer();

		// The values collected here are not kept; only the clause text is returned.
		ArrayList arrayList = new ArrayList();
		tempBuffer.append(this.mCriteria.buildJointClause(arrayList));

		this.mJoinClause = tempBuffer.toString();
		this.bModified  = false;
		return this.mJoinClause;
	}

	public String getPrimaryTablename(){ return this.mPrimaryTableName;}
	public String getSecondaryTablename(){ return this.mSecondaryTableName;}
}
