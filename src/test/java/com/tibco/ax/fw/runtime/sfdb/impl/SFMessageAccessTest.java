package com.tibco.ax.fw.runtime.sfdb.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.tibrv.TibrvMsg;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The store-and-forward store of the interior server started by its launcher, its
 * runtime database on MariaDB. The host's messages kept for a partner expire the days after their
 * storing that the user-defined server property bc.sfexpiry.daysToExpire gives, here none: a
 * message of the private process that the host keeps for the partner is reported by the store's
 * expiry poller to the protocol's component on the misc-message subject, and removed.
 */
public class SFMessageAccessTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @AfterClass
    public static void stopLogDb() {
        BmhRuntime.sStopLogDb();
    }

    @Test
    public void keptMessagePastItsExpirationIsReportedAndRemoved() throws Exception {
        InteriorServerFixture.sProperties.put("bc.inbox.sendEmail", Boolean.FALSE);
        Properties misc = new Properties();
        misc.setProperty(RuntimeConstants.PROP_MSHBMH_MISCMSG_SUFFIX, "MISC");
        InteriorServerFixture.server(sTmp.getRoot(), null, misc, r -> ((IServerInfo) r.getSystemStore().lockForEdit(
            r.getSystemStore().getServerInfo())).getBcProperties().addProperty("bc.sfexpiry.daysToExpire",
            BCPropertyDataType.INTEGER, Integer.valueOf(0), null), BmhRuntime.sStartLogDb(sTmp.newFolder()), null);
        BlockingQueue<TibrvMsg> reported = InteriorServerFixture.listen("AX.BC.inst1.MISC");
        InteriorServerFixture.send(InteriorServerFixture.PARTNER, "BC/1.0/Store", "plainRequest",
            new String(InteriorServerFixture.PAYLOAD, "UTF-8"));
        TibrvMsg msg = reported.poll(30, TimeUnit.SECONDS);
        assertNotNull("the expired message was not reported", msg);
        String storeID = ((ISFMiscMessageSerializable) RuntimeUtils.sGetObjectFromBytes((byte[]) msg.get("data")))
            .getData().get("storeID");
        assertNotNull(storeID);
        for (int i = 0; i < 40 && SFMessageAccess.newInstance().getMessage(storeID) != null; i++) {
            Thread.sleep(250);
        }
        assertNull("expired message still stored", SFMessageAccess.newInstance().getMessage(storeID));
    }
}
