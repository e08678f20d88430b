package com.tibco.ax.fw.cfg.reporting;

/**
 * One row of a report Table: the selected values, in select order.
 */
public class Row {

	private Object[] values;

	public Row(Object[] values)
	{
		this.values = values;
	}

	public Object[] getValues()
	{
		return values;
	}
}
