package com.tibco.ax.fw.runtime.sfdb.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J17: the store-and-forward store of the interior server started by its launcher, its runtime
 * database on MariaDB with the tables of the program's installer (InstallRuntimeDDL). A message
 * uploaded for a partner, as IBSFWSHandler's upload stores it, is listed for that partner, its
 * attachment reads back, and after the partner's acknowledge it is gone; a message past its
 * expiration is found by the expiry poller's query. The store's own pollers are off, so that they
 * take none of these messages.
 */
public class SFMessageAccessTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static ISFMessageAccess sAccess;

    @BeforeClass
    public static void startServer() throws Exception {
        InteriorServerFixture.sProperties.put("bc.sfws.poller.enabled", Boolean.FALSE);
        InteriorServerFixture.sProperties.put("bc.sf.enabled", Boolean.FALSE);
        InteriorServerFixture.server(sTmp.getRoot(), null, BmhRuntime.sStartLogDb(sTmp.newFolder()), null);
        sAccess = SFMessageAccess.newInstance();
    }

    @AfterClass
    public static void stopLogDb() {
        BmhRuntime.sStopLogDb();
    }

    static ISFMessage upload(String id, String partner, Timestamp expiration, byte[] payload) throws Exception {
        ISFMessage msg = new SFMessage();
        msg.setDirection(false);
        msg.setProtocolName("EDI-X12");
        msg.setID(id);
        msg.setUserTransactionID("doc-" + id);
        msg.setOperationType(1);
        msg.setActionType("Request");
        msg.setCorrelationID("doc-" + id);
        ISFMsgTPInfo tp = msg.createNewTPInfo();
        tp.setPartnerName(partner);
        tp.setHostName("Host");
        tp.setExpirationTime(expiration);
        IMessageAttachment att = msg.createNewAttachment();
        att.setPayload(payload);
        sAccess.addMessage(msg);
        return msg;
    }

    @Test
    public void uploadedMessageIsListedReadAndGoneAfterAcknowledge() throws Exception {
        byte[] payload = "ISA*00*payload".getBytes("UTF-8");
        upload("m1", "Partner1", null, payload);

        List<ISFMessage> listed = sAccess.getMessagesNoBin("Partner1", "Host", null, null, false);
        assertEquals(1, listed.size());
        ISFMessage found = listed.get(0);
        assertEquals("m1", found.getID());
        assertEquals("doc-m1", found.getUserTransactionID());

        assertArrayEquals(payload, read(sAccess.getAttachmentBin(found)));

        sAccess.removeMessage(found);
        assertTrue(sAccess.getMessagesNoBin("Partner1", "Host", null, null, false).isEmpty());
    }

    static byte[] read(IMessageAttachment att) throws Exception {
        InputStream in = att.getPayloadAsStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The streamed upload: the master record first, then the payload written into the store, encrypted. */
    @Test
    public void streamedUploadReadsBackItsPayloadAndFileName() throws Exception {
        byte[] payload = "UNB+UNOA:1+streamed".getBytes("UTF-8");
        ISFMessage msg = new SFMessage();
        msg.setDirection(false);
        msg.setProtocolName("EDI-X12");
        msg.setID("s1");
        msg.setUserTransactionID("doc-s1");
        ISFMsgTPInfo tp = msg.createNewTPInfo();
        tp.setPartnerName("Partner3");
        tp.setHostName("Host");
        IMessageAttachment att = msg.createNewAttachment();
        att.setPayloadSize(payload.length);
        att.setFileName("order.edi");
        att.setPayloadAsStream(new java.io.ByteArrayInputStream(payload));
        sAccess.addMasterRecordWithNoBin(msg);
        java.io.OutputStream os = sAccess.addMessageToStore(att);
        os.write(payload);
        os.close();
        sAccess.updateMsgStatus(msg, ISFMsgStatusConstants.ISFMsgStatus.PENDING);

        List<ISFMessage> listed = sAccess.getMessagesNoBin("Partner3", "Host", null, null, false);
        assertEquals(1, listed.size());
        IMessageAttachment back = sAccess.getAttachmentBin(listed.get(0));
        assertEquals("order.edi", back.getFileName());
        assertArrayEquals(payload, read(back));
    }

    @Test
    public void expiredMessageIsFoundForThePoller() throws Exception {
        upload("m2", "Partner2", new Timestamp(System.currentTimeMillis() - 60000L), new byte[] { 1, 2 });
        upload("m3", "Partner2", new Timestamp(System.currentTimeMillis() + 3600000L), new byte[] { 3 });
        List<ISFMessage> expired = sAccess.getExpiredMsgsForPoller();
        assertEquals(1, expired.size());
        assertEquals("m2", expired.get(0).getID());
    }
}
