// Stand-in for the integration engine's com.tibco.pe.plugin.ActivityController: lets an activity leave its job pending and resume it later through postEval.
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class ActivityController {
    private final Activity mActivity;
    private final ProcessContext mContext;
    private long mDeadline;
    private boolean mPending;
    private boolean mDone;
    private boolean mReady;
    private XiNode mOutput;
    private ActivityException mError;

    public ActivityController(Activity activity, ProcessContext pc) {
        mActivity = activity;
        mContext = pc;
    }

    /** The job waits, for at most the given milliseconds, until setReady is called. */
    public synchronized void setPending(long timeout) {
        mPending = true;
        mDeadline = System.currentTimeMillis() + timeout;
    }

    /** Resumes the job: the engine hands the closure to the activity's postEval. */
    public boolean setReady(Object closure) throws ActivityException {
        synchronized (this) {
            if (mDone) {
                return false;
            }
            mDone = true;
        }
        XiNode out = null;
        ActivityException err = null;
        try {
            out = mActivity.postEval(mContext, closure);
        } catch (ActivityException e) {
            err = e;
        } catch (RuntimeException e) {
            // the job ends with the failure instead of waiting for an output that never comes
            err = new ActivityException(String.valueOf(e), null, e);
        }
        synchronized (this) {
            mOutput = out;
            mError = err;
            mReady = true;
            notifyAll();
        }
        if (err != null) {
            throw err;
        }
        return true;
    }

    /** Engine side: whether the activity left its job pending (until waitForOutput collects it). */
    public synchronized boolean isPending() {
        return mPending;
    }

    /** Engine side: waits for a pending activity's output; on time-out the activity's timedOut is called. */
    public XiNode waitForOutput(XiNode input) throws Exception {
        synchronized (this) {
            while (!mDone) {
                long left = mDeadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                wait(left);
            }
            if (mDone) {
                while (!mReady) {
                    wait();
                }
                mPending = false;
                if (mError != null) {
                    throw mError;
                }
                return mOutput;
            }
            mPending = false;
        }
        mActivity.timedOut(mContext, input);
        throw new ActivityException("Activity timed out", "BW-ENGINE-TIMEOUT", null);
    }
}
