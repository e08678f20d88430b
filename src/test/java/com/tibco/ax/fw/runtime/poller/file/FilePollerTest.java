/*
 * Drives the file poller directly: each test builds a config over a temporary folder and starts
 * the poller with a queue that it fills with the files it picks up. The tests then poll that queue
 * with timeouts. Each file gets a set modification time, so the times fix the expected order, not
 * the order of writing. A short poll that returns nothing checks that no more files follow.
 */
package com.tibco.ax.fw.runtime.poller.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.runtime.util.FileFilterList;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files dropped into a local directory tree are picked up by the file poller, only those
 * its mask list accepts, oldest first, and a file is handed on again only once it is changed.
 */
public class FilePollerTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    static File write(File f, String s, long time) throws Exception {
        Files.write(f.toPath(), s.getBytes());
        // The time is set after the write, because writing stamps the file with the current time.
        f.setLastModified(time);
        return f;
    }

    @Test
    public void picksMatchingFilesOldestFirstAndChangedOnesAgain() throws Exception {
        File root = mTmp.getRoot();
        File sub = mTmp.newFolder("partnerA");
        // This is rounded down to a whole second, for example 12345 ms becomes 12000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        File newer = write(new File(root, "b.edi"), "B", now - 10000);
        File older = write(new File(sub, "a.edi"), "A", now - 20000);
        // This is the oldest file, but no mask in the list accepts it, so it is never queued.
        write(new File(root, "c.xml"), "C", now - 30000);
        write(new File(root, "order1.xml"), "D", now - 5000);

        LinkedBlockingQueue<File> q = new LinkedBlockingQueue<File>();
        FilePoller p = new FilePoller(new FilePollerConfig(root, new FileFilterList("*.edi order?.xml"), true, 50, 0), q,
            TracerFactory.getTracer());
        assertTrue(p.start());
        try {
            // The file in partnerA, 20 s old, comes first, before b.edi at 10 s and order1.xml at
            // 5 s. It is compared in canonical form, so only the file is checked and not how its
            // path is spelled.
            assertEquals(older.getCanonicalFile(), q.poll(5, TimeUnit.SECONDS).getCanonicalFile());
            assertEquals(newer, q.poll(5, TimeUnit.SECONDS));
            assertEquals("order1.xml", q.poll(5, TimeUnit.SECONDS).getName());
            assertNull(q.poll(300, TimeUnit.MILLISECONDS));

            // Only the changed file comes again, and the files that did not change are not queued
            // a second time.
            write(newer, "B2", now);
            assertEquals(newer, q.poll(5, TimeUnit.SECONDS));
            assertNull(q.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            p.stop();
        }
    }

    @Test
    public void stoppedPollerStartsAgain() throws Exception {
        LinkedBlockingQueue<File> q = new LinkedBlockingQueue<File>();
        FilePoller p = new FilePoller(new FilePollerConfig(mTmp.getRoot(), null, false, 50, 0), q, TracerFactory.getTracer());
        assertTrue(p.start());
        assertTrue(p.stop());
        // A stopped poller can be started again, and it then picks up a file written afterwards.
        assertTrue(p.start());
        try {
            File f = write(mTmp.newFile("after.edi"), "A", System.currentTimeMillis() / 1000 * 1000);
            assertEquals(f, q.poll(5, TimeUnit.SECONDS));
        } finally {
            p.stop();
        }
    }
}
