// Stand-in for the data grid's com.tibco.as.space.SpaceDef: a space's name, fields, key and policies.
package com.tibco.as.space;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public final class SpaceDef implements Serializable {
    public enum DistributionPolicy {
        DISTRIBUTED, NON_DISTRIBUTED
    }

    public enum PersistencePolicy {
        NONE, SYNC, ASYNC
    }

    public enum PersistenceType {
        NONE, SHARE_ALL, SHARE_NOTHING
    }

    public enum ReplicationPolicy {
        SYNC, ASYNC
    }

    private String mName;
    private final LinkedHashMap mFields = new LinkedHashMap();
    private String[] mKey = new String[0];
    private DistributionPolicy mDistribution = DistributionPolicy.DISTRIBUTED;
    private PersistencePolicy mPersistencePolicy = PersistencePolicy.NONE;
    private PersistenceType mPersistenceType = PersistenceType.NONE;
    private ReplicationPolicy mReplicationPolicy = ReplicationPolicy.SYNC;
    private int mReplicationCount;
    private int mMinSeederCount = 1;

    private SpaceDef(String name) {
        mName = name;
    }

    public static SpaceDef create() {
        return new SpaceDef(null);
    }

    public static SpaceDef create(String name) {
        return new SpaceDef(name);
    }

    public SpaceDef setName(String name) {
        mName = name;
        return this;
    }

    public String getName() {
        return mName;
    }

    public SpaceDef putFieldDef(FieldDef def) {
        mFields.put(def.getName(), def);
        return this;
    }

    public FieldDef getFieldDef(String name) {
        return (FieldDef) mFields.get(name);
    }

    public Collection<FieldDef> getFieldDefs() {
        return new ArrayList<FieldDef>(mFields.values());
    }

    public SpaceDef setKey(String[] fields) {
        mKey = fields.clone();
        return this;
    }

    public String[] getKey() {
        return mKey.clone();
    }

    /**
     * The distribution policy, persistence policy, replication policy and replication count are
     * only stored in this stub, which reads none of them back, so they change nothing here; in the
     * grid, they decide how the space is spread over seeders, persisted and replicated.
     */
    public SpaceDef setDistributionPolicy(DistributionPolicy p) {
        mDistribution = p;
        return this;
    }

    public SpaceDef setPersistencePolicy(PersistencePolicy p) {
        mPersistencePolicy = p;
        return this;
    }

    public SpaceDef setPersistenceType(PersistenceType t) {
        mPersistenceType = t;
        return this;
    }

    public PersistenceType getPersistenceType() {
        return mPersistenceType;
    }

    public SpaceDef setReplicationPolicy(ReplicationPolicy p) {
        mReplicationPolicy = p;
        return this;
    }

    public SpaceDef setReplicationCount(int n) {
        mReplicationCount = n;
        return this;
    }

    public SpaceDef setMinSeederCount(int n) {
        mMinSeederCount = n;
        return this;
    }

    public int getMinSeederCount() {
        return mMinSeederCount;
    }
}
