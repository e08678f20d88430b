package com.tibco.ax.fw.util.ipfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

import org.junit.Test;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * The DMZ IP filter saved into the server properties and read back by a new manager, the way the
 * DMZ reads it, lets an address of a passing filter in and refuses a blocked or an unlisted one.
 */
public class FilterMgrTest {

	/** An open, writable repository holding only the server properties' filter data. */
	private static class Repo implements InvocationHandler {
		String ipFilterData;

		public Object invoke(Object proxy, Method m, Object[] args) {
			String n = m.getName();
			if (n.equals("getIpFilterData")) return ipFilterData;
			if (n.equals("setIpFilterData")) { ipFilterData = (String) args[0]; return null; }
			if (n.equals("lockForEdit")) return args[0];
			if (m.getReturnType() == boolean.class) return !n.equals("isReadOnly");
			if (m.getReturnType().isInterface()) return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { m.getReturnType() }, this);
			return null;
		}
	}

	private static boolean allowed(IFilterMgr mgr, String address) throws Exception {
		try {
			mgr.test(InetAddress.getByName(address));
			return true;
		} catch (FilterException e) {
			return false;
		}
	}

	@Test
	public void savedFilterAllowsAndDeniesAddresses() throws Exception {
		Repo h = new Repo();
		IRepository repo = (IRepository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IRepository.class }, h);
		IFilterMgr mgr = FilterMgrFactory.getFilterMgr(repo, TracerFactory.getTracer());
		mgr.setEnabled(true);
		mgr.setDefaultPass(false);
		mgr.addFilterEntry("10.1.0-9.*", "partner network");
		mgr.addFilterEntry("10.1.2.3", "blocked host", true, false);
		try {
			mgr.addFilterEntry("10.1.2.3.4", "five segments", true, false);
			fail("an address of five segments is taken");
		} catch (FilterException expected) {
		}
		mgr.save();

		IFilterMgr dmz = FilterMgrFactory.getFilterMgr(repo, TracerFactory.getTracer());
		assertEquals(true, allowed(dmz, "10.1.5.77"));
		assertEquals(false, allowed(dmz, "10.1.2.3"));
		assertEquals(false, allowed(dmz, "10.1.12.1"));
		assertEquals(false, allowed(dmz, "192.168.0.1"));
		try {
			dmz.test(InetAddress.getByName("::1"));
			fail("IPv6 address passed");
		} catch (FilterException expected) {
		}
	}
}
