// Stand-in for the data grid's com.tibco.as.space.Member: a member of a metaspace, and its role in a space.
package com.tibco.as.space;

import java.io.Serializable;

public final class Member implements Serializable {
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

    public boolean equals(Object o) {
        return o instanceof Member && mRole == ((Member) o).mRole
                && (mName == null ? ((Member) o).mName == null : mName.equals(((Member) o).mName));
    }

    public int hashCode() {
        return (mName == null ? 0 : mName.hashCode()) ^ mRole.hashCode();
    }
}
