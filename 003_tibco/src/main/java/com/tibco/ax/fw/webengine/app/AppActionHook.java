package com.tibco.ax.fw.webengine.app;

import java.lang.reflect.Field;
import java.net.Socket;

import org.apache.coyote.ActionCode;
import org.apache.coyote.ActionHook;
import org.apache.coyote.Response;
import org.apache.coyote.http11.Http11Processor;
import org.apache.tomcat.util.net.SocketWrapper;

/**
 * Wraps a Tomcat ActionHook and passes every action on to it. When the response being handled
 * carries "Connection: close", it first clears the wrapped Http11Processor's keepAlive flag.
 */
public class AppActionHook implements ActionHook {
	private ActionHook origHook;
	private boolean readyToAck = false;
	private Socket s;

	private static final String ROOTSOCK_FIELD = "socketWrapper";
	private static final String KEEPALIVE_FIELD = "keepAlive";

	/**
	 * Constructor accepting the instantiated {@link ActionHook} instance which
	 * all actions are delegated to. <br/>
	 * <br/>
	 * Invoke {@link #setReadyToAck(boolean)} if transport acknowlegment should
	 * take place.
	 * 
	 * @param origHook
	 *            the instantiated {@link ActionHook}
	 */
	public AppActionHook(ActionHook origHook) {
		if (origHook == null)
			throw new Error("Hook is null!");

		this.origHook = origHook;
		// The socket is captured once at construction and captured again on every setReadyToAck
		// call.
		initRootSock();
	}

	Socket getSocket() {
		return s;
	}

	/*
	 * ACK actions are only inspected once ready to ack; for any other action
	 * on a Response carrying the header "Connection: close", keepAlive is set
	 * to FALSE before the action is delegated to the original hook.
	 */
	@Override
	public void action(ActionCode actionCode, Object object) {

		// ACK actions are left alone until readyToAck is set. All other actions qualify only when
		// the delegate is an Http11Processor and the argument is a Response.
		if (!(actionCode == ActionCode.ACK && !readyToAck)
				&& (origHook instanceof Http11Processor)
				&& object instanceof Response) {

			Response resp = (Response) object;
			String c = resp.getMimeHeaders().getHeader("Connection");

			if ("close".equals(c))
				// keepAlive field is private in Tomcat, set by reflection
				updateKeepAlive((Http11Processor) origHook, false);
		}

		// Delegation always happens, and only after keepAlive has been updated, so the processor
		// sees the new flag while it handles this action.
		origHook.action(actionCode, object);
	}

	/**
	 * Is ready for ack?
	 * 
	 * @return {@code true} if ready, otherwise {@code false} (default)
	 */
	public boolean isReadyToAck() {
		return readyToAck;
	}

	/**
	 * Is ready to initiate the inputstream connected to the socket?
	 * 
	 * @param readyToAck
	 *            ack
	 */
	public void setReadyToAck(boolean readyToAck) {
		this.readyToAck = readyToAck;
		initRootSock();
	}

	private void initRootSock() {
		// Assuming that Socket exists!
		if (origHook instanceof Http11Processor) {
			try {
				Http11Processor proc = (Http11Processor) origHook;
				// The field is looked up two superclass levels above the processor's runtime
				// class, so this depends on that class hierarchy. On any failure the stack trace
				// is printed and the socket keeps its previous value, which is null at first.
				Field f = proc.getClass().getSuperclass().getSuperclass()
						.getDeclaredField(ROOTSOCK_FIELD);
				f.setAccessible(true);
				SocketWrapper sw = (SocketWrapper) f.get(proc);
				s = (Socket) sw.getSocket();
				f.setAccessible(false);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This field is looked up one superclass level up, and any failure is silently ignored.
	 */
	private void updateKeepAlive(Http11Processor proc, boolean ka) {
		try {
			Field f = proc.getClass().getSuperclass().getDeclaredField(
					KEEPALIVE_FIELD);
			f.setAccessible(true);
			f.setBoolean(proc, ka);
			f.setAccessible(false);
		} catch (Exception e) {
		}
	}
}
