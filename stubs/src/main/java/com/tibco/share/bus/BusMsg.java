// Stand-in for the maker's bus library message (com.tibco.share.bus.BusMsg): an ordered list of fields.
package com.tibco.share.bus;

import java.util.ArrayList;
import java.util.List;

public class BusMsg {

	private final List<BusMsgField> mFields = new ArrayList<BusMsgField>();

	public void add(String name, Object data) {
		mFields.add(new BusMsgField(name, data));
	}

	public int getNumFields() {
		return mFields.size();
	}

	public BusMsgField getFieldByIndex(int i) {
		return mFields.get(i);
	}
}
