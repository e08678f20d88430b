package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J07: an HTTP post to the protocol's URL, as the host's HTTP receiver hands it on, is turned
 * into an inbound transport and message context; the inbound service authenticates the partner
 * user its query and header name, takes the message from the partner to the host, answers it
 * synchronously and passes its payload on. A bad password is refused with 401.
 */
public class HTTPReceiveTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        InteriorServerFixture.server(sTmp.getRoot());
    }

    @Test
    public void postRoutedFromPartnerToHost() throws Exception {
        IBMSHService ib = InteriorServerFixture.receive(InteriorServerFixture.post(InteriorServerFixture.PARTNER_PASSWORD));
        IBMessageContext ctx = (IBMessageContext) ib.getMessageContext();
        assertEquals(IBHTTPHandler.class, ib.mMSHHandler.getClass());
        assertEquals(RuntimeConstants.HINT_SYNC_ACK, ib.getHintsForOp("preProcessor"));
        assertEquals("200", ib.getSyncReply().getStatusCode());
        assertEquals(RuntimeConstants.HINT_CONTINUE, ib.getHintsForOp("processor"));
        assertEquals(InteriorServerFixture.PROTOCOL, ctx.getProtocolName());
        assertEquals("BC/1.0/Notify", ctx.getOperationID());
        assertEquals(InteriorServerFixture.PARTNER, ctx.getFromParticipant().getName());
        assertEquals(InteriorServerFixture.HOST, ctx.getToParticipant().getName());
        assertArrayEquals(InteriorServerFixture.PAYLOAD, ctx.getBusinessMsg().getMessage().getMsgAsBytes(null));
    }

    @Test
    public void badPasswordRefused() throws Exception {
        try {
            InteriorServerFixture.receive(InteriorServerFixture.post("guess"));
            fail("bad password accepted");
        } catch (GtwyRuntimeException e) {
            assertEquals("401", e.getErrorCode());
            assertEquals("User " + InteriorServerFixture.PARTNER_USER + " failed to authenticate", e.getMessage());
        }
    }
}
