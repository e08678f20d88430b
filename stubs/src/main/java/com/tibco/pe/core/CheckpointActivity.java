// Stand-in for the integration engine's com.tibco.pe.core.CheckpointActivity: records a job's state so that it can be resumed; here it counts the checkpoints of each job.
package com.tibco.pe.core;

import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.datamodel.XiNode;

import java.util.HashMap;
import java.util.Map;

public class CheckpointActivity extends Activity {
    private static final Map sCheckpoints = new HashMap();

    public XiNode eval(ProcessContext pc, XiNode inputData) {
        synchronized (sCheckpoints) {
            Long key = new Long(pc.getId());
            Integer n = (Integer) sCheckpoints.get(key);
            sCheckpoints.put(key, new Integer(n == null ? 1 : n.intValue() + 1));
        }
        return null;
    }

    public static int getCheckpointCount(long jobId) {
        synchronized (sCheckpoints) {
            Integer n = (Integer) sCheckpoints.get(new Long(jobId));
            return n == null ? 0 : n.intValue();
        }
    }
}
