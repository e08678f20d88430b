/*
 * Produces the components for one email receiver, identified by an index that appears in file
 * names and in the {{SMTP_IDX}} placeholder. When the channel uses SSL and has an uploaded
 * trusted-certificate file, that file's bytes are copied as a binary PEM component. The receiver
 * process is always generated. Without SSL it uses the plain template; with SSL it uses one of
 * four templates, chosen by the strong-cipher and host-name-verification flags.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.gui.bcwebadmin.consoles.common.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is the SMTP Components Generator of Gateway B2B Wizard
 *  
 */
public class SmtpComponentsGenerator extends SimpleContentGenerator {
	
	public static final String SMTP_PD_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/smtp/smtpPD.template";
	
	public static final String SMTP_SSL_PD_TEMPLATE_1 = "/com/tibco/plugin/gateway/processcomponent/templates/smtp/smtpSSLPD1.template";
	public static final String SMTP_SSL_PD_TEMPLATE_2 = "/com/tibco/plugin/gateway/processcomponent/templates/smtp/smtpSSLPD2.template";
	public static final String SMTP_SSL_PD_TEMPLATE_3 = "/com/tibco/plugin/gateway/processcomponent/templates/smtp/smtpSSLPD3.template";
	public static final String SMTP_SSL_PD_TEMPLATE_4 = "/com/tibco/plugin/gateway/processcomponent/templates/smtp/smtpSSLPD4.template";
	
	public static final String SMTP_PD_BASE = "Receiver";

	public static final String SMTP_PD_EXT = ".process";

	public static final String SMTP_PD_ROOT = "Gateway/MSH/From-Partners/Email";
	
	/**
	 * The index is kept as text, e.g. 2 becomes "2", so it can be joined into names and
	 * substituted as is.
	 */
	private String idx = null;
	
	IChannelInfo email = null;

	public SmtpComponentsGenerator(int idx , IChannelInfo email) {
		this.email = email;
		this.idx = String.valueOf(idx);
	}
	
	public SmtpComponentsGenerator(int idx) {
		this.idx = String.valueOf(idx);
	}

	/**
	 * Create a list of Template SMTP Properties
	 * */
	protected Iterator getClusterPDMappings() {
		List/* <String[]> */mappings = new ArrayList();
		mappings.add(new String[] { "{{SMTP_IDX}}", this.idx });
		return mappings.iterator();
	}

	/**
	 * Generate The Components
	 * */
	public Vector generateProcessComps() {
		Vector processComponents = new Vector();
				
		String content = null;
		
		// The channel is cast to ISmtpTransport, so any other channel type fails here with a
		// ClassCastException.
		ISmtpTransport info = (ISmtpTransport)email;
		
		IUploadedFile uf = info.getTrustedCertificatesFolder();
		
		boolean isSSL = info.isSSL();
				
		if ( uf != null && isSSL) {
			try {
				byte[] bs = uf.getContent();
				// With index 1 the certificate becomes CACert1.pem in
				// Gateway/MSH/From-Partners/Email/TrustedCred/Receiver1, holding the raw bytes
				// with no template applied.
				ProcessComponent cpc = new ProcessComponent("CACert"+idx+".pem",
				"Gateway/MSH/From-Partners/Email/TrustedCred/Receiver"+idx,bs);
				// Marks the component as binary so consumers read getBinaryGenContent instead of
				// the null text content.
				cpc.setBin(true);
				processComponents.add(cpc);
			} catch (Exception ex) {
				// A failed read is only logged. The certificate is left out, and the receiver
				// process is still generated.
				UIUtils.debug("Failed to load data for download. Referenced file may not be accecissible from administrator machine", ex);
			}
		}
		
		boolean isStrongCipherSuitesOnly = info.isStrongCipherSuitesOnly();
		boolean isVerifyHostName = info.isVerifyHostName();
				
		if (isSSL) {
			// Both flags select template 1, strong ciphers alone template 2, host-name checking
			// alone template 3, and neither template 4. Every variant takes the same index
			// mapping.
			if (isStrongCipherSuitesOnly && isVerifyHostName) {
				content = generate(SMTP_SSL_PD_TEMPLATE_1, getClusterPDMappings());				
			} else if (isStrongCipherSuitesOnly) {
				content = generate(SMTP_SSL_PD_TEMPLATE_2, getClusterPDMappings());
			} else if (isVerifyHostName) {
				content = generate(SMTP_SSL_PD_TEMPLATE_3, getClusterPDMappings());
			} else {				
				content = generate(SMTP_SSL_PD_TEMPLATE_4, getClusterPDMappings());
			}			
		} else {
			content = generate(SMTP_PD_TEMPLATE, getClusterPDMappings());
		}
		
		// SMTP receiver PD
		ProcessComponent clusterpd = new ProcessComponent(SMTP_PD_BASE + idx + SMTP_PD_EXT, SMTP_PD_ROOT, content);
		// The index in the file name, e.g. Receiver2.process for index 2, lets several receivers
		// share the Email folder.
		processComponents.add(clusterpd);

		return processComponents;
	}

}
