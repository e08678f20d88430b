/*
 * Builds process components for a JMS cluster receiver by filling templates through generate with
 * pairs of placeholder and value. The constructor copies the JMS transport settings and a
 * normalised cluster name. generateProcessComps always produces a process definition and a shared
 * JMS connection. Only when SSL is on does it also add an identity file and one file for each
 * trusted certificate. Each mapping method returns a new iterator over two-element String arrays,
 * with the placeholder first.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.security.ObfuscationEngine;
import com.tibco.util.Base64;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ClusterComponentsGenerator extends SimpleContentGenerator {

	public static final String CLUSTER_QUEUE_PD_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/clusters/queuePD.template";
	public static final String CLUSTER_QUEUE_PD_BASE = "JMS Receiver";
	public static final String CLUSTER_QUEUE_PD_EXT = ".process";

	public static final String CLUSTER_QUEUE_SR_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/clusters/queueSR.template";
	public static final String CLUSTER_QUEUE_SR_BASE = "dmzmsh-msg-jms-config";
	public static final String CLUSTER_QUEUE_SR_EXT = ".sharedjmscon";
	public static final String CLUSTER_PD_ROOT = "Gateway/MSH/Inbound/From-DMZ";
	public static final String CLUSTER_SR_ROOT = "Gateway/MSH/Inbound/From-DMZ";

	public static final String JMS_ID_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/id.template";
	public static final String JMS_ID_ROOT = "Gateway/MSH/Inbound/From-DMZ/JMS/Cred/Id";
	public static final String JMS_ID_BASE = "id";
	public static final String JMS_ID_EXT = ".id";
	public static final String JMS_ID_REF = "jms.p12";

	public static final String JMS_CERT_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/cert.template";
	public static final String JMS_CERT_ROOT = "Gateway/MSH/Inbound/From-DMZ/JMS/Cred/Trusted";
	public static final String JMS_CERT_EXT = ".cert";

	/**
	 * An empty value means no cluster prefix or suffix is added to names; otherwise it holds the
	 * upper-cased cluster name.
	 */
	private String mClusterName = "";

	private boolean useSsl = false;
	private boolean useTrace = false;
	private boolean useDebug = false;
	private boolean verifyServer = false;
	private boolean onlyStrongCiphers = false;
	private String expectedServerCN = "";

	private ICertificateCredential jmsservercert;
	private IPrivateKeyCredential jmsbckey;

	public ClusterComponentsGenerator() {
	}

	public ClusterComponentsGenerator(String clusterName, IJmsTransport t) {
		// A null name, or "NO MATCHING RULES" in any letter case, becomes empty. For example,
		// "east" becomes "EAST", which gives the prefix "EAST-" and the subject postfix ".EAST". t
		// must be non-null because its getters are called here.
		mClusterName = clusterName != null
				&& !"NO MATCHING RULES".toUpperCase().equals(
						clusterName.toUpperCase()) ? clusterName.toUpperCase()
				: "";
		useSsl = t.isUseSSL();
		useTrace = t.isTrace();
		useDebug = t.isDebug();
		verifyServer = t.isVerifyHost();
		expectedServerCN = t.getExpectedHost();
		onlyStrongCiphers = t.isStrongCiphersOnly();
		jmsservercert = t.getRemoteServerIdentity();
		jmsbckey = t.getAuthenticationIdentity();
	}

	protected Iterator getClusterSRMappings() {
		List mappings = new ArrayList();
		mappings.add(new String[] { "{{USESSL}}", Boolean.toString(useSsl) });
		mappings.add(new String[] { "{{USETRACE}}", Boolean.toString(useTrace) });
		mappings.add(new String[] { "{{USEDEBUG}}", Boolean.toString(useDebug) });
		mappings.add(new String[] { "{{VERIFYSVR}}",
				Boolean.toString(verifyServer) });
		mappings.add(new String[] { "{{STRONGONLY}}",
				Boolean.toString(onlyStrongCiphers) });
		mappings.add(new String[] { "{{EXPSVRNAME}}", expectedServerCN });
		return mappings.iterator();
	}

	/**
	 * IDPWD maps to "" if jmsbckey or its password is null; a failed encryption of a password
	 * throws. It is only used when useSsl is set.
	 */
	protected Iterator getIDMappings() {
		List mappings = new ArrayList();
		String op = "";
		// IDURL resolves to "Gateway/MSH/Inbound/From-DMZ/JMS/Cred/Id/jms.p12".
		mappings.add(new String[] { "{{IDURL}}", JMS_ID_ROOT
				+ "/" + JMS_ID_REF });
		try {
			op = ObfuscationEngine.encrypt((jmsbckey.getPasswordAsString())
					.toCharArray());
		} catch (Exception e) {
			if (jmsbckey != null && jmsbckey.getPasswordAsString() != null)
				throw new RuntimeException("Unable to encrypt the JMS identity password", e);
		}
		mappings.add(new String[] { "{{IDPWD}}", op });
		return mappings.iterator();
	}

	protected Iterator getCertMappings(X509Certificate cert) {
		List mappings = new ArrayList();
		String cnt = null;
		try {
			// If encoding throws, the exception is swallowed and CNT maps to null; how a null
			// value is handled is left to generate.
			cnt = Base64.encode(cert.getEncoded());
		} catch (Exception e) {
		}
		mappings.add(new String[] { "{{CNT}}", cnt });
		return mappings.iterator();
	}

	protected Iterator getClusterPDMappings() {
		List mappings = new ArrayList();
		mappings.add(new String[] { "{{CLUSTERNAMEPREFIX}}", getSRPrefix() });
		mappings.add(new String[] { "{{CLUSTERSUBJECTPOSTFIX}}",
				getSubjectPostfix() });
		return mappings.iterator();
	}

	private String getSRPrefix() {
		return "".equals(mClusterName) ? "" : mClusterName + "-";
	}

	private String getSubjectPostfix() {
		return "".equals(mClusterName) ? "" : "." + mClusterName;
	}

	public Vector generateProcessComps() {

		Vector processComponents = new Vector();
		String content = generate(CLUSTER_QUEUE_PD_TEMPLATE,
				getClusterPDMappings());
		// Gives, for example, "EAST-JMS Receiver.process", or "JMS Receiver.process" when there is
		// no cluster name.
		ProcessComponent clusterpd = new ProcessComponent(getSRPrefix()
				+ CLUSTER_QUEUE_PD_BASE + CLUSTER_QUEUE_PD_EXT, CLUSTER_PD_ROOT,
				content);
		processComponents.add(clusterpd);

		content = generate(CLUSTER_QUEUE_SR_TEMPLATE, getClusterSRMappings());
		// Gives, for example, "EAST-dmzmsh-msg-jms-config.sharedjmscon", in the same folder as the
		// process definition because the two roots are equal.
		ProcessComponent clustersr = new ProcessComponent(getSRPrefix()
				+ CLUSTER_QUEUE_SR_BASE + CLUSTER_QUEUE_SR_EXT, CLUSTER_SR_ROOT,
				content);
		processComponents.add(clustersr);

		// Without SSL only the two components above are returned, and no identity or certificate
		// files are produced.
		if (!useSsl)
			return processComponents;

		// The identity file is always named "id.id", with no cluster prefix. A RuntimeException
		// from getIDMappings is not caught here and propagates to the caller.
		content = generate(JMS_ID_TEMPLATE, getIDMappings());
		ProcessComponent id = new ProcessComponent(JMS_ID_BASE + JMS_ID_EXT,
				JMS_ID_ROOT, content);
		processComponents.add(id);

		if (jmsservercert != null) {
			X509Certificate[] certs = jmsservercert.getTrustedCertificates();
			// Certificates are numbered from 1, giving cert1.cert, cert2.cert and so on. A
			// certificate whose generation throws is skipped, but its number is still used up, so
			// the numbering can have gaps.
			for (int i = 0; i < certs.length; i++) {
				try {
					content = generate(JMS_CERT_TEMPLATE, getCertMappings(certs[i]));
					ProcessComponent cpc = new ProcessComponent("cert" + (i + 1)
							+ JMS_CERT_EXT, JMS_CERT_ROOT, content);
					processComponents.add(cpc);
				} catch (Exception e) {
				}
			}
		}

		return processComponents;

	}

}
