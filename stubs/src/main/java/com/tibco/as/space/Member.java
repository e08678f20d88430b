// Stand-in for the data grid's com.tibco.as.space.Member: a member of a metaspace, and its role in a space.
package com.tibco.as.space;

public final class Member {
    public enum DistributionRole {
        LEECH, SEEDER
    }

    private final String mName;
    private final DistributionRole mRole;

    Member(String name, DistributionRole role) {
        mName = name;
        mRole = role;
    }

    public String getName() {
        return mName;
    }

    public DistributionRole getDistributionRole() {
        return mRole;
    }
}
