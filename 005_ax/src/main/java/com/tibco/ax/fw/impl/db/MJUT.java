/*
 * Manual two-thread check of whether a change committed through an edit repository becomes visible
 * to a repository opened earlier for reading. T1 reads a profile's default domain identity, raises
 * start, waits for done and reads it again through the same repository. T2 waits for start, locks
 * the profile, changes the default domain id and applies it, then raises done. main brackets the
 * run with ConfigurationRepository init and finz.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

public class MJUT {

    public static void main(String[] args) {

        try {

            ConfigurationRepository.init();
            new MJUT().start(args);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ConfigurationRepository.finz();
        }
    }

    private void start(String[] args) throws Exception {

        // T2 also polls start, so it never edits before T1's first read, whatever this delay.
        new T1().start();

        Thread.sleep(5 * 1000);

        new T2().start();

        // 111111111 ms is about 30.9 hours; both threads are daemons, so this sleep is what keeps
        // the JVM alive while they run.
        Thread.sleep(111111111L);
    }

    // ------------

    protected class T1 extends Thread {

        public T1() {
            super();
            // A daemon thread does not keep the JVM running once main returns.
            setDaemon(true);
        }

        @Override
        public void run() {
            IRepository repo = null;
            try {

                repo = ConfigurationRepository.dft().open(null);

                IPProfileStore ps = repo.getPProfileStore();
                IParticipant p = ps.getProfileByName("ACME");
                IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");
                IDomainId id = ep.getDefaultDomainId();
                String s = id.getIdentity();
                System.out.println(" before s= " + s);

                // Tells T2 that the first read has been taken.
                start = true;

                // Polls once a minute, so the second read can come up to 60 seconds after T2
                // applies.
                while (!done) {
                    Thread.sleep(60 * 1000);
                }

                // Reuses the repository opened before the edit, so the second print shows whether
                // it sees the applied change.
                ps = repo.getPProfileStore();
                p = ps.getProfileByName("ACME");
                ep = p.getEnabledProtocolByName("RosettaNet");
                id = ep.getDefaultDomainId();
                s = id.getIdentity();
                System.out.println(" after s= " + s);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                BCUtils.safeClose(repo);
            }
        }
    }

    // -----------
    protected class T2 extends Thread {

        public T2() {
            super();
            setDaemon(true);
        }

        @Override
        public void run() {
            IRepository repo = null;
            try {

                while (!start) {
                    Thread.sleep(3 * 1000);
                }

                repo = ConfigurationRepository.dft().openForEdit(null);

                IPProfileStore ps = repo.getPProfileStore();
                // The profile must be locked through the store before it is edited.
                IParticipant p = (IParticipant) ps.lockForEdit(ps
                        .getProfileByName("ACME"));

                IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");

                IDomainId id = ep.getDefaultDomainId();

                // Adds a new domain id of the same type with the literal value and makes it the
                // protocol default; nothing is stored until apply.
                id = p.addDomainId(id.getDomainType(), "07895439");

                ep.setDefaultDomainId(id);

                repo.apply();

                done = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                BCUtils.safeClose(repo);
            }
        }
    }

    /**
     * volatile so each thread sees the other's writes to these flags without further locking.
     */
    private static volatile boolean start = false;
    private static volatile boolean done = false;

}
