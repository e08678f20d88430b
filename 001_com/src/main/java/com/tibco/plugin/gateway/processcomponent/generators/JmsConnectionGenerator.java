/*
 * Builds the text of the process components for one JMS transport by filling templates with
 * settings copied from the transport when the generator is constructed. The request and response
 * receiver processes and the JMS connection are always produced. The connection template gets the
 * SSL, trace, debug, host-check, cipher and expected-host values. When SSL is on, an identity
 * component and one component per trusted server certificate follow. Each piece comes from the
 * inherited generate method, given a template path and an iterator of placeholder/value pairs, and
 * is then wrapped with a file name and project folder.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.security.ObfuscationEngine;
import com.tibco.util.Base64;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Generates the JMS connection, request/response processes, identity and
 * trusted certificate components for a JMS transport.
 */
public class JmsConnectionGenerator extends SimpleContentGenerator {

	// JMS Connection Template
	public static final String JMS_CONN_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/jmsconn.template";

	public static final String JMS_CONN_ROOT = "Gateway/BMH/Outbound/From-Back-Office/JMS";

	public static final String JMS_CONN_BASE = "JMS Connection";

	public static final String JMS_CONN_EXT = ".sharedjmscon";
	
	// Id
	public static final String JMS_ID_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/id.template";

	public static final String JMS_ID_ROOT = "Gateway/BMH/Outbound/From-Back-Office/JMS/Cred/Id";

	public static final String JMS_ID_BASE = "id";

	public static final String JMS_ID_EXT = ".id";

	public static final String JMS_ID_REF = "jms.p12";
	
	// Cert
	public static final String JMS_CERT_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/cert.template";

	public static final String JMS_CERT_ROOT = "Gateway/BMH/Outbound/From-Back-Office/JMS/Cred/Trusted";

	public static final String JMS_CERT_EXT = ".cert";

	// JMS Request Processor
	public static final String JMS_REQUEST_PROC_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/requestproc.template";

	public static final String JMS_REQUEST_PROC_ROOT = "Gateway/BMH/Outbound/From-Back-Office/JMS";

	public static final String JMS_REQUEST_PROC_BASE = "Request Receiver";

	public static final String JMS_REQUEST_PROC_EXT = ".process";


	// JMS Response Processor
	public static final String JMS_RESPONSE_PROC_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/jms/responseproc.template";

	public static final String JMS_RESPONSE_PROC_ROOT = "Gateway/BMH/Outbound/From-Back-Office/JMS";

	public static final String JMS_RESPONSE_PROC_BASE = "Response Receiver";

	public static final String JMS_RESPONSE_PROC_EXT = ".process";

	/**
	 * The settings are copied once in the constructor, so the mapping methods see the values the
	 * transport had at construction time.
	 */
	private boolean useSsl = false;
	
	private boolean useTrace = false;
	
	private boolean useDebug = false;

	private boolean verifyServer = false;

	private boolean onlyStrongCiphers = false;
	
	private String expectedServerCN = "";
	
	/**
	 * Server credential whose trusted certificates become the .cert components; when it is null,
	 * no certificate files are generated.
	 */
	private ICertificateCredential jmsservercert;
	
	/**
	 * Client identity, read only by getIDMappings for its password.
	 */
	private IPrivateKeyCredential jmsbckey;

	/**
	 * An Instance will be associated with an JMS Transport
	 * **/
	public JmsConnectionGenerator(IJmsTransport t) {
		this.useSsl = t.isUseSSL();
		
		this.useTrace = t.isTrace();
		
		this.useDebug = t.isDebug();

		this.verifyServer = t.isVerifyHost();

		this.expectedServerCN = t.getExpectedHost();

		this.onlyStrongCiphers = t.isStrongCiphersOnly();

		this.jmsservercert = t.getRemoteServerIdentity();
		
		this.jmsbckey = t.getAuthenticationIdentity();

	}

	/**
	 * Builds six placeholder pairs for the connection template, with booleans written as "true" or
	 * "false"; with SSL on, {{USESSL}} becomes "true".
	 */
	protected Iterator getSRMappings() {
		List/* <String[]> */mappings = new ArrayList();

		mappings.add(new String[] { "{{USESSL}}", Boolean.toString(this.useSsl)});

		mappings.add(new String[] { "{{USETRACE}}", Boolean.toString(this.useTrace)});

		mappings.add(new String[] { "{{USEDEBUG}}", Boolean.toString(this.useDebug)});

		mappings.add(new String[] { "{{VERIFYSVR}}", Boolean.toString(this.verifyServer)});

		mappings.add(new String[] { "{{STRONGONLY}}", Boolean.toString(this.onlyStrongCiphers)});

		mappings.add(new String[] { "{{EXPSVRNAME}}", this.expectedServerCN});
		
		return mappings.iterator();
	}
	
	/**
	 * Builds two pairs for the identity template: {{IDURL}} gets
	 * Gateway/BMH/Outbound/From-Back-Office/JMS/Cred/Id/jms.p12, and {{IDPWD}} gets the encrypted
	 * identity password.
	 */
	protected Iterator getIDMappings() {
		List/*<String[]>*/ mappings = new ArrayList();

		String op = "";

		mappings.add(new String[]{"{{IDURL}}", JMS_ID_ROOT+"/"+JMS_ID_REF});

		// Without an identity or its password, IDPWD is replaced by the empty string. If the
		// encryption of a password throws, the identity cannot be generated and the error is reported.
		try {
			op = ObfuscationEngine.encrypt(this.jmsbckey.getPasswordAsString().toCharArray());
		} catch (Exception ex1) {
			// A missing identity or password reaches this handler as a NullPointerException, so
			// the null checks are repeated here to tell that case apart from a failure of the
			// encryption itself.
			if (this.jmsbckey != null && this.jmsbckey.getPasswordAsString() != null)
				throw new RuntimeException("Unable to encrypt the JMS identity password", ex1);
		}

		mappings.add(new String[]{"{{IDPWD}}", op});
		
		return mappings.iterator();
	}
	

	/**
	 * Returns a single pair whose value is the certificate's DER encoding as Base64 text, which
	 * the cert template embeds.
	 */
	protected Iterator getCertMappings(X509Certificate cert) {
        List/* <String[]> */mappings = new ArrayList();
        
        String cnt = null;
        
        try {
        	cnt = Base64.encode(cert.getEncoded());
        } catch (Exception ex) {
        }

        mappings.add(new String[] { "{{CNT}}", cnt});
        
        return mappings.iterator();

	}

	/**
	 * Returns a Vector of text ProcessComponents. Without SSL it holds three entries. With SSL,
	 * the identity and up to one entry per trusted certificate follow those three.
	 */
	public Vector generateProcessComps() {
		Vector processComponents = new Vector();

		/** Generate Request Processor **********************************/
		String content = generate(JMS_REQUEST_PROC_TEMPLATE, (new HashMap())
				.keySet().iterator());

		// The request template has no placeholders, so it was filled from an empty iterator and
		// its text is stored unchanged as Request Receiver.process.
		ProcessComponent receiverproc = new ProcessComponent(
				JMS_REQUEST_PROC_BASE + JMS_REQUEST_PROC_EXT,
				JMS_REQUEST_PROC_ROOT, content);

		processComponents.add(receiverproc);

		/** Generate Response Processor **********************************/
		content = generate(JMS_RESPONSE_PROC_TEMPLATE, (new HashMap()).keySet()
				.iterator());

		ProcessComponent responderproc = new ProcessComponent(
				JMS_RESPONSE_PROC_BASE + JMS_RESPONSE_PROC_EXT,
				JMS_RESPONSE_PROC_ROOT, content);

		processComponents.add(responderproc);
		
		/** Generate JMS Connection ************************************
		 * 
		 * */
		content = generate(JMS_CONN_TEMPLATE, getSRMappings());
		
		ProcessComponent jmsconn = new ProcessComponent(
				JMS_CONN_BASE + JMS_CONN_EXT,
				JMS_CONN_ROOT, content);
		
		processComponents.add(jmsconn);
		
		// Without SSL no identity or certificate files are needed, so the three components built
		// so far are the whole result.
		if ( this.useSsl == false )
			return processComponents;
		
		/** Generate JMS certificate ID ************************************
		 * 
		 * */

		content = generate(JMS_ID_TEMPLATE, getIDMappings());
		
		ProcessComponent id = new ProcessComponent(JMS_ID_BASE + JMS_ID_EXT,
				JMS_ID_ROOT, content);

		processComponents.add(id);
		
		/** Generate JMS trusted certificates ************************************
		 * 
		 * */
		if (this.jmsservercert != null) {
			// Certificate files are numbered from one in the Cred/Trusted folder: the first is
			// cert1.cert, the second cert2.cert.
			X509Certificate[] certs = this.jmsservercert.getTrustedCertificates();
			
			for ( int i=0; i<certs.length; i++ ) {
				// An exception for one certificate drops only that file. The loop goes on and i
				// still advances, so later files keep their numbers and no renumbering happens.
				try {
				content = generate(JMS_CERT_TEMPLATE, getCertMappings(certs[i] ));
				
				ProcessComponent cpc = new ProcessComponent("cert" + (i+1)
						+ JMS_CERT_EXT, JMS_CERT_ROOT, content);

				processComponents.add(cpc);
				}
				catch ( Exception ex ) { }
			}
		}
		
		return processComponents;
	}
}
