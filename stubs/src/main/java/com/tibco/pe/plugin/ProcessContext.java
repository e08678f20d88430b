// Stand-in for the integration engine's com.tibco.pe.plugin.ProcessContext: one job, with the objects its activities check in under tokens.
package com.tibco.pe.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessContext {
    private static long sTokens;

    private final long mId;
    private final String mName;
    private final Map mObjects = new HashMap();
    private final List mEventContexts = new ArrayList();
    private final Map mKeyedEvents = new HashMap();
    private ActivityController mController;

    public ProcessContext(long id, String name) {
        mId = id;
        mName = name;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** Keeps the object for the job and returns the token that finds it again. */
    public String checkinObject(Object obj) {
        String token;
        synchronized (ProcessContext.class) {
            token = "PC" + mId + "-" + (++sTokens);
        }
        checkinObject(obj, token);
        return token;
    }

    public synchronized String checkinObject(Object obj, String token) {
        mObjects.put(token, obj);
        return token;
    }

    /** The object checked in under the token, or null when none is; a job asking with no token is refused. */
    public synchronized Object getCheckedObject(String token) throws ActivityException {
        if (token == null) {
            throw new ActivityException("No object token given");
        }
        return mObjects.get(token);
    }

    public synchronized Object removeCheckedObject(String token) {
        return mObjects.remove(token);
    }

    /** The contexts of the events that started the job, the starter's first. */
    public synchronized List getEventContext() {
        return new ArrayList(mEventContexts);
    }

    public synchronized void addEventContext(EventContext ec) {
        mEventContexts.add(ec);
    }

    public String getContextKey(String activityName) {
        return mName + "/" + activityName;
    }

    public synchronized void setEventContext(String key, EventContext ec) {
        mKeyedEvents.put(key, ec);
        mEventContexts.add(ec);
    }

    /** The controller of the activity the engine is running for this job. */
    public synchronized ActivityController getActivityController() {
        return mController;
    }

    public synchronized void setActivityController(ActivityController c) {
        mController = c;
    }
}
