/*
 * Holds the per-cookie space handle that AsCacheRegistry joins and later leaves; cookie, uid and
 * member are stored but not read here.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.as.space.Member;
import com.tibco.as.space.Space;

public class ASPerUserInfo {
	private String mCookieId;
    private String mUid;
    private Member mMember;
    private Space mBCConfigSpace = null;
    
    public ASPerUserInfo(String cookie, String uid) {
    	mCookieId = cookie;
    	mUid = uid;
    }
    
    /**
     * The arguments are ignored; returns whatever setSpace stored, or null.
     */
    public Space getSpace(String cookie, String uid) {
    	return mBCConfigSpace;
    }
    
    public void setSpace(Space space) {
    	mBCConfigSpace = space;
    }
    
    public void setMember(Member me) {
    	mMember = me;
    }
}
