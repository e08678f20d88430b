/*
 * Keeps IProtocolData plans in insertion order in a Vector; get casts each entry back and throws
 * ArrayIndexOutOfBoundsException for an index outside 0..size()-1.
 */
package com.tibco.ax.fw.util.archive;

import com.tibco.ax.fw.util.archive.protocols.IProtocolData;

import java.util.Vector;

public class PlanList {
	private Vector mList = new Vector();

	public void addPlan(IProtocolData pd) {
		mList.add(pd);
	}
	
	public IProtocolData get(int i) {
		return (IProtocolData) mList.get(i);
	}
	
	public int size() {
		return mList.size();
	}
	
	public void reset() {
		mList.clear();
	}
}
