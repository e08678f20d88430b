package com.tibco.ax.fw.xml5.legacy;

/**
 * Comparator class - if a complex object has data / class elements which can be compared to others,
 * then it can implement this.
 */
public interface Comparator
{

	/**
	 * a generic search function
	 * 
	 * @return 0==match, <0 indicates that myself is lesser in comparison, >0 indicates that myself
	 *         is greater in comparison.
	 */
	public int compareTo(Object match);

}
