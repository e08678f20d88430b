/*
 * Base for daemons that forward client file operations to an interior service over a Rendezvous
 * transport and turn the reply into a result. handleEvent rewrites the event in preProcessEvent,
 * then calls sendInteriorMsg either directly or on a new thread that reports to the event's
 * AsyncTarget. sendInteriorMsg builds an OmGatewayTransport through createTransport and serializes
 * it into a request. It then waits for the reply, decodes it with getReply through the
 * class-restricted stream from replyInput, and hands it to the subclass's processReply. Any reply
 * that arrives is acknowledged with sendConfirmation. Subclasses supply lifecycle, file system,
 * transport type and reply handling; tunnelSetup and killTunnel register and remove streams with
 * the ITunnelProvider.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.transport.daemons.AsyncTarget;
import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.DaemonConfig;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IDaemon;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IFileSystem;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ISession;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.dmzrv.DmzRv;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.RenameTextFile;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;
import com.tibco.ax.fw.webengine.app.WebEngineException;
import com.tibco.ax.gs.runtime.JmxServiceManager;
import com.tibco.ax.gs.runtime.impl.MiscUtils;
import com.tibco.plugin.runtime.om.transport.gateway.OmGatewayTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This is a daemon which combines BERV and web-engine.
 * 
 * 
 */
public abstract class BcDaemon implements IDaemon, IConstants {
	/**
	 * Neither cfg nor trace is assigned in this class, yet sendInteriorMsg dereferences both, so a
	 * subclass must set them before any event is sent.
	 */
	protected DaemonConfig cfg;

	protected BCTrace trace;

	/**
	 * Fetched once in the constructor from RuntimeBootstrap; every request and confirmation goes
	 * out through this transport.
	 */
	private DmzRv dmzrv = null;

	private ITunnelProvider tunnelProv;
	
	public BcDaemon(ITunnelProvider tProv) throws DaemonException {
		this.dmzrv = RuntimeBootstrap.getDmzRvTransport();
		this.tunnelProv = tProv;
	}

	public abstract void configure(DaemonConfig cfg) throws DaemonException;

	public abstract void start() throws DaemonException;

	public abstract void stop() throws DaemonException;

	public abstract IFileSystem createFileSystem(ISession session)
			throws DaemonException;

	/**
	 * Post event to BERV target plug-in throught DMZ2MSH RV.
	 * 
	 * @param event
	 * @return
	 * @throws DaemonException
	 */
	public final Object handleEvent(final BcEvent event) throws DaemonException {
		preProcessEvent(event);
		
		AsyncTarget tgt;
		if ((tgt = event.getAsyncListener()) == null) {
			// Synchronous path: blocks up to the configured timeout and returns processReply's
			// result.
			return sendInteriorMsg(event);
		} else {
			// Async path: the caller gets the started Thread, not a result, and the target
			// receives either the processed reply or the exception through onEvent. setProcessor
			// is called before start, so the target holds the thread before any callback can
			// arrive.
			Runnable asyncEvt = new Runnable() {
				public void run() {
					try {
						tgt.onEvent(sendInteriorMsg(event));
					} catch (Exception e) {
						tgt.onEvent(e);
					}
				}
			};
			Thread t = new Thread(asyncEvt);
			tgt.setProcessor(t);
			t.start();
			return t;
		}
	}
	
	/**
	 * Only SSH password logons are changed: the String params are replaced with
	 * RenameTextFile.rename's result on the password characters. If that throws, the trace is
	 * printed and the params stay as they were; params that are not a String throw
	 * ClassCastException to the caller.
	 */
	protected void preProcessEvent(BcEvent event)
	{
		Action action = event.getAction();
		if (action == Action.SSH_LOGON_PWD)
		{
			String password = (String) event.getParams();
			try {
				event.setParams(RenameTextFile.rename(password.toCharArray()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected final OmGatewayTransport createTransport(BcEvent data)
			throws DaemonException {
		try {
			// With a null event no sender address is set and the transport is built from null
			// data.
			if (data != null) {
				String address = tunnelProv.getSenderAddress();
				URL url = new URL(address);
				if (url.getHost().equals("0.0.0.0")) {
					address = address.replace("0.0.0.0", MiscUtils
							.getAnonymousHost());
				}
				data.setSenderAddress(address);
			}
			// Any failure, including a malformed sender URL, is wrapped in DaemonException.
			return (OmGatewayTransport) TransportFactory
					.sCreateInboundTransport(getType(), data, null, trace);
		} catch (Exception e) {
			throw new DaemonException(e);
		}
	}

	protected final Object sendInteriorMsg(BcEvent event)
			throws DaemonException {
		Object ret = null;
		OmGatewayTransport transport = createTransport(event);
		boolean errored = false;
		trace.info("TxID: " + event.getId() + "Action: " + event.getAction()
				+ ". Sending Message(DMZ2MSH-RV).");
		TibrvMsg rvMsg = new TibrvMsg();
		// The closure embeds the event id so the reply and the later confirmation can be tied to
		// this transaction.
		String replyClosure = "dmzmsh-msg-reply-" + event.getId();
		TibrvMsg reply = null;

		try {
			// The closure goes under two field names, and the serialized transport goes both as
			// raw bytes and as compressed Base64 text.
			rvMsg.add("dmz-closure", replyClosure);
			rvMsg.add("gatewaytransport", serializeTransport(transport));
			rvMsg.add("dmzclosure", replyClosure);
			rvMsg.add("transport", CompressionUtil
					.toCompressedBase64(serializeTransport(transport)));
			rvMsg.setSendSubject(getDmzRvTransport().getDmzMshSubject(
					transport.getClusterName()));
			int waitTime = 0;
			// Uploads get a longer default wait, 3600 seconds against 30 for every other action;
			// both are read from cfg under their Advanced keys.
			if (event.getAction() == Action.PUT_FILE)
				waitTime = cfg.getPropertyAsInt("Advanced.dmzMshRvTimeoutFileTransfer", 3600);
			else
				waitTime = cfg.getPropertyAsInt("Advanced.dmzMshRvTimeout", 30);
				
			trace.debug("Rv Msg WaitTime =" + waitTime);
			SyncReply sr = null;
			
			TibrvRvdTransport rv = getDmzRvTransport().getTransport();
			// sendRequest blocks up to waitTime seconds and returns null on timeout, which the
			// next check turns into DaemonException("Timed out").
			reply = rv.sendRequest(rvMsg, waitTime);
			
			if( reply == null && sr == null )  {
				StringBuffer warnBuffer = new StringBuffer("Waiting TxID:").append(event.getId()).append(" Response Message TimeOut,Time:").append(waitTime);
				trace.warn(warnBuffer.toString());
				throw new DaemonException("Timed out");
			}

			ret = processReply(event, getReply(reply));
		} catch (DaemonException de) {
			// Every failure is logged and leaves as DaemonException, with checked and runtime
			// causes wrapped.
			trace.error(de);
			errored = true;
			throw de;
		} catch (TibrvException ex) {
			trace.error(ex);
			errored = true;
			throw new DaemonException(ex);
		} catch (Exception e3) {
			trace.error(e3);
			errored = true;
			throw new DaemonException(e3);
		} finally {
			// Runs whether processReply succeeded or threw, so any reply that arrived is
			// acknowledged; a timed-out request has no reply and sends no confirmation.
			if (reply != null) {
				String replySubject = reply.getReplySubject();
				// Without an explicit reply subject, the closure string itself is used as the
				// confirmation subject.
				if (replySubject == null) {
					replySubject = replyClosure;
				}

				sendConfirmation(replyClosure, replySubject, event.getId());
			}
		}

		trace.info("TxID:" + event.getId() + " End.");
		return ret;

	}

	/**
	 * Accepts two encodings: when the isBERVResponse field is true, syncReply holds compressed
	 * Base64 text; otherwise it holds the raw serialized bytes. Any failure is printed and
	 * rethrown as IOException with the cause kept.
	 */
	private SyncReply getReply(TibrvMsg msg) throws IOException {
		try {
			
			if ((msg.get("isBERVResponse") != null) && (Boolean)msg.get("isBERVResponse"))
			{
				String reply = msg.get("syncReply").toString();
				byte[] sr = CompressionUtil.fromCompressedBase64(reply);
				ByteArrayInputStream bis = new ByteArrayInputStream(sr);
				ObjectInputStream ois = replyInput(bis);
	
				return (SyncReply) ois.readObject();
			} else {
				byte[] sr = (byte[]) msg.get("syncReply");
				ByteArrayInputStream bis = new ByteArrayInputStream(sr);
				ObjectInputStream ois = replyInput(bis);
	
				return (SyncReply) ois.readObject();				
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Cannot read sync reply: " + e.getMessage(), e);
		}

	}

	/** The classes of a reply as the interior's file daemon services write it */
	private static final Set<String> REPLY_CLASSES = new HashSet<String>(Arrays.asList(
			"com.tibco.ax.fw.runtime.impl.SyncReply", "com.tibco.ax.fw.runtime.impl.ErrorReply",
			"com.tibco.ax.fw.runtime.impl.MessageData",
			"com.tibco.ax.fw.runtime.outbound.transport.http.TransportErrorHint",
			"com.tibco.ax.fw.webengine.app.CaselessHeaderMap", "java.util.TreeMap",
			"java.lang.String$CaseInsensitiveComparator", "java.util.Hashtable", "java.util.HashMap",
			"com.tibco.ax.fw.runtime.transport.daemons.impl.DirEntryImpl",
			"[Lcom.tibco.ax.fw.runtime.transport.daemons.impl.DirEntryImpl;",
			"com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl",
			"com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl",
			"com.tibco.ax.fw.runtime.transport.daemons.vf.impl.SFFile",
			"com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl",
			"com.tibco.ax.fw.runtime.transport.daemons.impl.PermImpl",
			"com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode",
			"[Lcom.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;", "java.util.Date",
			"java.sql.Timestamp", "[B"));

	/** Object stream that resolves only the classes of a reply; any other stops the read. */
	private static ObjectInputStream replyInput(InputStream in) throws IOException {
		// resolveClass is called for every class description in the stream, including nested field
		// types and arrays such as [B for byte[]. A class missing from REPLY_CLASSES ends the read
		// with InvalidClassException, which getReply turns into IOException.
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!REPLY_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in sync reply");
				}
				return super.resolveClass(desc);
			}

			// Dynamic proxies are refused whatever interfaces they name.
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in sync reply");
			}
		};
	}

	/**
	 * Sends a serialized Confirmation with status 200 and text OK, tagged with the closure. Errors
	 * are only logged, so a failed confirmation never changes sendInteriorMsg's outcome.
	 */
	private void sendConfirmation(String closure, String subject, String txID) {
		try {
			TibrvMsg rvMsg = new TibrvMsg();
			Confirmation conf = new Confirmation("200", "OK");
			ByteArrayOutputStream oStream = new ByteArrayOutputStream(4096);
			ObjectOutput oObject = new ObjectOutputStream(oStream);
			oObject.writeObject(conf);
			oObject.close();

			rvMsg.add("dmz-confirmation-closure", closure);
			rvMsg.add("confirmation", oStream.toByteArray());
			rvMsg.setSendSubject(subject);

			getDmzRvTransport().getTransport().send(rvMsg);
		} catch (Exception e) {
			trace.error("TxID:" + txID + " post reply message Error. ");
			trace.error(e);
		}
	}

	/**
	 * Called once for each of the two transport fields, so every request serializes the transport
	 * twice.
	 */
	private byte[] serializeTransport(OmGatewayTransport transport)
			throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(transport);
		oos.flush();
		oos.close();
		bos.close();
		return bos.toByteArray();
	}

	protected abstract Object processReply(BcEvent event, SyncReply syncReply)
			throws DaemonException;

	protected abstract String getType();

	protected final DmzRv getDmzRvTransport() {
		return dmzrv;
	}

	protected abstract SyncReply simulateReply(BcEvent event, String msg) throws Exception;

	protected final ITunnelProvider getTunnelProvider() {
		return this.tunnelProv;
	}

	public final void killTunnel(String id) throws DaemonException {
		// Null and empty ids are both rejected before the provider is called.
		if (StringUtils.isEmpty(id)) {
			throw new DaemonException("The Tunnel id can not be empty");
		}

		try {
			tunnelProv.killTunnel(id);
		} catch (WebEngineException e) {
			throw new DaemonException("Cannot kill tunneling for '" + id
					+ "': " + e.getMessage(), e);
		}
		
	}

	public final void tunnelSetup(String id, IDirEntry entry)
			throws DaemonException {
		// A null entry fails the instanceof test and then throws NullPointerException from
		// entry.getName().
		if (!(entry instanceof IFile)) {
			throw new DaemonException("Entry cannot be streamed: "
					+ entry.getName());
		}

		try {
			// Any IFile that is not a FileImpl throws ClassCastException here, which the catch
			// below wraps in DaemonException.
			FileImpl f = (FileImpl) entry;

			Object origStream = f.getPayload();
			// A payload that is not an InputStream is cleared, so the tunnel is registered with
			// the file's size and a null stream.
			if (!(origStream instanceof InputStream)) {
				f.setPayload(null);
			}

			tunnelProv.addTunnel(id, f.getSize(), (InputStream) f.getPayload(),
					false);
		} catch (Exception e) {
			throw new DaemonException("Cannot setup tunneling for '" + id
					+ "': " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null unless a subclass overrides it.
	 */
	public Hashtable<String, String> getRuntimeInfo() throws DaemonException {
		return null;
	}
	
	// increase the transport request counter
	public void increaseTransPortRequest(String type, long increase) {
		// A counter failure is printed and never reaches the caller.
		try {
			JmxServiceManager.getInstance().increaseTransportRequest(type, increase);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
