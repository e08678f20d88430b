// Stand-in for the data grid's com.tibco.as.space.event.PutEvent: a tuple was put into a space.
package com.tibco.as.space.event;

import com.tibco.as.space.Tuple;

public class PutEvent {
    private final Tuple mOld;
    private final Tuple mTuple;

    public PutEvent(Tuple old, Tuple tuple) {
        mOld = old;
        mTuple = tuple;
    }

    public Tuple getTuple() {
        return mTuple;
    }

    public Tuple getOldTuple() {
        return mOld;
    }
}
