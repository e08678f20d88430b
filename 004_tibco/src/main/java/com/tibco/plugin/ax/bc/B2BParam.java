/*
 * Holds an AE key and a flow number, the AE info configured for them, and a three-slot cache of
 * schema elements.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.xml.schema.SmElement;

public class B2BParam {

	public B2BParam(String key, int flow) {
		mAeKey = key;
		mFlow = flow;
	}

	/**
	 * Binds the BC info to the AE info for this flow; aei must not be null.
	 */
	public void set(B2BaeInfo aei, B2BbcInfo bci) {
		mAeInfo = aei;
		mAeInfo.setContext(bci, mFlow);
	}
	
	public B2BaeInfo info() {
		return mAeInfo;
	}

	public int flow() {
	    return mFlow;
	}
	
	public String key() { 
		return mAeKey;
	}

	public void key(String k) { 
		mAeKey = k;
	}

    /**
     * Valid indices are 0 to 2. B2BEventSource stores the header in slot 1 and the body in slot 2.
     */
    public SmElement get(int i) {
        return mSm[i];
    }

    public void set(int i, SmElement e) {
        mSm[i]=e;
    }
    
	private String mAeKey;

	private int mFlow;

	private B2BaeInfo mAeInfo;
	
	private SmElement [] mSm = new SmElement[3]; 
}
