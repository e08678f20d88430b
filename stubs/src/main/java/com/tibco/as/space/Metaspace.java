// Stand-in for the data grid's com.tibco.as.space.Metaspace: a member's connection to a named metaspace; members share its space definitions and tuples, in this JVM, or across the processes of this machine when the discovery URL names a port (see GridLink).
package com.tibco.as.space;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Metaspace {
    /** The state of a metaspace: its definitions and the data of its spaces. */
    static final class Grid {
        final Map mSpaces = new HashMap();
    }

    private static final Map sGrids = new HashMap();

    private final String mName;
    private final MemberDef mMemberDef;
    private final Grid mGrid;
    private final GridLink mLink;
    private final List mJoined = new ArrayList();
    private final ThreadLocal mTransaction = new ThreadLocal();

    private Metaspace(String name, MemberDef def, Grid grid, GridLink link) {
        mName = name;
        mMemberDef = def;
        mGrid = grid;
        mLink = link;
    }

    /** This JVM's state of the metaspace: the spaces of its members, or of the grid it holds for others. */
    static Grid grid(String name) {
        synchronized (sGrids) {
            Grid g = (Grid) sGrids.get(name);
            if (g == null) {
                g = new Grid();
                sGrids.put(name, g);
            }
            return g;
        }
    }

    public static Metaspace connect(String name, MemberDef def) throws ASException {
        if (ASCommon.getMetaspace(name) != null) {
            throw new ASException("Already connected to metaspace " + name);
        }
        MemberDef d = def != null ? def : MemberDef.create();
        int port = GridLink.port(d.getDiscovery());
        Metaspace ms = port > 0 ? new Metaspace(name, d, null, new GridLink(port)) : new Metaspace(name, d, grid(name), null);
        ASCommon.connected(name, ms);
        return ms;
    }

    public String getName() {
        return mName;
    }

    private SpaceData data(String space) throws ASException {
        return mLink != null ? mLink.space(mName, space) : data(mGrid, mName, space);
    }

    static SpaceData data(Grid grid, String name, String space) throws ASException {
        synchronized (grid) {
            SpaceData d = (SpaceData) grid.mSpaces.get(space);
            if (d == null) {
                throw new ASException("Space " + space + " is not defined in metaspace " + name);
            }
            return d;
        }
    }

    /** Defines the space; a space defined already keeps its definition. */
    public void defineSpace(SpaceDef def) throws ASException {
        if (def.getName() == null) {
            throw new ASException("A space definition needs a name");
        }
        if (mLink != null) {
            mLink.call("define", mName, def.getName(), def, null);
        } else {
            define(mGrid, def);
        }
    }

    static void define(Grid grid, SpaceDef def) {
        synchronized (grid) {
            if (!grid.mSpaces.containsKey(def.getName())) {
                grid.mSpaces.put(def.getName(), new SpaceData(def));
            }
        }
    }

    public SpaceDef getSpaceDef(String space) throws ASException {
        return data(space).mDef;
    }

    public Space getSpace(String space) throws ASException {
        return getSpace(space, Member.DistributionRole.LEECH);
    }

    public Space getSpace(String space, Member.DistributionRole role) throws ASException {
        Space s = new Space(this, data(space), new Member(mMemberDef.getMemberName(), role));
        synchronized (mJoined) {
            mJoined.add(s);
        }
        return s;
    }

    public Collection<Member> getSpaceMembers(String space) throws ASException {
        return data(space).members();
    }

    /** Loads the space from this member's data store, in the file "metaspace_space.tuples". */
    public void recoverSpace(String space, RecoveryOptions options) throws ASException {
        String dir = mMemberDef.getDataStore();
        File store = dir == null ? null : new File(dir, mName + "_" + space + ".tuples").getAbsoluteFile();
        data(space).recover(store, options.getLoadWithData());
    }

    public void beginTransaction() throws ASException {
        if (mTransaction.get() != null) {
            throw new ASException("A transaction is open already");
        }
        mTransaction.set(new ArrayList());
    }

    public void commitTransaction() throws ASException {
        if (mTransaction.get() == null) {
            throw new ASException("No transaction is open");
        }
        mTransaction.set(null);
    }

    /** Undoes, last first, what the transaction changed. */
    public void rollbackTransaction() throws ASException {
        List undo = (List) mTransaction.get();
        if (undo == null) {
            throw new ASException("No transaction is open");
        }
        mTransaction.set(null);
        for (int i = undo.size() - 1; i >= 0; i--) {
            Object[] u = (Object[]) undo.get(i);
            ((SpaceData) u[0]).restore((List) u[1], (Tuple) u[2]);
        }
    }

    void changed(SpaceData data, List key, Tuple prev) {
        List undo = (List) mTransaction.get();
        if (undo != null) {
            undo.add(new Object[] {data, key, prev});
        }
    }

    /** Leaves every space this member joined. */
    public void closeAll() throws ASException {
        List joined;
        synchronized (mJoined) {
            joined = new ArrayList(mJoined);
            mJoined.clear();
        }
        for (int i = 0; i < joined.size(); i++) {
            ((Space) joined.get(i)).leave();
        }
        disconnect();
    }

    public void disconnect() throws ASException {
        // Disconnecting only drops the registration. Spaces joined through getSpace stay joined,
        // and their members stay listed and counted as seeders until closeAll or Space.leave runs,
        // unlike the data grid, where a member that disconnects leaves its spaces.
        if (ASCommon.getMetaspace(mName) == this) {
            ASCommon.connected(mName, null);
        }
    }
}
