// Part of the data-grid stand-in: lets members of a metaspace in separate processes of this machine meet. The grid is held by the first process whose member finds none at the discovery URL's port; it serves the spaces on 127.0.0.1 at that port, and every member, its own ones too, reaches them through a link to it.
package com.tibco.as.space;

import com.tibco.as.space.listener.PutListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A member's link to the process that holds the grid. When that process ends, its spaces end with
 * it (a persisted space is recovered from its data store by the next seeder); the next call of a
 * member joins, or starts, the grid again.
 */
final class GridLink {
    private static final Pattern PORT = Pattern.compile("[:/](\\d+)");
    private static final Object LOST = new Object();
    private static int sConnections;

    private final int mPort;
    private Socket mSocket;
    private ObjectOutputStream mOut;
    private final Map mPending = new HashMap();
    private long mNextId;

    GridLink(int port) throws ASException {
        mPort = port;
        link();
    }

    /** The port that a discovery URL such as "tcp://host:50000" or "tibpgm://7888" names, or -1; the grid is always local. */
    static int port(String discovery) {
        Matcher m = discovery == null ? null : PORT.matcher(discovery);
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private synchronized void link() throws ASException {
        if (mOut != null) {
            return;
        }
        try {
            final Socket s = join(mPort);
            mOut = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
            mOut.flush();
            mSocket = s;
            daemon(new Runnable() {
                public void run() {
                    receive(s);
                }
            }, "GridLink-" + mPort).start();
        } catch (IOException e) {
            throw new ASException("Cannot reach the grid at 127.0.0.1:" + mPort, e);
        }
    }

    /** Runs the operation on the space in the process that holds the grid, and returns its result. */
    Object call(String op, String metaspace, String space, Object a, Object b) throws ASException {
        Object[] slot = new Object[1];
        synchronized (this) {
            link();
            Long id = Long.valueOf(++mNextId);
            mPending.put(id, slot);
            try {
                mOut.writeObject(new Object[] {id, String.valueOf(Thread.currentThread().getId()), op, metaspace, space, a, b});
                mOut.reset();
                mOut.flush();
            } catch (IOException e) {
                mPending.remove(id);
                throw new ASException("Lost the grid at 127.0.0.1:" + mPort, e);
            }
        }
        synchronized (slot) {
            while (slot[0] == null) {
                try {
                    slot.wait();
                } catch (InterruptedException e) {
                    throw new ASException("Interrupted", e);
                }
            }
        }
        if (slot[0] == LOST) {
            throw new ASException("Lost the grid at 127.0.0.1:" + mPort);
        }
        Object[] reply = (Object[]) slot[0];
        if (reply[2] instanceof ASException) {
            throw (ASException) reply[2];
        } else if (reply[2] != null) {
            throw new ASException(String.valueOf(reply[2]), (Throwable) reply[2]);
        }
        return reply[1];
    }

    SpaceData space(String metaspace, String space) throws ASException {
        return new Remote(this, metaspace, (SpaceDef) call("def", metaspace, space, null, null));
    }

    private void receive(Socket s) {
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            for (;;) {
                Object[] reply = (Object[]) in.readObject();
                Object[] slot;
                synchronized (this) {
                    slot = (Object[]) mPending.remove(reply[0]);
                }
                if (slot != null) {
                    synchronized (slot) {
                        slot[0] = reply;
                        slot.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            // the process that held the grid ended
        }
        List lost;
        synchronized (this) {
            if (mSocket == s) {
                mSocket = null;
                mOut = null;
            }
            lost = new ArrayList(mPending.values());
            mPending.clear();
        }
        for (Iterator it = lost.iterator(); it.hasNext();) {
            Object[] slot = (Object[]) it.next();
            synchronized (slot) {
                slot[0] = LOST;
                slot.notifyAll();
            }
        }
        try {
            s.close();
        } catch (IOException e) {
            // closed
        }
    }

    /** Connects to the grid at the port, starting to hold it in this process when none answers. */
    private static Socket join(int port) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        IOException last = null;
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                Socket s = new Socket(local, port);
                s.setTcpNoDelay(true);
                return s;
            } catch (IOException e) {
                last = e;
            }
            try {
                final ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(local, port));
                daemon(new Runnable() {
                    public void run() {
                        host(server);
                    }
                }, "GridHost-" + port).start();
            } catch (BindException e) {
                // another process started it meanwhile
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        throw last;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void host(ServerSocket server) {
        final ExecutorService calls = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return daemon(r, "GridHost-call");
            }
        });
        try {
            for (;;) {
                final Socket s = server.accept();
                final String name;
                synchronized (GridLink.class) {
                    name = "member" + (++sConnections);
                }
                daemon(new Runnable() {
                    public void run() {
                        serve(s, name, calls);
                    }
                }, "GridHost-" + name).start();
            }
        } catch (IOException e) {
            // the grid ends with its server socket
        }
    }

    /** Reads a member's calls and runs each on its own thread, as a call may wait (for a lock, for a space to be ready). */
    private static void serve(Socket s, final String member, ExecutorService calls) {
        try {
            s.setTcpNoDelay(true);
            final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            for (;;) {
                final Object[] call = (Object[]) in.readObject();
                calls.execute(new Runnable() {
                    public void run() {
                        Object result = null;
                        Object error = null;
                        try {
                            SpaceData.OWNER.set(member + ":" + call[1]);
                            result = execute(call);
                        } catch (Exception e) {
                            error = e;
                        } finally {
                            SpaceData.OWNER.set(null);
                        }
                        synchronized (out) {
                            try {
                                out.writeObject(new Object[] {call[0], result, error});
                                out.reset();
                                out.flush();
                            } catch (IOException e) {
                                // the member left
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // the member left
        }
        try {
            s.close();
        } catch (IOException e) {
            // closed
        }
    }

    private static Object execute(Object[] call) throws ASException {
        String op = (String) call[2];
        Metaspace.Grid grid = Metaspace.grid((String) call[3]);
        Object a = call[5];
        Object b = call[6];
        if (op.equals("define")) {
            Metaspace.define(grid, (SpaceDef) a);
            return null;
        }
        SpaceData d = Metaspace.data(grid, (String) call[3], (String) call[4]);
        if (op.equals("def")) {
            return d.mDef;
        } else if (op.equals("put")) {
            return d.put((Tuple) a);
        } else if (op.equals("get")) {
            return d.get((Tuple) a);
        } else if (op.equals("take")) {
            return d.take((Tuple) a);
        } else if (op.equals("restore")) {
            d.restore((List) a, (Tuple) b);
        } else if (op.equals("lock")) {
            return d.lock((Tuple) a);
        } else if (op.equals("unlock")) {
            d.unlock((Tuple) a);
        } else if (op.equals("compareAndPut")) {
            return d.compareAndPut((Tuple) a, (Tuple) b);
        } else if (op.equals("snapshot")) {
            return d.snapshot((String) a);
        } else if (op.equals("join")) {
            d.join((Member) a);
        } else if (op.equals("leave")) {
            d.leave((Member) a);
        } else if (op.equals("members")) {
            return d.members();
        } else if (op.equals("isReady")) {
            return Boolean.valueOf(d.isReady());
        } else if (op.equals("waitForReady")) {
            d.waitForReady();
        } else if (op.equals("recover")) {
            d.recover(a == null ? null : new File((String) a), ((Boolean) b).booleanValue());
        } else {
            throw new ASException("Unknown grid operation " + op);
        }
        return null;
    }

    /** A space of the grid that another process holds: each operation runs there. */
    private static final class Remote extends SpaceData {
        private final GridLink mLink;
        private final String mMetaspace;

        Remote(GridLink link, String metaspace, SpaceDef def) {
            super(def);
            mLink = link;
            mMetaspace = metaspace;
        }

        private Object call(String op, Object a, Object b) throws ASException {
            return mLink.call(op, mMetaspace, mDef.getName(), a, b);
        }

        Tuple put(Tuple t) throws ASException {
            return (Tuple) call("put", t, null);
        }

        Tuple get(Tuple t) throws ASException {
            return (Tuple) call("get", t, null);
        }

        Tuple take(Tuple t) throws ASException {
            return (Tuple) call("take", t, null);
        }

        void restore(List key, Tuple prev) throws ASException {
            call("restore", new ArrayList(key), prev);
        }

        Tuple lock(Tuple t) throws ASException {
            return (Tuple) call("lock", t, null);
        }

        void unlock(Tuple t) throws ASException {
            call("unlock", t, null);
        }

        Tuple compareAndPut(Tuple old, Tuple t) throws ASException {
            return (Tuple) call("compareAndPut", old, t);
        }

        List snapshot(String filter) throws ASException {
            return (List) call("snapshot", filter, null);
        }

        void listen(PutListener l) {
            // A member in another process cannot add a put listener here and gets this exception,
            // unlike the data grid, whose put listeners hear of puts made by any member of the
            // space. In this stub, listeners are told only of puts made inside the JVM that holds
            // the space's data.
            throw new UnsupportedOperationException("Put listeners are told of puts only among the members of one JVM");
        }

        void join(Member m) throws ASException {
            call("join", m, null);
        }

        void leave(Member m) throws ASException {
            call("leave", m, null);
        }

        List members() throws ASException {
            return (List) call("members", null, null);
        }

        /** Not ready when the grid cannot be reached. */
        boolean isReady() {
            try {
                return ((Boolean) call("isReady", null, null)).booleanValue();
            } catch (ASException e) {
                return false;
            }
        }

        void waitForReady() throws ASException {
            call("waitForReady", null, null);
        }

        void recover(File store, boolean withData) throws ASException {
            call("recover", store == null ? null : store.getPath(), Boolean.valueOf(withData));
        }
    }
}
