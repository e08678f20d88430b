/*
 * Builds a named token from a list of parameters, or rebuilds one from its text blob, and answers
 * lookups and checks against it. The list constructor writes a count and then each parameter with
 * Java serialization, Base64-encodes the bytes, passes the text through RenameTextFile.rename and
 * keeps the UTF-8 result as the blob. The byte constructor applies RenameTextFile.undo, Base64
 * decoding and filtered deserialization in the reverse order. Both paths fill the same
 * name-to-parameter map and the hasPolicies and isSecured flags, which the getters, validate and
 * exp then read.
 */
package com.tibco.ax.fw.crypto.token.impl;

import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.crypto.token.IParam;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.crypto.token.TokenException;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.RenameTextFile;
import com.tibco.security.AXSecurityException;
import com.tibco.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

public class TokenImpl implements IToken {

	/**
	 * The classes of a token blob: the count, the parameters and their names (each name holding
	 * its value type as a Class), and the values: strings, ports, the host key bytes, the peer
	 * certificates as a Vector of byte arrays and the JMS properties map (a HashMap checks its
	 * table as a Map.Entry array).
	 */
	private static final List<Class<?>> TOKEN_CLASSES = Arrays.<Class<?>>asList(Integer.class, Number.class, String.class,
			ParamName.class, Param.class, HostParam.class, IpParam.class, MacParam.class, CertParam.class, byte[].class,
			Vector.class, Object[].class, HashMap.class, Map.Entry[].class);

	/**
	 * Keyed by parameter name, so a later parameter with the same name replaces an earlier one
	 * here, although marshall still writes both into the blob.
	 */
	private transient volatile Map<ParamName, IParam> vals = new HashMap<ParamName, IParam>();
	/**
	 * getBlob returns this same array, and exp Base64-encodes it once more for the XML attribute.
	 */
	private transient volatile byte[] blob;
	private transient volatile boolean hasPolicies = false;
	private boolean isSecured = false;

	public TokenImpl(List<IParam> params) throws AXSecurityException {
		marshall(params);
	}

	/**
	 * The count is written first, and every parameter follows it, duplicates included. For
	 * example, three params are written as 3 and then three objects.
	 */
	private void marshall(List<IParam> params) throws AXSecurityException {
		try {
			boolean gotName = false;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(new Integer(params.size()));
			for (IParam p : params) {
				if (p.getParamName().isPolicy()) {
					hasPolicies = true;
				}
				if (p.getParamName() == ParamName.TOKEN_NAME && p.getValue() != null) {
					gotName = true;
				}
				if (p.getParamName() == ParamName.HOSTKEY && p.getValue() != null) {
					isSecured = true;
				}
				vals.put(p.getParamName(), p);
				oos.writeObject(p);
			}
			// This check runs after the loop. The map and flags are already filled when "Unnamed
			// token" is thrown, but blob is still unset.
			if (!gotName) {
				throw new AXSecurityException("Unnamed token");
			}
			oos.flush();
			oos.close();
			byte[] tkn = bos.toByteArray();
			String encTkn = Base64.encode(tkn);
			// Base64 comes first, then RenameTextFile.rename, then UTF-8 bytes. The byte
			// constructor reverses these steps in the opposite order.
			blob = RenameTextFile.rename(encTkn.toCharArray()).getBytes("UTF-8");
		} catch (AXSecurityException se) {
			throw se;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Unlike marshall, this constructor has no TOKEN_NAME check, so a blob without a name still
	 * loads and getName then returns "". Any failure, including a failed cast, is wrapped as
	 * AXSecurityException.
	 */
	public TokenImpl(byte[] tknBlob) throws AXSecurityException {
		try {
			blob = tknBlob;
			String s = new String(tknBlob, "UTF-8");
			byte[] cnt = Base64.decode(new String(RenameTextFile.undo(s)));
			ByteArrayInputStream bis = new ByteArrayInputStream(cnt);
			ObjectInputStream ois = new ObjectInputStream(bis);
			// Only the classes a token holds are read; any other class stops the read.
			ois.setObjectInputFilter(info -> info.serialClass() == null ? ObjectInputFilter.Status.UNDECIDED
					: TOKEN_CLASSES.contains(info.serialClass()) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
			// This is the count written by marshall, and it sets how many objects the loop reads.
			// A count of zero or less reads none.
			Integer total = (Integer) ois.readObject();
			for (int i = 0; i < total.intValue(); i++) {
				// Each object read is cast to Param. An object of another class ends in a
				// ClassCastException, which the generic catch wraps.
				Param n = (Param) ois.readObject();
				if (n.getParamName().isPolicy()) {
					hasPolicies = true;
				}
				if (n.getParamName() == ParamName.HOSTKEY && n.getValue() != null) {
					isSecured = true;
				}
				vals.put(n.getParamName(), n);
			}
		} catch (B2BException e) {
			throw new AXSecurityException(e);
		} catch (AXSecurityException as) {
			throw as;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	@Override
	public IParam getParam(ParamName n) {
		return vals.get(n);
	}

	@Override
	public Map<ParamName, IParam> getParams() {
		// A read-only view over the live map, not a copy.
		return Collections.unmodifiableMap(vals);
	}

	@Override
	public String getPublicBindingAddress() {
		// Returns null when the parameter is absent or its value is not a String, because both
		// exceptions are caught.
		try {
			return (String)getValue(ParamName.PUBLIC_BINDING);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getSystemBindingAddress() {
		try {
			return (String)getValue(ParamName.SYSTEM_BINDING);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getName() {
		try {
			// Returns "" rather than null when the name is missing, so exp still gets an id value.
			return (String)getValue(ParamName.TOKEN_NAME);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getDescription() {
		try {
			return (String)getValue(ParamName.TOKEN_DESC);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public byte[] getBlob() {
		return blob;
	}

	@Override
	public int getJmxPort() throws B2BException {
		// Absence throws B2BException. A value that is not an Integer fails the cast, and a null
		// value fails on unboxing.
		return (Integer)getValue(ParamName.JMXPORT);
	}

	@Override
	public int getDttpPort() throws B2BException {
		return (Integer)getValue(ParamName.DDTPPORT);
	}

	@Override
	public Map getJMSProps() throws B2BException {
		return (Map)getValue(ParamName.JMS_PROPS);
	}

	@Override
	public String getInstallPrefix() throws B2BException {
		return (String)getValue(ParamName.INSTALL_PREFIX);
	}

	@Override
	public String getInstallName() throws B2BException {
		return (String)getValue(ParamName.INSTALL_NAME);
	}

	@Override
	public String getTokenType() throws B2BException {
		return (String)getValue(ParamName.TOKEN_TYPE);
	}

	@Override
	public String getRvDaemon() throws B2BException {
		throw new B2BException("Operation not supported");
	}

	@Override
	public String getRvService() throws B2BException {
		throw new B2BException("Operation not supported");
	}

	@Override
	public String getRvNetwork() throws B2BException {
		throw new B2BException("Operation not supported");
	}

	@Override
	public void validate() throws B2BException {
		try {
			// hasPolicies counts every policy parameter, but getPolicyParams keeps only the open
			// ones. A token whose policies are all closed therefore passes this block with no
			// errors. When there are no policies, only the SSL vendor step runs.
			if (hasPolicies()) {
				IntfCollector coll = new IntfCollector();
				// networkScreen adds each top-level interface and, recursively, its sub-interfaces
				// to the collector.
				Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
				while (nics.hasMoreElements()) {
					networkScreen(nics.nextElement(), coll);
				}
				Map<ParamName, String> approved = new HashMap<ParamName, String>();
				for (NetworkInterface nic : coll.getAll()) {
					// A policy is approved by the first interface, in collector order, whose
					// validate returns non-null. Later interfaces skip that policy. A B2BException
					// from one interface just moves on to the next.
					for (IParam p : getPolicyParams()) {
						if (approved.get(p.getParamName()) != null) {
							continue;
						}
						try {
							String accepted = (String)p.validate(nic);
							if (accepted != null) {
								approved.put(p.getParamName(), nic.getName() + ": " +accepted);
							}
						} catch (B2BException bsx) {
							continue;
						}
					}
				}
				// Every open policy left unapproved adds one message, and all of them are thrown
				// together in a single TokenException.
				List<String> errors = new Vector<String>();
				for (IParam p : getPolicyParams()) {
					if (approved.get(p.getParamName())==null) {
						errors.add("Policy '"+p.getParamName()+"' with '"+p.getValue()+"' could not be approved");
					}
				}
				if (errors.size()>0) {
					throw new TokenException(errors.toArray(new String[0]));
				}
			}
			// The vendor is chosen in this order: the system property, then the SV parameter, then
			// "SUN". A failure in getSSLFactory surfaces as a B2BException.
			String vendor = System.getProperty("bc.securityVendor.sockets.incoming");
			if (vendor == null) {
				vendor = getSecurityVendor();
			}
			if (vendor == null) {
				vendor = "SUN";
			}
			Utils.getSSLFactory(vendor);
		} catch (TokenException te) {
			throw te;
		} catch (B2BException me) {
			throw me;
		} catch (Exception e) {
			throw new B2BException(e.getMessage(), e);
		}
	}

	@Override
	public List<IParam> getPolicyParams() {
		List<IParam> ps = new Vector<IParam>();
		for (IParam p : vals.values()) {
			if (p.getParamName().isPolicy() && p.getParamName().isOpen()) {
				ps.add(p);
			}
		}
		return ps;
	}

	@Override
	public boolean hasPolicies() {
		return hasPolicies;
	}

	@Override
	public boolean isSecured() {
		return isSecured;
	}

	@Override
	public String getSecurityVendor() {
		IParam p = vals.get(ParamName.SV);
		if (p == null) {
			return null;
		}
		return (String)p.getValue();
	}

	/**
	 * A present parameter whose value is null returns null here instead of throwing.
	 */
	private Serializable getValue(ParamName pn) throws B2BException {
		IParam p = vals.get(pn);
		if (p == null) {
			throw new B2BException("Parameter '" + pn + "' not present");
		}
		return p.getValue();
	}

	/**
	 * Depth-first: sub-interfaces are added before their parent.
	 */
	private void networkScreen(NetworkInterface nic, IntfCollector coll) throws Exception {
		Enumeration<NetworkInterface> nics = nic.getSubInterfaces();
		while (nics.hasMoreElements()) {
			networkScreen(nics.nextElement(), coll);
		}
		coll.add(nic);
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(element, "Token");
		rootElem.setAttribute("id", getName());
		rootElem.setAttribute("data", Base64.encode(blob));
		if (element!=null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}

}
