package com.tibco.ax.fw.cfg.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a ConfigReport query: the rows selected, in order.
 */
public class Table {

	private List<Row> rows = new ArrayList<Row>();

	public List<Row> getRows()
	{
		return rows;
	}
}
